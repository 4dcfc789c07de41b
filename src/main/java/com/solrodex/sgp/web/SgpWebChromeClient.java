/*
 * Answers the page's JavaScript dialogs and progress events for the SGP web activity, turning
 * alert and confirm texts into native actions. Alert texts act as commands. Fixed words and
 * prefixed payloads go to the BillingBridge, the activity or the SgpWebView, and texts containing
 * "SGP" carry tracking events after a four-character head. Confirm either queries the sound state
 * or shows a native OK/Cancel dialog. Page progress feeds an optional ProgressDialog, and in debug
 * mode console errors and warnings reach the app log.
 */
package com.solrodex.sgp.web;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.solrodex.sgp.SgpGlobalFlags;
import com.solrodex.sgp.activity.SgpWebviewActivity;
import com.solrodex.sgp.common.BillingBridge;
import com.solrodex.sgp.log.Logger;

class SgpWebChromeClient extends WebChromeClient {
	private static final String TAG = SgpWebChromeClient.class.getSimpleName();

	private final SgpWebviewActivity activity;
	/**
	 * May be null; onJsConfirm is the only method here that checks it before use.
	 */
	private BillingBridge billingBridge = null;
	/**
	 * May be null, in which case onProgressChanged ignores every progress report.
	 */
	public ProgressDialog progressDialog = null;
	public SgpWebChromeClient(SgpWebviewActivity activity, BillingBridge billingBridge, ProgressDialog dialog){
		this.activity = activity;
		this.billingBridge = billingBridge;
		this.progressDialog = dialog;
	}

