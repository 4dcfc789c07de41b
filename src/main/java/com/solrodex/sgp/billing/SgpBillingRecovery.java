/*
 * Recovers purchases whose receipts were never posted to the server. The flow starts with start(),
 * which sets up a SgpBillingUtility. When setup reports 200, the product list is fetched. When
 * that also reports 200, the titles of receipts still stored on disk are read. If any receipts are
 * waiting, a dialog lists them while BillingSendHandler posts them through SgpPfSender. Every path
 * ends in returnListener, which tears down the billing utility and hands one count to the caller.
 */
package com.solrodex.sgp.billing;

import android.app.AlertDialog;
import android.os.Handler;

import com.solrodex.sgp.SgpResourceIds;
import com.solrodex.sgp.activity.SgpBaseActivity;
import com.solrodex.sgp.dialog.DialogHelper;
import com.solrodex.sgp.log.Logger;

/**
 * 商品復元処理クラス
 */
public class SgpBillingRecovery {
	private static final String TAG = SgpBillingRecovery.class.getSimpleName();
	SgpBaseActivity mActivity = null;
	SgpBillingUtility mBilling = null;
	private SgpPfSender mPfSender = null;
	private AlertDialog mPfSenderDialog = null;
	private BillingRecoveryListener mBillingRecoveryListener = null;

	public SgpBillingRecovery (SgpBaseActivity activity){
		mActivity = activity;
	}
	
	/**
	 * 課金商品復元処理
	 * @param listener コールバック
	 */
	public void start(BillingRecoveryListener listener){
		Logger.info(TAG, "start");
		mBillingRecoveryListener = listener;
		// mBilling is set only here and cleared by returnListener, so a non-null value means an
		// earlier run has not yet finished. That run's instance is reused and init is skipped.
		if (mBilling == null){
			mBilling = new SgpBillingUtility(mActivity);
			if (mBilling == null){
				returnListener(-1);
			}else{
				mBilling.init(new OnPurchaseInitListener(){
					@Override
					public void onPurchaseInitFinished(final int status, final String msg) {
						// Only status 200 moves on to the product list. Every other status ends
						// recovery with -1, and no receipt is sent.
						switch (status) {
						case 200:
							getProductList();
							break;
						default:
							returnListener(-1);
							break;
						}
					}
				});
			}
		}else{
			getProductList();
		}
	}
	
	private void getProductList(){
		Logger.info(TAG, "getProductList start");
		if (mBilling == null){
			returnListener(-1);
		}else{
			mBilling.getProductList(new GetProductListListener(){
				@Override
				public void onFinished(final int status, final String msg) {
					Logger.info(TAG, "getProductList onPurchaseInitFinished status = " + status + " msg = " + msg );
					// As in start, only status 200 continues; any other status reports -1 without
					// touching stored receipts.
					switch (status) {
					case 200:
						mPfSender = new SgpPfSender(mActivity);
						if (mPfSender == null){
							returnListener(-1);
						}else{
							// 未送信のレシートデータ取得
							String itemList = mPfSender.getReceiptData();
							// With no unsent receipt nothing is posted, and recovery ends with
							// count 0.
							if (itemList != null){
								String txt = mActivity.getString(SgpResourceIds.StringIds.SGP_MSG_INFO_NOT_SEND_RECEIPT);
								// ReceiptData送信処理を遅延実行
								Handler hdr = new Handler();
								Logger.info(TAG, "postDelayed BillingSendHandler");
								hdr.postDelayed(new BillingSendHandler(), 10);
								try{
									/* 
									 * ReceiptData送信ダイアログを表示
									 * ダイアログは処理終了後にdismissします。
									 *	 */
									mPfSenderDialog = DialogHelper.showPfSenderDialog(mActivity, itemList, txt);
								} catch (final Exception e) {
								}
							}else{
								returnListener(0);
							}
						}
						break;
					default:
						returnListener(-1);
						break;
					}
				}
			});
		}
	}
	
	/**
	 * 復元処理終了コールバック通知処理
	 * @param count
	 */
	private void returnListener(final int count){
		// Destroys the billing utility and clears it and the listener. The next start then builds
		// a fresh SgpBillingUtility, and a repeated call in the same run reaches no listener.
		// Count is -1 on failure, 0 when nothing was pending, and otherwise the file count
		// reported by the sender.
		Logger.info(TAG, "returnListener count = " + count);
		if (mBilling != null){
			mBilling.destroy();
		}
		mBilling = null;
		if (mBillingRecoveryListener != null){
			mBillingRecoveryListener.onFinished(count);
		}
		mBillingRecoveryListener = null;
	}
	
	// ReceiptData送信処理
	class BillingSendHandler implements Runnable {
		@Override
		public void run() {
			// Uses the mPfSender built in getProductList.
			if (mPfSender == null){
				returnListener(-1);
			}else{
				// ReceiptData送信
				mPfSender.sendReceiptData(new OnPfSenderListener(){
					@Override
					public void onFinished(boolean error, final int count) {
						Logger.info(TAG, "BillingSendHandler sendReceiptData onPurchaseInitFinished isError " + error + " count = " + count);
						// The dialog is dismissed before notifying, whether or not sending failed.
						// Errors from dismiss are swallowed.
						if (mPfSenderDialog != null){
							try{
								mPfSenderDialog.dismiss();
							}catch	(final Exception e){
							}
						}
						mPfSenderDialog = null;
						
						// コールバック通知処理
						if  (error){
							returnListener(-1);
						}else{
							returnListener(count);
						}
					}
				});
			}
		}
		
	}
}
