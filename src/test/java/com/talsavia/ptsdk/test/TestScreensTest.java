package com.talsavia.ptsdk.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.daldavel.hub.R;
import com.talsavia.ptsdk.activity.GrapeFullBaseOriginalActivity;
import com.talsavia.ptsdk.core.AppConfig;
import com.talsavia.ptsdk.menu.MenuCursorTest;
import com.talsavia.ptsdk.utils.DebugLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TestScreensTest {
	private static final String GAME = "com.daldavel.inotia4.normal.freefull.google.cn.android.common";
	/**
	 * Created before each test and deleted after it, each time followed by
	 * DebugLog.refreshDebugFlag(), so every test runs with the flag on and later tests start with
	 * it off.
	 */
	private final File debugSwitch = new File(Environment.getExternalStorageDirectory(), "debugco");
	private int rcMode;

	@Before
	public void debugOn() throws Exception {
		MenuCursorTest.reset();
		// createNewFile throws IOException when the parent folder does not exist yet, so the
		// folders are made first.
		debugSwitch.getParentFile().mkdirs();
		debugSwitch.createNewFile();
		DebugLog.refreshDebugFlag();
		// Saved so a test that changes AppConfig.rcMode, as the key test does, cannot leak its
		// mode into later tests; debugOff puts it back.
		rcMode = AppConfig.rcMode;
	}

	/**
	 * Every screen a test opens, including ones opened halfway through, so debugOff can pause them
	 * all.
	 */
	private final List<ActivityController<?>> opened = new ArrayList<>();

	private <T extends Activity> T open(Class<T> screen) {
		ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
		opened.add(controller);
		return controller.get();
	}

	@After
	public void debugOff() {
		for (ActivityController<?> controller : opened) {
			controller.pause();
		}
		debugSwitch.delete();
		DebugLog.refreshDebugFlag();
		AppConfig.rcMode = rcMode;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static MotionEvent touch(int action) {
		return MotionEvent.obtain(0, 0, action, 10, 10, 0);
	}

	@Test
	public void testActivityListsTheGameAndOpensEachScreen() {
		TestActivity a = open(TestActivity.class);
		// The list holds the one game package, followed by a newline.
		assertEquals(GAME + "\n", text(a, R.color.HubBlack));

		a.findViewById(R.color.HubPureBlack).performClick();
		// getNextStartedActivity takes the intent off the queue, so each assert sees only the
		// screen started by the click just before it.
		assertEquals(TestActivity2.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		a.findViewById(R.color.HubPressedGray).performClick();
		assertEquals(TestNativeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		a.findViewById(R.color.HubComment).performClick();
		assertEquals(TestOriginalActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void testActivityShowsEmptyWhenNoGameAnswers() {
		// With the game's MainActivity gone, no game answers and the list reads "Empty".
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removeActivity(new ComponentName(GAME, GAME + ".MainActivity"));
		TestActivity a = open(TestActivity.class);
		assertEquals("Empty", text(a, R.color.HubBlack));
	}

	@Test
	public void testActivityLogsKeysAndTouchesAndTheImageConsumesItsTouch() {
		AppConfig.rcMode = AppConfig.RC_ON; // keys from the remote reach the screen
		TestActivity a = open(TestActivity.class);
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Z));
		// KEYCODE_Z is 54 and KEYCODE_ENTER is 66, so the log shows the raw key code.
		assertTrue(text(a, R.color.HubLucent).contains("KeyCode=54"));

		a.onTouchEvent(touch(MotionEvent.ACTION_DOWN));
		assertTrue(text(a, R.color.HubLucent).startsWith("Receive Motion"));

		View image = a.findViewById(R.color.HubClear);
		// True means the image consumed the touch rather than passing it on to the activity.
		assertTrue(image.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN)));
		assertEquals("Image is clicked", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void testActivity2ImageToastsAndOtherTouchesOpenTheFullOriginalScreen() {
		TestActivity2 a = open(TestActivity2.class);
		a.findViewById(R.color.HubClear).dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
		assertEquals("Image is clicked", ShadowToast.getTextOfLatestToast());
		// The image's touch starts nothing; only a touch elsewhere opens the full original screen.
		assertEquals(null, shadowOf(a).getNextStartedActivity());

		a.onTouchEvent(touch(MotionEvent.ACTION_DOWN));
		assertEquals(GrapeFullBaseOriginalActivity.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// The started screen is also built and set up, so a crash while it opens fails this test.
		open(GrapeFullBaseOriginalActivity.class);
	}

	@Test
	public void nativeScreenLogsTouches() {
		TestNativeActivity a = open(TestNativeActivity.class);
		a.onTouchEvent(touch(MotionEvent.ACTION_DOWN));
		assertTrue(text(a, R.color.HubLucent).startsWith("Receive Motion"));
		a.findViewById(R.color.HubClear).dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
		assertEquals("Image is clicked", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void originalScreenLogsTheKeysItConsumes() {
		TestOriginalActivity a = open(TestOriginalActivity.class);
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertTrue(text(a, R.color.HubGray).contains("KeyCode=66"));
		a.onTouchEvent(touch(MotionEvent.ACTION_DOWN));
		assertTrue(text(a, R.color.HubGray).startsWith("Receive Motion"));
	}
}
