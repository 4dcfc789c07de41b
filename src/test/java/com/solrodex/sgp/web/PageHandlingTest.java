/*
 * Checks how the game view reacts to what the web engine reports: link taps, load errors, pages
 * finishing without a title, the page timer, and window flags that depend on the page. screen
 * drives the view's web client and records what it loads, and screen.server can be told to fail
 * one path with a given status. Results are read from shadows of started intents, dialogs, reloads
 * and bound services. The tests after the divider pin the rules behind the earlier cases.
 */
package com.solrodex.sgp.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.solrodex.sgp.R;
import com.solrodex.sgp.SgpTestSupport;
import com.solrodex.sgp.billing.SgpBillingUtility;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/** How the game view treats the pages and links the web engine reports. */
@RunWith(RobolectricTestRunner.class)
public class PageHandlingTest {

	private GameScreen screen;

	@Before
	public void setUp() {
		screen = GameScreen.open();
		screen.shown(GameScreen.TOP);
	}

	@After
	public void tearDown() {
		screen.close();
	}

	/**
	 * Reads FLAG_KEEP_SCREEN_ON from the window's current attributes.
	 */
	private boolean screenKeptOn() {
		return (screen.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
	}

	/**
	 * Returns the newest bound ServiceConnection, or null before any bind. Comparing it before and
	 * after a load shows whether that load bound a new service.
	 */
	private ServiceConnection lastBinding() {
		List<ServiceConnection> bound = shadowOf(screen.app).getBoundServiceConnections();
		return bound.isEmpty() ? null : bound.get(bound.size() - 1);
	}

	@Test
	public void linkOffTheGameServerOpensOutsideTheApp() {
		// A link off GameScreen.GS returns true and starts ACTION_VIEW through the application
		// context with only FLAG_ACTIVITY_NO_HISTORY. That flag keeps the opened activity out of
		// the history stack.
		assertTrue(screen.linkTapped("https://example.com/news?id=3"));
		Intent outside = shadowOf(screen.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, outside.getAction());
		assertEquals(Uri.parse("https://example.com/news?id=3"), outside.getData());
		assertEquals(Intent.FLAG_ACTIVITY_NO_HISTORY, outside.getFlags());
	}

	@Test
	public void gameServerLinkLoadsInPlace() {
		// A false return leaves the web engine to load the link itself, and no activity is
		// started.
		assertFalse(screen.linkTapped(GameScreen.GS + "quest/1"));
		assertNull(shadowOf(screen.app).getNextStartedActivity());
	}

	@Test
	public void mainFrameLoadErrorReloadsTheFailingPage() {
		screen.started(GameScreen.GS + "quest/1");
		// A main-frame error hides the view as INVISIBLE, which keeps its layout, and reloads the
		// failing URL. The view becomes visible again once that URL is shown.
		screen.loadFailed(GameScreen.GS + "quest/1", true, "net::ERR_CONNECTION_REFUSED");
		assertEquals(View.INVISIBLE, screen.webView.getVisibility());
		assertEquals(GameScreen.GS + "quest/1", screen.lastLoaded());
		screen.shown(GameScreen.GS + "quest/1");
		assertEquals(View.VISIBLE, screen.webView.getVisibility());
	}

	@Test
	public void pageWithoutTitleAnswered499ShowsTheNewVersionDialog() {
		// The server answers 499 for event/old once. The dialog appears only after work off the
		// main thread, so the test idles until it exists.
		String page = "http://localhost:18080/event/old";
		screen.server.failNext("event/old", 499);
		screen.started(page);
		screen.titleMissing();
		screen.client().onPageFinished(screen.webView, page);
		SgpTestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(screen.activity.getString(R.string.SGP_MSG_INFO_USE_NEW_VERSION),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void pageTimerOffersToReloadAndRetryReloads() {
		screen.started(GameScreen.GS + "quest/1");
		// When the timer runs out, a dialog asks whether to reload, and the positive answer calls
		// reload() exactly once.
		screen.pageTimerRunsOut();
		SgpTestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(screen.activity.getString(R.string.SGP_MSG_CONFIRM_WEBVIEW_RELOAD), shadowOf(retry).getMessage().toString());
		retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, shadowOf(screen.webView).getReloadInvocations());
	}

	@Test
	public void cancelledPageTimerFreesTheBackgroundQueue() throws Exception {
		screen.started(GameScreen.GS + "quest/1");
		// timer is the view's private SgpWebTimerTask, read by reflection. mTaskInvoked is the
		// AsyncTask field that turns true once its background work has begun.
		SgpWebTimerTask timer = ReflectionHelpers.getField(screen.webView, "timer");
		// cancelled once its polling runs (a task cancelled while still queued never runs)
		SgpTestSupport.idleUntil(() -> ReflectionHelpers.<AtomicBoolean>getField(timer, "mTaskInvoked").get());
		// cancel(false) does not interrupt the thread, so the task's own loop has to notice the
		// cancel and return. If it doesn't, the task keeps holding the one-at-a-time
		// SERIAL_EXECUTOR, and the queued FutureTask times out after 10 seconds.
		timer.cancel(false);
		FutureTask<Boolean> next = new FutureTask<>(() -> true);
		AsyncTask.SERIAL_EXECUTOR.execute(next);
		assertTrue(next.get(10, TimeUnit.SECONDS));
	}

	@Test
	public void listedPagesKeepTheScreenOn() {
		// battle pages set FLAG_KEEP_SCREEN_ON, and moving on to home clears it again.
		screen.started(GameScreen.GS + "battle/7");
		assertTrue(screenKeptOn());
		screen.started(GameScreen.GS + "home");
		assertFalse(screenKeptOn());
	}

	// --- the rules under page handling ---

	@Test
	public void gameLinkWithoutItsAppOpensTheAppsStorePage() {
		// Only the store URL is given a resolver (a browser), and the solquest link has none. With
		// checkActivities(true), starting an intent nothing resolves throws, so the view has to
		// fall back to the store page.
		String store = "https://play.google.com/store/apps/details?id=com.solrodex.game.android.quest";
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "com.example.browser";
		browser.activityInfo.name = "com.example.browser.Main";
		shadowOf(screen.app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(store)), browser);
		shadowOf(screen.app).checkActivities(true);
		assertTrue(screen.linkTapped("solquest://game.example/open?id=5"));
		assertEquals(Uri.parse(store), shadowOf(screen.app).getNextStartedActivity().getData());
	}

	@Test
	public void pushLaunchSkipsRecoveryOnItsFirstMyPageOnly() {
		// The screen is reopened with "push" as its launch argument. The first mypage load binds
		// no new service. The second binds a connection whose class is nested in
		// SgpBillingUtility.
		screen.close();
		screen = GameScreen.open("push");
		ServiceConnection before = lastBinding();
		screen.started(GameScreen.GS + "mypage?opensocial_owner_id=AUTH1");
		assertSame(before, lastBinding());
		screen.started(GameScreen.GS + "mypage?opensocial_owner_id=AUTH1");
		assertSame(SgpBillingUtility.class, lastBinding().getClass().getEnclosingClass());
	}

	@Test
	public void loadErrorsNotRetried() {
		// None of these errors triggers a reload: one is a sub-resource rather than the main
		// frame, and the other two are listed network errors. The last load therefore stays TOP
		// from setUp.
		screen.started(GameScreen.GS + "quest/1");
		screen.loadFailed(GameScreen.GS + "img/a.png", false, "net::ERR_CONNECTION_REFUSED");
		screen.loadFailed(GameScreen.GS + "quest/1", true, "net::ERR_ADDRESS_UNREACHABLE");
		screen.loadFailed(GameScreen.GS + "quest/1", true, "net::ERR_INSUFFICIENT_RESOURCES");
		assertEquals(GameScreen.TOP, screen.lastLoaded());
	}

	@Test
	public void pageWithoutTitleAnswered404ShowsTheBar() {
		// The server is given no failure here, unlike the 499 case. A tutorial page normally hides
		// the bar, but finishing without a title after this answer makes the bar show, and the
		// test idles until it does.
		String page = "http://localhost:18080/tutorial/gone";
		screen.started(page);
		View bar = screen.activity.findViewById(R.id.sgpWebviewNavigationbarF);
		assertEquals(View.GONE, bar.getVisibility());
		screen.titleMissing();
		screen.client().onPageFinished(screen.webView, page);
		SgpTestSupport.idleUntil(() -> bar.getVisibility() == View.VISIBLE);
	}
}