	/**
	 * WebView reports progress from 0 to 100, and it reaches the dialog only while
	 * SgpGlobalFlags.enabled is true.
	 */
	@Override
	public void onProgressChanged(WebView view, int progress) {
		if (progressDialog != null) {
			if (SgpGlobalFlags.enabled == false) {
				return;
			}
			progressDialog.setProgress(progress);
		}
	}
	/**
	 * Apart from the rethrow, every path answers result and returns true, so WebView shows no
	 * confirm dialog of its own.
	 */
	@Override
	public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
		Logger.debug(TAG, "onJsConfirm message = " + message);
		boolean isGetSound;
		boolean soundEnabled = false;
		try {
			// A null message makes compareTo throw, which leads into the catch below.
			isGetSound = message.compareTo("get_sound") == 0;
			if (isGetSound && billingBridge != null) {
				soundEnabled = this.billingBridge.isSoundEnabled();
			}
		} catch (Throwable e) {
			// the pending confirm is answered before the error propagates
			result.cancel();
			throw e;
		}
		// A "get_sound" confirm is a query: JavaScript's confirm() gets true when the bridge
		// reports sound enabled, and false otherwise, including when billingBridge is null.
		if (isGetSound) {
			if (soundEnabled) {
				result.confirm();
			} else {
				result.cancel();
			}
		} else {
			// Any other confirm text gets a native OK/Cancel dialog whose buttons answer the
			// pending result; closing it with the back key or a tap outside answers cancel.
			new AlertDialog.Builder(activity)
					.setMessage(message)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									result.confirm();
								}
							})
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									result.cancel();
								}
							})
					.setOnCancelListener(
							new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									result.cancel();
								}
							})
					.create()
					.show();
		}
		return true;
	}
	/**
	 * Each alert is a command. The finally block confirms result on every exit, including early
	 * returns and exceptions, so the page's alert() call returns; returning true stops WebView
	 * from showing its own dialog.
	 */
	@Override
	public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
		Logger.debug(TAG, "onJsAlert message = " + message);
		// While the global flag is set, the raw alert text is shown in the activity's debug view
		// before it is dispatched.
		if (SgpGlobalFlags.enabled) {
			if (activity != null
					&& activity.webScriptDebugView != null) {
				activity.webScriptDebugView.setText(message);
				activity.webScriptDebugView.invalidate();
			}
		}
		try {
			// Exact words are matched with compareTo and payload commands with indexOf == 0, i.e.
			// as a leading prefix; the first match wins and returns.
			if (message.compareTo("regist_account") == 0
                    || message.compareTo("change_account") == 0) {
                // regist_account links a Google account to this play (4); change_account switches
                // to another Google-linked play (3).
                activity.startOauth(message.compareTo("regist_account") == 0 ? 4 : 3);
                return true;
            }
            if (message.compareTo("start_billing") == 0) {
                this.billingBridge.startBilling();
                return true;
            }
            if (message.compareTo("sound_on") == 0) {
                this.billingBridge.setSoundEnabled(true);
                return true;
            }
            if (message.compareTo("sound_off") == 0) {
                this.billingBridge.setSoundEnabled(false);
                return true;
            }
            if (message.indexOf("play_bgm:") == 0) {
				// Everything after the prefix is the payload, e.g. "play_bgm:title.ogg" passes
				// "title.ogg".
				String filename = message.substring("play_bgm:".length());
				this.billingBridge.playBgm(filename);
				return true;
            }
            if (message.compareTo("stop_bgm") == 0) {
                this.billingBridge.stopBgm();
                return true;
            }
            if (message.indexOf("play_se:") == 0) {
				String filename = message.substring("play_se:".length());
				this.billingBridge.playSe(filename);
				return true;
            }
            if (message.compareTo("stop_se") == 0) {
                this.billingBridge.stopSe();
                return true;
            }
            if (message.indexOf("to_clipboard:") == 0) {
                String data = message.substring("to_clipboard:".length());
                this.billingBridge.copyToClipboard(data);
                return true;
            }
            if (message.compareTo("view_offer_wall") == 0) {
                this.billingBridge.viewOfferWall();
                return true;
            }
            if (message.compareTo("restart") == 0) {
                activity.restartPlay();
                return true;
            }
            if (message.indexOf("play_movie:") == 0) {
                String movieUrl = message.substring("play_movie:".length());
                this.billingBridge.openMovie(movieUrl);
                return true;
            } if (message.compareTo("clear_history") == 0) {
				// History is cleared right away, and the flag is set on the SgpWebView for its
				// page-load callbacks to read.
				view.clearHistory();
				((SgpWebView) view).clearHistoryPending = true;
				return true;
			} else if (message.compareTo("enable_backbutton") == 0) {
				Logger.info(TAG, "JS_ENABLED_BACKBUTTON");
				((SgpWebView) view).setNaviButtonEnabled(0, true);
				return true;
			} else if (message.compareTo("view_offer_wall_adbrix") == 0) {
                this.billingBridge.viewOfferWallAdbrix();
                return true;
            } else if (message.compareTo("tutorial_clear") == 0) {
                Logger.info(TAG, "JS_SEND_AJUST_EVENT");
                this.billingBridge.sendAdjustTutorialClearEvent();
                return true;
            } else if (!message.contains("SGP")) {
                Logger.warning(TAG, "message = " + message);
                return true;
            }

			// "SGP" + 1 is "SGP1", so the first four characters are removed whatever they are,
			// e.g. "SGP1goToTop" gives "goToTop".
			String sgpEventName = message.substring(("SGP" + 1).length());
			Logger.info(TAG, "onJsAlert sgpEventName = " + sgpEventName);
			// The event checks run in order and mostly use contains, so a text holding "goToTop"
			// is handled as that even if it also holds a later keyword.
			if (sgpEventName.contains("goToTop")) {
				Logger.debug(TAG, "showTopView");
				this.activity.showTopView2();
			} else if (sgpEventName.contains("fan")) {
				String settings = sgpEventName.substring(("fan" + 1).length());
				String[] names = settings.split(":",0);
			} else if (sgpEventName.indexOf("game_status:") == 0) {
				// For example, "game_status:lv10" sends "lv10" as a Facebook custom event.
				String gameStatus = sgpEventName.substring("game_status:".length());
				Logger.debug(TAG, "FacebookCustomEvent JS_SDK_LOG param = " + gameStatus);
				this.billingBridge.sendFacebookCustomEvent(gameStatus);
			} else if (sgpEventName.compareTo("tutorial_clear") == 0) {
				Logger.info(TAG, "JS_SEND_TUTORIAL_END_EVENT");
				this.billingBridge.sendFacebookTutorialEndEvent();
				this.billingBridge.sendAdjustTutorialClearEvent();
			} else if (sgpEventName.contains("adjust_event:")) {
				// "adjust_event:" is 13 characters long, so e.g. "adjust_event:purchase" passes
				// "purchase".
				String event = sgpEventName.substring("adjust_event:".length());
				this.billingBridge.sendAdjustEvent(event);
				Logger.info(TAG, "JS_ADJUST_EVENT param " + event);
			}
		} finally {
			result.confirm();
		}
		return true;
	}
	/**
	 * Only ERROR and WARNING messages are logged, and only in debug mode; true is returned in
	 * every case, so WebView does not write the message to its own console log.
	 */
	@Override
	public boolean onConsoleMessage(ConsoleMessage message) {
		if (activity.getAppConfig().isDebugMode()) {
			if (message.message() != null) {
				if (message.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
					Logger.error("Web Console e", message.message());
				} else if (message.messageLevel() == ConsoleMessage.MessageLevel.WARNING) {
					Logger.warning("Web Console w ", message.message());
				}
			}
		}
		return true;
	}
}
