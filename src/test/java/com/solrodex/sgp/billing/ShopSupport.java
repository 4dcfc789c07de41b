/*
 * Builds the fixture every shop test shares, plus the steps that drive it. The constructor starts
 * a StandInServer and registers player TERM1/AUTH1. It can also store those ids in the app, and it
 * binds a PlayBillingStandIn holding three products. A test then walks gameScreen, startBilling
 * and shopShown to reach the shop, taps rows laid out by rows, and feeds answers back through
 * deliverResult and tapOk. The server listens on the fixed StandInServer.PORT, so stop must run
 * after each test before the next fixture starts another.
 */
package com.solrodex.sgp.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebViewClient;
import android.widget.ListView;

import com.android.vending.billing.PlayBillingStandIn;
import com.solrodex.sgp.R;
import com.solrodex.sgp.SgpApplication;
import com.solrodex.sgp.SgpTestSupport;
import com.solrodex.sgp.activity.SgpBillingActivity;
import com.solrodex.sgp.activity.SgpWebviewActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;

import standin.StandInServer;

/**
 * A returning player (ids stored, known to the stand-in server), Play billing's stand-in selling
 * coin100/coin300/coin500, and the steps a user and the platform take around the shop.
 */
public final class ShopSupport {

	/** The intent SgpBillingUtility binds, word for word. */
	public static final Intent PLAY_BIND = new Intent("com.android.vending.billing.InAppBillingService.BIND")
			.setPackage("com.android.vending");
	public static final String PACKAGE = "com.solrodex.sgp";
	public static final String MYPAGE = StandInServer.GS_URL + StandInServer.GS_MYPAGE_PATH + "?from=test";

	public final SgpApplication app;
	public final StandInServer server;
	public final StandInServer.Player player;
	public final PlayBillingStandIn play;

	public ShopSupport() {
		this(true);
	}

	/** idsStored: the player's ids are on the phone (a returning player); otherwise a new user. */
	public ShopSupport(boolean idsStored) {
		app = SgpTestSupport.phone();
		server = StandInServer.start(StandInServer.PORT);
		player = server.addPlayer("TERM1", "AUTH1");
		// With idsStored false the phone holds no ids, yet the server still knows the player, so
		// only the phone side looks like a new user.
		if (idsStored) {
			app.setTermId(player.termId);
			app.saveIds(player.authCode, "", "");
		}
		play = new PlayBillingStandIn(app);
		// Products are added coin300 first, yet the shop's rows come out coin100, coin300,
		// coin500. Tests that read rows by index therefore rest on the app's ordering, not on the
		// order of these calls.
		play.addProduct("coin300", "¥360", "300 Coins (SGP Game)", "300 coins");
		play.addProduct("coin100", "¥120", "100 Coins (SGP Game)", "100 coins");
		play.addProduct("coin500", "¥600", "500 Coins (SGP Game)", "500 coins");
		bindPlay(play);
	}

	/** Hands service to the app as the Play service bound for the app's own bind intent. */
	public void bindPlay(PlayBillingStandIn service) {
		// Calling this again, as the product-query failure test does, hands a different service to
		// the app's later binds of the same intent.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(PLAY_BIND,
				new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), service);
	}

	/** The game screen as the continue screen's Top button opens it. */
	public SgpWebviewActivity gameScreen() {
		SgpWebviewActivity game = Robolectric.buildActivity(SgpWebviewActivity.class).setup().get();
		game.findViewById(R.id.sgpGetTop).performClick();
		// The web view appears only after the Top tap has been handled, so the main looper is
		// idled until the activity has set it.
		SgpTestSupport.idleUntil(() -> game.webView != null);
		return game;
	}

	/** The page's alert("start_billing") and the shop the game screen starts for it (request 1). */
	public ShadowActivity.IntentForResult startBilling(SgpWebviewActivity game) {
		// The JsResult receiver does nothing, since only the activity started for the alert
		// matters. getNextStartedActivityForResult takes that start off the queue, so a second
		// call returns the next shop start.
		shadowOf(game.webView).getWebChromeClient().onJsAlert(game.webView, game.webView.getUrl(), "start_billing",
				new JsResult(r -> { }));
		return shadowOf(game).getNextStartedActivityForResult();
	}

	/** The shop started with this intent, once its list is shown. */
	public static SgpBillingActivity shopShown(Intent intent) {
		SgpBillingActivity shop = Robolectric.buildActivity(SgpBillingActivity.class, intent).setup().get();
		// Waiting for itemAdapter keeps callers from reading the list before its adapter exists.
		SgpTestSupport.idleUntil(() -> shop.itemAdapter != null);
		return shop;
	}

	/** The shop's list with its rows laid out, as on a tall screen. */
	public static ListView rows(SgpBillingActivity shop) {
		ListView list = shop.findViewById(R.id.sgpBillingListView);
		// A ListView creates child views only when it is laid out. The exact 720 by 4000 pixel
		// size leaves room for every product row, so getChildCount counts all three.
		list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 720, 4000);
		return list;
	}

	/** The web view loads url: the page starts and finishes, as the WebView reports it to the app. */
	public static void page(SgpWebviewActivity game, String url) {
		WebViewClient client = shadowOf(game.webView).getWebViewClient();
		client.onPageStarted(game.webView, url, null);
		client.onPageFinished(game.webView, url);
	}

	/** An activity result delivered the way the platform delivers it (Activity.dispatchActivityResult). */
	public static void deliverResult(Activity activity, int requestCode, int resultCode, Intent data) {
		// Going through dispatchActivityResult rather than calling onActivityResult takes the
		// framework's own route. A null who addresses the activity itself rather than a fragment.
		ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchActivityResult",
				ClassParameter.from(String.class, null), ClassParameter.from(int.class, requestCode),
				ClassParameter.from(int.class, resultCode), ClassParameter.from(Intent.class, data),
				ClassParameter.from(String.class, "result"));
	}

	/** The message of the dialog shown last, after which its OK button is tapped. */
	public static String tapOk() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String message = String.valueOf(shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work the click posted before the caller's next
		// assertion, for example an isFinishing check.
		shadowOf(Looper.getMainLooper()).idle();
		return message;
	}

	/** The receipt files the app keeps (files/gb/). */
	public File[] receiptFiles() {
		File[] files = new File(app.getFilesDir(), "gb").listFiles();
		// listFiles gives null while files/gb does not exist, as before the first receipt, so
		// callers always get an array whose length they can test.
		return files == null ? new File[0] : files;
	}

	public void stop() {
		server.stop();
	}
}
