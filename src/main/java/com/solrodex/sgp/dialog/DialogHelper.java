package com.solrodex.sgp.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrodex.sgp.SgpResourceIds;
import com.solrodex.sgp.log.Logger;

/**
 * ダイアログ操作クラス.
 */
public class DialogHelper {
    
    /** ログ用. */
    private static final String TAG = DialogHelper.class.getSimpleName();
    
    /**
     * Message 表示用.
     * @param activity 親 activity
     * @param message 表示するメッセージ
     * @return 表示用ダイアログ
     */
    public static AlertDialog showMessage(Activity activity, String message) {
        // OKのみ
        return showMessageWithTitle(activity, message, null);
    }
    
    /**
     * Message 表示用(タイトル付き).
     * @param activity 親 activity
     * @param message 表示するメッセージ
     * @param title タイトル
     * @return 表示用ダイアログ
     */
    public static AlertDialog showMessageWithTitle(Activity activity,
            String message, String title) {
        // OKのみ
        return showButtonsDialog(activity, null, message, title,
            new String[] {activity.getString(android.R.string.ok) });
    }
    
    /**
     * Choice Dialog 表示用.
     * @param activity 親 activity
     * @param listener Touch リスナ
     * @param message 表示するメッセージ
     * @return 表示用ダイアログ
     */
    public static AlertDialog showChoiceDialog(Activity activity,
            final DialogClickListener listener, final String message) {
        // OKのみ
        return showChoiceDialogWithTitle(activity, listener, message, null);
    }
    
    /**
     * Choice Dialog 表示用(タイトル付き).
     * @param activity 親 activity
     * @param listener Touch リスナ
     * @param message 表示するメッセージ
     * @param title タイトル
     * @return 表示用ダイアログ
     */
    public static AlertDialog showChoiceDialogWithTitle(Activity activity,
            final DialogClickListener listener, final String message,
            final String title) {
        // OKのみ
        return showButtonsDialog(activity, listener, message, title,
            new String[] {activity.getString(android.R.string.ok) });
    }
    
    /**
     * OK Cancel Dialog 表示用.
     * @param activity 親 activity
     * @param listener Touch リスナ
     * @param message 表示するメッセージ
     */
    public static void showOkCancelDialog(Activity activity,
            final DialogClickListener listener, final String message) {
        showOkCancelDialogWithTitle(activity, listener, message, null);
    }
    
    /**
     * OK Cancel Dialog 表示用(タイトル付き).
     * @param activity 親 activity
     * @param listener Touch リスナ
     * @param message 表示するメッセージ
     * @param title タイトル
     */
    public static void showOkCancelDialogWithTitle(Activity activity,
            final DialogClickListener listener, final String message,
            final String title) {
        // The listener gets DialogInterface.BUTTON_POSITIVE for OK and BUTTON_NEGATIVE for cancel.
        showButtonsDialog(
            activity,
            listener,
            message,
            title,
            new String[] {activity.getString(android.R.string.ok),
                activity.getString(android.R.string.cancel) });
    }
    
    /**
     * Buttons Dialog 表示用.
     * @param activity 親 activity.
     * @param listener Touch リスナ
     * @param message 表示するメッセージ
     * @param title タイトル
     * @param buttons ボタン名のリスト
     * @return 表示用ダイアログ
     */
    public static AlertDialog showButtonsDialog(Activity activity,
            DialogClickListener listener, String message, String title,
            String[] buttons) {
        // Shows a dialog with no custom view; showDialog holds the rules for buttons and the
        // listener.
        return showDialog(activity, listener, message, title, buttons, null);
    }
    
