/*
 * Drives the purchase history screen under Robolectric with a ShopSupport fixture, then reads the
 * list back through rows. The data comes from three places: server rows added by reflected, Play
 * purchases, and receipts saved by SgpPfSender. Each test creates its own ShopSupport in the field
 * s, and tearDown stops it. setUp pins the JVM default time zone to UTC and tearDown restores it,
 * so the dates the screen formats are the same on every machine. Where both kinds of row appear,
 * the expected list has unsent purchases first, then the reflect notice as a heading, then the
 * server's rows.
 */
package com.solrodex.sgp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solrodex.sgp.R;
import com.solrodex.sgp.SgpTestSupport;
import com.solrodex.sgp.billing.Purchase;
import com.solrodex.sgp.billing.SgpPfSender;
import com.solrodex.sgp.billing.ShopSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/** The purchase history: the menu item, the server's rows, unsent receipts, paging and errors. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

	/**
	 * Each test sets this itself rather than setUp, because one test needs the false constructor
	 * argument; it stays null if a test fails before creating it, which is why tearDown checks it.
	 */
	private ShopSupport s;
	private TimeZone zone;

	@Before
	public void setUp() {
		// The previous default is saved because setDefault is JVM-wide; without restoring it,
		// later tests in the same JVM would run in UTC.
		zone = TimeZone.getDefault();
		// With UTC as default, a row stored by reflected at 12:00 is expected on screen at 03:00,
		// nine hours earlier, as the first test asserts.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(zone);
		if (s != null) {
			s.stop();
		}
	}

	/** A purchase the payment server has reflected, as it keeps it. */
	private void reflected(String orderId, String name, String tokyoDate) {
		Map<String, Object> row = new LinkedHashMap<>();
		// The invitation code ties the row to the fixture's player, and rows later shows it as the
		// first text of each server row.
		row.put("invitation_code", s.player.invitationCode);
		row.put("order_id", orderId);
		row.put("item_name", name);
		row.put("date", tokyoDate);
		s.player.purchases.add(row);
	}

	private static Menu optionsMenu(SgpWebviewActivity screen) {
		Menu menu = new RoboMenu(screen);
		// Calling onCreateOptionsMenu directly lets a test check item visibility without opening
		// the menu on screen.
		screen.onCreateOptionsMenu(menu);
		return menu;
	}

	/** Each row as "user|order id|item name|date", the texts it shows (headings: their one text). */
	private static List<String> rows(SgpHistoryActivity history) {
		ListView list = history.findViewById(R.id.sgpHistoryListView);
		// The adapter may only be set once loading finishes, so the main looper is run until the
		// list has one.
		SgpTestSupport.idleUntil(() -> list.getAdapter() != null);
		ListAdapter adapter = list.getAdapter();
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each row view is created fresh with no recycled view, and the four ids are read in a
			// fixed order.
			View row = adapter.getView(i, null, list);
			StringBuilder b = new StringBuilder();
			for (int id : new int[] {R.id.sgpHistoryUser, R.id.sgpHistoryOrderId, R.id.sgpHistoryItemName, R.id.sgpHistoryDate}) {
				TextView view = row.findViewById(id);
				// Hidden views are skipped, so a heading row yields only its message.
				if (view.getVisibility() == View.VISIBLE) {
					// The bar is added only once the builder holds text, so an empty first text
					// produces no leading bar; an empty middle text still adds one, giving
					// "raw|||caption" for a receipt with no order id or item name.
					b.append(b.length() == 0 ? "" : "|").append(view.getText());
				}
			}
			rows.add(b.toString());
		}
		return rows;
	}

	private SgpHistoryActivity historyStarted() {
		// Starts the screen directly with an explicit intent, bypassing the menu; setup runs the
		// lifecycle through to resumed.
		return Robolectric.buildActivity(SgpHistoryActivity.class, new Intent(s.app, SgpHistoryActivity.class)).setup().get();
	}

	@Test
	public void historyFromTheMenuListsUnsentPurchasesOnTopOfTheServersRows() throws Exception {
		s = new ShopSupport();
		reflected("GPA.OLD", "100 Coins", "2024-01-02 12:00:00");
		String unsent = s.play.addOwnedPurchase(ShopSupport.PACKAGE, "coin300");
		SgpWebviewActivity game = s.gameScreen();
		// the shop keeps the purchase Play still held; the player leaves the shop with Cancel
		SgpBillingActivity shop = ShopSupport.shopShown(s.startBilling(game).intent);
		shop.findViewById(R.id.sgpBillingButtonCancel).performClick();
		assertTrue(shop.isFinishing());

		// The item is visible because the plain ShopSupport constructor gives the player ids,
		// unlike ShopSupport(false) in the next test.
		assertTrue(optionsMenu(game).findItem(R.id.sgpMenuItemHistory).isVisible());
		shadowOf(game).clickMenuItem(R.id.sgpMenuItemHistory);
		ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
		// The game starts history for a result with request code 5; Robolectric does not launch
		// it, so the test builds the screen from the captured intent.
		assertEquals(5, started.requestCode);
		SgpHistoryActivity history = Robolectric.buildActivity(SgpHistoryActivity.class, started.intent).setup().get();

		String ic = s.player.invitationCode;
		// The unsent purchase shows its order id, parsed from the Play purchase JSON, and the
		// unreflected caption where a date would be; the server row follows with its time shifted
		// to UTC.
		assertEquals(List.of(
				ic + "|" + new Purchase(unsent, "").getOrderId() + "|300 Coins|" + history.getString(R.string.SGP_CAPTION_UNREFLECTED),
				history.getString(R.string.SGP_MSG_INFO_REFLECT),
				ic + "|GPA.OLD|100 Coins|2024-01-02 03:00:00"), rows(history));
	}

	@Test
	public void historyIsOnlyOfferedToAPlayerWithIds() {
		s = new ShopSupport(false);
		SgpWebviewActivity startScreen = Robolectric.buildActivity(SgpWebviewActivity.class).setup().get();
		assertFalse(optionsMenu(startScreen).findItem(R.id.sgpMenuItemHistory).isVisible());
	}

	@Test
	public void aMoreRowFollowsWhenTheServerCountsMoreThanItSent() {
		s = new ShopSupport();
		// A page size of one makes the server send only one of the two rows while counting both,
		// which is what produces the more row.
		s.server.historyPageSize = 1;
		reflected("GPA.2", "300 Coins", "2024-01-03 09:00:00");
		reflected("GPA.1", "100 Coins", "2024-01-02 09:00:00");
		SgpHistoryActivity history = historyStarted();
		// Only the first row is listed, its 09:00 time shown as 00:00, followed by the more
		// heading.
		assertEquals(List.of(s.player.invitationCode + "|GPA.2|300 Coins|2024-01-03 00:00:00",
				history.getString(R.string.SGP_MSG_INFO_HISTORY_MORE)), rows(history));
	}

	@Test
	public void noHistoryIsAnEmptyListAndAServerErrorClosesWithItsCode() {
		s = new ShopSupport();
		// With no server rows and no stored receipts, the list is empty, without even a heading.
		assertEquals(List.of(), rows(historyStarted()));

		// The failure applies only to the next payment/get, so it hits the second screen; the
		// shown code is SGPHA followed by the status.
		s.server.failNext("payment/get", 500);
		SgpHistoryActivity failed = historyStarted();
		SgpTestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(failed.getString(R.string.SGP_MSG_ERR_OTHER) + "\nCODE:SGPHA500", ShopSupport.tapOk());
		// Confirming the error dialog finishes the history screen.
		assertTrue(failed.isFinishing());
	}

	@Test
	public void aStoredReceiptWithoutItsPurchaseIsListedAsItsText() {
		s = new ShopSupport();
		String raw = "{\"authCode\":\"AUTH1\"}";
		// There is no Play purchase for this receipt, so its row shows the raw receipt text in the
		// user field and leaves order id and item name empty.
		new SgpPfSender(s.app).saveReceiptData(raw, "GPA.RAW");
		SgpHistoryActivity history = historyStarted();
		assertEquals(List.of(raw + "|||" + history.getString(R.string.SGP_CAPTION_UNREFLECTED),
				history.getString(R.string.SGP_MSG_INFO_REFLECT)), rows(history));
	}
}
