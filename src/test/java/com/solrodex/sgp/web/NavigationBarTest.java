/*
 * Checks the navigation bar under the game page: how it is sized from the settings, on which URLs
 * it is hidden or its buttons are disabled, and what each of the five buttons and the back key do.
 * The helpers bar, button and pageBottomMargin read straight from the activity's layout. Each test
 * first moves the page with screen.started, then reads visibility, enablement or
 * screen.lastLoaded. PARAMS is the query expected on URL-button targets, so the expected URLs are
 * built from it.
 */
package com.solrodex.sgp.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.State.STARTED;

import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.solrodex.sgp.R;
import com.solrodex.sgp.activity.SgpSplashActivity;
import com.solrodex.sgp.common.WebViewAppNavigationButtonManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The bar under the game page: its look per page and what its buttons and the back key do. */
@RunWith(RobolectricTestRunner.class)
public class NavigationBarTest {

	private static final String PARAMS = "opensocial_owner_id=AUTH1&sgp_term_id=T1&sgp_market_type=2";

	private GameScreen screen;

	@Before
	public void setUp() {
		screen = GameScreen.open();
	}

	@After
	public void tearDown() {
		screen.close();
	}

	private LinearLayout bar() {
		return (LinearLayout) screen.activity.findViewById(R.id.sgpWebviewNavigationbarF);
	}

	/**
	 * These are the children of navibutton_layout in order. The tests below use index 0 as the
	 * back button, 1 and 2 as URL buttons, 3 as the script button and 4 as the activity button.
	 */
	private ImageButton button(int i) {
		return (ImageButton) ((LinearLayout) screen.activity.findViewById(R.id.navibutton_layout)).getChildAt(i);
	}

	/**
	 * The bar makes room through this margin on the page: it is 0 while the bar is hidden and the
	 * buttons' height while the bar is shown.
	 */
	private int pageBottomMargin() {
		return ((RelativeLayout.LayoutParams) screen.webView.getLayoutParams()).bottomMargin;
	}

	@Test
	public void barIsBuiltFromTheSettings() {
		assertTrue(bar().getChildAt(0) instanceof WebViewAppNavigationButtonManager);
		LinearLayout buttons = (LinearLayout) screen.activity.findViewById(R.id.navibutton_layout);
		assertEquals(5, buttons.getChildCount());
		// Each button is a fifth of the display wide, and heights scale from width/16 with the
		// cast cutting off the fraction. For example, 480 px gives width 96 and 96/16f = 6, so the
		// first four buttons are 66 high, the fifth 48, and the bar 66. A width of 72 gives 11 *
		// 4.5 = 49.5, which becomes 49.
		int width = screen.activity.getWindowManager().getDefaultDisplay().getWidth() / 5;
		for (int i = 0; i < 4; i++) {
			assertEquals(width, button(i).getLayoutParams().width);
			assertEquals((int) (11 * (width / 16f)), button(i).getLayoutParams().height);
		}
		assertEquals((int) (8 * (width / 16f)), button(4).getLayoutParams().height);
		assertEquals((int) (11 * (width / 16f)), bar().getLayoutParams().height);
	}

	@Test
	public void urlPlaceholdersKeepTheTextBetweenThem() {
		// Only the two braced names are replaced, and the literal shop/ between them survives. The
		// result is therefore the GS prefix, then shop/, then top.
		assertEquals(GameScreen.GS + "shop/top", screen.app.getPrefs().expandPlaceholders("{GS_URL}shop/{GS_TOP_PATH}"));
	}

	@Test
	public void barIsHiddenOnTheTopAndListedPagesAndShownElsewhere() {
		// TOP and tutorial pages hide the bar and give the page its full height. A home page with
		// PARAMS shows it, and so does about:blank, so a URL outside GameScreen.GS is not hidden
		// by default.
		screen.started(GameScreen.TOP);
		assertEquals(View.GONE, bar().getVisibility());
		assertEquals(0, pageBottomMargin());
		screen.started(GameScreen.GS + "home?" + PARAMS);
		assertEquals(View.VISIBLE, bar().getVisibility());
		// When shown, the page is lifted by exactly the buttons' height, so the bar never covers
		// its bottom edge.
		assertEquals(button(0).getLayoutParams().height, pageBottomMargin());
		screen.started(GameScreen.GS + "tutorial/2");
		assertEquals(View.GONE, bar().getVisibility());
		screen.started("about:blank");
		assertEquals(View.VISIBLE, bar().getVisibility());
	}

