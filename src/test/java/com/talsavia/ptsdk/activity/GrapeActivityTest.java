package com.talsavia.ptsdk.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;
import android.widget.Toast;

import com.daldavel.inotia4.normal.freefull.google.cn.android.common.MainActivity;
import com.talsavia.ptsdk.core.AppConfig;
import com.talsavia.ptsdk.core.input.InputDeviceManager;
import com.talsavia.ptsdk.core.input.TestDevices;
import com.talsavia.ptsdk.menu.MenuController;
import com.talsavia.ptsdk.menu.MenuCursorTest;
import com.talsavia.ptsdk.test.TestNativeActivity;
import com.talsavia.ptsdk.test.TestOriginalActivity;
import com.talsavia.ptsdk.utils.GLScreenShot;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The SDK as each Grape base activity gives it to a game: start tip, screenshot key, menu keys. */
@RunWith(RobolectricTestRunner.class)
public class GrapeActivityTest {
	/**
	 * Controllers opened by the test; close() pauses, stops and destroys each one so no activity
	 * outlives its test.
	 */
	private final List<ActivityController<?>> opened = new ArrayList<>();

	@Before
	public void fresh() throws Exception {
		MenuCursorTest.reset();
	}

	@After
	public void close() throws Exception {
		for (ActivityController<?> c : opened) {
			c.pause().stop().destroy();
		}
		// isEmulator and the test devices are static, so reset them here or they carry into the
		// next test.
		AppConfig.isEmulator = false;
		TestDevices.removeAll();
	}

	private <T extends Activity> T open(Class<T> screen) {
		ActivityController<T> c = Robolectric.buildActivity(screen).setup();
		opened.add(c);
		// The start tip is posted from setup, so the main looper is idled before anything reads
		// the shown toasts.
		shadowOf(Looper.getMainLooper()).idle();
		return c.get();
	}

	/** The start tips shown so far (toasts with their own view); other toasts carry plain text. */
	private static List<String> tips() {
		List<String> tips = new ArrayList<>();
		for (Toast t : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
			if (t.getView() instanceof TextView) {
				tips.add(((TextView) t.getView()).getText().toString());
			}
		}
		return tips;
	}

	@Test
	public void startTipIsShownByEveryBaseActivityButTheFullOriginalOne() {
		open(MainActivity.class);
		// Each tip shown must be one of these three. MainActivity need not show them all.
		assertTrue(Arrays.asList("按下[Start键]进入系统菜单", "按下[左摇杆键]显示/隐藏按键提示", "按下[右摇杆键]禁用/启用鼠标")
				.containsAll(tips()));
		AppConfig.isEmulator = true;
		open(TestNativeActivity.class);
		// Index 1 is the native activity's tip only because MainActivity showed exactly one before
		// it.
		assertEquals("按下[Start键]进入系统菜单", tips().get(1));
		open(TestOriginalActivity.class);
		open(GrapeFullBaseOriginalActivity.class);
		// There is one tip each from MainActivity, the native and the original activity; the full
		// original activity adds none.
		assertEquals(3, tips().size());
	}

	@Test
	public void screenshotKeyArmsOneCaptureAndTellsThePlayerWhereTheJpegWent() {
		MainActivity game = open(MainActivity.class);
		// A GL10 whose every method does nothing and returns null, so processFrame can run without
		// a GL surface.
		GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class}, (p, m, a) -> null);
		GLScreenShot shot = GLScreenShot.getInstance();
		shot.setWidthHeight(4, 2);
		File jpeg = new File(game.getFilesDir(), "s.jpg");
		// A release alone of key 2014 must not arm a capture, so the next frame writes no file.
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, 2014));
		shot.processFrame(gl);
		assertFalse(jpeg.exists());

		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, 2014));
		shot.processFrame(gl);
		assertTrue(jpeg.length() > 0);
		// The toast naming the saved file is posted to the main looper, so it is idled before the
		// check.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowToast.showedToast("截图已保存: " + jpeg));
		// With the file gone, another frame writes nothing: one key press arms exactly one
		// capture.
		jpeg.delete();
		shot.processFrame(gl);
		assertFalse(jpeg.exists());
	}

	@Test
	public void originalActivitiesHandTheSdkOnlyItsMenuKeys() throws Exception {
		GrapeFullBaseOriginalActivity full = open(GrapeFullBaseOriginalActivity.class);
		// The full original activity leaves game keys alone and hands the SDK only its menu key.
		full.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
		assertFalse(MenuController.isMenuOpen);
		full.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertTrue(MenuController.isMenuOpen);

		MenuCursorTest.reset();
		// The pad needs a kl file before it is added, or the input manager leaves it out.
		TestDevices.writeKl(TestDevices.PAD_ID, null);
		int pad = TestDevices.addGamepad(TestDevices.PAD);
		TestOriginalActivity original = open(TestOriginalActivity.class);
		assertTrue(InputDeviceManager.getInstance().hasDevice(pad));
		original.dispatchKeyEvent(TestDevices.key(pad, KeyEvent.KEYCODE_BUTTON_A, KeyEvent.ACTION_DOWN));
		// For the original activity, the system menu key is not the SDK's; only the pad's Start
		// opens the menu.
		original.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertFalse(MenuController.isMenuOpen);
		original.dispatchKeyEvent(TestDevices.key(pad, KeyEvent.KEYCODE_BUTTON_START, KeyEvent.ACTION_DOWN));
		assertTrue(MenuController.isMenuOpen);
	}
}
