/*
 * Layout whose first child is a LinearLayout of image buttons. Each button is paired by position
 * with an entry of a string array named by the XML attribute urlStringArray. When attached to a
 * window, it gives each button a click handler. A click plays an optional button sound and records
 * the current scene. Then, by the entry's prefix, it starts an activity by class name, runs a
 * function on the web view, or loads the entry as a URL with placeholders expanded and parameters
 * appended. Clicks do nothing until setWebView has supplied a web view.
 */
package com.solrodex.sgp.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.solrodex.sgp.SgpApplication;
import com.solrodex.sgp.SgpResourceConfig;
import com.solrodex.sgp.log.Logger;
import com.solrodex.sgp.web.SgpWebView;

public class WebViewAppNavigationButtonManager extends RelativeLayout {
    private static final String logTag = WebViewAppNavigationButtonManager.class.getSimpleName();
    /**
     * These prefixes mark an entry as an activity class name or a function key rather than a URL,
     * and only count when they appear at index 0.
     */
    private static String activityPrefix = "activity:";
    private static String functionPrefix = "function:";

    private String buttonSound = null;
    private NavigationButton[] buttons = null;
    private String[] urls = null;
    private SgpWebView webView = null;

    public WebViewAppNavigationButtonManager(Context context) {
        super(context);
    }

    public WebViewAppNavigationButtonManager(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The attribute is read with no namespace. If it is absent the id stays -1 and
        // getStringArray throws, so layouts inflated from XML must set it. The one-argument
        // constructor leaves urls null, so no button gets a handler.
        int id = attrs.getAttributeResourceValue(null, "urlStringArray", -1);
        urls = getResources().getStringArray(id);

        SgpResourceConfig config = SgpResourceConfig.getInstance(context);
        buttonSound = config.getStringResource("BUTTON_SOUND");
        // A BUTTON_SOUND name with no matching raw resource is dropped, so clicks then play
        // nothing.
        if(buttonSound != null) { 
            if(config.getResourceId(buttonSound, "raw") <= 0) { 
                // 指定したresource IDが無い
                buttonSound = null;
            }
        }
    }
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Handlers are built here each time the view is attached, replacing any earlier set.
        layoutButtons();
    }

    public final void setWebView(SgpWebView w) {
        webView = w;
    }

    private void layoutButtons() {
        // Child 0 must be a LinearLayout and each of its children an ImageButton. If the button
        // count differs from the number of url entries, no button is wired.
        LinearLayout layout = (LinearLayout)this.getChildAt(0);
        int numButtons = layout.getChildCount();

        if(urls != null && numButtons == urls.length) {
            buttons = new NavigationButton[numButtons];
            for(int i = 0; i < numButtons; i++) {
                 buttons[i] = new NavigationButton((ImageButton)layout.getChildAt(i), urls[i]);
            }
        }
    }

    private class NavigationButton implements OnClickListener {
        private ImageButton button = null;
        private String action = "";

        private NavigationButton(ImageButton imageButton, String url) {
            button = imageButton;
            if(button != null) {
                button.setOnClickListener(this);
            }
            action = url;
        }

        @Override
        public void onClick(View v) {
            boolean executeAction = ((webView != null) & (action != null) & (action.length() > 0));

            if (executeAction) {
                final SgpApplication app = SgpApplication.getInstance(v.getContext());

                if (buttonSound != null) {
                    webView.commonHelper.playSe(buttonSound);
                }

                String scene = null;
                // The scene is first set to the page on screen; a plain URL entry then overwrites
                // it with the URL being loaded.
                if(app.getWebView() != null) {
                    scene = app.getWebView().getUrl();
                    app.setScene(scene);
                }

                // Activity呼び出しの場合、決められた文字列が含まれているかチェック
                if (action.indexOf(activityPrefix) == 0) {
                    goActivity(v, action);
                } else if (action.indexOf(functionPrefix) == 0) {
                    goFunction(v, action);

                } else {
                    // パラメーター付加
                    String url = app.getPrefs().expandPlaceholders(action);

                    // A '?' after index 0 means the URL already has a query, so the parameters
                    // join with '&'. Otherwise they open one with '?': "page?a=1" takes the '&'
                    // form, and "page" takes the '?' form.
                    if (url.indexOf('?') > 0) {
                        url += app.appendSgpParams("&");
                    } else {
                        url += app.appendSgpParams("?");
                    }
                    app.setScene(url);

                    webView.loadUrlWithHeaders(url);
                }
            }
        }

        private void goActivity(View v, String action) {
            try {
                Activity activity = (Activity) v.getContext();
                // Everything after "activity:" is the class name, resolved in this app's package;
                // "activity:com.x.Foo" starts com.x.Foo.
                String name = action.substring(activityPrefix.length());
                String packageName = activity.getPackageName();

                Intent intent = new Intent();
                intent.setClassName(packageName, name);
                // Activityスタックから次のActivityまでのものを消す
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                activity.startActivity(intent);
                // The current activity finishes after starting the next one. A context that is not
                // an Activity fails the cast, and this is only logged.
                activity.finish();
            } catch (Exception e) {
                Logger.error(logTag, "goActivity " + e.getMessage());
            }
        }

        private void goFunction(View v, String action) {
            Logger.info(logTag, "goFunction " + action);
            try {
                String key = action.substring(functionPrefix.length());
                // Only two keys act. "backWebPage" goes back in the view set by setWebView, and a
                // key starting with "javascript:" is loaded into the application's web view; any
                // other key does nothing.
                if (key.compareTo("backWebPage") == 0) {
                    webView.goBack();
                } else if (key.indexOf("javascript:") == 0) {
                    SgpApplication app = SgpApplication.getInstance(v.getContext());
                    if (app.getWebView() != null) {
                        ((SgpWebView) app.getWebView()).loadUrlWithHeaders(key);
                    }
                }
            } catch (Exception e) {
                Logger.error(logTag, "goActivity " + e.getMessage());
            }
        }
    }
}
