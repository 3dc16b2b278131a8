package com.talsavia.ptsdk.menu;

import static android.view.KeyEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.FileObserver;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.daldavel.inotia4.normal.freefull.google.cn.android.common.MainActivity;
import com.talsavia.ptsdk.core.EventMapper;
import com.talsavia.ptsdk.core.SdkManager;
import com.talsavia.ptsdk.core.input.InputDeviceManager;
import com.talsavia.ptsdk.core.input.MouseCursor;
import com.talsavia.ptsdk.core.input.TestDevices;
import com.talsavia.ptsdk.core.state.GlobalData;
import com.talsavia.ptsdk.download.GrapeMenuView;
import com.talsavia.ptsdk.processor.FunctionProcessor;
import com.talsavia.ptsdk.utils.GLScreenShot;

import ly.count.android.api.AnalyticsFixture;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The cursor, the in-game menu, the key tips and the rotation lock, as a game on GrapeBaseActivity gets them. */
@RunWith(RobolectricTestRunner.class)
public class MenuCursorTest {
	private ActivityController<MainActivity> game;
	private final List<MotionEvent> touches = new ArrayList<>();
	private File helpDir;

	/** Fresh SDK singletons, input device manager and menu state, as in a newly started game process. */
	public static void reset() throws Exception {
		// Goes first, so the old manager stops watching before the other singletons are dropped.
		TestDevices.freshManager();
		AnalyticsFixture.reset();
		new File("/dev/input/event42").delete(); // a pad node GamepadJobsTest may have left
		// Each class must declare a static field "instance", or reflection throws.
		for (Class<?> c : new Class<?>[]{SdkManager.class, MouseCursor.class, FunctionProcessor.class, EventMapper.class,
				MenuController.class, MessageHandler.class, GLScreenShot.class}) {
			Field f = c.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
		MenuController.isMenuOpen = GrapeMenuView.layerOne = GrapeMenuView.layerTwo = GrapeMenuView.aboutShown = false;
		GrapeMenuView.page = GrapeMenuView.cursorIndex = GrapeMenuView.bitmapIndex = 0;
		// 200 is the cursor's starting row; the other menu statics start false, 0 or null.
		GrapeMenuView.cursorY = 200;
		GrapeMenuView.bitmaps = null;
	}

	@Before
	public void fresh() throws Exception {
		reset();
	}

	@After
	public void close() throws Exception {
		if (game != null) {
			// The activity is destroyed before TestDevices.removeAll takes the pad and files away.
			game.pause().stop().destroy();
		}
		if (helpDir != null) {
			// The help folder is flat, so its files are deleted first and then the folder.
			for (File f : helpDir.listFiles()) {
				f.delete();
			}
			helpDir.delete();
		}
		TestDevices.removeAll();
	}

	private MainActivity start(boolean pad) throws Exception {
		if (pad) {
			// The .kl file and the pad both exist before the activity is built, so the manager
			// finds the pad at startup. PAD already has a fixed hardware id, so no id override is
			// needed.
			TestDevices.writeKl(TestDevices.PAD_ID, null);
			TestDevices.addGamepad(TestDevices.PAD);
		}
		game = Robolectric.buildActivity(MainActivity.class).setup();
		// Keeps copies because a dispatched MotionEvent may be recycled after the listener
		// returns.
		game.get().getWindow().getDecorView().setOnTouchListener((v, e) -> touches.add(MotionEvent.obtain(e)));
		idle();
		return game.get();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View menu() throws Exception {
		Field f = MenuController.class.getDeclaredField("menuView");
		f.setAccessible(true);
		return (View) f.get(MenuController.instance);
	}

	/** Keys as the focused menu window gets them; each is followed by a frame, as on screen. */
	private static void menuKeys(int... codes) throws Exception {
		for (int code : codes) {
			// A frame is drawn before each key's down and up.
			menu().draw(new Canvas(Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888)));
			menu().dispatchKeyEvent(new KeyEvent(ACTION_DOWN, code));
			menu().dispatchKeyEvent(new KeyEvent(ACTION_UP, code));
			idle();
		}
	}

	/** A press and release of a pad button, through the game activity. */
	private void pad(int code) {
		// Needs a pad added by start(true); with no devices, index 0 throws.
		int id = InputDeviceManager.getInstance().getDeviceIds()[0];
		game.get().dispatchKeyEvent(TestDevices.key(id, code, ACTION_DOWN));
		game.get().dispatchKeyEvent(TestDevices.key(id, code, ACTION_UP));
		idle();
	}

	private void rightStick(float x) throws Exception {
		int id = InputDeviceManager.getInstance().getDeviceIds()[0];
		game.get().dispatchGenericMotionEvent(TestDevices.motion(id, MotionEvent.AXIS_Z, x));
		// Real-time sleep lets the cursor poller thread pick up the axis before the looper runs.
		Thread.sleep(200);
		idle();
	}

	private int windows(int type) {
		int n = 0;
		ShadowWindowManagerImpl wm = Shadow.extract(game.get().getWindowManager());
		for (View v : wm.getViews()) {
			// 2002 is WindowManager.LayoutParams.TYPE_PHONE; the key tips use two such windows.
			n += ((WindowManager.LayoutParams) v.getLayoutParams()).type == type ? 1 : 0;
		}
		return n;
	}

	@Test
	public void menuKeyOpensTheMenuAndItsPagesFollowTheKeys() throws Exception {
		MainActivity a = start(false);
		// Help pages are read from the app's data folder; one asset is copied twice to give two
		// pages.
		helpDir = new File("/data/data/" + a.getPackageName() + "/ptsdk");
		helpDir.mkdirs();
		for (String name : new String[]{"h1.p", "h2.p"}) {
			try (InputStream in = a.getAssets().open("ptsdk/1.p")) {
				Files.copy(in, new File(helpDir, name).toPath());
			}
		}
		a.dispatchKeyEvent(new KeyEvent(ACTION_DOWN, KEYCODE_MENU));
		idle();
		assertTrue(MenuController.isMenuOpen);
		assertTrue(menu().isAttachedToWindow());

		menuKeys(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_BUTTON_A, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT);
		// With two pages, two rights stop at bitmapIndex 1 and two lefts stop at 0, so the index
		// is clamped at both ends.
		assertEquals(2, GrapeMenuView.page);
		assertEquals(1, GrapeMenuView.bitmapIndex);
		menuKeys(KEYCODE_DPAD_LEFT, KEYCODE_DPAD_LEFT);
		assertEquals(0, GrapeMenuView.bitmapIndex);

		// Back returns to the first layer; four downs and A open page 3.
		menuKeys(KEYCODE_BACK, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_BUTTON_A);
		assertEquals(3, GrapeMenuView.page);
		menuKeys(KEYCODE_BUTTON_A);
		assertTrue(MenuController.getInstance().isTipOpen());
		menuKeys(KEYCODE_DPAD_DOWN, KEYCODE_BUTTON_A);
		assertTrue(GrapeMenuView.aboutShown);
		menuKeys(KEYCODE_BACK);
		assertEquals(3, GrapeMenuView.page);
		assertTrue(GrapeMenuView.layerTwo);
		menuKeys(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_BUTTON_A);
		assertTrue(GrapeMenuView.layerOne);

		menuKeys(KEYCODE_BUTTON_A);
		assertFalse(MenuController.isMenuOpen);
		assertFalse(menu().isAttachedToWindow());
	}

	@Test
	public void startOpensTheMenuWithPlayerMarksAndExitIsDelayed() throws Exception {
		start(true);
		assertTrue(GrapeMenuView.p1Selected);
		assertFalse(GrapeMenuView.p2Selected);
		pad(KEYCODE_BUTTON_START);
		assertTrue(menu().isAttachedToWindow());

		menuKeys(KEYCODE_DPAD_DOWN, KEYCODE_BUTTON_A);
		assertTrue(ShadowToast.showedToast("正在结束游戏..."));
		// Exit is scheduled 1200 ms after the toast; the callback is removed so the game does not
		// exit during the rest of the test.
		assertEquals(1200, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis()
				- android.os.SystemClock.uptimeMillis());
		GlobalData.toastHandler.removeCallbacksAndMessages(null);

		TestDevices.removeGamepad(InputDeviceManager.getInstance().getDeviceIds()[0]);
		// The manager only learns of the unplug through the /dev/input delete event.
		InputDeviceManager.getInstance().onEvent(FileObserver.DELETE, "event9");
		idle();
		assertFalse(GrapeMenuView.p1Selected);
		assertTrue(ShadowToast.showedToast("手柄已拔出"));
	}

	@Test
	public void rightStickButtonTogglesTheCursorWhichTheStickMovesAndClicks() throws Exception {
		start(true);
		MouseCursor cursor = MouseCursor.getInstance();
		assertTrue(cursor.isShown());
		pad(KEYCODE_BUTTON_THUMBR);
		assertFalse(cursor.isShown());
		assertTrue(ShadowToast.showedToast("*** 鼠标已禁用 ***"));
		pad(KEYCODE_BUTTON_THUMBR);
		assertTrue(cursor.isShown());

		View view = cursorView(cursor);
		int x = ((WindowManager.LayoutParams) view.getLayoutParams()).x;
		int y = ((WindowManager.LayoutParams) view.getLayoutParams()).y;
		// A 0.1 deflection leaves the cursor where it is.
		rightStick(0.1f);
		assertEquals(x, ((WindowManager.LayoutParams) view.getLayoutParams()).x);
		int id = InputDeviceManager.getInstance().getDeviceIds()[0];
		// Holding R1 presses at the cursor: DOWN at the start point, MOVE while the stick moves,
		// UP at the end point when R1 is released.
		game.get().dispatchKeyEvent(TestDevices.key(id, KEYCODE_BUTTON_R1, ACTION_DOWN));
		rightStick(1f);
		rightStick(0f);
		int moved = ((WindowManager.LayoutParams) view.getLayoutParams()).x;
		assertTrue(moved > x);
		game.get().dispatchKeyEvent(TestDevices.key(id, KEYCODE_BUTTON_R1, ACTION_UP));
		idle();

		assertEquals(MotionEvent.ACTION_DOWN, touches.get(0).getActionMasked());
		assertEquals(x, touches.get(0).getX(), 0.5f);
		assertEquals(y, touches.get(0).getY(), 0.5f);
		assertEquals(MotionEvent.ACTION_MOVE, touches.get(1).getActionMasked());
		MotionEvent last = touches.get(touches.size() - 1);
		assertEquals(MotionEvent.ACTION_UP, last.getActionMasked());
		assertEquals(moved, last.getX(), 0.5f);

		Field f = SdkManager.class.getDeclaredField("cursorPoller");
		f.setAccessible(true);
		Thread poller = (Thread) f.get(SdkManager.getInstance());
		// Pausing hides the cursor and ends the poller thread within a second.
		game.pause();
		assertFalse(cursor.isShown());
		poller.join(1000);
		assertFalse(poller.isAlive());
		game.resume();
		assertTrue(cursor.isShown());
		// A cursor turned off stays off across pause and resume.
		pad(KEYCODE_BUTTON_THUMBR);
		game.pause().resume();
		assertFalse(cursor.isShown());
	}

	private View cursorView(MouseCursor cursor) throws Exception {
		Field f = MouseCursor.class.getDeclaredField("cursorView");
		f.setAccessible(true);
		return (View) f.get(cursor);
	}

	@Test
	public void leftStickButtonShowsAndHidesTheTipsOnlyWhileTheSwitchIsOn() throws Exception {
		start(true);
		pad(KEYCODE_BUTTON_THUMBL);
		// Tips stay hidden until the "tipopen" preference is on; opening the menu hides them, and
		// closing it with A brings them back.
		assertEquals(0, windows(2002));
		MenuController.setBooleanPref("com.talsavia.ptsdk", "tipopen", true);
		pad(KEYCODE_BUTTON_THUMBL);
		assertEquals(2, windows(2002));
		pad(KEYCODE_BUTTON_START);
		assertEquals(0, windows(2002));
		menuKeys(KEYCODE_BUTTON_A);
		assertEquals(2, windows(2002));
		pad(KEYCODE_BUTTON_THUMBL);
		assertEquals(0, windows(2002));
	}

	@Test
	public void rotationKeyHoldsLandscapeWhileLockedInPortrait() throws Exception {
		MainActivity a = start(true);
		int id = InputDeviceManager.getInstance().getDeviceIds()[0];
		// Starts in portrait: L1 down locks landscape, and L1 up releases it to unspecified.
		a.dispatchKeyEvent(TestDevices.key(id, KEYCODE_BUTTON_L1, ACTION_DOWN));
		assertTrue(GlobalData.menuController.isRotationLocked());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
		a.dispatchKeyEvent(TestDevices.key(id, KEYCODE_BUTTON_L1, ACTION_UP));
		assertFalse(GlobalData.menuController.isRotationLocked());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, a.getRequestedOrientation());
	}

	@Test
	@Config(qualifiers = "land")
	public void rotationKeyLeavesALandscapeScreenUnlocked() throws Exception {
		MainActivity a = start(true);
		// On a landscape screen, L1 takes no lock.
		pad(KEYCODE_BUTTON_L1);
		assertFalse(GlobalData.menuController.isRotationLocked());
	}
}
