/*
 * Shared Robolectric helpers. phone prepares the application the way the app needs it. idleUntil
 * drives the main looper while the app's background threads finish and post their results.
 */
package com.solrodex.sgp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.function.BooleanSupplier;

/** What the tests share: a phone as the app expects it, and waiting for the app's background work. */
public final class SgpTestSupport {

	private SgpTestSupport() {
	}

	/** External storage mounted and the storage permission granted, as on a phone; answers the app. */
	public static SgpApplication phone() {
		// The mounted state and the granted permission must both be in place before the app uses
		// external storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SgpApplication app = (SgpApplication) RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		return app;
	}

	/**
	 * Runs the main looper's ready work until the condition holds (background tasks run on their own
	 * threads and post their results here); fails after 10 s. Delayed work is not run: use idleFor.
	 */
	public static void idleUntil(BooleanSupplier condition) {
		// The deadline is 10000 ms of wall-clock time. The looper clock is not advanced here, so
		// only real time counts.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			// The condition is checked after each idle, so one that already holds costs a single
			// pass. The deadline is tested only after a failed check.
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not reached within 10 s");
			}
			try {
				// The 10 ms pause gives background threads time to post their results before the
				// next idle.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
