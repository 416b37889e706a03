/*
 * Robolectric tests of FlashWebView's on-screen buttons, bitmap scaling, loading screen, options
 * menu and pause/resume forwarding, drawn with native graphics so pixel colours can be read back.
 * setUp builds the activity without running onCreate and fills its fields by hand. showButtonStrip
 * then lays out a two-button strip whose focused view logs every key event it receives into keys.
 * The button and menu tests compare that log with the presses they make.
 */
package com.gardazo.alienkidnapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;

/**
 * Every test begins behind the package check: the activity is built but not created, and gets
 * the fields that onCreate and initializeGame set, as they set them, for an 800x480 screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FlashWebViewTest
{
	/**
	 * ARGB colours the tests expect to read back from inside the button, pressed-button and
	 * loading art.
	 */
	private static final int BUTTON_ART = 0xFF1565C0;
	private static final int PRESSED_ART = 0xFFC62828;
	private static final int LOADING_ART = 0xFFEF6C00;

	private ActivityController<FlashWebView> controller;
	private FlashWebView activity;
	/**
	 * Log of key events reaching the strip, each as "down N" or "up N"; tests clear it by hand
	 * between phases.
	 */
	private final List<String> keys = new ArrayList<>();

	@Before
	public void setUp()
	{
		// Built but not created, so onCreate does not run and every field it would set must be
		// assigned below.
		controller = Robolectric.buildActivity(FlashWebView.class);
		activity = controller.get();
		activity.flashWebView = activity;
		activity.screenWidth = 800;
		activity.screenHeight = 480;
		activity.vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		activity.gameName = "Alien Kidnapper";
		// Layout 5 is what gives the options menu its six items; the menu test switches to 0 to
		// get two.
		activity.buttonLayout = 5;
		// Nine buttons. Indices 6 to 8 all send B, and their texts become the titles of menu items
		// 0 to 2.
		int[] keycodes = {KeyEvent.KEYCODE_SPACE, KeyEvent.KEYCODE_SPACE, KeyEvent.KEYCODE_DPAD_UP,
				KeyEvent.KEYCODE_SPACE, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_A,
				KeyEvent.KEYCODE_B, KeyEvent.KEYCODE_B, KeyEvent.KEYCODE_B};
		String[] texts = {"_", "_", "^", "A", "V", "A", "A", "A", "A"};
		for (int i = 0; i < keycodes.length; i++) {
			activity.button[i] = activity.new Button(keycodes[i], texts[i]);
		}
		activity.hapticEnabled = true;
		activity.vibrateTime = 25;
	}

	/** The button strip as onCreate lays it out for buttonLayout 5, holding the key focus. */
	private void showButtonStrip()
	{
		// The float cast keeps 9/desiredWidth from being integer division, which would truncate to
		// 0 and leave the width unchanged.
		activity.screenWidth = (int)(activity.screenWidth - ((float)9/activity.desiredWidth * activity.screenWidth));
		activity.bitmap[0] = activity.loadBitmap(R.drawable.button);
		// Scaled to six sevenths of the loaded width and a sixth of the screen height, so 80 px
		// tall on a 480 px screen.
		activity.bitmap[0] = Bitmap.createScaledBitmap(activity.bitmap[0], activity.bitmap[0].getWidth()/7*6, activity.screenHeight/6, true);
		activity.bitmap[2] = activity.loadBitmap(R.drawable.buttonpressed);
		activity.bitmap[2] = Bitmap.createScaledBitmap(activity.bitmap[2], activity.bitmap[2].getWidth()/7*6, activity.screenHeight/6, true);
		// With 80 px art on a 480 px screen, top is 400, putting both buttons on the bottom edge.
		int top = activity.screenHeight - activity.bitmap[0].getHeight();
		activity.button[0].setCoords(0, top);
		activity.button[1].setCoords(activity.screenWidth - activity.bitmap[0].getWidth(), top);
		// Only the two buttons given coordinates above are counted for the strip.
		activity.numberOfButtons = 2;

		activity.buttonsView = activity.new ButtonsView(activity);
		activity.buttonsView.setFocusableInTouchMode(true);
		activity.buttonsView.setOnKeyListener((view, keyCode, event) -> keys.add(
				(event.getAction() == KeyEvent.ACTION_DOWN ? "down " : "up ") + keyCode));
		activity.setContentView(activity.buttonsView);
		// Making the window visible lets requestFocus succeed; without focus, the listener would
		// receive no keys.
		controller.visible();
		assertTrue(activity.buttonsView.requestFocus());
	}

	private static Bitmap draw(View view, int width, int height)
	{
		// ARGB_8888 keeps exact colours, so getPixel can be compared with the art constants.
		Bitmap shown = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(shown));
		return shown;
	}

	@Test
	public void buttonSendsItsKeysAndVibratesOnlyWhileHapticIsOn()
	{
		showButtonStrip();
		Vibrator vibrator = activity.vibrator;

		// With haptic off, a press still sends down and up but must not start the vibrator.
		activity.hapticEnabled = false;
		activity.button[0].setPressed(true);
		assertFalse(shadowOf(vibrator).isVibrating());
		activity.button[0].setPressed(false);
		assertEquals(Arrays.asList("down " + KeyEvent.KEYCODE_SPACE, "up " + KeyEvent.KEYCODE_SPACE), keys);

		keys.clear();
		activity.hapticEnabled = true;
		// With a secondary key, the expected log is primary down, secondary down, then primary up,
		// secondary up.
		activity.button[5].setSecondary(KeyEvent.KEYCODE_DPAD_UP);
		activity.button[5].setPressed(true);
		assertTrue(shadowOf(vibrator).isVibrating());
		// 25 ms is the vibrateTime set in setUp.
		assertEquals(25, shadowOf(vibrator).getMilliseconds());
		activity.button[5].setPressed(false);
		assertEquals(Arrays.asList("down " + KeyEvent.KEYCODE_A, "down " + KeyEvent.KEYCODE_DPAD_UP,
				"up " + KeyEvent.KEYCODE_A, "up " + KeyEvent.KEYCODE_DPAD_UP), keys);
	}

	@Test
	public void buttonsViewDrawsPressedButtonWithPressedArt()
	{
		showButtonStrip();
		activity.button[1].setPressed(true);

		Bitmap shown = draw(activity.buttonsView, activity.screenWidth, activity.screenHeight);
		// Sampling 4 px inside each button's top-left corner reads its art rather than its edge.
		assertEquals(BUTTON_ART, shown.getPixel(activity.button[0].getX() + 4, activity.button[0].getY() + 4));
		assertEquals(PRESSED_ART, shown.getPixel(activity.button[1].getX() + 4, activity.button[1].getY() + 4));
	}

	@Test
	public void loadBitmapScalesArtFor800x480ToTheScreenOnEachAxis()
	{
		// Each axis scales on its own: 1200/800 = 1.5 turns 160 into 240, and 960/480 = 2 turns 80
		// into 160.
		activity.screenWidth = 1200;
		activity.screenHeight = 960;

		Bitmap button = activity.loadBitmap(R.drawable.button); // 160x80 art
		assertEquals(240, button.getWidth());
		assertEquals(160, button.getHeight());
	}

	@Test
	public void loadingScreenDrawsImageAndANameThatFitsNarrowScreens()
	{
		// Built at 800x480 before the screen shrinks, so its namePaint is the size to compare the
		// narrow one against.
		FlashWebView.LoadingFlashGame wide = activity.new LoadingFlashGame(activity);
		activity.screenWidth = 480;
		activity.screenHeight = 320;
		FlashWebView.LoadingFlashGame narrow = activity.new LoadingFlashGame(activity);

		Bitmap shown = draw(narrow, 480, 320);
		Bitmap image = narrow.loadingFlashGame;
		assertEquals(LOADING_ART, shown.getPixel(240, 160 - image.getHeight()/3 + image.getHeight()/2));
		int left = 240 - image.getWidth()/2;
		// The name is sought in the 20 rows above a baseline two image heights above centre,
		// across its measured width.
		int baseline = 160 - image.getHeight()*2;
		float nameWidth = narrow.namePaint.measureText(activity.gameName);
		assertTrue(left + nameWidth <= 480);
		assertTrue(nameWidth < wide.namePaint.measureText(activity.gameName));
		int white = 0;
		for (int x = left; x < left + nameWidth; x++) {
			for (int y = baseline - 20; y < baseline; y++) {
				white += shown.getPixel(x, y) == Color.WHITE ? 1 : 0;
			}
		}
		assertTrue(white > 0);
	}

	@Test
	public void optionsMenuOffersItemsByLayoutAndTogglesHapticAndKeyboard()
	{
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		// Six items: button items 0 to 2, keyboard 3, haptic 4 and quit 5.
		assertEquals(6, menu.size());
		assertEquals("Toggle Keyboard", menu.findItem(3).getTitle());
		assertEquals("Toggle Haptic", menu.findItem(4).getTitle());
		assertEquals("Quit Game", menu.findItem(5).getTitle());
		for (int i = 0; i < 3; i++) {
			assertEquals(activity.button[6 + i].buttonText, menu.findItem(i).getTitle());
		}

		// Each selection flips haptic, so two selections bring it back on.
		assertTrue(activity.onOptionsItemSelected(menu.findItem(4)));
		assertFalse(activity.hapticEnabled);
		activity.onOptionsItemSelected(menu.findItem(4));
		assertTrue(activity.hapticEnabled);

		InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard item toggles too: the first selection shows soft input and the second hides
		// it.
		assertTrue(activity.onOptionsItemSelected(menu.findItem(3)));
		assertTrue(shadowOf(keyboard).isSoftInputVisible());
		activity.onOptionsItemSelected(menu.findItem(3));
		assertFalse(shadowOf(keyboard).isSoftInputVisible());

		// Layout 0 drops the button items and the haptic item, leaving two.
		activity.buttonLayout = 0;
		RoboMenu noButtons = new RoboMenu(activity);
		activity.onCreateOptionsMenu(noButtons);
		assertEquals(2, noButtons.size());
		assertNull(noButtons.findItem(4));
		assertNull(noButtons.findItem(0));
	}

	@Test
	public void menuItemPressesButtonSixAndReleasesItWhenChosenAgain()
	{
		showButtonStrip();
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);

		// Menu item 0 toggles button 6: the first choice presses it and sends B down, the second
		// releases it and sends B up.
		assertTrue(activity.onOptionsItemSelected(menu.findItem(0)));
		assertTrue(activity.button[6].getPressed());
		assertEquals("down " + KeyEvent.KEYCODE_B, keys.get(keys.size() - 1));
		activity.onOptionsItemSelected(menu.findItem(0));
		assertFalse(activity.button[6].getPressed());
		assertEquals("up " + KeyEvent.KEYCODE_B, keys.get(keys.size() - 1));
	}

	@Test
	public void pauseAndResumeReachTheWebView()
	{
		// Assigned by hand because onCreate, which would create it, never ran.
		activity.webview = new WebView(activity);
		activity.onPause();
		assertTrue(shadowOf(activity.webview).wasOnPauseCalled());
		activity.onResume();
		assertTrue(shadowOf(activity.webview).wasOnResumeCalled());
	}
}
