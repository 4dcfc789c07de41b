/*
 * Mutable holder for one SKU's coin count, price, status and two flags; toString renders sku,
 * coin, price and status as a query-string style text.
 */
package com.solrodex.sgp.billing.sku;

import android.annotation.SuppressLint;

import java.util.Locale;

/*
 * Skuの情報を保持するレコード。
 */
public class SkuRecord {

	public String sku = null;
	public int coin = 0;
	public int price = 0;
    public int status = 9;
	public boolean consumed = false;
	public boolean isSpecial = false;
	
	@SuppressLint("DefaultLocale")
	@Override
	public String toString() {
		// Locale.US keeps the numbers in ASCII digits whatever the device locale. For example, sku
		// "a", coin 10, price 120 and status 9 give sku=a&coin=10&price=120&status=9.
		return String.format(Locale.US, 
                    "sku=%s&coin=%d&price=%d&status=%d", 
                    sku, coin, price, status);
	}
}
