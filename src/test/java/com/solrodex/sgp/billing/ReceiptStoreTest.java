/*
 * Tests SgpPfSender's receipt files using a ShopSupport fixture that is created and stopped around
 * each test. A receipt is saved under its order id and read back by new sender instances. It is
 * then sent to the server's payment/put, where the returned status decides whether the file stays
 * and whether the callback reports an error.
 */
package com.solrodex.sgp.billing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.solrodex.sgp.SgpTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

/** The receipt store in files/gb/: how a receipt is written and read back, and which answers drop it. */
@RunWith(RobolectricTestRunner.class)
public class ReceiptStoreTest {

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
	public void aReceiptIsStoredWithEveryBitInvertedAndReadBackOnce() throws Exception {
		String data = "{\"signatureItems\":{\"orderId\":\"GPA.1\"},\"price\":\"¥120\"}";
		SgpPfSender sender = new SgpPfSender(s.app);
		// The first save returns 0; a second save for the same order id returns 1 and leaves a
		// single file holding the first data.
		assertEquals(0, sender.saveReceiptData(data, "GPA.1"));
		assertEquals(1, sender.saveReceiptData("{}", "GPA.1"));

		File[] files = s.receiptFiles();
		assertEquals(1, files.length);
		// The file holds the order id, a tab and the data as UTF-8, each byte inverted bit by bit;
		// for example, 'G' (0x47) is stored as 0xB8.
		byte[] plain = ("GPA.1\t" + data).getBytes(StandardCharsets.UTF_8);
		byte[] stored = Files.readAllBytes(files[0].toPath());
		for (int i = 0; i < plain.length; i++) {
			plain[i] = (byte) ~plain[i];
		}
		assertArrayEquals(plain, stored);
		// New senders read the store from disk: the hash maps the order id to the full data, and
		// getReceiptData returns the order id.
		assertEquals(Map.of("GPA.1", data), new SgpPfSender(s.app).getReceiptDataHash());
		assertEquals("GPA.1", new SgpPfSender(s.app).getReceiptData());
	}

	@Test
	public void sendingDropsAReceiptOn201_430_437_400AndKeepsItOtherwise() throws Exception {
		Map<Integer, Boolean> kept = new TreeMap<>();
		Map<Integer, Boolean> failed = new TreeMap<>();
		// Each status gets its own receipt, and the files are deleted after each round so the next
		// one starts empty.
		for (int status : new int[] {201, 430, 437, 400, 500, 200}) {
			SgpPfSender sender = new SgpPfSender(s.app);
			sender.saveReceiptData("{}", "GPA." + status);
			s.server.failNext("payment/put", status);
			boolean[] done = new boolean[2];
			// The callback records that sending finished and whether it reported an error, and
			// idling continues until it has run.
			sender.sendReceiptData((error, count) -> {
				done[0] = true;
				done[1] = error;
			});
			SgpTestSupport.idleUntil(() -> done[0]);
			kept.put(status, s.receiptFiles().length == 1);
			failed.put(status, done[1]);
			for (File f : s.receiptFiles()) {
				f.delete();
			}
		}
		// Only 200 and 500 keep the file, and 400 alone reports an error even though its file is
		// dropped.
		assertEquals(Map.of(200, true, 201, false, 400, false, 430, false, 437, false, 500, true), kept);
		assertEquals(Map.of(200, false, 201, false, 400, true, 430, false, 437, false, 500, false), failed);
	}
}
