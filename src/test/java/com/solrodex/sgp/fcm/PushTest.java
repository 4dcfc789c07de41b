/*
 * Checks the Firebase side of the app against a StandInServer started per test. It covers the
 * splash screen's token registration, how SgpFirebaseMessagingService turns message data into a
 * notification, and the SgpMypageActivity landing screen a notification tap opens. deliver creates
 * the service and hands it a RemoteMessage built by data. tapAndConfirm plays the tap and the OK
 * press, then returns the game screen start that follows. Tests that need a known player call
 * returningPlayer first; the rest run as a new user with no stored ids.
 */
package com.solrodex.sgp.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.view.WindowManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.solrodex.sgp.R;
import com.solrodex.sgp.SgpApplication;
import com.solrodex.sgp.SgpTestSupport;
import com.solrodex.sgp.activity.SgpMypageActivity;
import com.solrodex.sgp.activity.SgpSplashActivity;
import com.solrodex.sgp.activity.SgpWebviewActivity;
import com.tapjoy.Tapjoy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.StandInServer;

/** Push registration at start, a push message as a notification, and the landing screen it opens. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private SgpApplication app;
	private StandInServer server;
	private NotificationManager notifications;

	@Before
	public void setUp() {
		app = SgpTestSupport.phone();
		server = StandInServer.start(StandInServer.PORT);
		notifications = app.getSystemService(NotificationManager.class);
		// Tapjoy.sent is static, so it is cleared to keep calls from earlier tests out of the
		// contains checks.
		Tapjoy.sent.clear();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** A returning player, known to the server. */
	private void returningPlayer() {
		// The ids go to both sides, phone and server, so requests the app makes with them are
		// answered for a known player.
		app.setTermId("T1");
		app.saveIds("AUTH1", "", "");
		server.addPlayer("T1", "AUTH1");
	}

	/** Shows the landing screen the notification's tap opens and presses OK on its message. */
	private Intent tapAndConfirm(Notification n) {
		SgpMypageActivity landing = Robolectric.buildActivity(SgpMypageActivity.class, shadowOf(n.contentIntent).getSavedIntent()).setup().get();
		int onTop = WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
		// The mask check passes only when all three flags are set, whatever other flags the window
		// carries: turn the screen on, dismiss the keyguard, and show over the lock screen.
		assertEquals(onTop, landing.getWindow().getAttributes().flags & onTop);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// 100 ms of main looper time lets the OK click's work start the game screen before the
		// queue is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return shadowOf(app).getNextStartedActivity();
	}

	private void deliver(Map<String, String> data) {
		Robolectric.buildService(SgpFirebaseMessagingService.class).create().get()
				.onMessageReceived(new RemoteMessage(data));
	}

	private static Map<String, String> data(String... keysAndValues) {
		Map<String, String> map = new HashMap<>();
		// Arguments are read as key and value pairs: data("message", "hi") gives {message=hi}, and
		// an odd count fails with ArrayIndexOutOfBoundsException on the last key.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	@Test
	public void splashRegistersTheFirebaseTokenWithTheServerAndTapjoy() {
		returningPlayer();
		Robolectric.buildActivity(SgpSplashActivity.class).setup();
		// Registration completes in the background, so the test idles until the server's player
		// has a device token.
		SgpTestSupport.idleUntil(() -> server.playerByAuthCode("AUTH1").deviceToken != null);

		// The token is the one FirebaseInstanceId.tokens holds under the GCM_SENDER_ID string with
		// "|FCM" appended, and the same string must reach both the server and Tapjoy.
		String token = FirebaseInstanceId.tokens.get(app.getString(R.string.GCM_SENDER_ID) + "|FCM");
		assertEquals(token, server.playerByAuthCode("AUTH1").deviceToken);
		assertTrue(Tapjoy.sent.contains("setDeviceToken " + token));
	}

	@Test
	public void pushMessageNotificationOpensLandingWhoseOkOpensTheGameAtMyPage() {
		returningPlayer();
		Robolectric.buildActivity(SgpSplashActivity.class).setup();
		deliver(data("message", "Event starts!"));

		Notification n = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("SGP Game", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Event starts!", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(R.drawable.s_icon, n.getSmallIcon().getResId());
		assertNotNull(n.getLargeIcon());
		assertEquals("sgp_default", n.getChannelId());
		assertEquals("Game news", notifications.getNotificationChannel("sgp_default").getName().toString());

		assertEquals(SgpMypageActivity.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		Intent game = tapAndConfirm(n);
		assertEquals("Event starts!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(SgpWebviewActivity.class.getName(), game.getComponent().getClassName());
		// The my page URL is built from the stored ids AUTH1 and T1 with market type 2, and the
		// game screen loads exactly that URL.
		String myPage = "http://127.0.0.1:18080/mypage?opensocial_owner_id=AUTH1&sgp_term_id=T1&sgp_market_type=2";
		assertEquals(myPage, game.getStringExtra("url"));
		SgpWebviewActivity activity = Robolectric.buildActivity(SgpWebviewActivity.class, game).setup().get();
		SgpTestSupport.idleUntil(() -> activity.webView != null);
		assertEquals(myPage, shadowOf(activity.webView).getLastLoadedUrl());
	}

	@Test
	public void landingWithoutMessageGoesStraightToTheGame() {
		SgpMypageActivity landing = Robolectric.buildActivity(SgpMypageActivity.class).setup().get();

		// Built without an intent, the landing has no message and hands over to the game screen at
		// once.
		assertEquals(SgpWebviewActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(landing.isFinishing());
	}

	@Test
	public void landingOkOpensTheGameWithoutMyPageForANewUser() {
		deliver(data("message", "welcome"));

		Intent game = tapAndConfirm(shadowOf(notifications).getAllNotifications().get(0));
		assertEquals(SgpWebviewActivity.class.getName(), game.getComponent().getClassName());
		// With no stored ids there is no my page to open, so the game intent carries no url extra.
		assertNull(game.getStringExtra("url"));
	}

	@Test
	public void aNewerPushReplacesTheNotificationAndTheMessageItsTapShows() {
		deliver(data("message", "first"));
		deliver(data("message", "second"));

		List<Notification> all = shadowOf(notifications).getAllNotifications();
		// After "first" and "second" only one notification is posted, and its tap intent carries
		// "second".
		assertEquals(1, all.size());
		assertEquals("second", shadowOf(all.get(0).contentIntent).getSavedIntent().getStringExtra("message"));
	}

	@Test
	public void aPushIsNotifiedWithItsLargeIconBelowApi27() {
		int sdk = Build.VERSION.SDK_INT;
		// SDK_INT is forced to N_MR1 (API 25) only for the delivery and restored in finally, so
		// later tests run on the configured level.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
		try {
			deliver(data("message", "Hello push 25"));
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}

		Notification n = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("Hello push 25", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertNotNull(n.getLargeIcon());
	}

	@Test
	public void onlyAPlainMessageIsNotifiedAndATapjoyOneGoesToTapjoy() {
		deliver(data("message", "from tapjoy", "fiverocks", "1"));
		deliver(data("title", "no message"));

		// A message with a fiverocks key goes to Tapjoy instead of becoming a notification, and
		// data without a message key is dropped, so neither is posted.
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
		assertTrue(Tapjoy.sent.contains("setReceiveRemoteNotification {fiverocks=1, message=from tapjoy}"));
	}
}
