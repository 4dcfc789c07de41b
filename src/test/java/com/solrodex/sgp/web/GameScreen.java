/*
 * Helper the web package's tests use to stand up a game screen and act as both page and user. open
 * clears the static SDK recorders and resets the global ShadowMediaPlayer hooks so no earlier test
 * leaks in. It then seeds the phone and server with T1/AUTH1, starts SgpWebviewActivity and
 * captures app, server, controller and web view into an immutable GameScreen. Page events call the
 * clients directly. The players list is shared with the create listener, and sound, player and
 * waitForSound read it. Every test must end with close, which frees the fixed server port.
 */
package com.solrodex.sgp.web;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.JsResult;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import com.adjust.sdk.Adjust;
import com.facebook.appevents.AppEventsLogger;
import com.solrodex.sgp.R;
import com.solrodex.sgp.SgpApplication;
import com.solrodex.sgp.SgpTestSupport;
import com.solrodex.sgp.activity.SgpWebviewActivity;
import com.tapjoy.Tapjoy;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.StandInServer;

/**
 * The game screen as a returning user reaches it: stored ids, the stand-in server knowing the
 * player, SgpWebviewActivity started and its continue screen's Top button tapped. Then plays the
 * page's part through the clients SgpWebView.init set, and watches the sound the app plays
 * (every MediaPlayer it creates, decoded by Robolectric as a long sound).
 */
final class GameScreen {

	static final String GS = StandInServer.GS_URL;
	/**
	 * TOP is the top page URL for the ids open stores: owner AUTH1, term T1, market type 2.
	 */
	static final String TOP = GS + "top?opensocial_owner_id=AUTH1&sgp_term_id=T1&sgp_market_type=2";

	final SgpApplication app;
	final StandInServer server;
	final ActivityController<SgpWebviewActivity> controller;
	final SgpWebviewActivity activity;
	/**
	 * webView is the web view present when open returned; if the activity later replaces it, this
	 * field keeps the old one, and close stops the timers of both.
	 */
	final SgpWebView webView;
	/** Every MediaPlayer the app created, oldest first. */
	final List<MediaPlayer> players;

	private GameScreen(StandInServer server, ActivityController<SgpWebviewActivity> controller,
			List<MediaPlayer> players) {
		this.app = (SgpApplication) controller.get().getApplication();
		this.server = server;
		this.controller = controller;
		this.activity = controller.get();
		this.webView = activity.webView;
		this.players = players;
	}

	/** Starts the app's game screen for the returning player T1 / AUTH1. */
	static GameScreen open() {
		return open(null);
	}

	/**
	 * As open(), launched by a push notification (the "from" extra) when from is not null: the
	 * app then skips the continue screen.
	 */
	static GameScreen open(String from) {
		Adjust.sent.clear();
		AppEventsLogger.sent.clear();
		Tapjoy.sent.clear();
		// The recorded-call lists and Tapjoy's state are static, so they are cleared before each
		// screen to keep earlier tests' calls out.
		Tapjoy.reset();
		List<MediaPlayer> players = new CopyOnWriteArrayList<>();
		// Every source the app opens reports a 600000 ms duration, ten minutes, far longer than
		// any test waits for a sound.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
		// The listener is global to ShadowMediaPlayer and feeds this call's own list, so each open
		// starts watching afresh.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

		SgpApplication app = SgpTestSupport.phone();
		StandInServer server = StandInServer.start(StandInServer.PORT);
		server.addPlayer("T1", "AUTH1");
		app.setTermId("T1");
		app.saveIds("AUTH1", "", "");
		Intent launch = new Intent(app, SgpWebviewActivity.class);
		if (from != null) {
			launch.putExtra("from", from);
		}
		ActivityController<SgpWebviewActivity> controller = Robolectric.buildActivity(SgpWebviewActivity.class, launch).setup();
		SgpWebviewActivity activity = controller.get();
		if (from == null) {
			activity.findViewById(R.id.sgpGetTop).performClick();
		}
		// The web view exists only after the Top tap or the push launch has been handled, so open
		// idles until it is set rather than capture null.
		SgpTestSupport.idleUntil(() -> activity.webView != null);
		return new GameScreen(server, controller, players);
	}

	/** Ends the page timer a test left running (it would hold up the next test's tasks), stops the server. */
	void close() {
		webView.stopTimer();
		if (activity.webView != null) {
			// activity.webView can differ from the captured webView, and each may run its own
			// timer.
			activity.webView.stopTimer();
		}
		server.stop();
	}

	SgpWebViewClient client() {
		return (SgpWebViewClient) shadowOf(webView).getWebViewClient();
	}

	SgpWebChromeClient chrome() {
		return (SgpWebChromeClient) shadowOf(webView).getWebChromeClient();
	}

	/** The page at url starts loading. */
	void started(String url) {
		client().onPageStarted(webView, url, null);
	}

