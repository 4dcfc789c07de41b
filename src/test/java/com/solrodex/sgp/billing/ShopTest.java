/*
 * Exercises SgpBillingActivity end to end against a fresh ShopSupport per test: setUp builds the
 * fixture and clears Tapjoy.sent, and tearDown stops its server. The happy paths open the shop
 * from the page's alert and check what it shows and stores. The error paths start the shop
 * directly with shopStarted, wait for the alert dialog, read its message through tapOk and expect
 * the shop to be finishing. A purchase is checked in three places: receipt files under files/gb,
 * the receipts SgpPfSender reads back, and what Play still owns.
 */
package com.solrodex.sgp.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.PlayBillingStandIn;
import com.solrodex.sgp.R;
import com.solrodex.sgp.SgpTestSupport;
import com.solrodex.sgp.activity.SgpBillingActivity;
import com.solrodex.sgp.activity.SgpWebviewActivity;
import com.tapjoy.Tapjoy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.Map;

import standin.StandInServer;

/** The coin shop: opening it from the page, buying through Play, and the ways it closes on errors. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {

	private ShopSupport s;

	@Before
	public void setUp() {
		s = new ShopSupport();
		// Tapjoy.sent is static and outlives a test, so it is cleared first to keep earlier
		// purchases out of the contains checks.
		Tapjoy.sent.clear();
	}

	@After
	public void tearDown() {
		s.stop();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void startBillingOpensTheShopWithPlayPricesAndTheBalance() throws Exception {
		// With 50 coins on the server and a coin300 purchase still owned in Play, opening the shop
		// must both show the balance and settle that leftover purchase.
		s.player.coins = 50;
		String owned = s.play.addOwnedPurchase(ShopSupport.PACKAGE, "coin300");
		SgpWebviewActivity game = s.gameScreen();
		ShadowActivity.IntentForResult started = s.startBilling(game);
		assertEquals(1, started.requestCode);
		SgpBillingActivity shop = ShopSupport.shopShown(started.intent);

		assertEquals("Coin Shop", ((TextView) shop.findViewById(R.id.sgpBillingTitle)).getText().toString());
		assertNotNull(((ImageView) shop.findViewById(R.id.sgpBillingImageFace)).getDrawable());
		assertEquals("Welcome to the shop!\n\nBalance: 50 coins", ((TextView) shop.findViewById(R.id.sgpBillingCharMessage)).getText().toString());
		assertTrue(((TextView) shop.findViewById(R.id.sgpBillingAttention)).getText().toString()
				.endsWith("If coins do not arrive, open My Page to resend the purchase."));
		assertTrue(s.play.calls.contains("isBillingSupported 3 com.solrodex.sgp inapp -> 0"));

		ListView list = ShopSupport.rows(shop);
		assertEquals(3, list.getChildCount());
		assertEquals("¥120", text(list.getChildAt(0), R.id.sgpBillingBtn));
		// The subitem is the Play title with the app name cut off: "100 Coins (SGP Game)" becomes
		// "100 Coins ", trailing space kept.
		assertEquals("100 Coins ", text(list.getChildAt(0), R.id.sgpBillingSubItem));
		assertEquals("GET 100 coins", text(list.getChildAt(0), R.id.sgpBillingItem));
		assertEquals("¥360", text(list.getChildAt(1), R.id.sgpBillingBtn));
		// The third row has no visible buy button and shows "Coming soon" where a title would be.
		assertEquals(View.GONE, list.getChildAt(2).findViewById(R.id.sgpBillingBtn).getVisibility());
		assertEquals("Coming soon", text(list.getChildAt(2), R.id.sgpBillingItem));

		// the purchase Play still held is kept as a receipt, consumed and reported at its price
		Map<String, String> receipts = new SgpPfSender(s.app).getReceiptDataHash();
		assertTrue(receipts.get(new Purchase(owned, "").getOrderId()).contains(owned));
		assertTrue(s.play.ownedPurchases().isEmpty());
		// The "¥360" given to addProduct reaches Tapjoy as currency JPY and amount 360.0.
		assertTrue(Tapjoy.sent.contains("trackPurchase coin300 JPY 360.0 null"));
	}

	@Test
	public void buyingIsKeptOnlyWhenPaidThenTheGameSendsIt() throws Exception {
		SgpWebviewActivity game = s.gameScreen();
		ShadowActivity.IntentForResult started = s.startBilling(game);
		SgpBillingActivity shop = ShopSupport.shopShown(started.intent);
		Button buy100 = ShopSupport.rows(shop).getChildAt(0).findViewById(R.id.sgpBillingBtn);

		buy100.performClick();
		ShadowActivity.IntentSenderRequest request = shadowOf(shop).getLastIntentSenderRequest();
		// 10001 is the request code of the Play buy intent, apart from the 1 the game screen used
		// to open the shop.
		assertEquals(10001, request.requestCode);
		assertEquals("coin100", s.play.pendingBuySku());
		ShopSupport.deliverResult(shop, request.requestCode, s.play.buyResultCode(), s.play.buyResult());
		// An unpaid Play result leaves the shop open and writes no receipt file, so a receipt is
		// kept only once setPaid makes the purchase go through.
		assertFalse(shop.isFinishing());
		assertEquals(0, s.receiptFiles().length);

		s.play.setPaid(true);
		buy100.performClick();
		request = shadowOf(shop).getLastIntentSenderRequest();
		Intent paid = s.play.buyResult();
		ShopSupport.deliverResult(shop, request.requestCode, s.play.buyResultCode(), paid);
		assertTrue(shop.isFinishing());
		// After the paid purchase the shop finishes with result code 0. Its receipt is stored
		// under the order id parsed from the INAPP_PURCHASE_DATA extra of Play's result.
		assertEquals(0, shadowOf(shop).getResultCode());
		String orderId = new Purchase(paid.getStringExtra("INAPP_PURCHASE_DATA"), "").getOrderId();
		assertTrue(new SgpPfSender(s.app).getReceiptDataHash().containsKey(orderId));
		assertTrue(s.play.ownedPurchases().isEmpty());
		assertTrue(Tapjoy.sent.contains("trackPurchase coin100 JPY 120.0 null"));
	}

	@Test
	public void twoPurchasesInARowAreBothSentAndTheNextTapLoadsItsPage() {
		// Robolectric needs media info for every source a MediaPlayer opens, and this provider
		// answers 600000 ms for all of them.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
		s.play.setPaid(true);
		SgpWebviewActivity game = s.gameScreen();
		// the player follows a link to a page that needs no receipt
		String quest = StandInServer.GS_URL + "quest/1";
		game.webView.loadUrl(quest);
		ShopSupport.page(game, quest);
		// Two rounds show that the second purchase is not lost behind the first. After round n the
		// server holds n receipts and the player has 100 × n coins: 100, then 200.
		for (int bought = 1; bought <= 2; bought++) {
			ShadowActivity.IntentForResult started = s.startBilling(game);
			SgpBillingActivity shop = ShopSupport.shopShown(started.intent);
			ShopSupport.rows(shop).getChildAt(0).findViewById(R.id.sgpBillingBtn).performClick();
			ShopSupport.deliverResult(shop, shadowOf(shop).getLastIntentSenderRequest().requestCode,
					s.play.buyResultCode(), s.play.buyResult());
			// Exactly one file exists here, so the previous round's receipt was already sent and
			// deleted before this purchase.
			assertEquals(1, s.receiptFiles().length);
			// back on the game screen the receipt goes to the payment server, then the page reloads
			shadowOf(game).receiveResult(started.intent, shadowOf(shop).getResultCode(), null);
			SgpTestSupport.idleUntil(() -> s.receiptFiles().length == 0);
			assertEquals(quest, shadowOf(game.webView).getLastLoadedUrl());
			ShopSupport.page(game, quest);
			assertEquals(bought, s.server.receipts().size());
			assertEquals(100 * bought, s.player.coins);
		}
		((LinearLayout) game.findViewById(R.id.navibutton_layout)).getChildAt(1).performClick();
		assertTrue(shadowOf(game.webView).getLastLoadedUrl().startsWith(StandInServer.GS_URL + StandInServer.GS_TOP_PATH + "?"));
	}

	@Test
	public void aBuyPlayRefusesShowsItsReasonAndClosesTheShop() {
		SgpBillingActivity shop = ShopSupport.shopShown(new Intent(s.app, SgpBillingActivity.class));
		// The owned purchase is added only after the shop is shown, so the consumption done on
		// opening does not clear it, and the buy gets Play's response 7.
		s.play.addOwnedPurchase(ShopSupport.PACKAGE, "coin100");
		ShopSupport.rows(shop).getChildAt(0).findViewById(R.id.sgpBillingBtn).performClick();
		assertEquals("7:Item Already Owned", ShopSupport.tapOk());
		assertTrue(shop.isFinishing());
	}

	/**
	 * Unlike shopShown, this does not wait for the item list, which the error paths below never
	 * reach.
	 */
	private SgpBillingActivity shopStarted() {
		return Robolectric.buildActivity(SgpBillingActivity.class, new Intent(s.app, SgpBillingActivity.class)).setup().get();
	}

	@Test
	public void withoutPlayBillingTheShopClosesAfterOneSecond() {
		// With the bind action declared unbindable, the app's bindService for PLAY_BIND fails.
		shadowOf(s.app).declareActionUnbindable(ShopSupport.PLAY_BIND.getAction());
		SgpBillingActivity shop = shopStarted();
		// The error dialog is expected after one second of main looper time; tapOk then reads it
		// and taps OK.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(shop.getString(R.string.SGP_MSG_ERR_BILLING_UNAVAILABLE), ShopSupport.tapOk());
		assertTrue(shop.isFinishing());
	}

	@Test
	public void aFailedPlayProductQueryShowsTheErrorAndClosesTheShop() {
		// Play answers the product query with an error code: the stand-in's own answer to a query
		// that names no products
		PlayBillingStandIn failing = new PlayBillingStandIn(s.app) {
			@Override
			public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
				return super.getSkuDetails(apiVersion, packageName, type, null);
			}
		};
		s.bindPlay(failing);
		SgpBillingActivity shop = shopStarted();
		SgpTestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(shop.getString(R.string.SGP_MSG_ERR_OTHER) + "\nCODE:SGPBA500", ShopSupport.tapOk());
		assertTrue(shop.isFinishing());
		// No service connections remain, so the shop has unbound from Play by the time it closes
		// on this error.
		assertTrue(shadowOf(s.app).getBoundServiceConnections().isEmpty());
	}

	@Test
	public void noProductsOnThePaymentServerClosesTheShop() {
		// The next request to payment/get answers 404, which the shop reports as having no items.
		s.server.failNext("payment/get", 404);
		SgpBillingActivity shop = shopStarted();
		SgpTestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(shop.getString(R.string.SGP_MSG_ERR_NO_ITEM), ShopSupport.tapOk());
		assertTrue(shop.isFinishing());
	}

	@Test
	public void aBalanceTheServerRefusesClosesTheShopWithItsCode() {
		// UNKNOWN is an auth code the server has no player for. The balance request is refused,
		// and the server's 404 shows up as SGPBA404 in the message.
		s.app.saveIds("UNKNOWN", "", "");
		SgpBillingActivity shop = shopStarted();
		SgpTestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(shop.getString(R.string.SGP_MSG_ERR_OTHER) + "\nCODE:SGPBA404", ShopSupport.tapOk());
		assertTrue(shop.isFinishing());
	}
}
