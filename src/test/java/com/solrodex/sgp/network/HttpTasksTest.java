/*
 * Runs GetJsonTask and PostJsonTask on their own, with null where a screen would pass itself. Each
 * is awaited with get and a 10 second limit.
 */
package com.solrodex.sgp.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

/** The background HTTP tasks the screens share: the body they send, and a URL they can't open. */
@RunWith(RobolectricTestRunner.class)
public class HttpTasksTest {

	@Test
	public void getJsonTaskSendsItsDataAsTheBody() throws Exception {
		StandInServer server = StandInServer.start(StandInServer.PORT);
		try {
			new GetJsonTask(null).execute(StandInServer.PAYMENT_URL + "put", "receipt=1").get(10, TimeUnit.SECONDS);
			assertEquals(List.of("receipt=1"), server.receipts());
		} finally {
			// Stopping the server in finally frees StandInServer.PORT even when the assertion
			// fails.
			server.stop();
		}
	}

	@Test
	public void postJsonTaskGivesNullForAUrlItCannotOpen() throws Exception {
		// "nowhere" is no URL at all, and the task still completes, giving null.
		assertNull(new PostJsonTask(null, null).execute("nowhere", "a=1").get(10, TimeUnit.SECONDS));
	}
}
