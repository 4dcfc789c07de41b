package com.solrodex.sgp.billing;

/**
 * 商品購入処理コールバックリスナー
 */
public interface BillingBuyItemListener {
	/**
	 * 商品購入結果
	 * @param status  処理結果
	 * @param purchase 購入結果
	 */
	public void onFinished(final int status, Purchase purchase);
	
}
