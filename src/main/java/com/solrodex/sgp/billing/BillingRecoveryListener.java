package com.solrodex.sgp.billing;

/**
 * 商品復元処理コールバックリスナー
 */
public interface BillingRecoveryListener {
	/**
	 * 商品復元結果
	 * @param count  ステータス値
	 */
	public void onFinished(final int count);

}
