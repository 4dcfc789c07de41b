/*
 * Connects to the Google Play in-app billing service, loads the sellable product list from a
 * payment server and matches it against Google's SKU details, then runs purchases and settles each
 * one by saving its receipt, reporting it and consuming it. The order of calls matters: init binds
 * the service and checks billing support, the server reply completes init through
 * OnPurchaseInitListener, getProductList queries Google and first settles any purchases still
 * owned, and buyItem launches the purchase screen. The host activity must forward its activity
 * results to handleActivityResult so the internal purchase listener can finish the flow. The bound
 * service, the product tables and the purchase lock are shared by all of these steps, and most
 * failure paths unbind through destroy.
 */
package com.solrodex.sgp.billing;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.solrodex.sgp.SgpApplication;
import com.solrodex.sgp.SgpResourceIds;
import com.solrodex.sgp.activity.SgpBaseActivity;
import com.solrodex.sgp.billing.sku.SkuDetails;
import com.solrodex.sgp.billing.sku.SkuRecord;
import com.solrodex.sgp.dialog.DialogHelper;
import com.solrodex.sgp.log.Logger;
import com.solrodex.sgp.network.PostFinishedListener;
import com.solrodex.sgp.network.PostJsonTask;
import com.solrodex.sgp.network.PostTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * アイテム情報や購入処理を行うクラス
 */
public class SgpBillingUtility {

    private static final String TAG = SgpBillingUtility.class.getSimpleName();

    /**
     * Product IDs in the order the server returned them. This is rebuilt on every server reply and
     * stays null until the first reply arrives.
     */
    private ArrayList<String> mSkuList = null;
    /**
     * Server record for each product ID, holding price, coin and status. It is replaced on every
     * server reply, and the purchase paths read the price from it for reporting.
     */
    private HashMap<String, SkuRecord> mSkuRecordHash = null;
    /**
     * Google SKU details kept in mSkuList order, with only the IDs that Google recognised.
     * mSkuDetailsPos maps each product ID to its index in this list, and buyItem depends on that
     * mapping.
     */
    private ArrayList<SkuDetails> mSkuDetailsList = null;
    private HashMap<String, Integer> mSkuDetailsPos = null;
    /**
     * Time in milliseconds when the current purchase started, which acts as a lock. 0 means no
     * purchase is running, and mBillingBuyItemListener resets it on every outcome.
     */
    private long mSelectedItem = 0;

    /**
     * How long the purchase lock holds. Example: a lock taken at t=100000 makes a call at t=120000
     * return 1, because 100000 is not below 90000. A call at t=131000 proceeds, because 100000 is
     * below 101000.
     */
    private static final long WAIT_TIME = 30 * 1000;

    /**
     * Receipt saver. checkPurchasesList creates it when it is missing, and the purchase listener
     * uses the same instance.
     */
    private SgpPfSender mPfSender = null;


    /*--------*/
    /* Object */
    /*--------*/
    private SgpBaseActivity mActivity = null;
    /**
     * Application object used for the SKU detail extra, the item being bought, the reporting
     * bridge and the auth code.
     */
    private SgpApplication mApplication = null;

    /**
     * Set in returnServiceConnected and cleared by destroy. Each Google call checks it and reports
     * failure (null or -1) when it is null.
     */
    private IInAppBillingService mIInAppBillingService = null;
    private ServiceConnection mServiceConnection = null;

    private String mPackageName = null;
    /**
     * Billing state with three values: 0 not yet known, 1 supported, -1 connected but unsupported.
     * getProductList and InitCheckerHandler treat any value up to 0 as unusable, and destroy does
     * not reset it.
     */
    private int mIsCanUseBilling = 0;
    /**
     * The init and product-list listeners are cleared after their first callback, so each receives
     * at most one result per request. The buy and balance listeners stay until they are replaced.
     */
    private OnPurchaseInitListener mInitListener = null;
    private GetProductListListener mGetProductListListener = null;
    private BuyItemListener mBuyItemListener = null;
    private GetBalanceListener mGetBalanceListener = null;

    /*-----------------------*/
    /* Res Google Play APIs  */
    /*-----------------------*/
    /**
     * アイテムの購入が成功した場合のレスポンスコード
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * Billingが利用できない場合のレスポンスコード
     */
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    /**
     * アイテムの種類:アプリ内アイテム
     */
    public static final String ITEM_TYPE_INAPP = "inapp";

    /**
     * Bundle keys read from replies of billing API version 3, which every remote call below
     * requests.
     */
    private static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    private static final String RESPONSE_CODE = "RESPONSE_CODE";

    /**
     * handleActivityResult acts only on this request code and returns false for any other, so the
     * activity can handle those itself.
     */
    private static final int RC_REQUEST = 10001; // request code for startIntentSenderForResult
    /**
     * ユーザーがアイテム購入をキャンセルした場合のレスポンスコード
     */
    public static final int CODE_USER_CANCELLED = 1;
    /**
     * IABヘルパーのエラーコードの基準値
     */
    public static final int IABHELPER_ERROR_BASE = -1000;


    /**
     * コンストラクタ
     */
    public SgpBillingUtility(SgpBaseActivity activity) {
        mActivity = activity;
        mApplication = SgpApplication.getInstance(activity);

        // The package name is read once here; it is sent with every billing call and also chooses
        // the product request form.
        mPackageName = activity.getApplicationContext().getPackageName();
    }

