/*
 * Checks the two ways out of SgpMovieActivity. For a new player launched from the splash screen, a
 * touch opens the game screen exactly one second later. When the movie is started from the Movie
 * button of the continue screen, the end of the video only finishes the movie and leaves that
 * screen in place. Time is advanced by idling the main looper by fixed amounts, so the delays are
 * measured to the millisecond.
 */
package com.solrodex.sgp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.JsResult;
import android.widget.VideoView;

import com.solrodex.sgp.R;
import com.solrodex.sgp.SgpApplication;
import com.solrodex.sgp.SgpTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import standin.StandInServer;

/** The opening movie: what it plays and where it goes when it is touched or ends. */
@RunWith(RobolectricTestRunner.class)
public class MovieTest {

	private SgpApplication app;
	private StandInServer server;

	@Before
	public void setUp() {
		app = SgpTestSupport.phone();
		server = StandInServer.start(StandInServer.PORT);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private SgpMovieActivity movie(Intent intent) {
		return Robolectric.buildActivity(SgpMovieActivity.class, intent).setup().get();
	}

	private static VideoView video(SgpMovieActivity movie) {
		return (VideoView) movie.findViewById(R.id.SgpVideoView);
	}

	private void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void newUserSeesTheOpeningMovieAndATouchOpensTheGameOneSecondLater() {
		Robolectric.buildActivity(SgpSplashActivity.class).setup();
		// The splash screen waits a second before starting the next screen, and a player with no
		// ids is sent to the movie.
		idle(1000);
		SgpMovieActivity movie = movie(shadowOf(app).getNextStartedActivity());
		VideoView video = video(movie);
		// The expected path is the android.resource URI built from the package name and the raw
		// opening resource id.
		assertEquals("android.resource://com.solrodex.sgp/" + R.raw.opening, shadowOf(video).getVideoPath());

		long now = SystemClock.uptimeMillis();
		video.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// Nothing has started at 999 ms; one more millisecond crosses the one-second delay.
		idle(999);
		assertNull(shadowOf(app).getNextStartedActivity());
		idle(1);
		assertEquals(SgpWebviewActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(movie.isFinishing());
	}

	@Test
	public void movieButtonMovieReturnsToTheContinueScreenAtItsEnd() {
		app.setTermId("T1");
		// Saved ids make the start screen a continue screen, which offers the Movie button.
		app.saveIds("AUTH1", "", "");
		SgpWebviewActivity start = Robolectric.buildActivity(SgpWebviewActivity.class).setup().get();
		start.findViewById(R.id.sgpGetMovie).performClick();
		Intent intent = shadowOf(app).getNextStartedActivity();
		SgpMovieActivity movie = movie(intent);

		// The completion listener is invoked directly through the shadow, with null in place of
		// the media player.
		shadowOf(video(movie)).getOnCompletionListener().onCompletion(null);
		idle(1000);

		assertTrue(movie.isFinishing());
		// No new activity is started, and the continue screen underneath stays open.
		assertNull(shadowOf(app).getNextStartedActivity());
		assertFalse(start.isFinishing());
	}
}
