/*
 * Checks that SgpWebviewActivity sends receipts for owned Play purchases to the payment server
 * when certain pages load in the game view. ShopSupport supplies the app, the Play purchases in
 * s.play, the server and its player. Page loads are driven with ShopSupport.page, and results are
 * awaited by idling until the receipt files are gone and the player is credited.
 */
package com.solrodex.sgp.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.solrodex.sgp.R;
import com.solrodex.sgp.SgpTestSupport;
import com.solrodex.sgp.activity.SgpWebviewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/** Unsent receipts go to the payment server when the game shows the my page or a receipt page. */
@RunWith(RobolectricTestRunner.class)
public class RecoveryTest {

	private ShopSupport s;

	@Before
	public void setUp() {
		s = new ShopSupport();
	}

	@After
	public void tearDown() {
		s.stop();
	}

	@Test
	public void theMyPageSendsUnsentReceiptsAndReloads() throws Exception {
		String paid = s.play.addOwnedPurchase(ShopSupport.PACKAGE, "coin300");
		String orderId = new Purchase(paid, "").getOrderId();
		// The purchase is owned before the game screen exists, so it is waiting when the my page
		// loads.
		SgpWebviewActivity game = s.gameScreen();

		ShopSupport.page(game, ShopSupport.MYPAGE);
		// Sending is done once the receipt store is empty and the coins have been credited.
		SgpTestSupport.idleUntil(() -> s.receiptFiles().length == 0 && s.player.coins > 0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A dialog titled with the unsent-receipt notice lists the order id, and it has been
		// dismissed by the time sending ends.
		assertEquals(game.getString(R.string.SGP_MSG_INFO_NOT_SEND_RECEIPT), shadowOf(dialog).getTitle());
		assertEquals(orderId, ((TextView) dialog.findViewById(R.id.sgpPfSenderList)).getText().toString());
		assertTrue(shadowOf(dialog).hasBeenDismissed());
		assertEquals(1, s.server.receipts().size());
		assertTrue(s.server.receipts().get(0).contains(orderId));
		assertEquals(300, s.player.coins);
		// After sending, the my page is loaded again, so it is the last URL.
		assertEquals(ShopSupport.MYPAGE, shadowOf(game.webView).getLastLoadedUrl());
	}

	@Test
	public void receiptPagesSendAndOtherPagesDoNot() {
		SgpWebviewActivity game = s.gameScreen();
		s.play.addOwnedPurchase(ShopSupport.PACKAGE, "coin100");
		// Play calls are counted so the test can show that a page without receipts makes no new
		// ones.
		int calls = s.play.calls.size();
		ShopSupport.page(game, StandInServer.GS_URL + "battle/1");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(calls, s.play.calls.size());

		String receiptPage = StandInServer.GS_URL + "shop/coins";
		ShopSupport.page(game, receiptPage);
		// A receipt page sends the receipt and is then reloaded; the coin100 purchase credits 100
		// coins.
		SgpTestSupport.idleUntil(() -> s.receiptFiles().length == 0
				&& receiptPage.equals(shadowOf(game.webView).getLastLoadedUrl()));
		assertEquals(100, s.player.coins);
	}

	@Test
	public void aMyPageWithNothingUnsentEndsRecoveryAndReleasesPlay() {
		SgpWebviewActivity game = s.gameScreen();
		ShopSupport.page(game, ShopSupport.MYPAGE);
		// With nothing to send, the test waits until a service connection whose enclosing class is
		// SgpBillingUtility has been unbound.
		SgpTestSupport.idleUntil(() -> shadowOf(s.app).getUnboundServiceConnections().stream()
				.anyMatch(c -> c.getClass().getEnclosingClass() == SgpBillingUtility.class));
	}
}
