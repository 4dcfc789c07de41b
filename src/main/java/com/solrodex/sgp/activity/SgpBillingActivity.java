/*
 * Runs the in-app purchase screen: onCreate fills the fixed parts (title, cancel button, face
 * image with caption, notes and divider line), and the first onStart starts the billing chain.
 * That chain goes from init to a product list request and, right after issuing it, a balance
 * request; a successful balance fills the ListView with the SKUs sorted by product id. Each
 * failure from init, product list or balance goes through showError, which destroys and clears
 * billingUtility and opens a dialog whose button calls goBackToCaller. For packages whose name
 * contains "ozef", the init message is parsed into configJson, which then supplies the caption
 * text and the row icon path. Each row's buy button either finishes with result 1 for a special
 * item or starts a purchase that finishes with result 0 on success.
 */
package com.solrodex.sgp.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solrodex.sgp.R;
import com.solrodex.sgp.billing.GetProductListListener;
import com.solrodex.sgp.billing.OnPurchaseInitListener;
import com.solrodex.sgp.billing.SgpBillingUtility;
import com.solrodex.sgp.billing.sku.SkuDetails;
import com.solrodex.sgp.billing.sku.SkuRecord;
import com.solrodex.sgp.dialog.DialogHelper;
import com.solrodex.sgp.log.Logger;
import com.solrodex.sgp.util.SgpImageUtil;
import com.solrodex.sgp.util.SgpLayoutUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 課金フロー管理用Activity。
 */
public class SgpBillingActivity extends SgpBaseActivity {
    /**
     * このActivityの名前。
     */
    private static final String TAG = SgpBillingActivity.class.getSimpleName();

    /**
     * 画面に表示する顔部分の上下左右マージン。
     */
    private static final int[] faceMargins = {20, 20, 20, 30};

    /**
     * 画面に表示するメッセージの上下左右マージン。
     */
    private static final int[] messageMargins = {0, 20, 0, 0};

    /**
     * 画面に表示する注意書きの上下左右マージン。
     */
    private static final int[] notesMargins = {20, 20, 20, 0};

    /**
     * 画面に表示するキャンセルボタンの上下左右マージン。
     */
    private static final int[] cancelMargins = {0, 20, 0, 20};

    /**
     * 初回の課金初期化開始済みかを示す。
     */
    private boolean billingInitStarted = false;

    /**
     * 課金処理を行うクラスのインスタンス。
     */
    private SgpBillingUtility billingUtility = null;

    /**
     * 残高。受信前又は受信不能の場合は無効な値。
     */
    private int balance = 0;

    /**
     * 顔部分の画像を表示するView。
     */
    public ImageView faceImage = null;

    /**
     * 線の画像を表示するView。
     */
    public ImageView lineImage = null;

    /**
     * キャンセルボタンのView。
     */
    public ImageButton cancelButton = null;

