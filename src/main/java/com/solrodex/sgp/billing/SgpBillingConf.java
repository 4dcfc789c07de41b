package com.solrodex.sgp.billing;

/**
 * 課金商品購入確認ダイアログ Config
 */
public class SgpBillingConf {
	/** 課金ダイアログタイトル色 */
	public static final String TITLE_COLOR = "BILLING_TITLE_COLOR";
	/** 課金ダイアログキャラクター画像 */
	public static final String DRAWABLE_FACE = "DRAWABLE_BILLING_FACE";
	/** 課金ダイアログメッセージ */
	public static final String CHARA_MESSAGE = "CAPTION_BILLING_CHAR_MESSAGE";
	/** 課金ダイアログメッセージ色 */
	public static final String CHARA_MESSAGE_COLOR = "TEXT_COLOR_BILLING_CHAR_MESSAGE";
}
