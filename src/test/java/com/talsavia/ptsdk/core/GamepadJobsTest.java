package com.talsavia.ptsdk.core;

import static com.talsavia.ptsdk.core.input.TestDevices.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.view.InputEvent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;

import static android.view.MotionEvent.*;

import com.daldavel.inotia4.normal.freefull.google.cn.android.common.MainActivity;
import com.talsavia.ptsdk.core.input.InputDeviceManager;
import com.talsavia.ptsdk.core.input.TestDevices;
import com.talsavia.ptsdk.core.state.GlobalData;
import com.talsavia.ptsdk.core.input.MouseCursor;
import com.talsavia.ptsdk.input.dispatch.EventInjector;
import com.talsavia.ptsdk.menu.MenuCursorTest;
import com.talsavia.ptsdk.core.state.ControlEvent;
import com.talsavia.ptsdk.core.state.InputEventBatch;
import com.talsavia.ptsdk.processor.JoystickProcessor;
import com.talsavia.ptsdk.processor.SwipeProcessor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The gamepad jobs through the game's MainActivity, as a pad on a TV box drives them. */
@RunWith(RobolectricTestRunner.class)
public class GamepadJobsTest {
	/** The game, recording what reaches it. */
	public static class Game extends MainActivity {
		final List<String> got = new ArrayList<>();

		@Override
		public boolean onKeyDown(int code, KeyEvent e) {
			// Device id -2 marks events the SDK made, and other ids add "sys". "/0" is a down and
			// "/1" an up.
			return got.add("k" + code + "/0" + (e.getDeviceId() == -2 ? "" : "sys"));
		}

		@Override
		public boolean onKeyUp(int code, KeyEvent e) {
			return got.add("k" + code + "/1" + (e.getDeviceId() == -2 ? "" : "sys"));
		}

		@Override
		public boolean onTouchEvent(MotionEvent e) {
			// Touches record as t<masked action>@x,y/<pointer count>.
			return got.add("t" + describe(e));
		}
	}

	ActivityController<Game> controller;
	Game game;
	int pad;
	int w;
	int h;

	static String describe(MotionEvent e) {
		// The action index picks the pointer that went down or up in a multi-pointer event.
		int i = e.getActionIndex();
		return e.getActionMasked() + "@" + (int) e.getX(i) + "," + (int) e.getY(i) + "/" + e.getPointerCount();
	}

	@Before
	public void setUp() throws Exception {
		// These settings are static; each test starts with touch and rc off and the mouse shown.
		AppConfig.touchMode = AppConfig.TOUCH_OFF;
		AppConfig.rcMode = AppConfig.RC_OFF;
		AppConfig.mouseShow = true;
		devInput();
		// The kl file is written before the pad is added, or the pad is not registered.
		writeKl(PAD_ID, null);
		pad = addGamepad(PAD);
		MenuCursorTest.reset();
	}

	void start() {
		controller = Robolectric.buildActivity(Game.class).setup();
		game = controller.get();
		// Mapped positions are per mille of this screen size, e.g. x = 850 * w / 1000.
		w = GlobalData.screenWidth;
		h = GlobalData.screenHeight;
		// Drops whatever setup delivered, so each expect() sees only the test's own input.
		game.got.clear();
	}

	@After
	public void tearDown() throws Exception {
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		// Runs what destroy posted before the static state is reset.
		shadowOf(Looper.getMainLooper()).idle();
		AppConfig.rcMode = AppConfig.RC_OFF;
		AppConfig.touchMode = AppConfig.TOUCH_OFF;
		removeAll();
	}

	void key(int dev, int code) {
		game.dispatchKeyEvent(TestDevices.key(dev, code, KeyEvent.ACTION_DOWN));
		game.dispatchKeyEvent(TestDevices.key(dev, code, KeyEvent.ACTION_UP));
	}

	void move(float... axisValues) {
		game.dispatchGenericMotionEvent(motion(pad, axisValues));
	}

	void expect(String... events) {
		assertEquals(Arrays.asList(events), game.got);
		game.got.clear();
	}