    public ListView itemList = null;
    public TextView titleView = null;
    public TextView charMessageView = null;
    public ItemListAdapter itemAdapter = null;
    /**
     * Set only for "ozef" packages, from the message of a product list reply with status 200;
     * nothing else in this class assigns it.
     */
    public String productListJson = null;
    /**
     * Parsed from the init message for "ozef" packages; read by the caption runnable ("topText")
     * and by getView ("imgType"). Stays null if the message is not valid JSON.
     */
    public JSONObject configJson = null;
    /**
     * Looked up lazily by the init runnable; it points at the same sgpBillingCharMessage view that
     * charMessageView and setItemList use.
     */
    public TextView topTextView;
    /**
     * Activity 生成
     * @param savedInstanceState 復帰時の情報。（使用しない）
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Only the view setup runs here; billing itself starts in onStart, so every view that the
        // listeners write to is already in place.
        Logger.info(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // 課金用画面の制御
        setContentView(R.layout.sgp_billing2_activity_layout);

        setupTitle();

        // ボタンの画像及びメッセージを表示
        makeCancelView();	// 要素は先に用意だけしておく
        showFaceAndMessage();
        showNotesAndLine();
        // -1 marks the balance as not yet received; setItemList adds the balance line only when
        // balance is 0 or more.
        balance = -1;	// 残高は取得前の状態にしておく
    }

    /**
     * Activity 開始時の処理です。課金機能初期化後の処理開始処理を行う。
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The flag stays true for the life of the instance, so an onStart after onStop/onRestart
        // does not start a second init chain.
        if(!billingInitStarted) {
            billingInitStarted = true;
            Logger.debug(TAG, "makeBillingUtility");
            initBilling();
        }
    }

    /**
     * Creates the utility once and hands it a listener; a 200 status moves on to
     * requestProductList, any other status ends in showError with the received message.
     */
    private void initBilling() {
        Logger.info(TAG, "makeBillingUtility");
        if(billingUtility == null) { // 初回のみ
            // 課金機能初期化
            billingUtility = new SgpBillingUtility(this);

            // 初期化失敗チェック
            if (billingUtility == null) { // 想定外
                showError(-1, null);
            } else {
                // 初期化
                final Activity activity = this;
                billingUtility.init(new OnPurchaseInitListener() {
                    @Override
                    public void onPurchaseInitFinished(int status, final String msg) {
                        Logger.debug(TAG, "makeBillingUtility onPurchaseInitFinished status = "
                                + status + " msg = " + msg);
                        // A JSONException is swallowed, which leaves configJson as it was (null on
                        // the first call), so the later has() checks are skipped.
                        if (packageName.contains("ozef")) {
                            try {
                                configJson = new JSONObject(msg);
                                Logger.debug(TAG, "makeBillingUtility onPurchaseInitFinished makingJson = " + configJson);
                            }catch (JSONException e){

                            }
                        }
                        // Status -2 and every status other than 200 take the same path; the
                        // message text from the utility is passed through, so showError only
                        // builds its own text when msg is null.
                        switch (status) {
                            case -2:
                                showError(status, msg);
                                break;
                            case 200:
                                Logger.debug(TAG, "to getProductList");
                                if (packageName.contains("ozef")) {
                                    // The caption change is posted with runOnUiThread. For "ozef"
                                    // packages showFaceAndMessage leaves this view's text unset, so
                                    // it is filled here: topText if present, else
                                    // CAPTION_BILLING_CHAR_MESSAGE, both followed by a blank line.
                                    activity.runOnUiThread(new Runnable() {
                                        @SuppressLint("SetTextI18n")
                                        @Override
                                        public void run() {
                                            // The text is replaced only when the key "topText"
                                            // exists; when it is missing the view keeps whatever
                                            // it had, which for "ozef" packages is nothing, since
                                            // showFaceAndMessage does not set it.
                                            if (configJson!=null && configJson.has("topText")) {
                                                String topText = null;
                                                try {
                                                    topText = configJson.getString("topText");
                                                }catch (JSONException e){

                                                }

                                                if(topTextView==null) {
                                                    topTextView = (TextView) (SgpBillingActivity.this.findViewById(R.id.sgpBillingCharMessage));
                                                }
                                                if( topText!=null ) {
                                                    Logger.debug(TAG, "タイトル生成 topText = " + topText);
                                                    topTextView.setText(topText + "\n\n");
                                                }else{
                                                    // Reached only when "topText" exists but getString
                                                    // threw, leaving topText null.
                                                    topTextView.setText(appConfig.getStringResource("CAPTION_BILLING_CHAR_MESSAGE")
                                                            + "\n\n");
                                                }
                                                topTextView.invalidate();
                                            }
                                        }
                                    });
                                }
                                // Called on the listener's thread straight away; it does not wait
                                // for the posted caption runnable to run.
                                requestProductList();
                                break;
                            default:
                                showError(status, msg);
                                break;
                        }
                    }
                });
            }
        }
    }