    /**
     * Dialog 表示用.
     * @param activity 親 activity.
     * @param listener Touch リスナ
     * @param message 表示するメッセージ
     * @param title タイトル.
     * @param buttons ボタン名のリスト
     * @param customLayout カスタマイズレイアウト.
     * @return 表示用ダイアログ
     */
    public static AlertDialog showDialog(Activity activity,
            final DialogClickListener listener, String message, String title,
            String[] buttons, View customLayout) {
        Logger.info(TAG, "showDialog message = " + message + " title = " + title);
        AlertDialog dialog = null;
        // When both message and customLayout are null, nothing is shown and null is returned.
        if (message != null || customLayout != null) {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                if (title != null) {
                    builder.setTitle(title);
                }
                
                if (customLayout != null) {
                    builder.setView(customLayout);
                }
                
                if (message != null) {
                    builder.setMessage(message);
                }
                
                // A null buttons array means a single OK button. An empty array fails at
                // buttons[0]; the error is only logged and null is returned.
                if (buttons == null) {
                    buttons =
                            new String[] {activity
                                    .getString(android.R.string.ok) };
                }
                
                // 肯定ボタン
                builder.setPositiveButton(buttons[0],
                    new DialogInterface.OnClickListener() {
                        /**
                         * 受け取り用リスナ.
                         * @see DialogInterface.OnClickListener#
                         * onClick(android.content.DialogInterface, int)
                         */
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The listener gets the platform constant for the pressed button:
                            // BUTTON_POSITIVE here, and BUTTON_NEGATIVE or BUTTON_NEUTRAL for the
                            // others. Button names past the third are ignored.
                            if (listener != null) {
                                listener.onClick(which);
                            }
                        }
                    });
                
                // 否定ボタン
                if (buttons.length > 1) {
                    builder.setNegativeButton(buttons[1],
                        new DialogInterface.OnClickListener() {
                            /**
                             * 受け取り用リスナ.
                             * @see
                             * DialogInterface.OnClickListener#
                             * onClick(android.content.DialogInterface, int)
                             */
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                if (listener != null) {
                                    listener.onClick(which);
                                }
                            }
                        });
                }
                
                // 中立ボタン
                if (buttons.length > 2) {
                    builder.setNeutralButton(buttons[2],
                        new DialogInterface.OnClickListener() {
                            /**
                             * 受け取り用リスナ.
                             * @see
                             * DialogInterface.OnClickListener#
                             * onClick(android.content.DialogInterface, int)
                             */
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                if (listener != null) {
                                    listener.onClick(which);
                                }
                            }
                        });
                }
                //OnCancelListenerを使う場合、Cancelableをtrueにして 
                //cancelで外部タッチ、onCancel内でリスナ作成
                builder.setCancelable(false);
                dialog = builder.create();

                // Together with setCancelable(false), neither the back key nor an outside touch
                // closes the dialog, so the listener always hears of a button press. The retry
                // dialog in PlayManager relies on this.
                dialog.setCanceledOnTouchOutside(false);
                
                // This must come before getButton, which returns null until the dialog is shown.
                dialog.show();
                
                // ボタン配置中心に
                Button yesButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                // This assumes the button's parent is a LinearLayout. If this step or any step
                // below throws, the dialog stays on screen and is still returned, because it was
                // assigned earlier.
                LinearLayout layout =
                        (LinearLayout) yesButton.getParent();
                layout.setGravity(Gravity.CENTER);
                
                // ダイアログ幅80%設定
                final DisplayMetrics metrics = new DisplayMetrics();
                activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                int width = metrics.widthPixels;
                WindowManager.LayoutParams params =
                        dialog.getWindow().getAttributes();
                // The dialog is set to 80 percent of the screen width; a screen 1080 pixels wide
                // gives 864.
                params.width = (int)(width*0.8);
                dialog.getWindow().setAttributes(params);

            } catch (Exception exception) {
                // An error before create leaves dialog null, so the caller gets null.
                Logger.error(TAG, exception.getMessage());
            }
        }
        return dialog;
    }
    
    /**
     * PF_SENDER 表示用.
     * @param activity 親 activity
     * @param pfSenderList 表示する pfSender 一覧
     * @param title タイトル.
     * @return 表示用ダイアログ
     */
    public static AlertDialog showPfSenderDialog(Activity activity,
            String pfSenderList, String title) {
        // OKボタンのみ
        String[] buttons =
                new String[] {activity.getString(android.R.string.ok) };
        
        // 画面構成
        LayoutInflater inflater = LayoutInflater.from(activity);
        // Inflated with no parent, so layout parameters on the layout's root are not applied.
        View customLayout =
                inflater.inflate(
                    SgpResourceIds.LayoutIds.sgp_pfsender_dialog_layout,
                    (ViewGroup) null);
        ((TextView) customLayout
                .findViewById(SgpResourceIds.ViewIds.sgpPfSenderList))
                .setText(pfSenderList);
        // With no message and no listener, the custom view is shown with a single OK button that
        // only closes the dialog.
        return showDialog(activity, null, null, title, buttons, customLayout);
    }
    
    /**
     * Dialog touch リスナ受け取り用.
     */
    public interface DialogClickListener {
        /**
         * クリック用.
         * @param which タップ項目
         * 
         * @see DialogInterface.OnClickListener#
         * onClick(android.content.DialogInterface, int)
         */
        void onClick(int which);
    }
}
