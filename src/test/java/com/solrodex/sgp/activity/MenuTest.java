/*
 * Exercises the options menu items of SgpWebviewActivity in two places: on the start screen,
 * opened by a long press, and in the game view, reached through Top and opened with the menu key.
 * setUp gives each test a phone-configured SgpApplication and a local StandInServer. tearDown
 * stops the server and clears the static progress flag and logger switch that two tests turn on.
 * Items are chosen through the menu the activity itself created, using choose, which first asserts
 * that the item is visible. Confirmations go through pressOk, which idles the main looper so the
 * confirmed action finishes.
 */
package com.solrodex.sgp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.solrodex.sgp.R;
import com.solrodex.sgp.SgpApplication;
import com.solrodex.sgp.SgpGlobalFlags;
import com.solrodex.sgp.SgpTestSupport;
import com.solrodex.sgp.log.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.time.Duration;

import standin.StandInServer;

/** The options menu of the start screens and the game view. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	private SgpApplication app;
	private StandInServer server;
	/**
	 * Set only by returningPlayer, so it stays null in tests that never call it.
	 */
	private StandInServer.Player player;

	@Before
	public void setUp() {
		app = SgpTestSupport.phone();
		server = StandInServer.start(StandInServer.PORT);
	}

	/** A returning player whose Google id the server knows. */
	private void returningPlayer() {
		app.setTermId("T1");
		// saveIds is what creates both id files that the debug-init test expects to exist.
		app.saveIds("AUTH1", "", "");
		player = server.addPlayer("T1", "AUTH1");
		// This Google id is what the About dialog must show as linked.
		player.googleId = "g@example.com";
	}

	@After
	public void tearDown() {
		server.stop();
		// Both are static switches, so they are reset here or they would carry over into later
		// tests.
		SgpGlobalFlags.enabled = false;
		Logger.setEnabled(false);
	}

	/** The start screen, its menu opened by a long press. */
	private SgpWebviewActivity startScreenWithMenu() {
		SgpWebviewActivity start = Robolectric.buildActivity(SgpWebviewActivity.class).setup().get();
		long now = SystemClock.uptimeMillis();
		// No up event follows; idling a second of looper time keeps the touch held long enough to
		// open the menu.
		start.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		return start;
	}

	/** The game view after Top on the continue screen, its menu opened by the menu key. */
	private SgpWebviewActivity gameViewWithMenu() {
		returningPlayer();
		SgpWebviewActivity game = Robolectric.buildActivity(SgpWebviewActivity.class).setup().get();
		game.findViewById(R.id.sgpGetTop).performClick();
		// Top loads the game page asynchronously, so the test waits for the web view before
		// opening the menu.
		SgpTestSupport.idleUntil(() -> game.webView != null);
		View decor = game.getWindow().getDecorView();
		// Both down and up of the menu key go to the decor view, so the activity creates and opens
		// its options menu.
		decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		return game;
	}

	/** Chooses a shown item of the menu the screen created. */
	private static void choose(Activity activity, int itemId) {
		Menu menu = shadowOf(activity).getOptionsMenu();
		assertTrue(menu.findItem(itemId).isVisible());
		// performIdentifierAction routes the choice to the activity's item handler, just as a tap
		// would.
		menu.performIdentifierAction(itemId, 0);
	}

	private static void pressOk() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs whatever the OK handler posted, such as finishing the activity and killing
		// the process.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aboutShowsVersionInvitationCodeToCopyAndLinkedGoogleId() {
		SgpWebviewActivity game = gameViewWithMenu();
		choose(game, R.id.sgpMenuItemAbout);

		View about = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertEquals("Version 1.0.0  (build 1)", ((TextView) about.findViewById(R.id.sgpVersionBuild)).getText().toString());
		assertEquals(player.invitationCode, ((TextView) about.findViewById(R.id.sgpVersionInvite)).getText().toString());
		assertEquals("g@example.com", ((TextView) about.findViewById(R.id.sgpVersionLinked)).getText().toString());
		// The copy button puts the invitation code on the system clipboard, read back through the
		// application's ClipboardManager.
		about.findViewById(R.id.sgpVersionCopyButton).performClick();
		ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
		assertEquals(player.invitationCode, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void historyIsOfferedOnlyToAPlayerWithIdsAndStartsTheHistoryScreen() {
		// The start screen's player has no ids yet, so History is hidden there.
		assertFalse(shadowOf(startScreenWithMenu()).getOptionsMenu().findItem(R.id.sgpMenuItemHistory).isVisible());

		SgpWebviewActivity game = gameViewWithMenu();
		// The FB item stays hidden in the game view even for a returning player.
		assertFalse(shadowOf(game).getOptionsMenu().findItem(R.id.sgpMenuItemFB).isVisible());
		choose(game, R.id.sgpMenuItemHistory);
		ShadowActivity.IntentForResult history = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(SgpHistoryActivity.class.getName(), history.intent.getComponent().getClassName());
		assertEquals(5, history.requestCode);
	}

	@Test
	public void exitAsksAndThenEndsTheApp() {
		SgpWebviewActivity start = startScreenWithMenu();
		// The item with id 1 is added only when logging is enabled, as the last test shows; here
		// logging is off, so it is absent.
		assertNull(shadowOf(start).getOptionsMenu().findItem(1));
		choose(start, R.id.sgpMenuItemExit);
		// Choosing Exit only asks for confirmation; the process is not killed until OK.
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));

		pressOk();
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		assertTrue(start.isFinishing());
	}

	@Test
	public void progressStarTurnsOnTheGameViewsProgressDialog() {
		SgpWebviewActivity game = gameViewWithMenu();
		choose(game, R.id.sgpProgress);
		// The progress item turns on the static SgpGlobalFlags.enabled, which tearDown resets.
		assertTrue(SgpGlobalFlags.enabled);

		WebViewClient page = shadowOf(game.webView).getWebViewClient();
		// Page start and finish are fed by hand to the web view's client; the progress dialog
		// shows on start, and the finish call completes the load afterwards.
		page.onPageStarted(game.webView, "http://127.0.0.1:18080/top", null);
		assertTrue(game.webView.progressDialog.isShowing());
		page.onPageFinished(game.webView, "http://127.0.0.1:18080/top");
	}

	@Test
	public void toTopLeavesTheGameViewForTheContinueScreen() {
		SgpWebviewActivity game = gameViewWithMenu();
		choose(game, R.id.sgpMenuItemToTop);

		// Leaving the game view drops the webView reference and brings back the continue screen
		// with its Top button.
		assertNull(game.webView);
		assertNotNull(game.findViewById(R.id.sgpGetTop));
	}

	@Test
	public void testPushPostsTheTestMessage() {
		choose(gameViewWithMenu(), R.id.sgpMenuItemPush);

		// The first posted notification must carry the fixed test text.
		Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
		assertEquals("★test_push_message★", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void debugInitDeletesBothIdFilesAndEndsTheApp() {
		returningPlayer();
		// The id file exists both in app-private storage and under a shared folder on external
		// storage, and returningPlayer has just created both.
		File appIds = new File(app.getFilesDir(), ".sgpdata1");
		File commonIds = new File(Environment.getExternalStorageDirectory(), ".sgp/.sgpdata1");
		assertTrue(appIds.exists() && commonIds.exists());
		// Enabling logging makes the start screen's menu include item 1.
		Logger.setEnabled(true);
		SgpWebviewActivity start = startScreenWithMenu();
		// Item 1 is chosen by its raw id because it has no resource id.
		choose(start, 1);
		pressOk();

		assertFalse(appIds.exists());
		assertFalse(commonIds.exists());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
