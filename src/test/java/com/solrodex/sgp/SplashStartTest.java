/*
 * Covers where the splash screen leads and how the ids survive. After the splash, a player with no
 * saved ids goes to the movie and a player with ids goes to the web view screen. The remaining
 * tests use SgpUtility's two storage areas, chosen by its last argument: false for the app's own
 * area, true for the common one under the .sgp directory on external storage. They show that
 * saveIds writes both areas and that a new SgpApplication refills a lost app area from the common
 * one.
 */
package com.solrodex.sgp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.solrodex.sgp.activity.SgpMovieActivity;
import com.solrodex.sgp.activity.SgpSplashActivity;
import com.solrodex.sgp.activity.SgpWebviewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.time.Duration;

/** The app starts from its launcher and keeps its ids through the native storage. */
@RunWith(RobolectricTestRunner.class)
public class SplashStartTest {

	private SgpApplication app;

	@Before
	public void setUp() {
		app = SgpTestSupport.phone();
	}

	private Intent nextScreenAfterSplash() {
		// setup runs the splash through create, start and resume; idleFor then lets its delayed
		// work start the next screen.
		Robolectric.buildActivity(SgpSplashActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void newUserGoesFromSplashToOpeningMovie() {
		assertEquals(SgpMovieActivity.class.getName(), nextScreenAfterSplash().getComponent().getClassName());
	}

	@Test
	public void returningUserGoesFromSplashToGameScreen() {
		app.setTermId("T1");
		app.saveIds("AUTH1", "", "");
		assertEquals(SgpWebviewActivity.class.getName(), nextScreenAfterSplash().getComponent().getClassName());
	}

	@Test
	public void idsComeBackFromTheCommonAreaWhenTheAppAreaIsLost() throws Exception {
		app.setTermId("TERM42");
		app.saveIds("AUTH42", "g@example.com", "");
		// saveIds has already created the common directory on external storage.
		assertTrue(new File(Environment.getExternalStorageDirectory(), ".sgp").isDirectory());
		SgpUtility.deleteData(app, null, false);
		// Only the app area is gone; the common area still holds the ids.
		assertNull(SgpUtility.readData(app, null, false));

		SgpApplication fresh = new SgpApplication();
		// attachBaseContext is protected in ContextWrapper, so it is called by reflection. This
		// gives the new application the same base context, and so the same storage, as the first
		// one.
		ReflectionHelpers.callInstanceMethod(ContextWrapper.class, fresh, "attachBaseContext",
				ClassParameter.from(Context.class, app.getBaseContext()));
		assertEquals("TERM42", fresh.getTermId());
		assertEquals("AUTH42", fresh.getAuthCode());
		assertEquals("g@example.com", fresh.getGoogleId());
		String appArea = SgpUtility.readData(app, null, false);
		// Reading the ids also wrote the app area back, with the termId on its first line.
		assertTrue(appArea.startsWith("TERM42\n") && appArea.contains("AUTH42"));
	}

	@Test
	public void idsAreSavedInBothAreasWhenOneHoldsNothingYet() throws Exception {
		app.setTermId("TERM7");
		// The common area is emptied first, so saveIds finds nothing there.
		SgpUtility.deleteData(app, null, true);
		app.saveIds("AUTH7", "", "");
		assertTrue(SgpUtility.readData(app, null, true).contains("AUTH7"));
		assertTrue(SgpUtility.readData(app, null, false).contains("AUTH7"));
	}
}
