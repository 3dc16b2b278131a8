/*
 * Host stand-in: the TV box's gamepad, for the start programs. Plugging one in does what a box
 * does when a pad connects: the input device appears (gamepad and joystick sources), its .kl
 * layout file is in the system's keylayout folder, its hardware id is known (what the box's
 * /proc/bus/input/devices line gives) and a new event node appears in /dev/input, where the SDK's
 * own FileObserver sees it. Unplugging takes the device and its node away. Keys and axis moves
 * come from the pad's device id. At the end, everything made here is removed. The device, .kl
 * and hardware-id work is the tests' TestDevices, which gives a Robolectric device the same.
 */
package host;

import android.view.KeyEvent;
import android.view.MotionEvent;

import com.talsavia.ptsdk.core.input.TestDevices;

import java.io.File;

public class StandInPad {
	private int deviceId = -1;
	private File node;
	private boolean removed = false;

	public StandInPad() {
		// the game may end the process itself (its menu's exit): what was made goes then too
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			if (!removed) {
				removeAll();
			}
		}));
	}

	/** Plugs a pad in (name null: the pad whose hardware id InputDeviceManager knows). */
	public synchronized String plug(String name) throws Exception {
		if (deviceId >= 0) {
			unplug();
		}
		name = name == null || name.isEmpty() ? TestDevices.PAD : name;
		String hardwareId = name.equals(TestDevices.PAD) ? TestDevices.PAD_ID
				: String.format("Vendor_1209_Product_%04x_Version_0001", name.hashCode() & 0xffff);
		TestDevices.writeKl(hardwareId, null);
		deviceId = TestDevices.addGamepad(name, hardwareId);
		node = new File(TestDevices.devInput(), "event" + deviceId);
		// The node is an empty plain file, not a device node as on a box, so reading it gives no
		// events; keys and moves come only from key() and axes().
		node.createNewFile();
		return name + " (" + hardwareId + "), device " + deviceId + ", " + node;
	}

	public synchronized void unplug() {
		TestDevices.removeGamepad(plugged());
		node.delete();
		deviceId = -1;
	}

	/** A DOWN and an UP of the key from the pad. */
	public KeyEvent[] key(int keyCode) {
		return new KeyEvent[]{TestDevices.key(plugged(), keyCode, KeyEvent.ACTION_DOWN),
				TestDevices.key(plugged(), keyCode, KeyEvent.ACTION_UP)};
	}

	/** One joystick MOVE with the given values, each "NAME=value" (X=0.8, HAT_Y=1, AXIS_Z=-1). */
	public MotionEvent axes(String[] values) {
		float[] axisValues = new float[values.length * 2];
		for (int i = 0; i < values.length; i++) {
			String[] nameValue = values[i].split("=");
			String name = nameValue[0].toUpperCase();
			axisValues[2 * i] = MotionEvent.axisFromString(name.startsWith("AXIS_") ? name : "AXIS_" + name);
			if (axisValues[2 * i] < 0 || nameValue.length != 2) {
				throw new IllegalArgumentException("not an axis value: " + values[i]);
			}
			axisValues[2 * i + 1] = Float.parseFloat(nameValue[1]);
		}
		return TestDevices.motion(plugged(), axisValues);
	}

	/** Unplugs the pad and removes every device, file, folder and hardware id made here. */
	public synchronized void removeAll() {
		if (node != null) {
			node.delete();
		}
		deviceId = -1;
		removed = true;
		try {
			TestDevices.removeAll();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private int plugged() {
		if (deviceId < 0) {
			throw new IllegalStateException("no pad is plugged in: pad plug [name]");
		}
		return deviceId;
	}
}
