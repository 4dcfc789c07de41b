/*
 * Walks the app from launch to the game page in one JUnit method under Robolectric. It runs
 * against a StandInServer started on StandInServer.PORT, which the finally block always stops. run
 * follows the screens the app itself starts: the splash, then the movie if one opens, then the web
 * view screen, where it presses the create screen's start button when that button is there. open
 * builds each next activity from the intent the previous one started. show prints the screen's
 * visible texts and buttons, the video path and any open alert. touch sends a tap. An
 * AssertionError ends the run when no next screen starts or the game page never loads.
 */
package com.solrodex.sgp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.VideoView;

import com.solrodex.sgp.activity.SgpMovieActivity;
import com.solrodex.sgp.activity.SgpSplashActivity;
import com.solrodex.sgp.activity.SgpWebviewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import standin.StandInServer;

/**
 * The start (not a test; plain `mvn test` skips it): `mvn -B test -Dtest=AppStart`. Starts the
 * stand-in server and runs the app from its launcher as a phone would, printing each screen it
 * opens, down to the game page the web view loads for a new player.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	private SgpApplication app;

	@Test
	public void run() {
		StandInServer server = StandInServer.start(StandInServer.PORT);
		try {
			app = SgpTestSupport.phone();
			Activity screen = Robolectric.buildActivity(SgpSplashActivity.class).setup().get();
			show(screen);
			// idleFor moves the looper clock forward one second, so the splash's delayed work runs
			// as well; plain idle would only run work that is already due.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
			// getNextStartedActivity consumes the recorded intent, so each call sees the next
			// start after it.
			screen = open(shadowOf(app).getNextStartedActivity());

			if (screen instanceof SgpMovieActivity) {
				System.out.println("user: touches the screen to skip the movie");
				// The tap goes through the screen's dispatchTouchEvent, so it reaches the video
				// view the way a finger would.
				touch(screen, screen.findViewById(R.id.SgpVideoView));
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
				screen = open(shadowOf(app).getNextStartedActivity());
			}

			SgpWebviewActivity game = (SgpWebviewActivity) screen;
			View start = game.findViewById(R.id.sgpCreateStart);
			// Only the create screen has this button. When it is absent, the screen is checked as
			// it is.
			if (start != null) {
				System.out.println("user: presses " + start.getContentDescription());
				start.performClick();
				// Waits for either the game view or any dialog, such as an error. A failed start
				// therefore ends the wait early instead of running to the 10 s limit, and the
				// check below reports it.
				SgpTestSupport.idleUntil(() -> game.webView != null || ShadowDialog.getLatestDialog() != null);
				show(game);
			}
			// This is also reached when a dialog ended the wait above, so an error dialog, already
			// printed by show, ends the run as a failure.
			if (game.webView == null) {
				throw new AssertionError("the game page was not reached");
			}
			System.out.println("ids stored: termId " + app.getTermId() + ", authCode " + app.getAuthCode());
			System.out.println("game page: " + shadowOf(game.webView).getLastLoadedUrl());
		} finally {
			server.stop();
		}
	}

	/** Starts the activity the intent names, as Android would, and prints it. */
	private Activity open(Intent intent) {
		if (intent == null) {
			throw new AssertionError("no next screen was started");
		}
		Class<? extends Activity> type;
		try {
			// asSubclass throws ClassCastException when the named class is not an Activity. A
			// class that cannot be loaded becomes an AssertionError.
			type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		// Passing the intent lets the new screen read its extras through getIntent. setup takes
		// the screen through create, start and resume and makes it visible.
		Activity screen = Robolectric.buildActivity(type, intent).setup().get();
		show(screen);
		return screen;
	}

	/** A tap (down, up) on the middle of the view, handed to the screen as the touch screen would. */
	private static void touch(Activity screen, View view) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// The centre of the view in window coordinates: a view at (0, 100) that is 480 by 800 is
		// tapped at x 240, y 500.
		float x = at[0] + view.getWidth() / 2f;
		float y = at[1] + view.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			// Both events use now as their down time, which makes the up the end of the same
			// gesture.
			MotionEvent event = MotionEvent.obtain(now, SystemClock.uptimeMillis(), action, x, y, 0);
			screen.dispatchTouchEvent(event);
			// recycle returns each event to MotionEvent's pool once it has been dispatched.
			event.recycle();
		}
	}

	/** Prints what the screen shows: its texts and buttons, then any dialog over it. */
	private static void show(Activity screen) {
		// The first base view found names the screen part, so the order of these checks decides
		// the label when a screen holds more than one of them.
		String part = screen.findViewById(R.id.sgpCreateBase) != null ? " (create)"
				: screen.findViewById(R.id.sgpGetBase) != null ? " (continue)"
				: screen.findViewById(R.id.sgpWebviewBase) != null ? " (game view)"
				: screen.findViewById(R.id.sgpTitleBase) != null ? " (title)" : "";
		System.out.println("screen: " + screen.getClass().getSimpleName() + part);
		print(screen.getWindow().getDecorView());
		if (screen instanceof SgpMovieActivity) {
			VideoView video = screen.findViewById(R.id.SgpVideoView);
			if (video != null) {
				System.out.println("  video: " + shadowOf(video).getVideoPath());
			}
		}
		android.app.Dialog dialog = ShadowDialog.getLatestDialog();
		// Only a showing AlertDialog is printed. A dismissed dialog stays the latest one but is
		// skipped.
		if (dialog instanceof AlertDialog && dialog.isShowing()) {
			AlertDialog alert = (AlertDialog) dialog;
			CharSequence title = shadowOf(alert).getTitle();
			System.out.println("  dialog: " + (title != null && title.length() > 0 ? title + ": " : "") + shadowOf(alert).getMessage());
			for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
				Button b = alert.getButton(which);
				// Buttons the dialog never set stay hidden or empty and are left out.
				if (b != null && b.getVisibility() == View.VISIBLE && b.getText().length() > 0) {
					System.out.println("    button: " + b.getText());
				}
			}
		}
	}

	private static void print(View view) {
		// An invisible or gone view hides its whole subtree, so its children are not printed
		// either.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		CharSequence words = view instanceof TextView ? ((TextView) view).getText() : null;
		if (words == null || words.length() == 0) {
			// Views without text, such as images, fall back to their content description.
			words = view.getContentDescription();
		}
		if (words != null && words.length() > 0) {
			// Button extends TextView, so the button check must come first. A view with words but
			// no click listener that is not a TextView, such as a described ImageView, prints as
			// image.
			String kind = view.hasOnClickListeners() || view instanceof Button ? "button" : view instanceof TextView ? "text" : "image";
			System.out.println("  " + kind + ": " + words);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				// Depth-first and in child order, so the lines follow the layout tree from the top
				// down.
				print(group.getChildAt(i));
			}
		}
	}
}