	/** The page at url loads completely. */
	void shown(String url) {
		client().onPageStarted(webView, url, null);
		client().onPageFinished(webView, url);
	}

	/** The page calls alert(message); answers whether the alert was answered. */
	boolean alert(String message) {
		JsResult result = new JsResult(r -> { });
		chrome().onJsAlert(webView, webView.getUrl(), message, result);
		// The JsResult's receiver does nothing; getResult is true only if the chrome client called
		// confirm on it.
		return result.getResult();
	}

	/** The page calls confirm(message) and gets this answer. */
	boolean confirm(String message) {
		JsResult result = new JsResult(r -> { });
		chrome().onJsConfirm(webView, webView.getUrl(), message, result);
		// Robolectric's JsResult records cancel() instead of answering the receiver
		if (shadowOf(result).wasCancelled()) {
			return false;
		}
		if (!result.getResult()) {
			// Neither confirmed nor cancelled means the chrome client never answered, which fails
			// the test rather than counting as a no.
			throw new AssertionError("confirm(" + message + ") left unanswered");
		}
		return true;
	}

	/** The user taps a link to url in the page; answers whether the app kept it from the web view. */
	boolean linkTapped(String url) {
		// The request is a main-frame GET with a user gesture and no redirect; true means the
		// client handled the URL itself instead of the web view.
		return client().shouldOverrideUrlLoading(webView, request(url, true));
	}

	/** Loading url failed with the engine's description, e.g. "net::ERR_CONNECTION_REFUSED". */
	void loadFailed(String url, boolean mainFrame, String description) {
		client().onReceivedError(webView, request(url, mainFrame), new WebResourceError() {
			@Override
			public int getErrorCode() {
				// Every failure reports ERROR_CONNECT; only the description differs between calls.
				return WebViewClient.ERROR_CONNECT;
			}

			@Override
			public CharSequence getDescription() {
				return description;
			}
		});
	}

	/** The page in the web view has no title (Robolectric's WebView answers the loaded URL as its title). */
	void titleMissing() {
		ReflectionHelpers.setField(shadowOf(webView), "originalUrl", null);
	}

	/**
	 * The running page timer reaches its deadline: it is moved to the past, so its own polling
	 * finds it passed at once instead of after 30 s. Timers of earlier pages (polling every
	 * 100 ms) end first, as they would long before a real deadline.
	 */
	void pageTimerRunsOut() {
		long wound = System.currentTimeMillis() + 300;
		// The idle loop runs until the clock is 300 ms later, which covers three polls of a 100 ms
		// timer.
		SgpTestSupport.idleUntil(() -> System.currentTimeMillis() > wound);
		SgpWebTimerTask timer = ReflectionHelpers.getField(webView, "timer");
		if (timer == null) {
			throw new AssertionError("no page timer running");
		}
		// A timeoutTime of 1L is one millisecond after the epoch, earlier than any current time,
		// so the timer's next poll finds it passed.
		ReflectionHelpers.setField(timer, "timeoutTime", 1L);
	}

	/** The user presses and releases the back key. */
	void backKey() {
		// Both events go through dispatchKeyEvent, so the activity sees the whole press as the
		// system would send it.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	String lastLoaded() {
		return shadowOf(webView).getLastLoadedUrl();
	}

	/** The newest player the app created for the raw resource, or null. */
	MediaPlayer player(int rawId) {
		// Scanning from the end returns the newest match, so a sound played again is found through
		// its latest player, not its first.
		for (int i = players.size() - 1; i >= 0; i--) {
			if (shadowOf(players.get(i)).getSourceResId() == rawId) {
				return players.get(i);
			}
		}
		return null;
	}

	/** The state of the newest player for the raw resource, or null when none was created. */
	ShadowMediaPlayer.State sound(int rawId) {
		MediaPlayer p = player(rawId);
		return p == null ? null : shadowOf(p).getState();
	}

	/** Runs the app's work until the newest player of the raw resource is in state. */
	void waitForSound(int rawId, ShadowMediaPlayer.State state) {
		// Each poll looks up the newest player again, so a player created while waiting is
		// followed too.
		SgpTestSupport.idleUntil(() -> sound(rawId) == state);
	}

	private static WebResourceRequest request(String url, boolean mainFrame) {
		return new WebResourceRequest() {
			@Override
			public Uri getUrl() {
				return Uri.parse(url);
			}

			@Override
			public boolean isForMainFrame() {
				return mainFrame;
			}

			@Override
			public boolean isRedirect() {
				return false;
			}

			@Override
			public boolean hasGesture() {
				// hasGesture true marks every request as user-initiated, as a tapped link is.
				return true;
			}

			@Override
			public String getMethod() {
				return "GET";
			}

			@Override
			public Map<String, String> getRequestHeaders() {
				return null;
			}
		};
	}
}