	@Test
	public void buttonsAreDisabledOnListedPages() {
		// battle pages disable all five buttons. On home only button 0 stays disabled, because
		// back starts off until the page sends enable_backbutton.
		screen.started(GameScreen.GS + "battle/7");
		for (int i = 0; i < 5; i++) {
			assertFalse(button(i).isEnabled());
		}
		screen.started(GameScreen.GS + "home");
		assertFalse(button(0).isEnabled());
		for (int i = 1; i < 5; i++) {
			assertTrue(button(i).isEnabled());
		}
	}

	@Test
	public void urlButtonLoadsItsPageWithTheSgpParamsAndTheClickSound() {
		screen.started(GameScreen.GS + "home");
		// Button 1's target loads as TOP. The click sound is awaited with waitForSound instead of
		// read at once, as with the other players.
		button(1).performClick();
		assertEquals(GameScreen.TOP, screen.lastLoaded());
		screen.waitForSound(R.raw.se_button, STARTED);
	}

	@Test
	public void scriptButtonRunsItsScriptInThePage() {
		screen.started(GameScreen.GS + "home");
		// Script buttons load a javascript: URL that calls alert('start_billing'), so the page
		// itself raises the same command PageCommandsTest checks.
		button(3).performClick();
		assertEquals("javascript:alert('start_billing');", screen.lastLoaded());
	}

	@Test
	public void activityButtonOpensItsScreenAndClosesTheGame() {
		screen.started(GameScreen.GS + "home");
		button(4).performClick();
		Intent next = shadowOf(screen.activity).getNextStartedActivity();
		assertEquals(SgpSplashActivity.class.getName(), next.getComponent().getClassName());
		// The exact flag set is compared, so adding or dropping any one of the three fails the
		// test. The game activity also finishes right after starting the splash screen.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT,
				next.getFlags());
		assertTrue(screen.activity.isFinishing());
	}

	@Test
	public void backButtonAndBackKeyRunBackHistoryOnlyWhenBackIsEnabled() {
		screen.started(GameScreen.GS + "home");
		// Before enable_backbutton, neither the disabled back button nor the back key loads
		// anything, and the last load stays TOP.
		button(0).performClick();
		screen.backKey();
		assertEquals(GameScreen.TOP, screen.lastLoaded());
		screen.alert("enable_backbutton");
		screen.backKey();
		assertEquals("javascript:backHistory();", screen.lastLoaded());
		// Button 1 loads TOP first. The enabled back button must then load backHistory() again,
		// which shows the button and the key take the same path.
		button(1).performClick();
		button(0).performClick();
		assertEquals("javascript:backHistory();", screen.lastLoaded());
	}

	// --- the rules under the bar ---

	@Test
	public void urlButtonJoinsTheSgpParamsWithAmpersandAfterAQuery() {
		screen.started(GameScreen.GS + "home");
		button(2).performClick();
		// The target already carries a query (via=navi), so PARAMS is joined with & rather than a
		// second ?.
		assertEquals(GameScreen.GS + "mypage?via=navi&" + PARAMS, screen.lastLoaded());
	}

	@Test
	public void topPageIsMatchedWithoutItsQueryOnly() {
		// Only the bare top URL matches the hidden rule. A deeper path with a query under it shows
		// the bar again.
		screen.started(GameScreen.GS + "top");
		assertEquals(View.GONE, bar().getVisibility());
		screen.started(GameScreen.GS + "top/news?" + PARAMS);
		assertEquals(View.VISIBLE, bar().getVisibility());
	}

	@Test
	public void hiddenParamRuleMatchesOneUnderscorePieceOfThatParam() {
		// The navi parameter's value is split on underscores, and the bar hides when one piece is
		// off, as in on_off. An empty value, offline as a whole word, and off under another name
		// (menu) all leave the bar shown.
		screen.started(GameScreen.GS + "quest?stage=3&navi=on_off");
		assertEquals(View.GONE, bar().getVisibility());
		screen.started(GameScreen.GS + "quest?navi=&stage=3");
		assertEquals(View.VISIBLE, bar().getVisibility());
		screen.started(GameScreen.GS + "quest?navi=offline");
		assertEquals(View.VISIBLE, bar().getVisibility());
		screen.started(GameScreen.GS + "quest?menu=off");
		assertEquals(View.VISIBLE, bar().getVisibility());
	}
}
