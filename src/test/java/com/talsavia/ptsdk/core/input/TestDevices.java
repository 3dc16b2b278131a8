package com.talsavia.ptsdk.core.input;

import android.hardware.input.InputManager;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInputManager;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Test helper: gives the Robolectric device what a TV box has (gamepads, /dev/input, .kl files). */
public final class TestDevices {
	/** A pad name with a fixed hardware id in InputDeviceManager; its pkl is packaged in assets/ptsdk/c/. */
	public static final String PAD = "小米蓝牙游戏手柄";
	public static final String PAD_ID = "Vendor_2717_Product_3101_Version_0000";
	public static final String KL_DIR = "/data/system/devices/keylayout/";
	/** A standard pad layout: buttons, sticks X/Y and Z/RZ, triggers, hat. */
	public static final String KL = "key 304 BUTTON_A\nkey 305 BUTTON_B\nkey 307 BUTTON_X\nkey 308 BUTTON_Y\n"
			+ "key 310 BUTTON_L1\nkey 311 BUTTON_R1\nkey 314 BACK\nkey 315 BUTTON_START\n"
			+ "key 317 BUTTON_THUMBL\nkey 318 BUTTON_THUMBR\naxis 0x00 X\naxis 0x01 Y\naxis 0x03 Z\n"
			+ "axis 0x04 RZ\naxis 0x02 LTRIGGER\naxis 0x05 RTRIGGER\naxis 0x10 HAT_X\naxis 0x11 HAT_Y\n";

	/**
	 * Static and never reset, so ids keep rising across all tests in one JVM and a new device
	 * never reuses an earlier id.
	 */
	private static int nextId = 100;
	private static final List<Integer> pads = new ArrayList<>();
	private static final List<File> created = new ArrayList<>();
	/** Hardware ids replaced here, with the value each had before (null: none). */
	private static final HashMap<String, String> savedIds = new HashMap<>();

	/** Adds an input device with gamepad and joystick sources; returns its id. */
	public static int addGamepad(String name) {
		int id = nextId++;
		InputDevice device = new InputDevice.Builder().setId(id).setName(name)
				.setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK).build();
		inputManager().addInputDevice(device);
		pads.add(id);
		return id;
	}

	/** Adds a gamepad whose hardware id (as /proc/bus/input/devices would give it) is hardwareId. */
	public static int addGamepad(String name, String hardwareId) {
		// Names are stored lowercased in the id table, so lookups must use the same key.
		String key = name.toLowerCase();
		// Only the first replacement saves the old value, so adding the same name twice still
		// restores the value from before either call; null means the name had no entry.
		if (!savedIds.containsKey(key)) {
			savedIds.put(key, idTable().get(key));
		}
		idTable().put(key, hardwareId);
		return addGamepad(name);
	}

	public static void removeGamepad(int id) {
		inputManager().removeInputDevice(id);
		// The cast makes this List.remove(Object); with a plain int it would remove by index.
		pads.remove((Integer) id);
	}

	/** Writes the .kl layout file of a hardware id (KL when text is null). */
	public static File writeKl(String hardwareId, String text) throws Exception {
		File file = create(KL_DIR + hardwareId + ".kl");
		try (FileWriter out = new FileWriter(file)) {
			out.write(text == null ? KL : text);
		}
		return file;
	}

	/** Creates the /dev/input folder that InputDeviceManager watches. */
	public static File devInput() {
		// An existing folder is neither created nor recorded, so removeAll never deletes it.
		File dir = new File("/dev/input");
		if (!dir.exists()) {
			create("/dev/input").mkdirs();
		}
		return dir;
	}

	/** Gives InputDeviceManager a fresh instance (stops the old one watching). */
	public static InputDeviceManager freshManager() throws Exception {
		// The manager keeps its singleton in the static field "instance"; clearing it makes
		// getInstance build a new one.
		Field field = InputDeviceManager.class.getDeclaredField("instance");
		field.setAccessible(true);
		InputDeviceManager old = (InputDeviceManager) field.get(null);
		// The old instance stops watching before it is dropped.
		if (old != null) {
			old.stopWatching();
		}
		field.set(null, null);
		return InputDeviceManager.getInstance();
	}

	public static KeyEvent key(int deviceId, int keyCode, int action) {
		long t = SystemClock.uptimeMillis();
		// Repeat count, meta state, scan code and flags are all 0.
		return new KeyEvent(t, t, action, keyCode, 0, 0, deviceId, 0, 0, InputDevice.SOURCE_GAMEPAD);
	}

	/** A joystick motion event; axisValues are pairs of axis and value. */
	public static MotionEvent motion(int deviceId, float... axisValues) {
		MotionEvent.PointerProperties props = new MotionEvent.PointerProperties();
		props.toolType = MotionEvent.TOOL_TYPE_UNKNOWN;
		MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
		// The length must be even; with an odd count, reading axisValues[i + 1] throws.
		for (int i = 0; i < axisValues.length; i += 2) {
			coords.setAxisValue((int) axisValues[i], axisValues[i + 1]);
		}
		long t = SystemClock.uptimeMillis();
		return MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[]{props},
				new MotionEvent.PointerCoords[]{coords}, 0, 0, 1, 1, deviceId, 0, InputDevice.SOURCE_JOYSTICK, 0);
	}

	/** Removes every device, file, folder and hardware id added here; reloads the manager, stops it watching. */
	public static void removeAll() throws Exception {
		// Iterates over a copy because removeGamepad removes from pads.
		for (Integer id : new ArrayList<>(pads)) {
			removeGamepad(id);
		}
		// A saved null removes the entry; otherwise the earlier hardware id is put back.
		savedIds.forEach((k, v) -> {
			if (v == null) {
				idTable().remove(k);
			} else {
				idTable().put(k, v);
			}
		});
		savedIds.clear();
		// Deletes in reverse creation order, so files go before their folders; File.delete fails
		// on a folder that is not empty.
		for (int i = created.size() - 1; i >= 0; i--) {
			created.get(i).delete();
		}
		created.clear();
		// Reloads only after ids and files are restored, then stops the watching.
		InputDeviceManager.getInstance().reload();
		InputDeviceManager.getInstance().stopWatching();
	}

	private static File create(String path) {
		File file = new File(path);
		List<File> dirs = new ArrayList<>();
		// Collects only the missing ancestors, outermost first, because mkdir creates just one
		// level.
		for (File p = file.getParentFile(); p != null && !p.exists(); p = p.getParentFile()) {
			dirs.add(0, p);
		}
		for (File dir : dirs) {
			dir.mkdir();
			created.add(dir);
		}
		// The file is recorded after its folders, so the reverse pass deletes it first.
		created.add(file);
		return file;
	}

	private static ShadowInputManager inputManager() {
		return Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(InputManager.class));
	}

	@SuppressWarnings("unchecked")
	private static HashMap<String, String> idTable() {
		try {
			Field field = InputDeviceManager.class.getDeclaredField("deviceIdByName");
			field.setAccessible(true);
			return (HashMap<String, String>) field.get(null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
