/*
 * Drives each page load of an SgpWebView. On start it restarts the load timer, shows progress and
 * updates the navigation bar. On finish it stops the timer, hides progress, logs the load time and
 * fetches non-exempt title-less pages as JSON to decide whether to show the navigation bar. Link
 * clicks stay in the WebView only for game server URLs, and all other URLs are handed to external
 * apps. Main-frame load errors hide the view and, for most errors, retry the URL. The webView
 * field is reassigned from whichever view each callback receives, and the progress view is looked
 * up once and cached.
 */
package com.solrodex.sgp.web;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.solrodex.sgp.SgpGlobalFlags;
import com.solrodex.sgp.SgpResourceIds;
import com.solrodex.sgp.activity.SgpWebviewActivity;
import com.solrodex.sgp.log.Logger;
import com.solrodex.sgp.network.GetJsonTask;
import com.solrodex.sgp.network.JsonCallback;
import com.solrodex.sgp.util.SgpNetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

class SgpWebViewClient extends WebViewClient {
	private static final String TAG = SgpWebViewClient.class.getSimpleName();

	private final SgpWebviewActivity activity;
	private SgpWebView webView = null;
	public SgpWebViewClient(SgpWebviewActivity activity){
		this.activity = activity;
	}


	/**
	 * Set in onPageStarted and onPageFinished; their difference is the load time that gets logged
	 * and shown.
	 */
	public long pageStartTime = 0;
	public long pageFinishTime = 0;


	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		Logger.debug(TAG, "onPageStarted url = " + url);
		pageStartTime = System.currentTimeMillis();

		webView = (SgpWebView) view;
		// The earlier load's timer is stopped first, and a new one is started below after the UI
		// updates.
		webView.stopTimer();
		webView.updateNaviBar(url);
		webView.clearHistoryPending = false;
		webView.updateNaviButtons(url);
		super.onPageStarted(view, url, favicon);