    /**
     * Sends the product list request and then requests the balance; with no utility (after an
     * earlier showError) it shows the generic error instead.
     */
    private void requestProductList() {
        Logger.warning(TAG, "getProductList");
        if(billingUtility != null) {
            billingUtility.getProductList(new GetProductListListener() {
                @Override
                public void onFinished(int status, String msg) {
                    Logger.debug(TAG, "getProductList onPurchaseInitFinished status = "
                            + status + " msg = " + msg);
                    switch (status) {
                        case 200:
                            // Other packages ignore the message on success; the SKU data used for
                            // the list is read later from billingUtility.getSkuDetailsList.
                            if (packageName.contains("ozef")) {
                                productListJson = msg;
                            }
                            break;
                        default:
                            showError(status, msg);
                            break;
                    }
                }
            });
            // requestBalance is called right after getProductList returns, not from its listener,
            // so the two replies can arrive in either order.
            requestBalance();
        }
        else {
            Logger.error(TAG, "getProductList viewErrorDialog");
            showError(-1, null);
        }
    }

    /**
     * On status 200 the balance is stored and the list is built; if billingUtility is null nothing
     * is requested and the list is never filled.
     */
    private void requestBalance() {
        Logger.debug(TAG, "getBalance");
        if(billingUtility == null) {
            Logger.warning(TAG, "mBilling == null");
        } else {
            billingUtility.getBalanceFromPf(new SgpBillingUtility.GetBalanceListener() {
                @Override
                public void onFinished(int status, int receivedBalance) {
                    Logger.info(TAG, "getBalanceFromPf onPurchaseInitFinished status = "
                            + status + " balance = " + receivedBalance);
                    switch (status) {
                        case 200:
                            // Must be stored before setItemList, which reads the field to decide
                            // whether to append the balance line.
                            balance = receivedBalance;
                            Logger.info(TAG, "setItemList");
                            setItemList();
                            break;
                        default:
                            showError(status, null);
                            break;
                    }
                }
            });
        }
    }

