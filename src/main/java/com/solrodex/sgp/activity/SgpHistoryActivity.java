/*
 * Shows the payment history list. On first start it posts a history request to the payment server
 * and turns each reply entry into one tab-separated line of code, order id, item name and date.
 * showHistoryList then puts stored receipts that are not yet reflected at the top, with a
 * "reflect" marker line. It adds a "more" marker at the end when the server count exceeds the
 * lines held. HistoryAdapter draws each line as four columns and draws the two marker words as
 * caption rows. historyLines and totalCount are shared between the reply parser and the list
 * builder, and the caption strings are read in onCreate.
 */
package com.solrodex.sgp.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solrodex.sgp.SgpResourceIds;
import com.solrodex.sgp.billing.SgpBillingUtility;
import com.solrodex.sgp.billing.SgpPfSender;
import com.solrodex.sgp.billing.sku.SkuDetails;
import com.solrodex.sgp.dialog.DialogHelper;
import com.solrodex.sgp.log.Logger;
import com.solrodex.sgp.network.PostFinishedListener;
import com.solrodex.sgp.network.PostTask;
import com.solrodex.sgp.util.SgpImageUtil;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * アイテム履歴一覧画面
 *   画面表示用Activityクラス
 *
 */
public class SgpHistoryActivity extends SgpBaseActivity {
    /** ログ出力用タグ */
    private static final String TAG = SgpHistoryActivity.class.getSimpleName();

    /** 履歴取得を要求済みか否か */
    private boolean historyRequested = false;

    /** 課金ユーティリティ */
    private SgpBillingUtility billingUtility = null;

    /** 履歴件数 */
    private int totalCount = 0;

    /** 一覧ログ */
    private ArrayList<String> historyLines = null;

    /**
     * Caption texts read in onCreate: unreflectedCaption fills the date column of lines without a
     * date, and the other two are the texts of the "reflect" and "more" marker rows.
     */
    private String unreflectedCaption = null;
    private String reflectInfo = null;
    private String moreInfo = null;

    /** 履歴一覧のアダプタ */
    class HistoryAdapter<T> extends BaseAdapter {

        /** アイテム */
        private final T[]            items;
        /** レイアウトインフレータ */
        private final LayoutInflater inflater;

        /**
         * コンストラクタ
         *
         * @param context 親コンテキスト
         * @param items アイテム配列
         *
         */
        public  HistoryAdapter(Context context, T[] items) {
            inflater = LayoutInflater.from(context);
            this.items = items;
        }

        @Override
        public int getCount() {
            // The array is fixed when the adapter is built, so the list changes only when
            // showHistoryList sets a new adapter.
            return items.length;
        }

        @Override
        public T getItem(int position) {
            return items[position];
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id.
            return position;
        }

        @SuppressWarnings("deprecation")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on every call and convertView is not used, so every row
            // starts from the layout's default colors and visibility.
            View view = inflater.inflate(SgpResourceIds.LayoutIds.sgp_history_listview_layout, null);