		activity.keepScreenOn();
		this.showProgress();
		webView.updateWakeLock(url);
		webView.checkSendReceipt(url);
		webView.startTimer();
		// With the flag set, the progress dialog is shown; otherwise hide followed by show leaves
		// the inline progress view visible.
		if (SgpGlobalFlags.enabled) {
			webView.showProgressDialog();
		} else {
			this.hideProgress();
			this.showProgress();
		}
	}
	/**
	 * Looked up on first use and then cached; if the layout lacks the id, the lookup repeats on
	 * every call.
	 */
	private LinearLayout progressView = null;
	public void hideProgress() {
		Logger.info(TAG, "isProgressHide");
		if (this.progressView == null) {
			this.progressView = (LinearLayout)this.activity.findViewById(SgpResourceIds.ViewIds.sgpWebviewProgress);
		}
		if (this.progressView != null) {
			if (this.progressView.getVisibility() == View.VISIBLE) {
				this.progressView.setVisibility(View.GONE);
				this.progressView.postInvalidate();
			}
		}
	}
	public void showProgress() {
		Logger.info(TAG, "showWebviewProgress");
		if (this.progressView == null) {
			this.progressView = (LinearLayout)this.activity.findViewById(SgpResourceIds.ViewIds.sgpWebviewProgress);
		}
		if (this.progressView!= null) {
			if (this.progressView.getVisibility() != View.VISIBLE) {
				this.progressView.setVisibility(View.VISIBLE);
			}
		}
	}
	@Override
	public void onLoadResource(WebView view, String url) {
		if (SgpGlobalFlags.enabled == false) {
			return;
		}
		// Only while the flag is set, every loaded resource URL except favicons is shown in the
		// debug text.
		if (url == null || url.contains("favicon.ico")) {
			return;
		}

		activity.showDebugText(url);
	}
	@Override
	public void onPageFinished(WebView view, String url) {
		Logger.debug(TAG, "onPageFinished url = " + url);

		webView = (SgpWebView) view;
		// The view is made visible again only when the network is up, so after handleReceivedError
		// has hidden it, an offline load stays hidden.
		if (view.getVisibility() != View.VISIBLE) {
			if (SgpNetworkUtils.isConnected(this.activity)) {
				view.setVisibility(View.VISIBLE);
			}
		}

		webView.stopTimer();
		super.onPageFinished(view, url);
		webView.clearHistoryPending = false;
		view.requestFocus(View.FOCUS_DOWN);
		webView.hideProgress();
		webView.dismissProgressDialog();
		pageFinishTime = System.currentTimeMillis();
		long time = pageFinishTime - pageStartTime;
		// The cast binds to time before dividing, e.g. 1234 ms gives second 1 and msec 234, shown
		// as "1.234 second"; msec is padded to three digits, so 1005 ms shows "1.005 second".
		int second = (int) time / 1000;
		int msec = (int) (time % 1000);
		String message = second + "." + String.format(Locale.US, "%03d", msec) + " second";
		Logger.error(TAG, "onPageFinished " + message + " time " + time);
		if (SgpGlobalFlags.enabled) {
			Toast.makeText(this.activity, message, Toast.LENGTH_SHORT).show();
		}
		webView.clearDebugView();
		if (webView.clearHistoryPending) {
			webView.clearHistory();
		}

		if (view.getTitle() == null) { // 404 error, server error ....
			// 以下以外を404 error, server errorとみなす
			//   getGsUrl で始まるURL
			//   file: で始まるURL
			//   noTitleUrls で指定されているURL
			boolean isNoTitlePage = true;
			if (url.startsWith(this.activity.getAppConfig()
					.getGsUrl())) {
				// getGsUrl と前方一致
				isNoTitlePage = false;
			} else if (url.startsWith("file:")) {
				// app local page
				isNoTitlePage = false;
			}
			// noTitleUrls patterns match with indexOf > 0, so a pattern found at index 0 of the
			// URL does not exempt it.
			if (isNoTitlePage && webView.noTitleUrls != null) {
				for (int i = 0; i < webView.noTitleUrls.length; i++) {
					if (url.indexOf(webView.noTitleUrls[i]) > 0) {
						isNoTitlePage = false;
						break;
					}
				}
			}
			if (isNoTitlePage) {
				Logger.debug(TAG, "not title" + url);

				// The same URL is fetched as JSON. A missing status stays 0 and, like every status
				// other than 200 and 499 (e.g. 404), counts as not found.
				GetJsonTask task = new GetJsonTask(activity.getUserAgent());
				task.setListener(new JsonCallback(){
					@Override
					public void onResult(JSONObject response) {
						Logger.debug(TAG,"onGetJsonFinished");
						int status = 0;
						boolean isNotFound = false;

						try {
							if (response.has("status")) {
								status = (Integer) response.get("status");
							}

							// Status 200 counts as not found only when "entry" is present and JSON
							// null; status 499 shows the new-version dialog instead.
							if(status == 200) {
								isNotFound = isEntryNoData(response);
							} else if (status == 404) {
								isNotFound = true;
							} else if (status == 499) {
								activity.showNewVersionDialog();
								isNotFound = false;
							} else {
								isNotFound = true;
							}
							if (isNotFound) {
								Logger.debug(TAG, "isNotFound status = " + status);
								webView.setHideNaviBar(false);
							}
						} catch (JSONException e) {
							Logger.error(TAG, e.getMessage());
						}
						Logger.debug(TAG,
								"onGetJsonFinished status = " + status + " isNotFound = "
										+ isNotFound);
					}
					private boolean isEntryNoData(JSONObject response) throws JSONException {
						if (!response.has("entry")) {
							return false;
						}
						return response.isNull("entry");
					}
				});
				task.execute(url);
			}
		}
	}

	/**
	 * On API 24 and newer, WebView calls this overload, which defers to overrideUrlLoading; the M
	 * check returns false on older levels, letting WebView load the URL.
	 */
	@TargetApi(Build.VERSION_CODES.N)
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
		Logger.debug(TAG, "shouldOverrideUrlLoading N Build.VERSION.SDK_INT " + Build.VERSION.SDK_INT);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return false;
		}
		return overrideUrlLoading(view, request.getUrl().toString());
	}

	/**
	 * Older WebViews call this String overload; both overloads lead to overrideUrlLoading.
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Logger.debug(TAG, "shouldOverrideUrlLoading Build.VERSION.SDK_INT " + Build.VERSION.SDK_INT);
		return overrideUrlLoading(view, url);
	}

	public boolean overrideUrlLoading(WebView view, String url) {
		Logger.info(TAG, "overrideUrlLoading url = " + url);

		this.webView = (SgpWebView) view;
		boolean overridden = false;
		String gsurl = this.activity.getAppConfig()
				.getGsUrl();
		Logger.info(TAG, "overrideUrlLoading gsurl = " + gsurl);
		// Game server pages stay in this WebView, so false is returned. Offline, the URL is passed
		// to loadUrlWithHeaders instead (its retry dialog), and true keeps WebView from loading it too.
		if (isGameServerUrl(url, gsurl)) {
			// 自サーバのページを読み込んで、ネットに接続してない場合の処理
			if (!SgpNetworkUtils.isConnected(this.activity)) {
				this.webView.loadUrlWithHeaders(url);
				Logger.info(TAG, "overrideUrlLoading to loadUrlWithExtraHeaders");
				return true;
			}
		} else {
			try {
				// Any other URL is handed to an external app, and overridden becomes true so this
				// WebView does not load it.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				// FLAG_ACTIVITY_NO_HISTORY keeps the launched activity out of the back stack once
				// the user leaves it.
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				this.activity.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				String packageName = null;
				// When no app handles a URL that starts with "solabc" and contains
				// "://game.example", pos is 6, the scheme part "abc" gives the package
				// "com.solrodex.game.android.abc", and that package's Play Store page is opened
				// instead.
				if (url.startsWith("sol") && url.indexOf("://game.example") > 0) {
					int pos = url.indexOf(":");
					if (pos > 0) {
						// solxxx:// -> game package name
						try {
							packageName = "com.solrodex.game.android.";
							packageName += url.substring("sol".length(), pos);
						} catch (Exception e2) {
							// ignore
						}
					}
				}
				if (packageName != null) {
					// 拾得リンクが失敗したのでリトライ
					try {
						String gpUrl = "https://play.google.com/store/apps/details?id=" + packageName;
 						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(gpUrl));
						intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
						this.activity.startActivity(intent);
					} catch (Exception e2) {
						// ignore
					}
				}
			} catch (Exception e) {
				Logger.error(TAG, "overrideUrlLoading " + e);
			}
			// Reached after every outcome of the try, so a non-game-server URL is never loaded
			// here, even when no app opened it.
			overridden = true;
		}
		return overridden;
	}

	/**
	 * A prefix match alone also accepts URLs whose host merely starts with the game server's host,
	 * so the hosts must also be equal, ignoring case; when gsurl has no host, the prefix alone
	 * decides.
	 */
	private static boolean isGameServerUrl(String url, String gsurl) {
		if (!url.startsWith(gsurl)) {
			return false;
		}
		String baseHost = Uri.parse(gsurl).getHost();
		return baseHost == null || baseHost.equalsIgnoreCase(Uri.parse(url).getHost());
	}

	/**
	 * This legacy callback acts only below API 23, where the request-based overload is not called,
	 * so each error is handled once.
	 */
	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		Logger.error( TAG, "onReceivedError not M");
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			this.handleReceivedError(view, errorCode, description, failingUrl);
		}
	}

	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
		Logger.error( TAG, "onReceivedError LOLLIPOP");

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;

		// メインフレームのエラーのみに絞込み
		if (!request.isForMainFrame()) return; // not main frame error.

		this.handleReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
	}

	/**
	 * Stops the load timer, hides the WebView until a connected onPageFinished shows it again,
	 * turns the navigation bar on, and reloads the URL for most errors.
	 */
	private void handleReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		Logger.error( TAG, "errorReceived errorCode = " + errorCode
				+ " description = " + description  + " failingUrl = " + failingUrl);
		webView = (SgpWebView) view;
		webView.stopTimer();
		webView.setVisibility(View.INVISIBLE);
		webView.setHideNaviBar(false);
		if (description != null) {
			// For example, "net::ERR_NAME_NOT_RESOLVED" splits into "net" and
			// "ERR_NAME_NOT_RESOLVED", and that error is retried; the two listed names are not
			// retried, and a description without "::" is only logged.
			String[] error = description.split("::");
			if (error.length > 1) {
				if (!error[1].equals("ERR_ADDRESS_UNREACHABLE")
						&& !error[1].equals("ERR_INSUFFICIENT_RESOURCES")) {
					Logger.info(TAG, "loadUrlWithExtraHeaders");
					webView.loadUrlWithHeaders(failingUrl);
				}
			} else {
				Logger.error(TAG, "error == null");
			}
		}
	}
}