    /**
     * SKUListを取得する
     */
    public ArrayList<String> getSkuList() {

        return mSkuList;
    }

    /**
     * SkuRecordHashを取得する
     */
    public HashMap<String, SkuRecord> getSkuRecordHash() {

        // Created on first use so callers never get null, even before the product list has
        // arrived.
        if (mSkuRecordHash == null) {
            mSkuRecordHash = new HashMap<String, SkuRecord>();
        }
        return mSkuRecordHash;
    }

    /**
     * SkuDetailsリストを取得する
     */
    public ArrayList<SkuDetails> getSkuDetailsList() {

        // Null until getProductList has received details from Google.
        return mSkuDetailsList;
    }

    /**
     * 課金APIを使用するための初期化処理
     */
    public void init(OnPurchaseInitListener listener) {

        Logger.info(TAG, "init");
        // Any later call to returnInitListener finds this listener cleared, so only the first
        // result of this init is delivered.
        mInitListener = listener;

        /* ServiceConnectionインスタンス生成 */
        try {
            // Both callbacks are forwarded to methods of this class, which keep the service field
            // and the state field up to date.
            mServiceConnection = new ServiceConnection() {
                @Override
                public void onServiceDisconnected(ComponentName name) {

                    returnServiceDisconnected(name);
                }

                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {

                    returnServiceConnected(name, service);
                }
            };
        } catch (Exception e) {

            returnInitListener(-1, null);
        }

        /* Google PlayサービスのServiceへのバインド */
        try {
            // Binding is asynchronous, and the result arrives later through mServiceConnection.
            // Recent Android versions refuse to bind an implicit intent, so the service package is
            // set explicitly.
            Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            serviceIntent.setPackage("com.android.vending");
            mActivity.getApplicationContext().bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

            // Unless an earlier init already confirmed billing, a check runs one second later. The
            // no-argument Handler binds to the calling thread's Looper and throws if that thread
            // has none, which the catch below reports as -1.
            if (mIsCanUseBilling <= 0) {
                Handler handler = new Handler();
                handler.postDelayed(new InitCheckerHandler(), 1000);
            }

        } catch (Exception e) {
            returnInitListener(-1, null);
        }
    }

