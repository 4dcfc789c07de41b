/*
 * Checks that the game view's background music and web page follow the activity lifecycle that
 * screen.controller drives. Every test starts on the shown TOP page with bgm_main already STARTED.
 * Pause, resume and destroy can then be judged by that one player's state and by the calls the
 * WebView shadow recorded.
 */
package com.solrodex.sgp.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.State.END;
import static org.robolectric.shadows.ShadowMediaPlayer.State.PAUSED;
import static org.robolectric.shadows.ShadowMediaPlayer.State.STARTED;

import com.solrodex.sgp.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The game view's sound and page follow the screen's life: paused, resumed, closed. */
@RunWith(RobolectricTestRunner.class)
public class GameViewLifecycleTest {

	private GameScreen screen;

	@Before
	public void setUp() {
		screen = GameScreen.open();
		screen.shown(GameScreen.TOP);
		screen.alert("play_bgm:bgm_main");
		screen.waitForSound(R.raw.bgm_main, STARTED);
	}

	@After
	public void tearDown() {
		screen.close();
	}

	@Test
	public void pauseAndResumePauseAndResumeTheBgmAndThePage() {
		screen.controller.pause();
		assertEquals(PAUSED, screen.sound(R.raw.bgm_main));
		assertTrue(shadowOf(screen.webView).wasOnPauseCalled());
		screen.controller.resume();
		assertEquals(STARTED, screen.sound(R.raw.bgm_main));
		assertTrue(shadowOf(screen.webView).wasOnResumeCalled());
	}

	@Test
	public void closingReleasesTheSoundAndThePage() {
		// Runs pause, stop and destroy in the order Android delivers them. Afterwards the
		// activity's own webView field is null, but screen.webView still holds the page. That
		// second reference is what lets the next lines check that the page was destroyed and
		// detached from its parent.
		screen.controller.pause().stop().destroy();
		assertNull(screen.activity.webView);
		assertTrue(shadowOf(screen.webView).wasDestroyCalled());
		assertNull(screen.webView.getParent());
		screen.waitForSound(R.raw.bgm_main, END);
	}
}
