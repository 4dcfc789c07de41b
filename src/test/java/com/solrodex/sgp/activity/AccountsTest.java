/*
 * Drives the Google and Facebook account flows end to end under Robolectric. Buttons on the create
 * and continue screens, or commands from the game page, start the OAuth or Facebook login
 * activity. That activity's result is handed back to SgpWebviewActivity, which then talks to the
 * StandInServer started for each test. Accounts are set up through the shadow AccountManager, and
 * the server accepts a token only after allowToken. failNext makes the next matching request fail
 * with the given status. Helpers wait with SgpTestSupport.idleUntil because account loading and
 * server calls finish on background threads.
 */
package com.solrodex.sgp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.webkit.JsResult;
import android.widget.EditText;
import android.widget.ListView;

import com.facebook.FacebookActivity;
import com.facebook.login.LoginManager;
import com.solrodex.sgp.R;
import com.solrodex.sgp.SgpApplication;
import com.solrodex.sgp.SgpTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

/** Google and Facebook accounts, from the start screens' own buttons through the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

	private static final String GOOGLE = "player@gmail.com";
	/**
	 * The token type the app asks for. setAuthToken must use the same one, or the app finds no
	 * cached token.
	 */
	private static final String SCOPE = "oauth2:https://www.googleapis.com/auth/userinfo.profile";
	private static final Account ACCOUNT = new Account(GOOGLE, "com.google");

	private SgpApplication app;
	private StandInServer server;

	@Before
	public void setUp() {
		app = SgpTestSupport.phone();
		server = StandInServer.start(StandInServer.PORT);
		// LoginManager.sent is static, so it is cleared for each test.
		LoginManager.sent.clear();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** A Google account on the phone whose token for the app's scope is token. */
	private void googleAccount(String token) {
		// addAccount puts the account on the phone, and setAuthToken caches its token, so the app
		// gets the token without asking for a new one.
		shadowOf(AccountManager.get(app)).addAccount(ACCOUNT);
		AccountManager.get(app).setAuthToken(ACCOUNT, SCOPE, token);
	}

	/** A player the server knows whose ids the phone holds. */
	private StandInServer.Player returningPlayer() {
		// The server and the phone must agree on TERML and AUTHL for the continue screen to find
		// this player.
		StandInServer.Player p = server.addPlayer("TERML", "AUTHL");
		app.setTermId("TERML");
		app.saveIds("AUTHL", "", "");
		return p;
	}

	/** The continue screen's Top button, as a returning player enters the game. */
	private SgpWebviewActivity enterGame() {
		SgpWebviewActivity game = Robolectric.buildActivity(SgpWebviewActivity.class).setup().get();
		game.findViewById(R.id.sgpGetTop).performClick();
		SgpTestSupport.idleUntil(() -> game.webView != null);
		return game;
	}

	/** The page's alert(command), as the web view hands it to the app's WebChromeClient. */
	private static void pageSays(SgpWebviewActivity game, String command) {
		// The command travels as the alert's message. The JsResult listener does nothing, because
		// the test never answers the alert.
		shadowOf(game.webView).getWebChromeClient().onJsAlert(game.webView, "", command, new JsResult(r -> { }));
	}

	private static String message() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Null when no alert has been shown yet. waitForMessage compares with text.equals, so in
		// that case it simply keeps waiting.
		return d == null ? null : String.valueOf(shadowOf(d).getMessage());
	}

	private static void waitForMessage(String text) {
		SgpTestSupport.idleUntil(() -> text.equals(message()));
	}

	private static void press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// idle runs whatever the click posted, so the next step sees its effect.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the OAuth screen the game screen started, taps the account and confirms it. */
	private SgpOauthActivity confirmAccount(IntentForResult started) {
		SgpOauthActivity oauth = Robolectric.buildActivity(SgpOauthActivity.class, started.intent).setup().get();
		tapAccount(oauth, DialogInterface.BUTTON_POSITIVE);
		return oauth;
	}

	private static void tapAccount(SgpOauthActivity oauth, int answer) {
		ListView list = oauth.findViewById(R.id.sgpOauthListView);
		// The account rows are filled in only after the accounts load, so the test waits before
		// tapping.
		SgpTestSupport.idleUntil(() -> list.getChildCount() > 0);
		list.getChildAt(0).findViewById(R.id.sgpOauthBtn).performClick();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// The confirm text is the choose message with the account name on the next line.
		assertEquals(oauth.getString(R.string.SGP_MSG_CHOOSE_GOOGLEID) + "\n" + GOOGLE, message());
		press(answer);
	}

	/** The OAuth screen's own result, handed back to the game screen as the platform would. */
	private static void handBack(SgpWebviewActivity game, IntentForResult started, SgpOauthActivity oauth) {
		// The result is read only once the OAuth screen has called finish.
		SgpTestSupport.idleUntil(oauth::isFinishing);
		shadowOf(game).receiveResult(started.intent, shadowOf(oauth).getResultCode(), shadowOf(oauth).getResultIntent());
	}

	private void pickGoogleAccount(SgpWebviewActivity game) {
		// getNextStartedActivityForResult consumes the start, so a second pick in the same test
		// sees the next one.
		IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
		handBack(game, started, confirmAccount(started));
	}

	/** Taps the screen's Facebook button and logs in as userId on the login screen it started. */
	private static void facebookLogin(SgpWebviewActivity game, int button, String userId) {
		game.findViewById(button).performClick();
		IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
		// The request code is pinned here. receiveResult below matches the result to this start by
		// its intent, so the game screen gets the same code back.
		assertEquals(64206, started.requestCode);
		FacebookActivity login = Robolectric.buildActivity(FacebookActivity.class, started.intent).setup().get();
		((EditText) login.findViewById(FacebookActivity.ID_USER_ID)).setText(userId);
		login.findViewById(FacebookActivity.ID_LOGIN).performClick();
		shadowOf(game).receiveResult(started.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
	}

	//=== 1. Continue with Google ==============================================
	@Test
	public void continueWithGoogleFetchesThePlayOfThatAccountAndEntersTheGame() {
		// The server already knows a player for this Google account, so the pick loads that player
		// instead of creating one.
		googleAccount("tok1");
		server.allowToken("tok1");
		server.addPlayer("TERMG", "AUTHG").googleId = GOOGLE;
		SgpWebviewActivity game = Robolectric.buildActivity(SgpWebviewActivity.class).setup().get();
		game.findViewById(R.id.sgpCreateGoogle).performClick();
		pickGoogleAccount(game);
		SgpTestSupport.idleUntil(() -> game.webView != null);
		assertEquals("AUTHG", app.getAuthCode());
		assertEquals(GOOGLE, app.getGoogleId());
		// The loaded URL carries the auth code of the player that was found.
		assertTrue(shadowOf(game.webView).getLastLoadedUrl().contains("top?opensocial_owner_id=AUTHG"));
	}

	@Test
	public void googleAccountUnknownToTheServerCreatesAPlayForItAfterTheRetry() {
		googleAccount("tok1");
		server.allowToken("tok1");
		SgpWebviewActivity game = Robolectric.buildActivity(SgpWebviewActivity.class).setup().get();
		game.findViewById(R.id.sgpCreateGoogle).performClick();
		pickGoogleAccount(game);
		// With no player for the account, the first pick ends in this message. Confirming it and
		// picking again creates a player.
		waitForMessage(game.getString(R.string.SGP_MSG_ERR_NOT_REGISTER_GOOGLEID));
		press(DialogInterface.BUTTON_POSITIVE);
		pickGoogleAccount(game);
		SgpTestSupport.idleUntil(() -> game.webView != null);
		// Exactly one player: the retry created it and nothing else was added.
		assertEquals(1, server.players().size());
		assertEquals(GOOGLE, server.players().get(0).googleId);
		assertEquals(server.players().get(0).authCode, app.getAuthCode());
		assertEquals(GOOGLE, app.getGoogleId());
	}

	@Test
	public void noGoogleAccountClosesTheScreenAndTheGoogleButtonWorksAgain() {
		SgpWebviewActivity game = Robolectric.buildActivity(SgpWebviewActivity.class).setup().get();
		game.findViewById(R.id.sgpCreateGoogle).performClick();
		IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
		SgpOauthActivity oauth = Robolectric.buildActivity(SgpOauthActivity.class, started.intent).setup().get();
		// No account was added, so the OAuth screen reports that there is none as soon as it
		// opens.
		assertEquals(game.getString(R.string.SGP_MSG_ERR_ACCOUNT_NONE), message());
		press(DialogInterface.BUTTON_POSITIVE);
		handBack(game, started, oauth);
		game.findViewById(R.id.sgpCreateGoogle).performClick();
		// A new start with request code 2 shows that the Google button works again after the empty
		// result.
		assertEquals(2, shadowOf(game).getNextStartedActivityForResult().requestCode);
	}

	@Test
	public void afterADeclineTheAccountCanBeTappedAgainAndAStaleTokenIsReplaced() {
		googleAccount("stale");
		shadowOf(AccountManager.get(app)).addAuthenticator("com.google");
		SgpWebviewActivity game = Robolectric.buildActivity(SgpWebviewActivity.class).setup().get();
		game.findViewById(R.id.sgpCreateGoogle).performClick();
		ActivityController<SgpOauthActivity> screen = Robolectric.buildActivity(SgpOauthActivity.class,
				shadowOf(game).getNextStartedActivityForResult().intent).setup();
		SgpOauthActivity oauth = screen.get();
		// Declining leaves the screen as it was, with no progress shown, so the account can be
		// tapped again.
		tapAccount(oauth, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(View.GONE, oauth.findViewById(R.id.sgpOauthProgress).getVisibility());
		// Google's check refuses the cached token: it is dropped and a new one asked for on
		// Google's own screen, which covers the account screen until it grants one
		tapAccount(oauth, DialogInterface.BUTTON_POSITIVE);
		SgpTestSupport.idleUntil(() -> shadowOf(oauth).peekNextStartedActivityForResult() != null);
		// The server was never told to allow the stale token. Request code 0 is the start that
		// replaces it, and the cached token is gone.
		assertEquals(0, shadowOf(oauth).getNextStartedActivityForResult().requestCode);
		assertNull(AccountManager.get(app).peekAuthToken(ACCOUNT, SCOPE));
		assertFalse(oauth.isFinishing());
		// pause and stop, then restart and resume, play the account screen being covered and then
		// shown again.
		screen.pause().stop();
		// The fresh token is cached and allowed before the screen comes back, so the next tap
		// succeeds.
		AccountManager.get(app).setAuthToken(ACCOUNT, SCOPE, "fresh");
		server.allowToken("fresh");
		screen.restart().resume();
		tapAccount(oauth, DialogInterface.BUTTON_POSITIVE);
		SgpTestSupport.idleUntil(oauth::isFinishing);
		// The OAuth screen hands back the chosen account in the googleId extra.
		assertEquals(GOOGLE, shadowOf(oauth).getResultIntent().getStringExtra("googleId"));
	}

	//=== 2. Link a Google account ============================================
	@Test
	public void linkingAGoogleAccountPostsItAndTheGameSaysLinked() {
		googleAccount("tok1");
		server.allowToken("tok1");
		StandInServer.Player me = returningPlayer();
		SgpWebviewActivity game = enterGame();
		// regist_account from the page starts the Google pick that links an account.
		pageSays(game, "regist_account");
		pickGoogleAccount(game);
		waitForMessage(game.getString(R.string.SGP_MSG_INFO_ACCOUNT_LINKED));
		// The server's player and the phone now both hold the account.
		assertEquals(GOOGLE, me.googleId);
		assertEquals(GOOGLE, app.getGoogleId());
	}

	@Test
	public void linkErrorsShowTheirMessagesAndKeepTheScreen() {
		googleAccount("tok1");
		server.allowToken("tok1");
		returningPlayer();
		SgpWebviewActivity game = enterGame();
		pageSays(game, "regist_account");
		IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
		SgpOauthActivity oauth = Robolectric.buildActivity(SgpOauthActivity.class, started.intent).setup().get();
		// Each status arms one failure of the next link/ request. The first four map to their own
		// messages, 0 maps to the network message and 500 to the general one, each followed by its
		// code. For i = 4, status 0, the expected text is the network message, a newline, then
		// CODE:OA000.
		int[] statuses = {432, 433, 434, 404, 0, 500};
		int[] texts = {R.string.SGP_MSG_ERR_ACCOUNT_UPPER_LIMIT, R.string.SGP_MSG_ERR_NOT_REGISTER_GOOGLEID,
				R.string.SGP_MSG_ERR_INVALID_INVITATION_CODE, R.string.SGP_MSG_ERR_ACCOUNT_UNKNOWN};
		for (int i = 0; i < statuses.length; i++) {
			server.failNext("link/", statuses[i]);
			tapAccount(oauth, DialogInterface.BUTTON_POSITIVE);
			waitForMessage(i < texts.length ? game.getString(texts[i])
					: statuses[i] == 0 ? game.getString(R.string.SGP_MSG_ERR_NETWORK) + "\nCODE:OA000"
					: game.getString(R.string.SGP_MSG_ERR_OTHER) + "\nCODE:OA500");
			// Errors leave the OAuth screen open, which is why the same screen is tapped again
			// each round.
			assertFalse(oauth.isFinishing());
		}
		// None of the failed links changed the server's player.
		assertNull(server.playerByAuthCode("AUTHL").googleId);
	}

	//=== 3. Facebook login ====================================================
	@Test
	public void facebookLoginOnTheCreateScreenCreatesAPlayWithThatId() {
		SgpWebviewActivity game = Robolectric.buildActivity(SgpWebviewActivity.class).setup().get();
		// On the create screen, a Facebook login with an id the server does not know creates a new
		// player.
		facebookLogin(game, R.id.sgpCreateFBbtn, "fb1");
		SgpTestSupport.idleUntil(() -> game.webView != null);
		assertEquals(1, server.players().size());
		assertEquals("fb1", server.players().get(0).facebookId);
		assertEquals(server.players().get(0).authCode, app.getAuthCode());
		assertEquals("fb1", app.getFacebookId());
	}

	@Test
	public void facebookUnknownToTheServerIsLinkedToTheLocalPlayer() {
		StandInServer.Player me = returningPlayer();
		SgpWebviewActivity game = Robolectric.buildActivity(SgpWebviewActivity.class).setup().get();
		// On the continue screen, an id the server lacks is linked to the player the phone holds.
		facebookLogin(game, R.id.sgpGetFBbtn, "fb2");
		SgpTestSupport.idleUntil(() -> game.webView != null);
		assertEquals("fb2", me.facebookId);
		assertEquals("AUTHL", app.getAuthCode());
		assertEquals("fb2", app.getFacebookId());
	}

	@Test
	public void facebookOfAnotherPlayerAsksFirstThenSwitches() {
		app.setTermId("TERMOLD");
		app.saveIds("AUTHOLD", "", "");
		server.addPlayer("TERMX", "AUTHX").facebookId = "fb3";
		SgpWebviewActivity game = Robolectric.buildActivity(SgpWebviewActivity.class).setup().get();
		facebookLogin(game, R.id.sgpGetFBbtn, "fb3");
		// Nothing changes until the question is answered: the phone still holds the old auth code.
		waitForMessage(game.getString(R.string.SGP_MSG_CONFIRM_FACEBOOK));
		assertEquals("AUTHOLD", app.getAuthCode());
		press(DialogInterface.BUTTON_POSITIVE);
		// press idles the looper, so the switch has already loaded the game when it returns.
		assertNotNull(game.webView);
		assertEquals("AUTHX", app.getAuthCode());
		assertEquals("fb3", app.getFacebookId());
	}

	@Test
	public void facebookServerErrorLogsOutAndShowsTheError() {
		returningPlayer();
		// The next get/ request fails with 500, which the message reports as CODE:GS500.
		server.failNext("get/", 500);
		SgpWebviewActivity game = Robolectric.buildActivity(SgpWebviewActivity.class).setup().get();
		facebookLogin(game, R.id.sgpGetFBbtn, "fb4");
		waitForMessage(game.getString(R.string.SGP_MSG_ERR_OTHER) + "\nCODE:GS500");
		// The last recorded LoginManager call is the log-out for this id, and the phone keeps no
		// Facebook id.
		assertEquals("logOut fb4", LoginManager.sent.get(LoginManager.sent.size() - 1));
		assertNull(app.getFacebookId());
	}

	//=== 4. Account switch and restart ========================================
	@Test
	public void restartRunsTheStartAgainAndAFailedStartBringsThePreviousUserBack() {
		StandInServer.Player me = returningPlayer();
		SgpWebviewActivity game = enterGame();
		// Entering the game stored the player's invitation code.
		assertEquals(me.invitationCode, app.getInvitationCode());
		pageSays(game, "restart");
		// restart brings back the continue screen and clears the invitation code.
		assertNotNull(game.findViewById(R.id.sgpGetBase));
		assertNull(app.getInvitationCode());
		server.failNext("get/", 500);
		game.findViewById(R.id.sgpGetTop).performClick();
		// The failed start restores the previous user's invitation code. The game screen keeps the
		// same web view the application holds.
		waitForMessage(game.getString(R.string.SGP_MSG_ERR_OTHER) + "\nCODE:GS500");
		assertEquals(me.invitationCode, app.getInvitationCode());
		assertSame(game.webView, app.getWebView());
	}

	@Test
	public void switchingToAGoogleLinkedAccountLoadsThatPlayer() {
		googleAccount("tok1");
		server.allowToken("tok1");
		returningPlayer();
		server.addPlayer("TERMG", "AUTHG").googleId = GOOGLE;
		SgpWebviewActivity game = enterGame();
		// change_account from the page starts the Google pick, and the phone switches once the
		// server returns the linked player.
		pageSays(game, "change_account");
		pickGoogleAccount(game);
		// The switch finishes in the background, so the test waits for the new auth code.
		SgpTestSupport.idleUntil(() -> "AUTHG".equals(app.getAuthCode()));
		assertEquals(GOOGLE, app.getGoogleId());
		assertTrue(shadowOf(game.webView).getLastLoadedUrl().contains("opensocial_owner_id=AUTHG"));
	}
}
