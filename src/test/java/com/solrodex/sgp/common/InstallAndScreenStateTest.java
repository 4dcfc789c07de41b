/*
 * Drives the app's entry points without any server. These are an INSTALL_REFERRER broadcast, the
 * solsgp deep link into SgpInstallActivity for new and returning users, and a push that starts
 * SgpScreenStateService, whose screen broadcasts pick the next screen. Each screen the app opens
 * is read off the application's queue of started activities, one per nextScreen call, so each
 * check consumes the start it examines.
 */
package com.solrodex.sgp.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.adjust.sdk.Adjust;
import com.google.firebase.messaging.RemoteMessage;
import com.solrodex.sgp.SgpApplication;
import com.solrodex.sgp.SgpTestSupport;
import com.solrodex.sgp.activity.SgpInstallActivity;
import com.solrodex.sgp.activity.SgpMovieActivity;
import com.solrodex.sgp.activity.SgpMypageActivity;
import com.solrodex.sgp.activity.SgpWebviewActivity;
import com.solrodex.sgp.fcm.SgpFirebaseMessagingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Collections;

/** The install entries (referrer broadcast, deep link) and the screen-state service a push starts. */
@RunWith(RobolectricTestRunner.class)
public class InstallAndScreenStateTest {

	private SgpApplication app;

	@Before
	public void setUp() {
		app = SgpTestSupport.phone();
		// Adjust.sent is cleared so the referrer check sees only this test's calls.
		Adjust.sent.clear();
	}

	private void broadcast(Intent intent) {
		app.sendBroadcast(intent);
		// Broadcasts reach their receivers through the main looper, so idling it runs them before
		// the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String nextScreen() {
		return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void installReferrerIsHandedToAdjust() {
		broadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=ad"));
		// The referrer extra reaches Adjust unchanged: "utm_source=ad" goes in and
		// "installReferrer utm_source=ad" is recorded.
		assertTrue(Adjust.sent.contains("installReferrer utm_source=ad"));
	}

	@Test
	public void deepLinkOpensTheOpeningMovieForANewUserAndFinishes() {
		// the app is running: its start screen has set up analytics
		Robolectric.buildActivity(SgpWebviewActivity.class).setup();
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("solsgp://install?_xuniq=abc"));
		Activity entry = Robolectric.buildActivity(SgpInstallActivity.class, link).setup().get();

		assertEquals(SgpMovieActivity.class.getName(), nextScreen());
		// After the movie start, 10 ms of main looper time is enough for the install screen to be
		// finishing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		assertTrue(entry.isFinishing());
	}

	@Test
	public void deepLinkOpensTheGameForAReturningPlayer() {
		app.setTermId("T1");
		app.saveIds("AUTH1", "", "");
		Robolectric.buildActivity(SgpWebviewActivity.class).setup();
		// The stored term and auth ids make this a returning player, and the link carries no data
		// at all: a bare ACTION_VIEW still leads to the game screen.
		Robolectric.buildActivity(SgpInstallActivity.class, new Intent(Intent.ACTION_VIEW)).setup();

		assertEquals(SgpWebviewActivity.class.getName(), nextScreen());
	}

	@Test
	public void pushStartsScreenWatchWhichShowsLandingOnScreenOnAndGameOnUnlock() {
		Robolectric.buildService(SgpFirebaseMessagingService.class).create().get()
				.onMessageReceived(new RemoteMessage(Collections.singletonMap("message", "hello")));
		Intent watch = shadowOf(app).getNextStartedService();
		assertEquals(SgpScreenStateService.class.getName(), watch.getComponent().getClassName());
		// The service is created and started with the very intent the push queued, as the platform
		// would start it.
		Robolectric.buildService(SgpScreenStateService.class, watch).create().startCommand(0, 1);
		app.getSharedPreferences("pref", 0).edit().putString("seen", "no").commit();
		NotificationManager notifications = app.getSystemService(NotificationManager.class);

		broadcast(new Intent(Intent.ACTION_SCREEN_ON));
		assertEquals(SgpMypageActivity.class.getName(), nextScreen());

		broadcast(new Intent(Intent.ACTION_USER_PRESENT));
		assertEquals(SgpWebviewActivity.class.getName(), nextScreen());
		assertEquals(SgpScreenStateService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// Unlocking ends the watch: the service stops, the "pref" preferences are emptied and no
		// notification remains. After that, a further screen-on opens nothing.
		assertTrue(app.getSharedPreferences("pref", 0).getAll().isEmpty());
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
		broadcast(new Intent(Intent.ACTION_SCREEN_ON));
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
