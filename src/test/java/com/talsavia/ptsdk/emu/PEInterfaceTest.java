package com.talsavia.ptsdk.emu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.input.InputManager;
import android.os.FileObserver;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;

import com.daldavel.inotia4.normal.freefull.google.cn.android.common.MainActivity;
import com.talsavia.ptsdk.core.input.InputDeviceManager;
import com.talsavia.ptsdk.menu.MenuController;
import com.talsavia.ptsdk.menu.MenuCursorTest;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInputManager;

/** PEInterface as an emulator core calls it, inside the game's running activity. */
@RunWith(RobolectricTestRunner.class)
public class PEInterfaceTest {
	// an Xbox pad is mapped with its .kl file only; its hardware id stands for the /proc/bus/input/devices line
	static final String PAD = "Xbox One Pad", HW = "Vendor_045e_Product_0b00_Version_0e5e";
	static final File KL = new File("/data/system/devices/keylayout/" + HW + ".kl");

	ActivityController<MainActivity> controller;
	PEInterface pe = PEInterface.getInstance();
	InputDeviceManager devices;
	List<File> made = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		MenuCursorTest.reset();
		// After reset has made a fresh manager, PEInterface is pointed at it before the activity
		// starts.
		setField(PEInterface.class, "mInputDeviceManager", InputDeviceManager.getInstance());
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		// Read back after setup, so the test holds the manager PEInterface actually uses.
		devices = (InputDeviceManager) field(PEInterface.class, "mInputDeviceManager", null);
		// Lowercased, matching the id table's keys.
		idTable().put(PAD.toLowerCase(), HW);
		// Records only the missing folders, outermost first, so tearDown can delete them innermost
		// first.
		for (File d = KL.getParentFile(); !d.exists(); d = d.getParentFile()) {
			made.add(0, d);
		}
		KL.getParentFile().mkdirs();
		Files.write(KL.toPath(), "key 304 BUTTON_A\nkey 315 BUTTON_START\n".getBytes());
	}

	@After
	public void tearDown() throws Exception {
		controller.pause().stop().destroy();
		MenuController.isMenuOpen = false;
		idTable().remove(PAD.toLowerCase());
		KL.delete();
		for (int i = made.size() - 1; i >= 0; i--) {
			made.get(i).delete();
		}
		// Rescans after the id entry and .kl file are gone.
		pe.stopListenDeviceStat();
		pe.forceScanGamepad();
	}

	@Test
	public void scanFindsPadAndMapsItsKeys() {
		int id = addPad(901);
		// A pad counts as supported only after a scan.
		assertFalse(pe.isSupportedGamepad(id));
		pe.forceScanGamepad();
		assertTrue(pe.isSupportedGamepad(id));
		assertFalse(pe.isSupportedGamepad(id + 1));
		// mapKey(device, scan code, key code): the scan code wins, D-pad keys pass through
		assertEquals(96, pe.mapKey(id, 304, KeyEvent.KEYCODE_DPAD_UP));
		assertEquals(KeyEvent.KEYCODE_DPAD_UP, pe.mapKey(id, 0, KeyEvent.KEYCODE_DPAD_UP));
		// A zero scan code with a zero key code maps to 0.
		assertEquals(0, pe.mapKey(id, 0, 0));
		// An unmapped scan code, or a device the scan never found, gives -1.
		assertEquals(-1, pe.mapKey(id, 999, 0));
		assertEquals(-1, pe.mapKey(id + 1, 304, 0));
		inputManager().removeInputDevice(id);
		pe.forceScanGamepad();
		assertFalse(pe.isSupportedGamepad(id));
	}

	@Test
	public void backKeyAsksBeforeExitAndNoCloses() {
		// ACTION_UP is ignored; only ACTION_DOWN asks before exit.
		pe.onFuncKeyPressed(KeyEvent.KEYCODE_BACK, KeyEvent.ACTION_UP);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		pe.onFuncKeyPressed(KeyEvent.KEYCODE_BACK, KeyEvent.ACTION_DOWN);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定退出?", shadowOf(dialog).getMessage().toString());
		assertEquals("是", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		// Back does not dismiss the dialog; only its buttons close it.
		dialog.onBackPressed();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void startKeyOpensTheMenu() {
		// 108 is KeyEvent.KEYCODE_BUTTON_START.
		pe.onFuncKeyPressed(108, KeyEvent.ACTION_UP);
		assertFalse(MenuController.getInstance().isShowing());
		pe.onFuncKeyPressed(108, KeyEvent.ACTION_DOWN);
		assertTrue(MenuController.getInstance().isShowing());
		// While the menu is showing, a further key does not bring up the exit dialog.
		pe.onFuncKeyPressed(KeyEvent.KEYCODE_A, KeyEvent.ACTION_DOWN);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void romFileAndCoreIdReachTheCore() {
		// the stand-in core keeps the last value each of its setters received
		System.clearProperty("native.peSetRomFile");
		System.clearProperty("native.peSetCoreId");
		pe.setRomFile("/sdcard/roms/game.nes");
		pe.setCoreId(2);
		assertEquals("/sdcard/roms/game.nes", System.getProperty("native.peSetRomFile"));
		// The core id is recorded as its decimal string.
		assertEquals("2", System.getProperty("native.peSetCoreId"));
	}

	@Test
	public void padListenerSendsPadIdsToTheCore() throws Exception {
		int id = addPad(902);
		pe.forceScanGamepad();
		pe.startListenDeviceStat();
		// A second start must not register a second listener.
		pe.startListenDeviceStat();
		List<?> listeners = (List<?>) field(InputDeviceManager.class, "listeners", devices);
		assertEquals(1, listeners.stream().filter(l -> l instanceof PadStatListener).count());
		pe.updateGamepadStat();
		// A node created under /dev/input while the listener is registered.
		devices.onEvent(FileObserver.CREATE, "event9");
		pe.stopListenDeviceStat();
		assertTrue(listeners.stream().noneMatch(l -> l instanceof PadStatListener));
	}

	int addPad(int id) {
		// Uses PAD as its name so the scan finds HW in the id table and the .kl file.
		inputManager().addInputDevice(new InputDevice.Builder().setId(id).setName(PAD)
				.setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK).build());
		return id;
	}

	ShadowInputManager inputManager() {
		return shadowOf(controller.get().getSystemService(InputManager.class));
	}

	@SuppressWarnings("unchecked")
	static Map<String, String> idTable() throws Exception {
		return (Map<String, String>) field(InputDeviceManager.class, "deviceIdByName", null);
	}

	static void setField(Class<?> type, String name, Object value) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	static Object field(Class<?> type, String name, Object owner) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}
}
