/*
 * Runs the app from its launcher, then checks the URL the web view loads and the dialogs shown
 * when the network or the create call fails. The path goes through SgpSplashActivity, past the
 * opening movie when it appears, into SgpWebviewActivity. launch is the shared path: it builds
 * each screen from the intent the previous one started, so every test sees the real screen order.
 * setUp gives each test a fresh local StandInServer and phone app, and clears the recorded event
 * lists of both analytics loggers so a test sees only its own events. returningPlayer registers a
 * player on the server and stores its ids, so the start screen offers Top and My Page.
 */
package com.solrodex.sgp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.adjust.sdk.Adjust;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.solrodex.sgp.R;
import com.solrodex.sgp.SgpApplication;
import com.solrodex.sgp.SgpTestSupport;
import com.solrodex.sgp.SgpUtility;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;

import standin.StandInServer;

/** The start screens: a new player's Start, a returning player's Top and My Page, and the errors on the way. */
@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {

	private StandInServer server;
	private SgpApplication app;

	@Before
	public void setUp() {
		server = StandInServer.start(StandInServer.PORT);
		app = SgpTestSupport.phone();
		AppEventsLogger.sent.clear();
		Adjust.sent.clear();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Starts the app from its launcher and follows it to the game screen, touching the opening movie away. */
	private SgpWebviewActivity launch() {
		Robolectric.buildActivity(SgpSplashActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		Intent next = shadowOf(app).getNextStartedActivity();
		// The movie appears only for some players, so it is handled only when the next intent
		// names it; a down and an up touch dismiss it, and the one-second delay is then idled
		// away.
		if (next.getComponent().getClassName().equals(SgpMovieActivity.class.getName())) {
			SgpMovieActivity movie = Robolectric.buildActivity(SgpMovieActivity.class, next).setup().get();
			long now = SystemClock.uptimeMillis();
			movie.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
			movie.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100, 100, 0));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
			next = shadowOf(app).getNextStartedActivity();
		}
		// The game screen is built from whichever intent came last, whether it came from the
		// splash screen or from the movie.
		return Robolectric.buildActivity(SgpWebviewActivity.class, next).setup().get();
	}

	private static String loadedUrl(SgpWebviewActivity game) {
		// The page may load asynchronously, so the test waits for the web view before reading the
		// last URL from its shadow.
		SgpTestSupport.idleUntil(() -> game.webView != null);
		return shadowOf(game.webView).getLastLoadedUrl();
	}

	/** Waits for a dialog other than the one showing before and answers its message. */
	private static AlertDialog nextDialog(Dialog before) {
		// Comparing by reference skips the dialog that was already showing, so a new dialog with
		// the same message is still caught.
		SgpTestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() != null);
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	private void returningPlayer() {
		server.addPlayer("TERM1", "auth1");
		app.setTermId("TERM1");
		app.saveIds("auth1", "", "");
	}

	@Test
	public void newPlayerPressesStartAndReachesTheTopPage() throws Exception {
		SgpWebviewActivity game = launch();
		game.findViewById(R.id.sgpCreateStart).performClick();
		String url = loadedUrl(game);

		assertEquals(1, server.players().size());
		StandInServer.Player player = server.players().get(0);
		// The URL carries the new player's auth code as owner id, its term id, and market type 2.
		assertEquals(StandInServer.GS_URL + "top?opensocial_owner_id=" + player.authCode + "&sgp_term_id=" + player.termId
				+ "&sgp_market_type=2", url);
		// The ids are written to both the app's own file and the shared one; each must start with
		// the term id line and hold the package mapped to the auth code, ending in a tab.
		for (boolean common : new boolean[] {false, true}) {
			String stored = SgpUtility.readData(app, null, common);
			assertTrue(stored, stored.startsWith(player.termId + "\n"));
			assertTrue(stored, stored.contains("com.solrodex.sgp=" + player.authCode + "\t"));
		}
		// Registration must be logged on both analytics loggers; the new-user event carries the
		// auth code as its only parameter.
		assertTrue(AppEventsLogger.sent.toString(),
				AppEventsLogger.sent.contains("logEvent " + AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION + " {}"));
		assertTrue(Adjust.sent.toString(), Adjust.sent.contains("trackEvent sgpnewuser01 {auth_code=" + player.authCode + "}"));
	}

	@Test
	public void returningPlayerPressesTopAndReachesTheTopPage() {
		returningPlayer();
		SgpWebviewActivity game = launch();
		game.findViewById(R.id.sgpGetTop).performClick();
		assertEquals(StandInServer.GS_URL + "top?opensocial_owner_id=auth1&sgp_term_id=TERM1&sgp_market_type=2", loadedUrl(game));
	}

	@Test
	public void returningPlayerPressesMyPageAndReachesMyPage() {
		returningPlayer();
		SgpWebviewActivity game = launch();
		game.findViewById(R.id.sgpGetMypage).performClick();
		assertEquals(StandInServer.GS_URL + "mypage?opensocial_owner_id=auth1&sgp_term_id=TERM1&sgp_market_type=2", loadedUrl(game));
	}

	@Test
	public void offlineStartOffersRetryWhichGoesOnOnceOnline() {
		ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
		NetworkInfo online = connectivity.getActiveNetworkInfo();
		// A disconnected Wi-Fi network is installed before launch, and the original info is kept
		// to restore later.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		SgpWebviewActivity game = launch();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.SGP_MSG_ERR_NETWORK), message(dialog));
		assertEquals(app.getString(R.string.SGP_CAPTION_RERTY), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

		// Going back online before pressing Retry lets the flow continue to the Start button
		// instead of showing the error again.
		shadowOf(connectivity).setActiveNetworkInfo(online);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(game.findViewById(R.id.sgpCreateStart));
	}

	@Test
	public void droppedCreateOffersRetryWhichCreatesThePlay() {
		// Status 0 on the next create call is shown by the app as the network error, the same one
		// shown when offline.
		server.failNext("api/create/", 0);
		SgpWebviewActivity game = launch();
		game.findViewById(R.id.sgpCreateStart).performClick();
		AlertDialog dialog = nextDialog(null);
		assertEquals(app.getString(R.string.SGP_MSG_ERR_NETWORK), message(dialog));

		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(loadedUrl(game).startsWith(StandInServer.GS_URL + "top?opensocial_owner_id="));
		// Retry creates exactly one player, so the failed attempt left none behind.
		assertEquals(1, server.players().size());
	}

	@Test
	public void createAnswersShowTheMessageTheCodePicks() {
		// Each status maps to its own message; 500 falls through to the generic error with code
		// GS500, which is GS followed by the status.
		int[] statuses = {404, 432, 434, 499, 500};
		String[] messages = {
			app.getString(R.string.SGP_MSG_ERR_ACCOUNT_UNKNOWN),
			app.getString(R.string.SGP_MSG_ERR_ACCOUNT_UPPER_LIMIT),
			app.getString(R.string.SGP_MSG_ERR_INVALID_INVITATION_CODE),
			app.getString(R.string.SGP_MSG_INFO_USE_NEW_VERSION),
			app.getString(R.string.SGP_MSG_ERR_OTHER) + "\nCODE:GS500"};
		for (int i = 0; i < statuses.length; i++) {
			server.failNext("api/create/", statuses[i]);
			// Each round launches afresh, and failNext affects only the next create call, which
			// this round's Start triggers.
			SgpWebviewActivity game = launch();
			// Kept so that nextDialog waits for the dialog this round opens, not the one left from
			// the previous round.
			Dialog before = ShadowDialog.getLatestDialog();
			game.findViewById(R.id.sgpCreateStart).performClick();
			assertEquals("status " + statuses[i], messages[i], message(nextDialog(before)));
		}
		// None of these statuses created a player.
		assertTrue(server.players().isEmpty());
	}
}
