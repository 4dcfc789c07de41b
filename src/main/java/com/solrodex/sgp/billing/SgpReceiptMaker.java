/*
 * Builds the receipt text that SgpPfSender stores and posts. makeData writes a JSON object by hand
 * from the app ID, the user codes, the price split out of the store's price string, and the signed
 * purchase data with its signature. makePrice separates a localized price string into a currency
 * unit and a plain decimal amount.
 */
package com.solrodex.sgp.billing;

import android.content.Context;

import com.solrodex.sgp.SgpApplication;
import com.solrodex.sgp.SgpResourceConfig;
import com.solrodex.sgp.log.Logger;

import java.net.URLEncoder;

public class SgpReceiptMaker {
	private static final String TAG = SgpReceiptMaker.class.getSimpleName();
	
	public static String makeData(Context context, String purchase_info, String signedData, String signature){
		Logger.info(TAG, "makeData");
		String rData = null;
		try {
			StringBuffer buff = new StringBuffer();
			
			String appid = SgpResourceConfig.getInstance(context).getAppId();//アプリIDの設定を取得
			String ac = SgpApplication.getInstance(context).getAuthCode();//ユーザーのAC
			String ic = SgpApplication.getInstance(context).getInvitationCode();//ユーザーのIC
			String[] prices = null;
			
			if (purchase_info != null){
				prices = makePrice(purchase_info);//価格文字列から通貨単位と金額を取得
			}
			// Null purchase_info yields an empty unit and price 0; makePrice returns non-null for
			// any non-null input.
			if (prices == null){
				prices = new String[2];
				prices[0] = "";
				prices[1] = "0";
			}
			
			// String values go between quotes as given, and currencyPrice is a bare number.
			// signedData is appended unquoted, so it must already be a JSON value.
			buff.append("{\"appId\":\"").append(appid).append("\"");
			buff.append(",\"authCode\":\"").append(ac).append("\"");
			buff.append(",\"marketType\":").append("2"); //マーケット種別
			buff.append(",\"invitationCode\":\"").append(ic).append("\"");//ユーザー識別用
			buff.append(",\"purchaseItems\":");
			buff.append("{\"currencyPrice\":").append(prices[1]);//購入した商品の値段
			// The unit is URL-encoded as UTF-8; for example, € becomes %E2%82%AC.
			buff.append(",\"currencyUnit\":\"").append(URLEncoder.encode(prices[0], "UTF-8")).append("\"");//通貨単位
			buff.append(",\"quantity\":1}");//購入数 

			buff.append(",\"signatureItems\":").append(signedData);//以下２項目も課金処理から渡される引数を使用
			buff.append(",\"signature\":\"").append(signature).append("\"");
			buff.append("}");
			rData = buff.toString();
		} catch (Exception e) {
			Logger.error(TAG, e.getMessage());
		}
		
		return rData;		
	}

	/**
	 * 価格文字列から通貨単位と数値を取得する処理
	 *
	 * @param price 価格文字列
	 * @return {通貨単位, 金額}
	 */
	public static String[] makePrice(String price) {
		if (price == null) return null;
		
		// 金額を取得できない場合は元の文字列を単位とする
		String currency_unit = price;
		
		// 前後の半角スペース削除
		price = price.replaceAll("^ +| +$", "");

		// A leading digit selects the pattern anchored at the start. For example, "1,99 €" matches
		// "1,99" and leaves unit "€", while "¥1,200" matches "1,200" at the end and leaves unit
		// "¥".
		boolean eng = price.matches("^\\d.*");
		String pattern = "\\d+(?:.\\d+)*$";
		if (eng){
			pattern = "^\\d+(?:.\\d+)*";
		}
		String unit = price.replaceFirst(pattern, "");
		// The amount is the string with the unit text removed. When the unit is empty, replace
		// leaves the string unchanged.
		String amount = price.replace(unit, "");
		
		// 前後の半角スペース削除
		unit = unit.replaceAll("^ +| +$", "");
		
		// 前後の数字以外を削除
		amount = amount.replaceAll("^\\D+|\\D+$", "");
		
		// Comma削除
		amount = amount.replaceAll(",(\\d{3})", "$1");

		// 数字以外を置換
		amount = amount.replaceAll("\\D", "_");

		// 最初のピリオドを元に戻す
		amount = amount.replaceFirst("_", ".");
		
		// 残りを削除
		amount = amount.replaceAll("_", "");

		String currency_price = "0";
		// If the cleaned amount is not digits with at most one decimal part, the untrimmed input
		// becomes the unit and the price stays "0"; for example, "Free" gives {"Free","0"}.
		if (amount.matches("^\\d+(\\.\\d+)?$") && unit != null){
			currency_unit = unit;
			currency_price = amount;
		}
				
		Logger.info(TAG, "makePrice currency_unit = " + currency_unit + " currency_price = " + currency_price);
		
		return new String[] {currency_unit, currency_price};
	}
}
