/*
 * Checks the commands a page sends through alert() and confirm(), which screen.alert and
 * screen.confirm raise as if the page had sent them. Each test starts on the shown TOP page.
 * Effects are read from Robolectric shadows, stored data, the players screen tracks, and the sent
 * lists on Adjust, AppEventsLogger and Tapjoy. Some commands carry an argument after a colon. The
 * analytics ones behave differently with and without an SGP prefix, so both forms are tested.
 */
package com.solrodex.sgp.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.State.END;
import static org.robolectric.shadows.ShadowMediaPlayer.State.STARTED;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.JsResult;
import android.widget.ImageButton;

import com.adjust.sdk.Adjust;
import com.facebook.appevents.AppEventsLogger;
import com.solrodex.sgp.R;
import com.solrodex.sgp.SgpUtility;
import com.solrodex.sgp.activity.SgpBillingActivity;
import com.solrodex.sgp.activity.SgpMovieActivity;
import com.solrodex.sgp.common.SoundManager;
import com.tapjoy.Tapjoy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** What the page asks of the app through alert() and confirm(). */
@RunWith(RobolectricTestRunner.class)
public class PageCommandsTest {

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

	@Test
	public void startBillingOpensTheCoinShop() {
		assertTrue(screen.alert("start_billing"));
		ShadowActivity.IntentForResult shop = shadowOf(screen.activity).getNextStartedActivityForResult();
		assertEquals(SgpBillingActivity.class.getName(), shop.intent.getComponent().getClassName());
		assertEquals(1, shop.requestCode);
	}

	@Test
	public void soundOffIsStoredAndAnsweredToGetSound() throws Exception {
		// get_sound answers true by default. sound_off stores "1" under .sound_off and makes the
		// answer false. sound_on deletes the key (read back as null) rather than storing another
		// value, which restores true.
		assertTrue(screen.confirm("get_sound"));
		screen.alert("sound_off");
		assertEquals("1", SgpUtility.readData(screen.app, ".sound_off", false));
		assertFalse(screen.confirm("get_sound"));
		screen.alert("sound_on");
		assertNull(SgpUtility.readData(screen.app, ".sound_off", false));
		assertTrue(screen.confirm("get_sound"));
	}

	@Test
	public void bgmFadesOutAndTheQueuedOneStarts() {
		// By the time bgm_main is STARTED, bgm_title is already END. The queued track therefore
		// waits for the old one to fade out, and only the new one needs awaiting.
		screen.alert("play_bgm:bgm_title");
		screen.waitForSound(R.raw.bgm_title, STARTED);
		screen.alert("play_bgm:bgm_main");
		screen.waitForSound(R.raw.bgm_main, STARTED);
		assertEquals(END, screen.sound(R.raw.bgm_title));
		screen.alert("stop_bgm");
		screen.waitForSound(R.raw.bgm_main, END);
	}

	@Test
	public void soundEffectsOverlapAndStop() {
		// Unlike BGM, two effects play at once, and a single stop_se ends both of them.
		screen.alert("play_se:se_click");
		screen.alert("play_se:se_button");
		screen.waitForSound(R.raw.se_click, STARTED);
		screen.waitForSound(R.raw.se_button, STARTED);
		screen.alert("stop_se");
		screen.waitForSound(R.raw.se_click, END);
		screen.waitForSound(R.raw.se_button, END);
	}

	@Test
	public void nothingPlaysWhileSoundIsOff() {
		// sound_off also stops the track already playing. Later play commands create no player at
		// all, so player() gives null rather than a paused player.
		screen.alert("play_bgm:bgm_title");
		screen.waitForSound(R.raw.bgm_title, STARTED);
		screen.alert("sound_off");
		screen.waitForSound(R.raw.bgm_title, END);
		screen.alert("play_bgm:bgm_main");
		screen.alert("play_se:se_click");
		assertNull(screen.player(R.raw.bgm_main));
		assertNull(screen.player(R.raw.se_click));
	}

