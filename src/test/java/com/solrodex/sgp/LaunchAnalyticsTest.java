/*
 * Launches the web view screen for a returning player and checks two things: the calls recorded in
 * the static sent lists of Adjust, AppEventsLogger and Tapjoy, and the X-SOL-UA header sent with
 * the game page.
 */
package com.solrodex.sgp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.adjust.sdk.Adjust;
import com.facebook.appevents.AppEventsLogger;
import com.solrodex.sgp.activity.SgpWebviewActivity;
import com.tapjoy.Tapjoy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import standin.StandInServer;

/** At launch the game screen reports to the analytics stand-ins and sends the build's user agent. */
@RunWith(RobolectricTestRunner.class)
public class LaunchAnalyticsTest {

	private SgpApplication app;
	private StandInServer server;

	@Before
	public void setUp() {
		app = SgpTestSupport.phone();
		server = StandInServer.start(StandInServer.PORT);
		// The sent lists are static and outlive a single test, so they are emptied before each
		// one. Tapjoy is reset as well.
		Adjust.sent.clear();
		Tapjoy.sent.clear();
		Tapjoy.reset();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void gameLaunchReachesAdjustFacebookAndTapjoyWithTheBuildUserAgent() {
		// The phone must hold these ids and the server must know the same player, or the continue
		// screen's Top button cannot reach the game.
		app.setTermId("T1");
		app.saveIds("AUTH1", "", "");
		server.addPlayer("T1", "AUTH1");
		ActivityController<SgpWebviewActivity> controller = Robolectric.buildActivity(SgpWebviewActivity.class).setup();
		SgpWebviewActivity game = controller.get();
		game.findViewById(R.id.sgpGetTop).performClick();
		SgpTestSupport.idleUntil(() -> game.webView != null);
		// Pausing adds the onPause entry that the Adjust list is compared against.
		controller.pause();

		assertTrue(AppEventsLogger.sent.contains("activateApp com.solrodex.sgp"));
		// assertEquals on the whole list checks the order too: the create call, then the launch
		// event with the auth code, then resume and pause.
		assertEquals(Arrays.asList("onCreate sgpapptoken1 sandbox ERROR (com.solrodex.sgp)",
				"trackEvent sgplaunch001 {auth_code=AUTH1}", "onResume", "onPause"), Adjust.sent);
		assertTrue(Tapjoy.sent.contains("connect sgp-tapjoy-sdk-key "
				+ "{TJC_OPTION_DISABLE_PERSISTENT_IDS=true, TJC_OPTION_ENABLE_LOGGING=true}"));
		assertTrue(Tapjoy.sent.contains("setUserID AUTH1"));
		assertEquals(SgpUtility.nativeGetUserAgent(app) + " Build:1",
				shadowOf(game.webView).getLastAdditionalHttpHeaders().get("X-SOL-UA"));
	}
}