    /**
     * ServiceConnectedの戻り
     */
    private void returnServiceConnected(ComponentName name, IBinder service) {

        Logger.info(TAG, "returnServiceConnected");

        // Wraps the binder so the remote billing methods can be called on it directly.
        mIInAppBillingService = IInAppBillingService.Stub.asInterface(service);

        // The value stays -1 when the service is null or the support check throws, and that sends
        // control to the unsupported branch.
        int responseCode = -1;
        if (mIInAppBillingService == null) {
            responseCode = -1;
        } else {
            try {
                responseCode = mIInAppBillingService.isBillingSupported(3, mPackageName, ITEM_TYPE_INAPP);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        // Only 0 confirms support. Init does not finish here: the product request is sent next,
        // and resultProductList answers the init listener once the server replies.
        if (responseCode == 0) {
            // 課金可能
            mIsCanUseBilling = 1;
            //Oz global store か判断
            if (mPackageName.contains("ozef")) {
                Logger.info(TAG, "Oz is true");
                // 商品情報をpfより取得する Oz global stor用
                getProductListFromGM_OZ();
            } else {
                // 商品情報をpfより取得する
                getProductListFromPf();
            }

        } else {
            // serviceConnectionは成功しているが課金ができないので
            mIsCanUseBilling = -1;

            String fMsg = mActivity.getString(SgpResourceIds.StringIds.SGP_MSG_ERR_OTHER);
            // Response 3 gets the billing-unavailable message, and any other failure gets the
            // generic error text.
            if (responseCode == SgpBillingUtility.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE) {
                fMsg = mActivity.getString(SgpResourceIds.StringIds.SGP_MSG_ERR_BILLING_UNAVAILABLE);
            }

            final String fMsg2 = fMsg;
            DialogHelper.showChoiceDialog(mActivity, new DialogHelper.DialogClickListener() {

                @Override
                public void onClick(int which) {

                    // The result goes out only after the user taps the dialog. Its status of -1
                    // makes returnInitListener unbind the service.
                    returnInitListener(-1, fMsg2);
                }
            }, fMsg);
        }
    }

    /**
     * ServiceDisconnectedの戻り
     */
    private void returnServiceDisconnected(ComponentName name) {

        // A disconnect before any service was obtained is reported as an init failure. Otherwise
        // the connection is only torn down and no listener is told.
        if (mIInAppBillingService == null) {
            returnInitListener(-1, null);
        } else {
            destroy();
        }
    }

    /**
     * 課金準備完了のリスナー(OnPurchaseInitListener)に値を返す
     */
    private void returnInitListener(int status, String msg) {

        Logger.info(TAG, "returnInitListener status = " + status + " msg = " + msg);

        if (mInitListener != null) {
            mInitListener.onPurchaseInitFinished(status, msg);
        }
        // Clearing the listener stops later callers from reaching it, such as the timer, the
        // dialog or a second server reply.
        mInitListener = null;

        // Any status other than 200 unbinds, including 404 and 0, the status a null server reply
        // produces.
        if (status != 200) {
            destroy();
        }
    }

    /**
     * GetProductListのリスナー(GetProductListListener)に値を返す
     */
    private void returnGetProductListListener(int status, String msg) {

        if (mGetProductListListener != null) {
            mGetProductListListener.onFinished(status, msg);
        }
        mGetProductListListener = null;

        // Same rule as returnInitListener: only 200 keeps the service bound.
        if (status != 200) {
            destroy();
        }
    }

    /**
     * destroy メソッド サービス接続を切断する
     */
    public void destroy() {

        if (mServiceConnection != null) {
            /* サービス接続の切断 */
            try {
                // Errors from unbinding are ignored, for example when the connection is already
                // gone.
                mActivity.getApplicationContext().unbindService(mServiceConnection);
            } catch (Exception e) {
            }
        }
        // With both fields null, later Google calls take their null-service branches. Because
        // mIsCanUseBilling is not reset, getProductList passes its check after destroy and then
        // reports -1 when the Google query returns null.
        mServiceConnection = null;
        mIInAppBillingService = null;
    }

    /**
     * 商品一覧の結果を受け取る
     */
    private void resultProductList(JSONObject jsonData) {

        JSONObject resultJson = new JSONObject();
        // Both tables are reset before parsing, so a failed or non-200 reply leaves them empty
        // rather than keeping the previous list.
        mSkuRecordHash = new HashMap<String, SkuRecord>();
        mSkuList = new ArrayList<String>();
        try {
            // A null reply keeps status 0 and so ends in the last else branch with
            // returnInitListener(0, null).
            int status = 0;
            if (jsonData != null) {
                status = (Integer) jsonData.get("status");
            }

            if (status == 200) {
                //Oz global store か判断
                if (mPackageName.contains("ozef")) {

                    Logger.info(TAG, "Oz is true");
                    // Oz global store用

                    if (jsonData.has("entry")) {

                        JSONObject data = (JSONObject) jsonData.get("entry");

                        // entryのJSONがあるかどうか
                        if (data != null) {

                            // topText
                            if (data.has("topText")) {
                                // topText and imgType are copied into resultJson, which reaches
                                // the init listener as its message string.
                                resultJson.put("topText", data.getString("topText"));
                            }

                            // imgType
                            if (data.has("imgType")) {
                                resultJson.put("imgType", data.getString("imgType"));
                            }

                            JSONArray val = null;
                            // productListの中身を配列に格納
                            if (data.has("productList")) {
                                val = data.getJSONArray("productList");
                            }

                            // productListの配列の個数を取得
                            int productLength = -1;
                            if (val != null) {
                                productLength = val.length();
                            }
                            Logger.info(TAG, "resultProductList productLength = " + productLength);

                            // productListの中身の配列の個数だけ
                            // 配列の商品IDと料金を取り出す
                            for (int i = 0; i < productLength; i++) {
                                JSONObject product = val.getJSONObject(i);

                                SkuRecord sr = new SkuRecord();

                                if (product.has("productId")) {
                                    sr.sku = product.getString("productId");
                                }
                                // Products without a productId are skipped. The other fields
                                // arrive as strings and are parsed to int. Example:
                                // {"productId":"a","price":"120","coin":"100"} adds "a" to
                                // mSkuList with price 120 and coin 100. A duplicate ID replaces
                                // the map entry but appears twice in the list.
                                if (sr.sku != null) {

                                    if (product.has("price")) {
                                        sr.price = Integer.parseInt(product.getString("price"));
                                    }

                                    if (product.has("coin")) {
                                        sr.coin = Integer.parseInt(product.getString("coin"));
                                    }

                                    if (product.has("status")) {
                                        sr.status = Integer.parseInt(product.getString("status"));
                                    }

                                    mSkuRecordHash.put(sr.sku, sr);
                                    mSkuList.add(sr.sku);
                                }
                            }
                        }
                    }

                    Logger.info(TAG, "Setup successful. Querying inventory.");
                    if (resultJson != null) {

                        Logger.info(TAG, "Setup successful. resultJson " + resultJson.toString());
                    }
                    // Status 200 keeps the service bound. Unlike the Google Play branch, this
                    // branch passes the collected display fields as the message.
                    returnInitListener(status, resultJson.toString());
                } else {
                    // Google Play用

                    if (jsonData.has("entry")) {

                        JSONArray val = (JSONArray) jsonData.get("entry");
                        if (val != null) {
                            for (int i = 0; i < val.length(); i++) {
                                JSONObject product = val.getJSONObject(i);
                                SkuRecord sr = new SkuRecord();

                                if (product.has("productId")) {
                                    sr.sku = product.getString("productId");
                                }
                                if (sr.sku != null) {

                                    if (product.has("price")) {
                                        sr.price = Integer.parseInt(product.getString("price"));
                                    }

                                    if (product.has("coin")) {
                                        sr.coin = Integer.parseInt(product.getString("coin"));
                                    }

                                    if (product.has("status")) {
                                        sr.status = Integer.parseInt(product.getString("status"));
                                    }

                                    mSkuRecordHash.put(sr.sku, sr);
                                    mSkuList.add(sr.sku);
                                }
                            }
                        }
                    }

                    Logger.info(TAG, "Setup successful. Querying inventory.");
                    returnInitListener(status, null);
                }
            } else if (status == 404) {
                // 404 carries the no-item message and unbinds through returnInitListener.
                returnInitListener(404, mActivity.getString(SgpResourceIds.StringIds.SGP_MSG_ERR_NO_ITEM));
            } else {
                returnInitListener(status, null);
            }
        } catch (JSONException e) {

            Logger.error(TAG, e.getMessage());
            // A reply whose JSON lacks the expected fields or types is reported as -1.
            returnInitListener(-1, null);
        }
    }

    /**
     * Google Playから商品一覧を取得する
     */
    public void getProductList(GetProductListListener listener) {

        Logger.info(TAG, "getProductList");

        // Products can only be fetched after returnServiceConnected has set the state to 1.
        if (mIsCanUseBilling <= 0) {
            returnGetProductListListener(-1, null);
        } else {

            mGetProductListListener = listener;

            // 商品一覧をGoogle Playより取得
            HashMap<String, SkuDetails> detailHash = getProductListFromGoogle(mSkuList);

            // With no result from Google, failure (-1) is reported whatever list was loaded
            // before.
            if (detailHash == null) {
                returnGetProductListListener(-1, null);
            } else {
                // The lists are built in server order and skip SKUs Google did not return.
                // Example: mSkuList [a,b,c] with details only for a and c gives mSkuDetailsList
                // [a,c] and mSkuDetailsPos {a:0, c:1}.
                mSkuDetailsList = new ArrayList<SkuDetails>();
                mSkuDetailsPos = new HashMap<String, Integer>();
                if (mSkuList != null) {
                    for (int i = 0; i < mSkuList.size(); i++) {
                        SkuDetails detail = detailHash.get(mSkuList.get(i));
                        if (detail != null) {
                            mSkuDetailsPos.put(detail.getProductId(), mSkuDetailsList.size());
                            mSkuDetailsList.add(detail);
                        }
                    }

                    // The matched details are published on the application under "SkuDetailsList".
                    mApplication.putExtra("SkuDetailsList", mSkuDetailsList);
                }

                // Without a listener, no result is sent and pending purchases are not processed.
                if (mGetProductListListener != null) {
                    // The server listed products but none matched. If Google still returned
                    // details for other IDs, a different message is chosen. In both cases 404
                    // unbinds the service.
                    if ((mSkuList != null) && (mSkuList.size() > 0) && (mSkuDetailsList.size() == 0)) {

                        String errMsg = mActivity.getString(SgpResourceIds.StringIds.SGP_MSG_ERR_NO_ITEM);
                        if ((detailHash != null) && (detailHash.size() > 0)) {
                            Logger.error(TAG, "別アプリの一覧が来ている");
                            errMsg = mActivity.getString(SgpResourceIds.StringIds.SGP_MSG_ERR_NO_RETURN_GOOGLE);
                        }

                        returnGetProductListListener(404, errMsg);

                    } else if (mSkuDetailsList.size() == 0) {

                        returnGetProductListListener(404, mActivity.getString(SgpResourceIds.StringIds.SGP_MSG_ERR_NO_ITEM));
                    } else {
                        // 未処理トランザクションの処理を行う
                        checkPurchasesList();
                        returnGetProductListListener(200, null);

                    }
                }
            }
        }
    }

    /**
     * checkPurchasesList
     */
    private void checkPurchasesList() {

        // Settles every purchase Google still reports as owned. Each receipt is saved, a newly
        // saved receipt is reported to the bridge, and then the purchase is consumed.
        Logger.debug(TAG, "checkPurchasesList");
        // 未処理トランザクションの処理

        HashMap<String, Purchase> purchaseListHash = getPurchasesListFromGoogle();
        // Null means the service was missing or the query failed; in that case nothing is settled
        // and no sender is created.
        if (purchaseListHash == null) {
            return;
        }

        //  レシート送信オブジェクト NullPointer対策
        if (mPfSender == null) {
            mPfSender = new SgpPfSender(mActivity);
        }

        // The map is keyed by SKU, so only one purchase per SKU is handled in a single pass.
        for (Map.Entry<String, Purchase> entry : purchaseListHash.entrySet()) {
            Purchase purchase = entry.getValue();
            if (purchase != null) {
                String senderData = SgpReceiptMaker.makeData(mActivity, null, purchase.getOriginalJson(), purchase.getSignature());
                Logger.debug(TAG, "checkPurchasesList senderData = " + senderData);
                String receiptId = purchase.getOrderId();
                int res = mPfSender.saveReceiptData(senderData, receiptId);
                Logger.debug(TAG, "checkPurchasesList res = " + res);
                // PFレシート送信の結果処理
                switch (res) {
                    // 0 means the receipt was newly saved. The price comes from the server record,
                    // and a SKU the server did not list is reported with price 0.
                    case 0:
                        Logger.info(TAG, "レシート保存完了:" + receiptId);
                        SkuRecord sr = mSkuRecordHash.get(purchase.getSku());
                        if (sr == null) {
                            sr = new SkuRecord();
                            sr.sku = purchase.getSku();
                            sr.price = 0;
                        }
                        if (mApplication.getBridge() != null) {
                            Logger.error(TAG, "広告SDK checkPurchasesList : sr.sku " + sr.sku + " sr.price = " + sr.price);
                            mApplication.getBridge().finishedPurchase(mActivity.getSettings(), mApplication.getAuthCode(), sr.sku, sr.price);
                        }
                        break;
                    case 1:
                        Logger.warning(TAG, "レシートが既存:" + receiptId);
                        break;
                    default:
                        break;
                }
                // Consumption is attempted whatever the save result was, including 1 (already
                // saved) and unknown codes. Its result is only logged.
                int consumeResult = consumeItem(purchase);
                Logger.info(TAG, "consumeItem res = " + consumeResult);
            }
        }
    }

    /**
     * 商品の購入処理
     */
    public int buyItem(BuyItemListener listener, String skuString) {

        Logger.info(TAG, "buyItem " + skuString);

        // Return values: 1 while another purchase holds the lock, 0 once the purchase flow is
        // started, and -1 when no detail is found. Failures inside buyItemForGoogle reach the
        // caller later through the listener, not through this value.
        int res = 1;
        mBuyItemListener = listener;

        long startTime = Calendar.getInstance().getTimeInMillis();
        // The lock is taken before any lookup. Only the no-detail branch and
        // mBillingBuyItemListener release it; otherwise it expires after WAIT_TIME.
        if (mSelectedItem < (startTime - WAIT_TIME)) {
            mSelectedItem = startTime;
            Logger.info(TAG, String.format(Locale.US, "lock mSelectedItem:%d", mSelectedItem));

            // Requires that getProductList has matched skuString, since the position comes from
            // mSkuDetailsPos.
            int pos = mSkuDetailsPos.get(skuString);
            SkuDetails detail = mSkuDetailsList.get(pos);
            if (detail == null) {
                mSelectedItem = 0;
                res = -1;
            } else {
                // The item being bought is published on the application while the purchase screen
                // is open, and the listener clears it again.
                mApplication.setBuyingItem(detail);
                // The internal listener receives Google's result; it then notifies
                // mBuyItemListener, which holds the caller's listener.
                buyItemForGoogle(skuString, RC_REQUEST, mBillingBuyItemListener);
                res = 0;
            }
        }
        return res;
    }

    /**
     * handleActivityResult メソッド アクティビティ結果ハンドル
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {

        boolean ret = false;
        if (requestCode != RC_REQUEST) {
            ret = false;
        } else {

            // Returns true for this request code even when data is null. In that case no listener
            // runs, so the lock stays set and buyItem keeps returning 1 until WAIT_TIME passes.
            ret = true;

            if (data != null) {

                Purchase purchase = null;
                // A result without a response code counts as 0, which is success.
                int purchaseRes = getResponseCodeFromIntent(data);
                if (purchaseRes == BILLING_RESPONSE_RESULT_OK) {

                    // this is the result we were looking for.
                    try {
                        String itemDetail = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
                        String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
                        // If building the purchase from the returned data and signature throws,
                        // purchase stays null and the listener receives -1.
                        purchase = new Purchase(itemDetail, signature);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (mBillingBuyItemListener != null) {

                        if (purchase == null) {
                            mBillingBuyItemListener.onFinished(-1, null);
                        } else {
                            mBillingBuyItemListener.onFinished(0, purchase);
                        }
                    }

                } else {

                    // Response 2 is passed on as CODE_USER_CANCELLED, so the listener treats it as
                    // a cancel and keeps the service bound.
                    if (purchaseRes == 2) {
                        purchaseRes = 1; // Unknown CODE_USER_CANCELLED
                    }

                    if (mBillingBuyItemListener != null) {
                        mBillingBuyItemListener.onFinished(purchaseRes, null);
                    }
                }
            }
        }

        return ret;
    }

    /**
     * getPurchasesListFromGoogle
     */
    private HashMap<String, Purchase> getPurchasesListFromGoogle() {

        // Returns null when the service is missing, the remote call fails, the response code is
        // not 0 or parsing throws. It returns an empty map when the reply lacks either list.
        HashMap<String, Purchase> purchaseListHash = null;
        if (mIInAppBillingService != null) {
            Bundle purchases = null;
            try {
                // A null continuation token requests the first page of owned items; any
                // continuation token in the reply is not read.
                purchases = mIInAppBillingService.getPurchases(3, mPackageName, ITEM_TYPE_INAPP, null);
            } catch (RemoteException e1) {
                e1.printStackTrace();
                return purchaseListHash;
            }

            try {
                int responseCode = purchases.getInt(RESPONSE_CODE);
                Logger.info(TAG, "getPurchasesListFromGoogle responseCode = " + responseCode);
                if (responseCode == 0) {

                    ArrayList<String> purchase = purchases.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
                    ArrayList<String> signature = purchases.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);

                    HashMap<String, Purchase> purchaseMap = new HashMap<String, Purchase>();

                    if (purchase != null && signature != null) {

                        // The data and signature lists are paired by index. Any exception while
                        // building a Purchase discards every entry and leaves the result null,
                        // because the map is assigned only after the loop finishes.
                        for (int i = 0; i < purchase.size(); i++) {

                            Purchase tmp = new Purchase(purchase.get(i), signature.get(i));
                            Logger.info(TAG, "purchase.getSku = " + tmp.getSku() + " price " + tmp.toString());
                            purchaseMap.put(tmp.getSku(), tmp);
                        }
                    }
                    purchaseListHash = purchaseMap;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return purchaseListHash;

    }

    /**
     * getProductListFromGoogle
     */
    private HashMap<String, SkuDetails> getProductListFromGoogle(ArrayList<String> pfSkuList) {

        // Returns details keyed by product ID for the IDs Google recognised, or null when the
        // service is missing, the call fails or the reply cannot be read.
        Logger.info(TAG, "getProductListFromGoogle");
        HashMap<String, SkuDetails> detailHashMap = null;

        if (mIInAppBillingService != null) {
            Bundle querySkus = null;
            try {
                ArrayList<String> skuList = new ArrayList<String>();
                // The first requested ID is the current time in milliseconds as a decimal string,
                // followed by every server SKU.
                skuList.add(String.format(Locale.US, "%d", Calendar.getInstance().getTimeInMillis()));

                if (pfSkuList != null) {
                    skuList.addAll(pfSkuList);
                }

                querySkus = new Bundle();
                querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

            } catch (Exception e1) {
                e1.printStackTrace();
                return detailHashMap;
            }

            Bundle skuDetails = null;
            try {
                skuDetails = mIInAppBillingService.getSkuDetails(3, mPackageName, ITEM_TYPE_INAPP, querySkus);
            } catch (RemoteException e1) {
                e1.printStackTrace();
                return detailHashMap;
            }

            try {
                int responseCode = skuDetails.getInt(RESPONSE_CODE);

                if (responseCode == 0) {
                    ArrayList<String> responseList = skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);

                    HashMap<String, SkuDetails> detailMap = new HashMap<String, SkuDetails>();

                    // Each entry is a JSON string parsed into SkuDetails. A missing list or a
                    // parse error throws, is caught below, and leaves the result null.
                    for (String thisResponse : responseList) {
                        SkuDetails d = new SkuDetails(thisResponse);
                        detailMap.put(d.getProductId(), d);
                    }
                    detailHashMap = detailMap;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return detailHashMap;
    }

    /**
     * buyItemForGoogle
     */
    public void buyItemForGoogle(String sku, int requestCode, final BillingBuyItemListener billingBuyItemListener) {

        // Asks Google for a buy intent and, on code 0, starts the purchase screen under
        // requestCode. The outcome returns through the activity to handleActivityResult. A
        // non-zero code goes straight to the listener: for example 7 reaches
        // mBillingBuyItemListener, which unbinds and passes -1 with "7:Item Already Owned" to the
        // caller.
        Logger.info(TAG, "buyItemForGoogle sku = " + sku + " requestCode = " + requestCode);

        if ((mIInAppBillingService == null) && (billingBuyItemListener != null)) {
            billingBuyItemListener.onFinished(-1, null);
        }
        Bundle buyIntentBundle = null;
        try {
            buyIntentBundle = mIInAppBillingService.getBuyIntent(3, mPackageName, sku, ITEM_TYPE_INAPP, null);
        } catch (RemoteException e) {
            e.printStackTrace();
            if (billingBuyItemListener != null) {
                billingBuyItemListener.onFinished(-1, null);
            }
        }
        // Exceptions from reading the bundle or starting the intent sender are reported to the
        // listener as -1.
        try {
            int responseCode = buyIntentBundle.getInt(RESPONSE_CODE);
            Logger.info(TAG, "buyItemForGoogle code = " + responseCode);

            if (responseCode == 0) {

                PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);

                // The purchase screen is started with an empty fill-in intent and no flag changes.
                mActivity.startIntentSenderForResult(
                        pendingIntent.getIntentSender(),
                        requestCode,
                        new Intent(),
                        0,
                        0,
                        0
                );

            } else if (billingBuyItemListener != null) {
                billingBuyItemListener.onFinished(responseCode, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (billingBuyItemListener != null) {
                billingBuyItemListener.onFinished(-1, null);
            }
        }
    }

    /**
     * 購入処理の結果が入ったリスナー
     */
    private BillingBuyItemListener mBillingBuyItemListener = new BillingBuyItemListener() {

        @Override
        public void onFinished(int responseCode, Purchase purchase) {


            Logger.info(TAG, "BillingBuyItemListener onPurchaseInitFinished = " + responseCode);

            // The lock and the buying item are released first, so every outcome allows the next
            // buyItem call.
            mSelectedItem = 0;
            mApplication.setBuyingItem(null);

            if (responseCode == 0) {
                if (purchase != null) {
                    Logger.info(TAG, "レシートデータ作成しPFサーバーに送信");
                    String senderData = SgpReceiptMaker.makeData(mActivity, null, purchase.getOriginalJson(), purchase.getSignature());
                    Logger.info(TAG, "onPurchaseInitFinished senderData = " + senderData);
                    String receiptId = purchase.getOrderId();
                    int res = mPfSender.saveReceiptData(senderData, receiptId);
                    Logger.info(TAG, "saveCode :" + res);
                    // PFレシート送信の結果処理
                    switch (res) {
                        case 0:
                            Logger.info(TAG, "レシート保存完了:" + receiptId);
                            //広告SDK用（購入時にレポートを送信する）
                            SkuRecord sr = null;
                            // The reported price comes from the server record for this SKU, or 0
                            // when the SKU was not listed.
                            if ((mSkuRecordHash != null) && mSkuRecordHash.containsKey(purchase.getSku())) {
                                sr = mSkuRecordHash.get(purchase.getSku());
                            }
                            if (sr == null) {
                                Logger.info(TAG, "レシート保存完了 sr == null");
                                sr = new SkuRecord();
                                sr.sku = purchase.getSku();
                                sr.price = 0;
                            }

                            if (mApplication.getBridge() != null) { // 広告SDK
                                Logger.warning(TAG, "広告SDK BillingBuyItemListener : sr.sku " + sr.sku + " sr.price = " + sr.price);
                                mApplication.getBridge().finishedPurchase(mActivity.getSettings(), mApplication.getAuthCode(), sr.sku, sr.price);
                            }
                            break;
                        case 1:
                            Logger.warning(TAG, "レシートが既存:" + receiptId);
                            break;
                        default:
                            break;
                    }
                    // As in checkPurchasesList, consumption follows the save attempt whatever its
                    // result was.
                    int consumeResult = consumeItem(purchase);
                    Logger.info(TAG, "consumeItem res = " + consumeResult);
                    Logger.info(TAG, "finishedPurchase: " + purchase.getSku());

                    if (mBuyItemListener != null) {
                        mBuyItemListener.onFinished(0, null);
                    }
                }
            } else if (responseCode == CODE_USER_CANCELLED) {

                if (mBuyItemListener != null) {
                    mBuyItemListener.onFinished(CODE_USER_CANCELLED, null);
                    Logger.info(TAG, "onPurchaseInitFinished ユーザーキャンセル");
                }
            } else {

                // After an error the service is unbound, so further Google calls need a new init.
                destroy();

                if (mBuyItemListener != null) {
                    String msg = getResponseDesc(responseCode);
                    Logger.info(TAG, "onPurchaseInitFinished msg = " + msg);
                    mBuyItemListener.onFinished(-1, msg);
                }
            }

        }
    };

    /**
     * getResponseCodeFromIntent メソッド
     */
    int getResponseCodeFromIntent(Intent i) {

        // A missing code counts as 0, and Integer and Long values are both accepted. Any other
        // type throws a RuntimeException, which handleActivityResult does not catch.
        Object code = i.getExtras().get(RESPONSE_CODE);
        if (code == null) {
            return 0;
        } else if (code instanceof Integer) {
            return (Integer) code;
        } else if (code instanceof Long) {
            return (int) ((Long) code).longValue();
        } else {
            throw new RuntimeException("Unexpected type for intent response code: " + code.getClass().getName());
        }
    }

    /**
     * consumeItem
     */
    public int consumeItem(Purchase purchase) {

        // Stays -1 when the service is missing, reading the token throws, or the remote call
        // throws. Otherwise it holds the response code from consumePurchase, which is 0 on
        // success.
        int consumeResult = -1;

        if (mIInAppBillingService != null) {

            String purchaseToken;
            try {
                purchaseToken = purchase.getToken();
            } catch (Exception e) {
                e.printStackTrace();
                return consumeResult;
            }

            try {
                consumeResult = mIInAppBillingService.consumePurchase(3, mPackageName, purchaseToken);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return consumeResult;
    }

    /**
     * POSTs appId, authCode, key "balance" and marketType "2" as a JSON body to the payment URL
     * with "get" appended, and passes the reply to resultBalance. The listener is stored in a
     * field, so only the latest caller receives replies.
     */
    public void getBalanceFromPf(final GetBalanceListener listener) {

        Logger.info(TAG, "getBalanceFromPf");
        mGetBalanceListener = listener;

        try {
            String url = mActivity.getSharedHelper().getPaymentUrl() + "get";

            String appId = mActivity.getAppId();

            Logger.info(TAG, "getBalanceFromPf url = " + url + " appId " + appId);
            String userAgent = mActivity.getUserAgent();

            JSONObject jsonParams = new JSONObject();
            jsonParams.put("appId", appId);
            jsonParams.put("authCode", mActivity.getSgpApplication().getAuthCode());
            jsonParams.put("key", "balance");
            jsonParams.put("marketType", "2");

            PostTask task = new PostTask(userAgent, new PostFinishedListener() {

                @Override
                public void onPostFinished(JSONObject jsonData) {

                    resultBalance(jsonData);
                }
            });
            task.execute(url, jsonParams.toString());
        } catch (Exception e) {
            e.printStackTrace();
            returnInitListener(-1, null);
        }

    }

    /**
     * 所持コインの取得の結果を受け取る
     */
    private void resultBalance(JSONObject json) {

        if (json != null) {
            Logger.info(TAG, "resultBalance jsonObject = " + json.toString());
        }
        try {

            // A null reply leaves status 0 and balance -1, and the listener still receives both
            // values.
            int status = 0;
            if (json != null) {
                status = (Integer) json.get("status");
            }

            int balance = -1;

            // The balance is read only from a 200 reply that has entry.balance. Example:
            // {"status":200,"entry":{"balance":"350"}} gives onFinished(200, 350). Unlike the
            // product paths, no status here unbinds the service.
            if ((status == 200) && json.has("entry")) {

                JSONObject entry = (JSONObject) json.get("entry");
                if ((entry != null) && (entry.has("balance"))) {
                    balance = Integer.parseInt(entry.getString("balance"));
                }
            }

            if (mGetBalanceListener != null) {
                mGetBalanceListener.onFinished(status, balance);
            }

        } catch (JSONException e) {
            Logger.error(TAG, e.getMessage());
            if (mGetBalanceListener != null) {
                // Malformed JSON is reported as status -1 with balance -1.
                mGetBalanceListener.onFinished(-1, -1);
            }
        }
    }

    /**
     * 商品情報をPFより取得する
     */
    private void getProductListFromPf() {

        // Sends the Google Play form of the product request: a JSON body with appId, key
        // "productid" and marketType "2", POSTed to the payment URL with "get" appended.
        // resultProductList handles the reply and completes init.
        Logger.info(TAG, "getProductListFromPf");
        try {
            String url = mActivity.getSharedHelper().getPaymentUrl() + "get";

            String appId = mActivity.getAppId();

            String userAgent = mActivity.getUserAgent();

            JSONObject jsonParams = new JSONObject();
            jsonParams.put("appId", appId);
            jsonParams.put("key", "productid");
            jsonParams.put("marketType", "2");
            Logger.error(TAG, "getProductListFromPf json " + jsonParams.toString());
            PostTask task = new PostTask(userAgent, new PostFinishedListener() {

                @Override
                public void onPostFinished(JSONObject jsonData) {

                    Logger.warning(TAG, "getProductListFromPf onPostFinished " + jsonData);
                    resultProductList(jsonData);
                }
            });
            task.execute(url, jsonParams.toString());
        } catch (Exception e) {
            Logger.info(TAG, e.getMessage());
            // A failure while building or starting the request ends init with -1, which also
            // unbinds the service.
            returnInitListener(-1, null);
        }

    }

    /**
     * Oz global store商品情報をPFより取得する
     */
    private void getProductListFromGM_OZ() {

        Logger.info(TAG, "getProductListFromGM_OZ");
        try {
            // The Oz request uses the GS product URL as is and sends form query parameters, with
            // termId in place of appId.
            String url = mApplication.getPrefs().getGsProductUrl();

            HashMap<String, String> params = new HashMap<String, String>();

            params.put("marketType", "2");
            params.put("key", "productid");
            params.put("termId", mApplication.getTermId());

            String userAgent = mActivity.getUserAgent();

            // The reply goes to the same resultProductList, which takes its Oz branch because the
            // package name test gives the same answer there.
            PostJsonTask task = new PostJsonTask(userAgent, new PostFinishedListener() {

                @Override
                public void onPostFinished(JSONObject jsonData) {

                    Logger.warning(TAG, "getProductListFromGM_OZ onPostFinished " + jsonData);
                    resultProductList(jsonData);
                }
            });
            String param = mActivity.buildQuery(params);
            task.execute(url, param);
            // The request is asynchronous, so this logs the query string before any reply arrives.
            Logger.debug(TAG, "getProductListFromGM_OZ url " + url + " param " + param);
        } catch (Exception e) {
            e.printStackTrace();
            returnInitListener(-1, null);
        }

    }

    /**
     * getResponseDesc
     */
    public static String getResponseDesc(int code) {

        // Billing response codes 0 to 8 index the first table directly. Codes up to -1000 use
        // index -1000 minus the code: for example -1003 gives index 3, "-1003:Purchase signature
        // verification failed", and -1011 gives index 11, past the eleven entries, so the result
        // is "-1011:Unknown IAB Helper Error". Codes from -999 to -1, and 9 or higher, produce
        // "code:Unknown".
        String[] iabResponseMsgs = ("0:OK/1:User Canceled/2:Unknown/" + "3:Billing Unavailable/4:Item unavailable/"
                + "5:Developer Error/6:Error/7:Item Already Owned/" + "8:Item not owned").split("/");
        String[] iabhelperMsgs = ("0:OK/-1001:Remote exception during initialization/" + "-1002:Bad response received/"
                + "-1003:Purchase signature verification failed/" + "-1004:Send intent failed/"
                + "-1005:User cancelled/" + "-1006:Unknown purchase response/" + "-1007:Missing token/"
                + "-1008:Unknown error/" + "-1009:Subscriptions not available/"
                + "-1010:Invalid consumption attempt").split("/");

        String result;

        if (code <= IABHELPER_ERROR_BASE) {
            int index = IABHELPER_ERROR_BASE - code;
            if (index >= 0 && index < iabhelperMsgs.length) {
                result = iabhelperMsgs[index];
            } else {
                result = String.valueOf(code) + ":Unknown IAB Helper Error";
            }
        } else if (code >= 0 && code < iabResponseMsgs.length) {
            result = iabResponseMsgs[code];
        } else {
            result = String.valueOf(code) + ":Unknown";
        }
        return result;
    }

    /**
     * Values passed by this class: 0 with a null message for a finished purchase, 1 for a cancel,
     * and -1 with a description for other failures.
     */
    public interface BuyItemListener {

        void onFinished(int resultCode, String errMsg);
    }

    /**
     * The status comes from the server, or is -1 on malformed JSON. The balance is -1 whenever no
     * balance was read.
     */
    public interface GetBalanceListener {

        void onFinished(int status, int balance);
    }

    /**
     * Runs one second after init on the init thread. If billing has not been confirmed by then, it
     * reports -2 with the unavailable message. That call already unbinds, so the destroy that
     * follows only clears fields that are already null.
     */
    class InitCheckerHandler implements Runnable {

        @Override
        public void run() {

            if (mIsCanUseBilling <= 0) {
                returnInitListener(-2, mActivity.getString(SgpResourceIds.StringIds.SGP_MSG_ERR_BILLING_UNAVAILABLE));
                destroy();
            }
        }
    }
}