	@Test
	public void toClipboardCopiesTheText() {
		// Everything after to_clipboard: becomes the first item of the primary clip, unchanged.
		screen.alert("to_clipboard:INVITE-42");
		ClipboardManager clipboard = (ClipboardManager) screen.app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("INVITE-42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void playMovieOpensTheMovieScreenWithTheFile() {
		// The argument after play_movie: goes into the play_file extra unchanged.
		screen.alert("play_movie:opening");
		Intent movie = shadowOf(screen.activity).getNextStartedActivity();
		assertEquals(SgpMovieActivity.class.getName(), movie.getComponent().getClassName());
		assertEquals("opening", movie.getStringExtra("play_file"));
	}

	@Test
	public void goToTopLeavesTheGameForTheContinueScreen() {
		// goToTop destroys the game view just as closing the screen does. It then shows the
		// sgpGetBase layout in the same activity, without starting a new one.
		screen.alert("SGP:goToTop");
		assertNull(screen.activity.webView);
		assertTrue(shadowOf(screen.webView).wasDestroyCalled());
		assertNotNull(screen.activity.findViewById(R.id.sgpGetBase));
	}

	@Test
	public void enableBackbuttonEnablesTheBackButton() {
		// The first child of the navi button base is the back button, which starts disabled.
		ImageButton back = (ImageButton) screen.webView.getNaviButtonBase().getChildAt(0);
		assertFalse(back.isEnabled());
		screen.alert("enable_backbutton");
		assertTrue(back.isEnabled());
	}

	@Test
	public void clearHistoryClearsTheWebViewHistory() {
		screen.alert("clear_history");
		assertTrue(shadowOf(screen.webView).wasClearHistoryCalled());
	}

	@Test
	public void analyticsCommandsReachTheAnalyticsServices() {
		// Without the prefix, tutorial_clear logs nothing to AppEventsLogger. The prefixed
		// commands reach Adjust and AppEventsLogger, and view_offer_wall reaches Tapjoy.
		// game_status:stage_3 becomes a level-achieved event with fb_level stage_3.
		// adjust_event:evt001 uses evt001 as the event token and carries the same auth_code as the
		// tutorial event.
		screen.alert("tutorial_clear");
		assertTrue(AppEventsLogger.sent.isEmpty());
		screen.alert("SGP:tutorial_clear");
		screen.alert("SGP:game_status:stage_3");
		screen.alert("SGP:adjust_event:evt001");
		screen.alert("view_offer_wall");
		assertTrue(Adjust.sent.contains("trackEvent sgptutorial1 {auth_code=AUTH1}"));
		assertTrue(AppEventsLogger.sent.contains("logEvent fb_mobile_tutorial_completion 1.0 {}"));
		assertTrue(AppEventsLogger.sent.contains("logEvent fb_mobile_level_achieved {fb_level=stage_3}"));
		assertTrue(Adjust.sent.contains("trackEvent evt001 {auth_code=AUTH1}"));
		assertTrue(Tapjoy.sent.contains("showContent offerwall"));
	}

	// --- the rules under the commands ---

	@Test
	public void bgmAlreadyListedIsNotStartedAgain() {
		// A second play_bgm for the track already playing keeps a single player, still STARTED,
		// rather than restarting it or adding another.
		screen.alert("play_bgm:bgm_title");
		screen.waitForSound(R.raw.bgm_title, STARTED);
		screen.alert("play_bgm:bgm_title");
		assertEquals(1, screen.players.size());
		assertEquals(STARTED, screen.sound(R.raw.bgm_title));
	}

	@Test
	public void finishedSoundsAreReleasedAndPlayAgain() {
		// A player that completes is released (END), and the same sound can then start again with
		// a fresh player. This holds for effects and for BGM started directly through
		// SoundManager.playBgm.
		screen.alert("play_se:se_click");
		screen.waitForSound(R.raw.se_click, STARTED);
		shadowOf(screen.player(R.raw.se_click)).invokeCompletionListener();
		screen.waitForSound(R.raw.se_click, END);
		SoundManager sound = screen.app.getSoundManager(screen.activity);
		sound.playBgm("bgm_title", false);
		screen.waitForSound(R.raw.bgm_title, STARTED);
		shadowOf(screen.player(R.raw.bgm_title)).invokeCompletionListener();
		screen.waitForSound(R.raw.bgm_title, END);
		sound.playBgm("bgm_title", false);
		screen.waitForSound(R.raw.bgm_title, STARTED);
	}

	@Test
	public void tutorialClearIsSentToAdjustOnce() {
		// However the two forms combine, exactly one Adjust tutorial event results. The filter
		// counts only trackEvent lines for that token, so other Adjust lines don't matter.
		screen.alert("SGP:tutorial_clear");
		screen.alert("tutorial_clear");
		assertEquals(1, Adjust.sent.stream().filter(line -> line.startsWith("trackEvent sgptutorial1 ")).count());
	}

	@Test
	public void characterClearStatusReportsTheCharacterSeen() {
		// This command uses SGP_ with an underscore instead of a colon. character_clear_12 becomes
		// a content-view event worth 0.0, with content id 12, type character and currency JPY.
		screen.alert("SGP_game_status:character_clear_12");
		assertTrue(AppEventsLogger.sent.contains(
				"logEvent fb_mobile_content_view 0.0 {fb_content_id=12, fb_content_type=character, fb_currency=JPY}"));
	}

	@Test
	public void otherConfirmAsksTheUserAndAnswersThePage() {
		// The JsResult is built by hand with a no-op receiver so its answer can be read back. A
		// confirm message that is not a command is shown to the user as a dialog with the page's
		// text.
		JsResult leave = new JsResult(r -> { });
		screen.chrome().onJsConfirm(screen.webView, GameScreen.TOP, "Leave the battle?", leave);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Leave the battle?", shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The dialog's button click is delivered as a message on the main looper, so the looper is
		// idled before the result is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(leave.getResult());
		// closed with the back key instead of a button: the page gets cancel
		JsResult back = new JsResult(r -> { });
		screen.chrome().onJsConfirm(screen.webView, GameScreen.TOP, "Leave the battle?", back);
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(back).wasCancelled());
	}
}