    /**
     * エラーダイアログ表示
     * @param status　エラーステータス
     * @param message エラーメッセージ
     */
    private void showError(int status, String message) {
        // Destroying and clearing the utility first makes later callbacks find null: setItemList
        // and requestBalance then only log.
        if(billingUtility != null) {
            billingUtility.destroy();
        }
        billingUtility = null;
        // エラーメッセージ生成
        if (message == null) {
            // With no message, status 0 gives the network error with "CODE:SGPBA01"; a negative
            // status is mapped to 500, so showError(-1, null) yields "CODE:SGPBA500", and status
            // 403 yields "CODE:SGPBA403".
            if(status == 0) {
                message =  getString(R.string.SGP_MSG_ERR_NETWORK) + "\nCODE:SGPBA01";
            } else {
                if(status < 0) { status = 500; }
                message =  getString(R.string.SGP_MSG_ERR_OTHER) + "\nCODE:SGPBA" + String.format(Locale.US, "%d", status);
            }
        }
        // エラーメッセージダイアログ表示
        DialogHelper.showChoiceDialog(this, new DialogHelper.DialogClickListener() {
            @Override
            public void onClick(int buttonId) {
                goBackToCaller();
            }
        }, message);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results go to the utility first; only results it reports as unhandled reach the base
        // class.
        Logger.info(TAG, "onActivityResult " + requestCode + "," + resultCode + "," + data);
        // Pass on the activity result to the helper for handling
        if (!billingUtility.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data);
        }
        else {
            Logger.debug(TAG, "onActivityResult handled by IABUtil.");
        }
    }

    /**
     * Activity 破棄時処理
     */
    @Override
    public void onDestroy() {
        // The utility is destroyed before the views are released so no listener writes into views
        // that are being cleared.
        Logger.info(TAG, "onDestroy");
        // 課金ユーティリティ破棄
        if(billingUtility != null) {
            billingUtility.destroy();
        }
        billingUtility = null;
        // アイテムリスト解放
        if (itemList != null) {
            // Detaching the adapter first stops the ListView from asking the adapter for rows
            // while it is being cleaned.
            itemList.setAdapter(null);
        }
        SgpLayoutUtil.cleanListView(itemList);

        SgpLayoutUtil.cleanImageView(faceImage);
        SgpLayoutUtil.cleanImageView(lineImage);
        SgpLayoutUtil.cleanImageButton(cancelButton);
        SgpLayoutUtil.cleanTextView(titleView);
        SgpLayoutUtil.cleanTextView(charMessageView);

        // Dropping the adapter releases the SKU array and the inflater it holds.
        itemAdapter = null;

        super.onDestroy();
    }

    // アイテムリスト登録
    private void setItemList() {
        // Builds the item list from the utility's SKU details after a balance reply; it needs the
        // caption text to be set already, since the balance line is appended to it.
        if (billingUtility == null) {
            Logger.debug(TAG, "setItemList mBilling == null");
        } else {
            itemList = (ListView) (findViewById(R.id.sgpBillingListView));
            ArrayList<SkuDetails> skuDetailsList = billingUtility.getSkuDetailsList();
            SkuDetails[] skus = new SkuDetails[0];
            if (balance >= 0) {
                // The resource string is used as a format pattern with the balance as its
                // argument, and the result is added after the caption's existing text, including
                // its trailing blank line.
                String item = String.format(Locale.US,getString(R.string.SGP_CAPTION_BALANCE_COIN), balance);
                TextView subItem = ((TextView)(findViewById(R.id.sgpBillingCharMessage)));
                subItem.setText(subItem.getText() + item);
            }
            // If either is null, skus stays a zero-length array, so the adapter shows no rows but
            // the progress view is still hidden.
            if ((itemList == null) || (skuDetailsList == null)) { // 念のため
            } else {
                // The list is copied into an array because both Arrays.sort and the adapter work
                // on arrays.
                skus = new SkuDetails[skuDetailsList.size()];
                for(int i = 0; i < skuDetailsList.size(); i++) {
                    skus[i] = skuDetailsList.get(i);
                }
                // Rows are shown in ascending getProductId order, whatever order the utility returned.
                Arrays.sort(skus, new SkuIdComparator());
            }
            // プログレスス表示を消す
            LinearLayout progress = (LinearLayout)(findViewById(R.id.sgpBillingProgress));
            // GONE removes the progress area from the layout instead of only hiding it, so the
            // list takes its space.
            progress.setVisibility(LinearLayout.GONE);

            // The adapter gets the application context, which only feeds its LayoutInflater; row
            // views still read appConfig and packageName from this activity.
            itemAdapter = new ItemListAdapter<SkuDetails>(getApplicationContext(), skus);
            itemList.setAdapter(itemAdapter);
        }
    }

    /**
     * Activity 停止時の処理です。
     */
    @Override
    public void onStop() {
        super.onStop();
        Logger.debug(TAG, "onStop");
    }

    /**
     * タイトルViewの表示処理。
     * 課金用画面用のタイトルViewを生成し、タイトル領域に表示する。
     */
	@SuppressLint("deprecation")
    private void setupTitle() {
        // テキスト表示領域用画像生成
        if(titleView != null) {
            // Fills the title text, size, colour and background from appConfig; the sizes use the
            // same 640 base width as every other SgpImageUtil call here.
            SgpLayoutUtil.cleanTextView(titleView);
        }
        titleView = (TextView)(findViewById(R.id.sgpBillingTitle));
        titleView.setText(appConfig.getBillingTitle());
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                SgpImageUtil.getTextSize(this, 640, 24));
        String textColor = appConfig.getStringResource("BILLING_TITLE_COLOR");
        if (!TextUtils.isEmpty(textColor)) {
            // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so
            // the configured colour must be a valid colour string.
            titleView.setTextColor(Color.parseColor(textColor));
        }
        String backgroundPath = appConfig.getListTitleBg();
        if (!TextUtils.isEmpty(backgroundPath)) {
            Drawable background = appConfig.getDrawableResource(backgroundPath);
            background = SgpImageUtil.resizeDrawable(this, background,
                    SgpImageUtil.getDispWidth(this), SgpImageUtil.getSize(this, 640, 74));
            // The condition is strictly greater than JELLY_BEAN, so API 17 and up use
            // setBackground and API 16 and lower use the deprecated setBackgroundDrawable.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                titleView.setBackground(background);
            } else {
                titleView.setBackgroundDrawable(background);
            }
        }
    }

    /**
     * キャンセルボタンを生成し、押下時の処理を設定する。
     */
    public void makeCancelView() {
        // The image, size and margins are applied only when a drawable path is configured; the
        // click listener is set in either case, so the button leaves the screen even with its
        // default look.
        Logger.debug(TAG, "makeCancelView");
        // キャンセルボタン生成
        if(cancelButton != null) {	// 現状無いが今後変わる可能性があり
            SgpLayoutUtil.cleanImageButton(cancelButton);
        }
        cancelButton = (ImageButton) findViewById(R.id.sgpBillingButtonCancel);
        String path = appConfig.getCancelButtonDrawable();
        if (!TextUtils.isEmpty(path)) {
        	int w = SgpImageUtil.getSize(this, 640, 267);
        	int h = SgpImageUtil.getSize(this, 640, 71);
            Drawable drawable = appConfig.getDrawableResource(path);
            // サイズ調整
            drawable = SgpImageUtil.resizeDrawable(this, drawable, w, h);
            cancelButton.setImageDrawable(drawable);
            // The scaled width and height are written into the existing layout params before they
            // are cast to MarginLayoutParams; the cast throws ClassCastException if the parent
            // layout does not supply margin params.
            cancelButton.getLayoutParams().height = h;
            cancelButton.getLayoutParams().width = w;
            cancelButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
            ViewGroup.MarginLayoutParams buttonLayoutMargin =
                    (ViewGroup.MarginLayoutParams) cancelButton.getLayoutParams();
            buttonLayoutMargin.setMargins(SgpImageUtil.getSize(this, 640, cancelMargins[0]),
                    SgpImageUtil.getSize(this, 640, cancelMargins[1]),
                    SgpImageUtil.getSize(this, 640, cancelMargins[2]),
                    SgpImageUtil.getSize(this, 640, cancelMargins[3]));
            cancelButton.invalidate();
        }
        // 押下時処理
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                goBackToCaller();
            }
        });
    }

    /**
     * 顔画像とメッセージを表示。
     */
    public void showFaceAndMessage() {
        // The face drawable is scaled to the 200 by 180 box of the 640-wide base before it is set.
        String imagePath = appConfig.getStringResource("DRAWABLE_BILLING_FACE");

        int adjustedWidth = SgpImageUtil.getSize(this, 640, 200);
        int adjustedHeight = SgpImageUtil.getSize(this, 640, 180);

        Drawable face = appConfig.getDrawableResource(imagePath);
        face = SgpImageUtil.resizeDrawable(this, face, adjustedWidth, adjustedHeight);

        // 顔部分画像設定
        if(faceImage != null) {
            SgpLayoutUtil.cleanImageView(faceImage);
        }
        faceImage = (ImageView) (findViewById(R.id.sgpBillingImageFace));
        faceImage.setImageDrawable(face);

        // 顔部分のマージン設定
        ViewGroup.MarginLayoutParams faceLayoutMargin =
                (ViewGroup.MarginLayoutParams) faceImage.getLayoutParams();
        faceLayoutMargin.setMargins(SgpImageUtil.getSize(this, 640, faceMargins[0]),
                SgpImageUtil.getSize(this, 640, faceMargins[1]),
                SgpImageUtil.getSize(this, 640, faceMargins[2]),
                SgpImageUtil.getSize(this, 640, faceMargins[3]));

        // メッセージ表示領域イメージ生成

        String charaMessage = appConfig.getStringResource("CAPTION_BILLING_CHAR_MESSAGE");
        Logger.debug(TAG, "charaMessage = " + charaMessage);
        charMessageView = (TextView)(findViewById(R.id.sgpBillingCharMessage));
        // Non-"ozef" packages get their caption here; "ozef" packages get it from the init
        // callback, from configJson.
        if( !packageName.contains("ozef")) {
            Logger.debug(TAG, "!contains ozef");
            charMessageView.setText(charaMessage + "\n\n");
        }

        ViewGroup.MarginLayoutParams charaMessageLayoutMargin =
                (ViewGroup.MarginLayoutParams) charMessageView.getLayoutParams();
        charaMessageLayoutMargin.setMargins(SgpImageUtil.getSize(this, 640, messageMargins[0]),
                SgpImageUtil.getSize(this, 640, messageMargins[1]),
                SgpImageUtil.getSize(this, 640, messageMargins[2]),
                SgpImageUtil.getSize(this, 640, messageMargins[3]));

        // メッセージの文字色設定
        String textColor = appConfig.getStringResource("TEXT_COLOR_BILLING_CHAR_MESSAGE");
        if (!TextUtils.isEmpty(textColor)) {
            charMessageView.setTextColor(Color.parseColor(textColor));
        }
    }

    /**
     * 注意書き、線の画像を表示。
     */
    public void showNotesAndLine() {
        // Joins NOTES1, NOTES2 and NOTES3 with a blank line between each pair; no separator
        // follows NOTES3.
        String billingMessages = null;

        String imagePath = appConfig.getStringResource("DRAWABLE_BILLING_LINE");

        // 線部分画像生成
        BitmapFactory.Options imageOptions = new BitmapFactory.Options();
        imageOptions.inJustDecodeBounds = true;

        Drawable image = appConfig.getDrawableResource(imagePath);

        // 線部分画像設定
        if(lineImage != null) {
            SgpLayoutUtil.cleanImageView(lineImage);
        }
        // The line drawable is set as loaded, without the resizing used for the face and the
        // cancel button.
        lineImage = (ImageView) (findViewById(R.id.sgpBillingLine));
        lineImage.setImageDrawable(image);

        // 課金時の注意書き表示
        String notes1 = appConfig.getStringResource("SGP_CAPTION_BILLING_NOTES1") + "\n\n";
        billingMessages = notes1;
        String notes2 = appConfig.getStringResource("SGP_CAPTION_BILLING_NOTES2") + "\n\n";
        billingMessages = billingMessages + notes2;
        String notes3 = appConfig.getStringResource("SGP_CAPTION_BILLING_NOTES3");
        billingMessages = billingMessages + notes3;

        TextView attentionView = (TextView)(findViewById(R.id.sgpBillingAttention));
        attentionView.setText(billingMessages);

        ViewGroup.MarginLayoutParams attentionLayoutMargin =
                (ViewGroup.MarginLayoutParams) attentionView.getLayoutParams();
        attentionLayoutMargin.setMargins(SgpImageUtil.getSize(this, 640, notesMargins[0]),
                SgpImageUtil.getSize(this, 640, notesMargins[1]),
                SgpImageUtil.getSize(this, 640, notesMargins[2]),
                SgpImageUtil.getSize(this, 640, notesMargins[3]));

        // 注意書きの文字色設定
        String textColor = appConfig.getStringResource("TEXT_COLOR_BILLING_NOTES");
        if (!TextUtils.isEmpty(textColor)) {
            attentionView.setTextColor(Color.parseColor(textColor));
        }
    }


    /**
     * A raw Comparator that orders SKUs by product id for the item list.
     */
    class SkuIdComparator implements Comparator {
        /**
         * 2つのオブジェクトを比較する。同じ場合は 0、最初のオブジェクトが小さい場合は負の数、大きい場合は正の数を返す。
         * @param obj1 比較対象のオブジェクト
         * @param obj2 比較対象のオブジェクト
         * @return　正の数・０・負の数のどれか。
         */
        public int compare(Object obj1, Object obj2) {
            // Both arguments must be SkuDetails with a non-null getProductId, or the cast or compareTo
            // throws.
            SkuDetails a1 = (SkuDetails)obj1;
            SkuDetails a2 = (SkuDetails)obj2;
            // String.compareTo is lexicographic, so "coin_100" sorts before "coin_20" because '1'
            // comes before '2'.
            return a1.getProductId().compareTo(a2.getProductId());
        }
    }

    // アイテムリストビュー用def
    class ItemListAdapter<T> extends BaseAdapter {

        private final LayoutInflater inflater;
        private final T[] items;

        public ItemListAdapter(Context context, T[] objects) {
            inflater = LayoutInflater.from(context);
            items = objects;
        }

        @Override
        public int getCount() {
            // A zero-length array, as built when the SKU list is missing, gives a list with no
            // rows.
            return items.length;
        }

        @Override
        public T getItem(int index) {
            return items[index];
        }

        @Override
        public long getItemId(int index) {
            // The row position serves as its id.
            return index;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int index, View view, ViewGroup parent) {
            // A new row is inflated on every call; the recycled view argument is not used.
            View v = inflater.inflate(R.layout.sgp_billing_listview_layout, null);
            ViewHolder holder = null;
            // A missing map is replaced by an empty one, so every row then takes the no-record
            // path and is returned unfilled.
            HashMap<String, SkuRecord> recordHash = billingUtility.getSkuRecordHash();
            if(recordHash == null) {
                recordHash = new HashMap<>();
            }
            final SkuDetails sku = (SkuDetails)getItem(index);
            if (sku == null) {
                return v;
            }
            // A row whose product id has no SkuRecord is returned blank, with no holder tag and no
            // background colour.
            final SkuRecord record = recordHash.get(sku.getProductId());
            if (record != null)
            {
                if(holder != null) {
                    holder.icon.setImageDrawable(null);
                }
                holder = new ViewHolder();
                holder.icon = (ImageView) v.findViewById(R.id.sgpBillingIcon);
                String imgPath = appConfig.getCoinIconDrawable();
                // For "ozef" packages, an "imgType" value in configJson replaces the configured
                // coin icon path; a parse failure keeps the default path.
                if( packageName.contains("ozef") && configJson!=null && configJson.has("imgType")){
                    try {
                        imgPath = configJson.getString("imgType");
                    }catch (JSONException e){

                    }
                }
                if( !TextUtils.isEmpty(imgPath) ) {
                    Drawable icon = appConfig.getDrawableResource(imgPath);
                    holder.icon.setImageDrawable(icon);
                }

                // 購入ボタン
                holder.buyButton = (Button) v.findViewById(R.id.sgpBillingBtn);
                String color = appConfig.getBuyButtonTextColor();
                if (!TextUtils.isEmpty(color)) {
                    holder.buyButton.setTextColor(Color.parseColor(color));
                }
                String path = appConfig.getBuyButtonDrawable();
                if (!TextUtils.isEmpty(path)) {
                    Drawable back = appConfig.getDrawableResource(path);
                    holder.buyButton.setBackgroundDrawable(back);
                    holder.buyButton.invalidate();
                }
                // 購入ボタン用テキスト表示
                if(record.status == 0) {
                    holder.buyButton.setText(sku.getPrice());
                    holder.buyButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {

                            // A special item skips the purchase flow and finishes the activity
                            // with result code 1 and no data.
                            if(record.isSpecial ){
                                // 特殊アイテムの場合
                                SgpBillingActivity.this.setResult(1, null);
                                SgpBillingActivity.this.finish();
                            } else {
                                // それ以外の場合
                                billingUtility.buyItem(new SgpBillingUtility.BuyItemListener() {
                                    @Override
                                    public void onFinished(int status, String msg) {
                                        Logger.debug(TAG, "BuyItemListener onPurchaseInitFinished status = "
                                                + status + " msg = " + msg);
                                        // Buy status 0 finishes with result 0; status 1 does
                                        // nothing and the screen stays open; any other status
                                        // shows a dialog that returns to the caller.
                                        switch (status) {
                                            case 0:
                                                SgpBillingActivity.this.setResult(0, null);
                                                SgpBillingActivity.this.finish();
                                                break;
                                            case 1:
                                                break;
                                            default:
                                                // エラーメッセージ生成
                                                String message = msg;
                                                if (msg == null) {
                                                    // Without a message from the utility the fixed code
                                                    // SGPBA02 is used, which keeps purchase failures
                                                    // apart from the init and list codes built by
                                                    // showError.
                                                    message = getString(R.string.SGP_MSG_ERR_OTHER) + "\nCODE:SGPBA02";
                                                }
                                                // エラーメッセージダイアログ表示
                                                DialogHelper.showChoiceDialog(hostActivity, new DialogHelper.DialogClickListener() {
                                                    @Override
                                                    public void onClick(int buttonId) {
                                                        goBackToCaller();
                                                    }
                                                }, message);
                                                break;
                                        }
                                    }
                                }, sku.getProductId());
                            }
                        }
                    });
                } else {
                    holder.buyButton.setVisibility(Button.GONE);
                }
                // アイテム名
                holder.subItemText = (TextView) v.findViewById(R.id.sgpBillingSubItem);
                String itemName = sku.getTitle();
                // The title is cut just before its first "(", so "Gold Pack (Store)" becomes "Gold
                // Pack " with its trailing space; a "(" at index 0 gives ptr 0, which fails the
                // test and keeps the full title.
                int ptr = itemName.indexOf("(");
                if(ptr > 0) {
                    itemName = itemName.substring(0, ptr);
                }
                // "ozef" packages show the description in place of the trimmed title; "oncef"
                // packages also get white text.
                if( packageName.contains("ozef")) {
                    holder.subItemText.setText(sku.getDescription());
                }else {
                    holder.subItemText.setText(itemName);
                    if (packageName.contains("oncef")) {
                        holder.subItemText.setTextColor(Color.WHITE);
                    }
                }
                // アイテムテキスト表示
                holder.itemText = (TextView) v.findViewById(R.id.sgpBillingItem);
                if(record.status == 0) {
                    // For a purchasable item, a special one shows its description and any other
                    // one shows its coin count with COIN_UNIT.
                    if(record.isSpecial) {
                        holder.itemText.setText(sku.getDescription());
                    } else {
                        String strCoinUnit = appConfig.getStringResource("COIN_UNIT");
                        // Locale.US fixes the grouping separator: coin 12000 gives "GET
                        // 12,000 " followed by COIN_UNIT.
                        String strItem = String.format(Locale.US , "GET %1$,d %2$s", record.coin, strCoinUnit);
                        holder.itemText.setText(strItem);
                        if(packageName.contains("oncef")) {
                            holder.itemText.setTextColor(Color.WHITE);
                        }
                    }
                } else {
                    holder.itemText.setText(getString(R.string.SGP_CAPTION_IN_PREPARATION));
                }
            }
            // 取得したデータを View に埋め込む
            if(holder != null) {
                v.setTag(holder);
                // Alpha 153 of 255 gives a 60% opaque background of red 153, green 0, blue 153.
                v.setBackgroundColor(Color.argb(153, 153, 0, 153));
                ((RelativeLayout)v.findViewById(R.id.sgpBillingListBase)).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {

                    }
                });
            }
            return v;
        }

        /**
         * Holds the views of one row; it is attached to the row with setTag and is not read back
         * by this adapter.
         */
        class ViewHolder {
            ImageView icon;
            TextView itemText;
            TextView subItemText;
            android.widget.Button buyButton;
        }
    }
}
