/*
 * Robolectric tests of Main's window setup and full-screen switching. Each test checks the system
 * UI visibility flags on the Unity player view and the window's FLAG_FULLSCREEN.
 */
package nl.zalsatec.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	/**
	 * Content is laid out under the status bar while the bars stay visible.
	 */
	private static final int SHOWN = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
	/**
	 * Full screen adds sticky immersive mode and hides both the status bar and the navigation bar.
	 */
	private static final int HIDDEN = SHOWN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
			| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

	private Main main;
	private View player;

	@Before
	public void start() {
		main = Robolectric.buildActivity(Main.class).setup().get();
		// The player is the view that the player activity sets as its content, the first child of
		// android.R.id.content.
		player = ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
	}

	private boolean windowFullScreen() {
		return (main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
	}

	@Test
	public void startKeepsContextAndLaysOutUnderTransparentStatusBar() {
		assertSame(main, Main.mContext);
		assertSame(main, UnityPlayer.currentActivity);
		assertEquals(Color.TRANSPARENT, main.getWindow().getStatusBarColor());
		assertEquals(SHOWN, player.getSystemUiVisibility());
		assertFalse(windowFullScreen());
	}

	@Test
	public void setFullScreenFromAnotherThreadHidesAndShowsBars() throws InterruptedException {
		for (boolean fullScreen : new boolean[]{true, false}) {
			// Calls setFullScreen from a worker thread, as a Unity script does, first with true
			// and then with false.
			Thread script = new Thread(() -> main.setFullScreen(fullScreen));
			script.start();
			script.join();
			// After join, idling runs any work posted to the main looper before the flags are
			// checked.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(fullScreen ? HIDDEN : SHOWN, player.getSystemUiVisibility());
			assertEquals(fullScreen, windowFullScreen());
		}
	}

	@Test
	public void systemUiChangeAppliesChosenModeAgain() {
		main.setFullScreen(true);
		// The system shows the bars again, for example after a dialog.
		player.setSystemUiVisibility(SHOWN);
		player.dispatchSystemUiVisibilityChanged(SHOWN);
		assertEquals(HIDDEN, player.getSystemUiVisibility());
		assertTrue(windowFullScreen());
	}
}