            LinearLayout base = (LinearLayout) view.findViewById(SgpResourceIds.ViewIds.sgpHistoryListLayout);
            // The cast relies on the adapter being built only from String arrays, as
            // showHistoryList does.
            String item = (String) getItem(position);
            String[] items = null;
            // A null line returns the bare inflated view, with no texts, holder, background or
            // click handling.
            if (item != null) {
                // Both marker words leave items null, and the steps below read null as a caption
                // row rather than a data row.
                if (item.compareTo("reflect") == 0) {
                    items = null;
                } else if (item.compareTo("more") == 0) {
                    items = null;
                } else {
                    // split drops trailing empty fields, so "A\tB\tC\t" gives 3 fields, not 4.
                    // A line with fewer fields, such as a stored receipt's raw text, leaves the
                    // missing texts empty.
                    items = item.split("\t");
                }

                ViewHolder holder = new ViewHolder();
                holder.orderIdView = (TextView) view.findViewById(SgpResourceIds.ViewIds.sgpHistoryOrderId);
                // Field 1 is the order id; for "U\tO\tI\tD" this column shows O.
                if (items != null && items.length > 1) {
                    holder.orderIdView.setText(items[1]);
                }
                holder.itemNameView = (TextView) view.findViewById(SgpResourceIds.ViewIds.sgpHistoryItemName);
                if (items == null) {
                    // 見出し行なので非表示とする
                    holder.itemNameView.setVisibility(View.GONE);
                } else if (items.length > 2) {
                    // Field 2 is the item name; shorter lines leave the layout's text in place.
                    holder.itemNameView.setText(items[2]);
                }
                holder.userView = (TextView) view.findViewById(SgpResourceIds.ViewIds.sgpHistoryUser);
                if (items == null) {
                    // 見出し行なので非表示とする
                    holder.userView.setVisibility(View.GONE);
                } else {
                    // Field 0 is the user column, which holds the invitation code in the lines
                    // this class builds.
                    holder.userView.setText(items[0]);
                }
                holder.dateView = (TextView) view.findViewById(SgpResourceIds.ViewIds.sgpHistoryDate);
                if (items == null) {
                    // For caption rows the order id view carries the caption text, right aligned
                    // with the date hidden; the "reflect" row also gets its own background and
                    // text colors.
                    if (item.compareTo("reflect") == 0) {
                        holder.orderIdView.setText(reflectInfo);
                        base.setBackgroundColor(Color.parseColor("#ff990000"));
                        holder.orderIdView.setTextColor(Color.parseColor("#ffffff99"));
                    } else if (item.compareTo("more") == 0) {
                        holder.orderIdView.setText(moreInfo);
                        holder.orderIdView.setTextColor(Color.parseColor("#ff000099"));
                    }
                    // 見出し行なので表示位置を変更、日時のビューは非表示とする
                    holder.orderIdView.setGravity(Gravity.RIGHT);
                    holder.dateView.setVisibility(View.GONE);
                } else {
                    String dateText = unreflectedCaption;
                    // Only server lines have a fourth field. Receipt lines built in
                    // showHistoryList end in a tab and split to three fields, so they take the
                    // else branch below and show unreflectedCaption.
                    if (items.length > 3 && items[3] != null && items[3].length() != 0) {
                        // The server time is taken as Tokyo time and shifted to the device zone,
                        // with the device's daylight saving at that date. Example: on a UTC device
                        // the shift is 0 - 32,400,000 ms, so 12:00:00 becomes 03:00:00.
                        int tzGMT = TimeZone.getTimeZone("Asia/Tokyo").getRawOffset();
                        Calendar cale = Calendar.getInstance();
                        SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                        try {
                            // If parsing fails, the text is shown as it came.
                            cale.setTime(simpleDate.parse(items[3]));
                            cale.add(Calendar.MILLISECOND, TimeZone.getDefault().getOffset(cale.getTimeInMillis()) - tzGMT);
                            dateText = simpleDate.format(cale.getTime());
                        } catch (ParseException e) {
                            e.printStackTrace();
                            dateText = items[3];
                        }
                    } else {
                        // 未反映商品なので色を変える
                        base.setBackgroundColor(Color.parseColor("#ff990000"));
                        // Rows without a date are recolored in every column to mark them as not
                        // yet reflected.
                        holder.orderIdView.setTextColor(Color.WHITE);
                        holder.itemNameView.setTextColor(Color.parseColor("#ffdddddd"));
                        holder.userView.setTextColor(Color.WHITE);
                        holder.dateView.setTextColor(Color.YELLOW);
                    }
                    // dateText is the caption, the converted date, or the raw text when parsing
                    // failed.
                    holder.dateView.setText(dateText);
                }
                view.setTag(holder);

                String listBg = appConfig.getListBg();
                // Each row gets the list background drawable named in the app config.
                view.setBackgroundDrawable(appConfig.getDrawableResource(listBg));

                // 項目のクリック無効化
                RelativeLayout relative_layout = (RelativeLayout)view.findViewById(SgpResourceIds.ViewIds.sgpHistoryListBase);
                // An empty click listener on the row base takes the taps, so tapping a row does
                // nothing.
                relative_layout.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        return;
                    }
                });
            }
            return view;
        }

        /** リストのビュー保持 */
        class ViewHolder {
            /**
             * One view per column: order id, item name, user and date.
             */
            TextView orderIdView;
            TextView itemNameView;
            TextView userView;
            TextView dateView;
        }
    }

    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window setup goes through the base class's onCreateWindow with false, and the layout is
        // set only after it, so the findViewById calls below depend on this order.
        super.onCreateWindow(savedInstanceState, false);
        setContentView(SgpResourceIds.LayoutIds.sgp_history_activity_layout); // 履歴一覧画面レイアウトリソースをセット
        Logger.debug(TAG,"sgp_history_activity_layout");
        setupTitleBar();

        // タイトルの表示
        TextView textView = (TextView) findViewById(SgpResourceIds.ViewIds.sgpHistoryTitle);
        textView.setText(getString(SgpResourceIds.StringIds.SGP_TITLE_HISTORY));
        String listBg = appConfig.getListTitleBg();
        if (listBg != null && listBg.length() > 0) {
            // The title background is resized to the display width and one text line high; for
            // example, 40 px text with 10 px top and bottom padding gives 60 px.
            int height = (int) (textView.getTextSize() + textView.getPaddingTop() + textView.getPaddingBottom());
            Drawable draw = SgpImageUtil.resizeDrawable(this,
                    appConfig.getDrawableResource(listBg), SgpImageUtil.getDispWidth(hostActivity), height);
            textView.setBackgroundDrawable(draw);
        }

        // 戻るボタンの設定
        ImageButton button = (ImageButton) findViewById(SgpResourceIds.ViewIds.sgpHistoryButtonCancel);
        String btnDraw = appConfig.getCancelButtonDrawable();
        if (btnDraw != null && btnDraw.length() > 0) {
            Drawable drawable = appConfig.getDrawableResource(btnDraw);

            button.setImageDrawable(drawable);
            // The back button is 8% of the display height, and its width keeps the drawable's
            // aspect ratio. For example, a 1000 px display gives 80 px, and a 40x20 drawable then
            // scales by 4 to 160 px wide.
            int height = (int)(SgpImageUtil.getDispHeight(this) * 0.08);
            float scale = (float) height / (float) drawable.getIntrinsicHeight();
            float width = (float) drawable.getIntrinsicWidth() * scale;
            button.getLayoutParams().height = height;
            button.getLayoutParams().width = (int)width;
            button.setScaleType(ImageView.ScaleType.FIT_XY);
            button.invalidate();
        }
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                goBackToCaller();
            }
        });
        // The captions are read here, before the asynchronous history reply can call
        // showHistoryList and draw rows.
        unreflectedCaption = getString(SgpResourceIds.StringIds.SGP_CAPTION_UNREFLECTED);
        reflectInfo = getString(SgpResourceIds.StringIds.SGP_MSG_INFO_REFLECT);
        moreInfo = getString(SgpResourceIds.StringIds.SGP_MSG_INFO_HISTORY_MORE);
    }


    /*
     * 初回のみ履歴をリクエストする
     * @see android.app.Activity#onStart()
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // The flag limits the request to one per activity instance, so returning to this screen,
        // which runs onStart again, keeps the list already shown.
        if (!historyRequested) {
            historyRequested = true;

            // 履歴画面リクエスト
            requestHistory();
        }
    }

    /**
     * Builds a message only when none is given. Status 0 means no reply and gives the network text
     * with code SGPHA01. A negative status becomes 500, and other statuses append themselves; for
     * example, 503 gives "...CODE:SGPHA503". Any dialog button returns to the caller.
     */
    private void showError(int status, String message) {
        if (billingUtility != null) {
            billingUtility.destroy();
        }
        if (message == null) {
            if (status == 0) {
                message = getString(SgpResourceIds.StringIds.SGP_MSG_ERR_NETWORK) + "\nCODE:SGPHA01";
            } else {
                if (status < 0) {
                    status = 500;
                }
                message = getString(SgpResourceIds.StringIds.SGP_MSG_ERR_OTHER) + "\nCODE:SGPHA" + String.format(Locale.US, "%d", status);
            }
        }

        DialogHelper.showChoiceDialog(hostActivity, new DialogHelper.DialogClickListener() {
            @Override
            public void onClick(int which) {
                goBackToCaller();
            }
        }, message);
    }

    @Override
    public void onDestroy() {
        // Releases the billing utility if one is held and drops the reference before the base
        // class tears down.
        if (billingUtility != null)
        {
            billingUtility.destroy();
        }
        billingUtility = null;

        super.onDestroy();
    }

    /**
     * 履歴一覧を表示する
     * 未反映の購入情報があれば先頭に追加する。
     *
     */
    private void showHistoryList() {
        SgpPfSender senderPf = new SgpPfSender(this);
        ListView listView = (ListView) findViewById(SgpResourceIds.ViewIds.sgpHistoryListView);

        LinearLayout linearLayoutProgress = (LinearLayout) findViewById(SgpResourceIds.ViewIds.sgpHistoryProgress);
        // The reply has arrived, so the progress view is hidden before the list is filled.
        linearLayoutProgress.setVisibility(View.GONE);

        // Stored receipt strings, keyed; each value is either purchase JSON or raw text.
        HashMap<String,String> reflectHash = senderPf.getReceiptDataHash();

        boolean lineMore = false;
        // Null means no server lines were kept. Otherwise a "more" row is needed when the server
        // total exceeds the lines held; for example, a count of 25 with 20 lines sets lineMore.
        if (historyLines == null) {
            historyLines = new ArrayList<String>();
            lineMore = false;
        } else if (totalCount > historyLines.size()) {
            lineMore = true;
        } else {
            lineMore = false;
        }

        // In debug mode the list is padded to 10 dummy lines and the "more" row is forced. The
        // extra character after the day makes getView's date parse fail, so these dates show as
        // written.
        if (getSettings().isDebugMode() && !lineMore) {
            // デバッグ用に表示。
            SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd日 HH:mm:ss", Locale.getDefault());
            for(int i = historyLines.size(); i < 10; ++i) {
                String addString = application.getInvitationCode() + "\t" + "DummyOrderID:" + String.valueOf(i + 1) + "\t" + "DummyItem(Debug)" + "\t" + simpleDate.format(Calendar.getInstance().getTime());
                historyLines.add(addString);
            }
            lineMore = true;
        }

        // Each insert at index 0 pushes earlier lines down. The marker goes in first and receipts
        // A then B end as [B, A, reflect, ...], so the receipt rows sit above the marker row.
        if (reflectHash != null && reflectHash.size() > 0) {
            // 先頭に反映されていないものを追加する（KEY単位）
            historyLines.add(0, "reflect");

            @SuppressWarnings("unchecked")
            ArrayList<SkuDetails> SkuDetailsList = (ArrayList<SkuDetails>) application.getExtra("SkuDetailsList");

            Iterator<String> iterator = reflectHash.keySet().iterator();
            while (iterator.hasNext()) {
                String line = reflectHash.get(iterator.next());
                try {
                    JSONObject jsonPurchaseData = new JSONObject(line);
                    // Without signatureItems, the stored string is inserted unchanged as the line.
                    if (jsonPurchaseData.has("signatureItems")) {

                        JSONObject items = jsonPurchaseData.getJSONObject("signatureItems");
                        String orderCode = "unknown";
                        if (jsonPurchaseData.has("invitationCode")) {
                            orderCode = jsonPurchaseData.getString("invitationCode");
                        }
                        String itemName = "unknown";
                        if (items.has("productId")) {
                            String purchaseProductId = items.getString("productId");
                            if (SkuDetailsList != null) {
                                for(int i = 0; i < SkuDetailsList.size(); ++i) {
                                    if (SkuDetailsList.get(i).getProductId().compareTo(purchaseProductId) == 0) {
                                        itemName = SkuDetailsList.get(i).getTitle();
                                        // The title is cut at " (", so "Gem Pack (Game)" becomes
                                        // "Gem Pack"; the index must be above 0, so a title that
                                        // starts with " (" is kept whole.
                                        int parenIndex = itemName.indexOf(" (");
                                        if (parenIndex > 0) {
                                            itemName = itemName.substring(0, parenIndex);
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                        // The trailing tab leaves the date field empty, so getView draws this row
                        // as not yet reflected.
                        line = orderCode + "\t" + items.getString("orderId") + "\t" + itemName + "\t";
                    }
                    historyLines.add(0, line);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if(getSettings().isDebugMode()) {
            // デバッグ用に表示。
            historyLines.add(0, "reflect");
            // In debug mode with no receipts, one dummy unreflected row and the marker are shown.
            String addString = application.getInvitationCode() + "\t" + "DummyOrderID" + "\t" + "DummyItem(Debug)" + "\t";
            historyLines.add(0, addString);
        }

        if (lineMore) {
            // 最後にもっと見るを追加する
            historyLines.add("more");
        }

        // The adapter gets a snapshot array, and historyLines keeps the marker lines added above.
        final String[] items = historyLines.toArray(new String[]{});

        HistoryAdapter<String> historyAdapter = new HistoryAdapter<String>(this, items);
        // Setting a new adapter replaces whatever list was shown before.
        listView.setAdapter(historyAdapter);
    }

    /**
     * 課金履歴をサーバーに要求する
     *
     */
    public void requestHistory() {
        // Posts a JSON body to the payment URL with "get" appended; PostTask runs it and passes
        // the reply to parseHistoryResult.
        try {
            String reqUrl = getSharedHelper().getPaymentUrl() +
                    "get";
            Logger.info(TAG, "getTermHistoryPf url = " + reqUrl);

            // Request body: app id, key "history", market type "2" and the terminal id.
            JSONObject params = new JSONObject();
            params.put("appId", getAppId());
            params.put("key", "history");
            params.put("marketType", "2");
            params.put("termId", application.getTermId());

            PostTask task = new PostTask(getUserAgent(), new PostFinishedListener() {
                @Override
                public void onPostFinished(JSONObject resultJson) {
                    Logger.debug(TAG, "getTermHistoryPf onPostFinished " + resultJson);
                    parseHistoryResult(resultJson);
                }
            });
            task.execute(new String[] {reqUrl, params.toString()});
        } catch (JSONException e) {
            // If building the body fails, the failure is only logged, no request is sent, and the
            // progress view stays visible.
            Logger.info(TAG, e.getMessage());
        }
    }

    private void parseHistoryResult(JSONObject resultHistory) {
        Logger.info(TAG, "resultHistory = " + resultHistory);

        try {
            // totalCount is reset before each reply, so a reply without a count leaves it at 0 and
            // no "more" row is added.
            totalCount = 0;
            int status = 0;
            if (resultHistory != null) {
                // A null reply leaves status 0, which showError reports as a network error.
                status = (Integer) resultHistory.get("status");
            }
            // Status 200 shows the list, 404 shows an empty list, and any other status opens the
            // error dialog.
            if (status == HttpURLConnection.HTTP_OK) {
                if(resultHistory.has("entry")) {
                    JSONObject resultList = (JSONObject) resultHistory.get("entry");
                    if (resultList.has("count")) {
                        totalCount = resultList.getInt("count");
                    }
                    // historyLines is replaced only when the count is positive and a list is
                    // present. Otherwise the previous lines are kept; on the first request that is
                    // null, which showHistoryList turns into an empty list.
                    if (totalCount > 0 && resultList.has("list")) {
                        JSONArray result = (JSONArray) resultList.get("list");
                        if (result != null) {
                            // A successful list replaces historyLines completely, so lines from an
                            // earlier reply are not merged in.
                            historyLines = new ArrayList<String>();
                            for (int i = 0;i < result.length(); ++i) {
                                JSONObject item = result.getJSONObject(i);
                                // Every entry must have all four keys; a missing key throws and
                                // sends the whole reply to showError.
                                String line = item.getString("invitation_code") + "\t" +
                                        item.getString("order_id") + "\t" +
                                        item.getString("item_name") + "\t" +
                                        item.getString("date");
                                this.historyLines.add(line);
                            }
                        }
                    }
                }
                showHistoryList();
            } else if (status == HttpURLConnection.HTTP_NOT_FOUND) {
                // 404 is taken as "no history": the lines are cleared and the list is drawn empty.
                historyLines = new ArrayList<String>();
                showHistoryList();
            } else {
                showError(status, null);
            }
        } catch (JSONException e) {
            // JSON errors pass status -1 with the exception text, so the dialog shows that text
            // instead of a coded message.
            showError(-1, e.getMessage());
        }
    }
}