	@Test
	public void padPlugAndUnplugReloadsDevicesAndMapping() throws Exception {
		start();
		// Kept so a replug can be seen to rebuild the mapping as a new entry object.
		MappingEntry before = EventMapper.getInstance().getEntry(96);
		int second = addGamepad(PAD);
		// Creating an event node is what the plug observer notices.
		File node = new File("/dev/input/event42");
		node.createNewFile();
		waitFor(2);
		assertEquals("新手柄已连接", ShadowToast.getTextOfLatestToast());
		assertNotSame(before, EventMapper.getInstance().getEntry(96));
		removeGamepad(second);
		node.delete();
		waitFor(1);
		assertEquals("手柄已拔出", ShadowToast.getTextOfLatestToast());
	}

	void waitFor(int count) throws InterruptedException {
		// Waits up to 100 × 50 ms = 5 s for the count, then 300 ms more for the toast to be
		// posted.
		for (int i = 0; i < 100 && InputDeviceManager.getInstance().getDeviceCount() != count; i++) {
			Thread.sleep(50);
		}
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(count, InputDeviceManager.getInstance().getDeviceCount());
	}

	@Test
	public void mappedKeysBecomeKeysTapsSwipesAndOriginalKeys() {
		start();
		key(pad, KeyEvent.KEYCODE_BUTTON_A);
		expect("k23/0", "k23/1");
		key(pad, KeyEvent.KEYCODE_BUTTON_X);
		// X taps at (850, 800) per mille of the screen.
		int x = 850 * w / 1000;
		int y = 800 * h / 1000;
		expect("t0@" + x + "," + y + "/1", "t1@" + x + "," + y + "/1");
		key(pad, KeyEvent.KEYCODE_BUTTON_Y);
		// Y swipes from (500, 700) to (500, 300) per mille: a down, 14 moves and an up make 16
		// events.
		assertEquals(16, game.got.size());
		assertEquals("t0@" + w / 2 + "," + 700 * h / 1000 + "/1", game.got.get(0));
		assertEquals("t1@" + w / 2 + "," + 300 * h / 1000 + "/1", game.got.get(15));
		game.got.clear();
		key(pad, KeyEvent.KEYCODE_BACK);
		expect("k4/0", "k4/1");
	}

	@Test
	public void sticksHatAndTriggersBecomeDragsAndKeys() {
		start();
		int x = 150 * w / 1000;
		int y = 750 * h / 1000;
		int r = 100 * w / 1000;
		// The left stick sits at (150, 750) per mille with a radius of 100 per mille of the width.
		// The first push only puts the finger down.
		move(AXIS_X, 0.5f, AXIS_Y, 0.1f);
		move(AXIS_X, 1, AXIS_Y, 0.5f);
		move(AXIS_X, 0, AXIS_Y, 0);
		// A full X and half Y push drags to (x + r, y + r / 2). Returning to 0 lifts the finger at
		// the centre.
		expect("t0@" + x + "," + y + "/1", "t2@" + (x + r) + "," + (y + r / 2) + "/1", "t1@" + x + "," + y + "/1");
		move(AXIS_HAT_X, 1);
		move(AXIS_HAT_X, 0, AXIS_HAT_Y, -1);
		move(AXIS_HAT_Y, 0);
		// Hat right gives key 22 and hat up key 19, each pressed and released.
		expect("k22/0", "k22/1", "k19/0", "k19/1");
		move(AXIS_LTRIGGER, 1);
		move(AXIS_LTRIGGER, 0, AXIS_RTRIGGER, 1);
		move();
		// The left trigger gives key 104 and the right 105. A move with no axes sets them to 0 and
		// releases them.
		expect("k104/0", "k104/1", "k105/0", "k105/1");
	}

	@Test
	public void functionKeysClickToggleMouseLockRotationAndOpenMenu() {
		start();
		key(pad, KeyEvent.KEYCODE_BUTTON_R1);
		// R1 clicks the centre of the screen.
		expect("t0@" + w / 2 + "," + h / 2 + "/1", "t1@" + w / 2 + "," + h / 2 + "/1");
		key(pad, KeyEvent.KEYCODE_BUTTON_THUMBR);
		assertEquals("*** 鼠标已禁用 ***", ShadowToast.getTextOfLatestToast());
		assertFalse(MouseCursor.getInstance().isShown());
		key(pad, KeyEvent.KEYCODE_BUTTON_THUMBR);
		assertEquals("*** 鼠标已启用 ***", ShadowToast.getTextOfLatestToast());
		assertTrue(MouseCursor.getInstance().isShown());
		// L1 held locks the rotation (landscape), released unlocks it
		game.dispatchKeyEvent(TestDevices.key(pad, KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.ACTION_DOWN));
		assertTrue(GlobalData.menuController.isRotationLocked());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, game.getRequestedOrientation());
		game.dispatchKeyEvent(TestDevices.key(pad, KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.ACTION_UP));
		assertFalse(GlobalData.menuController.isRotationLocked());
		key(pad, KeyEvent.KEYCODE_BUTTON_START);
		assertTrue(GlobalData.menuController.isShowing());
		// while the menu shows, pad keys no longer reach the game
		key(pad, KeyEvent.KEYCODE_BUTTON_A);
		expect();
	}

	@Test
	public void touchOnInjectsInsteadOfDispatching() throws Exception {
		AppConfig.touchMode = AppConfig.TOUCH_ON;
		// Injection happens on another thread, so the list is synchronized and is polled for up to
		// 100 × 20 ms.
		List<InputEvent> injected = Collections.synchronizedList(new ArrayList<InputEvent>());
		Field f = EventInjector.class.getDeclaredField("instrumentation");
		f.setAccessible(true);
		Object real = f.get(null);
		// The static Instrumentation is replaced to record instead of send. The finally block puts
		// back the real one for later tests.
		f.set(null, new Instrumentation() {
			@Override
			public void sendKeySync(KeyEvent event) {
				injected.add(event);
			}

			@Override
			public void sendPointerSync(MotionEvent event) {
				injected.add(event);
			}
		});
		try {
			start();
			key(pad, KeyEvent.KEYCODE_BUTTON_A);
			key(pad, KeyEvent.KEYCODE_BUTTON_X);
			for (int i = 0; i < 100 && injected.size() < 4; i++) {
				Thread.sleep(20);
			}
		} finally {
			f.set(null, real);
			AppConfig.touchMode = AppConfig.TOUCH_OFF;
		}
		// With touch on, nothing is dispatched to the game.
		expect();
		// A gives DPAD_CENTER down and up, and X a tap down and up. The final up carries device id
		// -2.
		assertEquals(4, injected.size());
		assertEquals(KeyEvent.KEYCODE_DPAD_CENTER, ((KeyEvent) injected.get(0)).getKeyCode());
		assertEquals(ACTION_UP, ((MotionEvent) injected.get(3)).getAction());
		assertEquals(-2, injected.get(3).getDeviceId());
	}

	/** A game whose APK assets are those of the file given to addAssetPath. */
	public static class Packaged extends Activity {
		/**
		 * Static, so assets added by addAssetPath stay for every instance and test.
		 */
		static AssetManager assets = new AssetManager();

		@Override
		public AssetManager getAssets() {
			return assets;
		}
	}

	@Test
	public void configLoadsWithoutMetaDataAndWithAnEmptyTouchFile() throws Exception {
		Activity app = Robolectric.buildActivity(Activity.class).get();
		// With no meta-data, ptsdkVersion falls back to 0.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = null;
		AppConfig.loadConfig(app, "config");
		assertEquals(0, AppConfig.ptsdkVersion);

		File apk = new File(app.getCacheDir(), "tc.apk");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
			zip.putNextEntry(new ZipEntry("assets/ptsdk/config"));
			zip.write("touch:0\n".getBytes());
			zip.putNextEntry(new ZipEntry("assets/ptsdk/tc"));
		}
		Packaged.assets.addAssetPath(apk.getPath());
		AppConfig.loadConfig(Robolectric.buildActivity(Packaged.class).get(), "config");
		assertEquals(AppConfig.TOUCH_ON, AppConfig.touchMode);
	}

	@Test
	public void padStaysMappedWhileThePlugObserverRebuildsTheList() throws Exception {
		start();
		InputDeviceManager m = InputDeviceManager.getInstance();
		// Reloads 50 times on another thread while this thread checks that the pad is never seen
		// missing or unmapped mid-rebuild.
		Thread observer = new Thread(() -> {
			for (int i = 0; i < 50; i++) m.reload();
		});
		observer.start();
		boolean mapped = true;
		while (observer.isAlive()) {
			// A busy loop with no sleep, to catch the short window of a rebuild.
			mapped &= m.hasDevice(pad) && m.mapScanCode(pad, 304) == 96;
		}
		assertTrue(mapped);
	}

	@Test
	public void keysOfUnregisteredDevicesFollowMenuVolumeAndRcRules() {
		start();
		int remote = 999;
		// From an unregistered device, volume passes on as a system key, and DPAD_CENTER is
		// dropped while rc is off.
		key(remote, KeyEvent.KEYCODE_VOLUME_UP);
		key(remote, KeyEvent.KEYCODE_DPAD_CENTER);
		expect("k24/0sys", "k24/1sys");
		AppConfig.rcMode = AppConfig.RC_ON;
		// With rc on, DPAD_CENTER passes on as system key 23.
		key(remote, KeyEvent.KEYCODE_DPAD_CENTER);
		expect("k23/0sys", "k23/1sys");
		// rc:2 makes Back/Escape the pad's back and every other remote key the pad's A
		AppConfig.rcMode = AppConfig.RC_TWO;
		key(remote, KeyEvent.KEYCODE_DPAD_UP);
		key(remote, KeyEvent.KEYCODE_ESCAPE);
		expect("k23/0", "k23/1", "k4/0", "k4/1");
		key(remote, KeyEvent.KEYCODE_MENU);
		assertTrue(GlobalData.menuController.isShowing());
		// The menu key opens the menu and does not reach the game.
		expect();
	}

	@Test
	public void axisThresholdsAndDpadHysteresis() {
		start();
		move(AXIS_X, 0.3f);
		move(AXIS_X, 0.35f); // a change of 0.06 or less is no change
		move(AXIS_X, 0.2f); // exactly 0.2: neither pushed nor released
		move(AXIS_X, 0.1f);
		String centre = "@" + 150 * w / 1000 + "," + 750 * h / 1000 + "/1";
		// Only one down and up at the stick's centre: 0.3 pushes and 0.1 releases.
		expect("t0" + centre, "t1" + centre);
		// The trigger presses at 0.7, stays down at 0.4 and releases at 0.39.
		move(AXIS_LTRIGGER, 0.7f);
		move(AXIS_LTRIGGER, 0.75f);
		move(AXIS_LTRIGGER, 0.4f);
		move(AXIS_LTRIGGER, 0.39f);
		expect("k104/0", "k104/1");
		move(AXIS_HAT_X, 0.5f);
		move(AXIS_HAT_X, 0.6f);
		move(AXIS_HAT_X, 0.3f); // between 0.25 and 0.5 the key stays down
		// From a held right, -0.6 releases 22 and presses 21. 0.2 then releases 21.
		move(AXIS_HAT_X, -0.6f);
		move(AXIS_HAT_X, 0.2f);
		expect("k22/0", "k22/1", "k21/0", "k21/1");
	}

	/**
	 * Drives the joystick processor directly. Returns null when it emits no event.
	 */
	String drag(short[] codes, float dx, float dy) {
		JoystickProcessor stick = JoystickProcessor.getInstance();
		stick.codes = codes;
		stick.request = ControlEvent.ofMotion(2, 0, dx, dy);
		InputEventBatch out = stick.process();
		return out == null ? null : describe(out.motionEvents[0]);
	}

	@Test
	public void swipeStepsAndJoystickStates() {
		SwipeProcessor swipe = SwipeProcessor.getInstance();
		swipe.codes = new short[]{100, 3, 0, 0, 100, 50, 98};
		swipe.request = ControlEvent.ofKey(100, 0, 0);
		MotionEvent[] steps = swipe.process().motionEvents;
		// speed 98 gives 7 steps of 100 / 7 = 14: the last MOVE is at 84, UP lands on the target
		assertEquals(8, steps.length);
		assertEquals("2@84,42/1", describe(steps[6]));
		assertEquals("1@100,50/1", describe(steps[7]));
		// A speed of 500 gives 6 events instead of 8.
		swipe.codes[6] = 500;
		assertEquals(6, swipe.process().motionEvents.length);
		swipe.request = ControlEvent.ofKey(100, 1, 0);
		// A key-up request makes no swipe.
		assertNull(swipe.process());

		// Stick centres (100, 100) and (300, 100) with radius 60, so 0.5 moves 0.5 × 60 = 30 px,
		// to 130.
		short[] left = {241, 4, 100, 100, 60};
		short[] right = {242, 4, 300, 100, 60};
		assertEquals("0@100,100/1", drag(left, 0.5f, 0));
		// The second stick goes down as pointer 1: action 5 (pointer down) with 2 pointers.
		assertEquals("5@300,100/2", drag(right, 0, -0.5f));
		assertEquals("2@130,100/2", drag(left, 0.5f, 0));
		assertNull(drag(left, 0.2f, 0));
		// Dropping to 0.1 lifts the left stick as action 6 (pointer up) at its centre. The right
		// stick's release is then a plain up with one pointer.
		assertEquals("6@100,100/2", drag(left, 0.1f, 0));
		assertNull(drag(left, 0.1f, 0));
		assertEquals("1@300,100/1", drag(right, 0, 0));
	}

	@Test
	public void deviceManagerJoinsKlAndPklAndSkipsIgnoredAndTwinDevices() throws Exception {
		start();
		InputDeviceManager m = InputDeviceManager.getInstance();
		// pkl {3 -> Z} joined with kl {3 -> RX}: the game's Z is read from the pad's RX
		writeKl(PAD_ID, KL.replace("0x03 Z", "0x03 RX"));
		m.reload();
		assertEquals(96, m.mapScanCode(pad, 304));
		assertEquals(96, m.mapKeyCode(pad, KeyEvent.KEYCODE_BUTTON_A));
		assertEquals(-1, m.mapKeyCode(pad, KeyEvent.KEYCODE_BUTTON_C));
		assertEquals(AXIS_RX, m.mapAxis(pad, AXIS_Z));
		// a kl of the same vendor and product serves any version; without any kl the pad is left out
		new File(KL_DIR + PAD_ID + ".kl").delete();
		File sameProduct = writeKl("Vendor_2717_Product_3101", null);
		m.reload();
		assertTrue(m.hasDevice(pad));
		sameProduct.delete();
		m.reload();
		assertFalse(m.hasDevice(pad));

		writeKl(PAD_ID, null);
		String otherId = "Vendor_1234_Product_5678_Version_0001";
		String xboxId = "Vendor_045e_Product_028e_Version_0114";
		int noPkl = addGamepad("Other Pad", otherId);
		int xbox = addGamepad("Xbox 360 Pad", xboxId);
		writeKl(otherId, null);
		writeKl(xboxId, null);
		// This device is skipped by its name although its kl exists. Of two devices sharing the
		// pad's id only the first is kept.
		int ignored = addGamepad("LenovoTVMouse", PAD_ID);
		int twin = addGamepad("ECJOY A2811D", PAD_ID);
		int twin2 = addGamepad("ECJOY A2811D");
		m.reload();
		assertFalse(m.hasDevice(noPkl));
		assertEquals(96, m.mapScanCode(xbox, 304));
		assertFalse(m.hasDevice(ignored));
		assertFalse(m.hasDevice(twin));
		assertTrue(m.hasDevice(twin2));
		// The pad, the second pad with its own kl, and twin2.
		assertEquals(3, m.getDeviceCount());
	}
}
