package com.talsavia.ptsdk.core;

import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.ArrayList;

/**
 * Builds the key and motion events the processors hand to the game. Every event carries device
 * id -2, which the base activities pass straight to the game instead of translating it again.
 */
public class InputEventBuilder {
	public static final int DEVICE_ID = -2;

	// Touch points held down now, one per code, in pointer index order.
	private static final ArrayList<Integer> heldCodes = new ArrayList<Integer>();
	/**
	 * The three held lists stay parallel: index i of each is the same point, and they change
	 * together under the class lock.
	 */
	private static final ArrayList<MotionEvent.PointerProperties> heldProperties = new ArrayList<MotionEvent.PointerProperties>();
	private static final ArrayList<MotionEvent.PointerCoords> heldCoords = new ArrayList<MotionEvent.PointerCoords>();
	/**
	 * One down time shared by every event of a gesture, so the game sees them as a single gesture.
	 */
	private static long gestureDownTime;

	/**
	 * A single-pointer touch at (x, y), outside the gesture of buildEvents.
	 */
	public static MotionEvent createMotionEvent(int x, int y, int action) {
		// Uses pointer id 0 and its own down time, independent of any points buildEvents holds.
		return event(SystemClock.uptimeMillis(), action, new MotionEvent.PointerProperties[]{pointer(0, MotionEvent.TOOL_TYPE_FINGER)},
				new MotionEvent.PointerCoords[]{touchAt(new MotionEvent.PointerCoords(), x, y)}, InputDevice.SOURCE_TOUCHSCREEN);
	}

	/**
	 * Moves the touch point of code to (x, y) with action DOWN, MOVE or UP. Points held by
	 * different codes at once form one multi-touch gesture, so a second DOWN becomes POINTER_DOWN
	 * and an UP while others are held becomes POINTER_UP. A MOVE or UP for a code that holds no
	 * point gives no event; a DOWN for a code already held moves it.
	 */
	public static synchronized MotionEvent[] buildEvents(int code, int x, int y, int action) {
		int index = heldCodes.indexOf(code);
		long now = SystemClock.uptimeMillis();
		if (index < 0) {
			if (action != MotionEvent.ACTION_DOWN) {
				return new MotionEvent[0];
			}
			// Only the first point starts a new down time; later points keep it.
			if (heldCodes.isEmpty()) {
				gestureDownTime = now;
			}
			heldCodes.add(code);
			// Lowest id no held point uses, so held points keep their ids: with 0 and 2 held, the
			// next is 1.
			heldProperties.add(pointer(freePointerId(), MotionEvent.TOOL_TYPE_FINGER));
			heldCoords.add(new MotionEvent.PointerCoords());
			index = heldCodes.size() - 1;
		} else if (action == MotionEvent.ACTION_DOWN) {
			action = MotionEvent.ACTION_MOVE;
		}
		touchAt(heldCoords.get(index), x, y);

		int maskedAction = action;
		// With one point held, plain DOWN or UP is kept. Point at index 1 going down gives
		// POINTER_DOWN | (1 << 8) = 0x105.
		if (heldCodes.size() > 1 && (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP)) {
			maskedAction = (action == MotionEvent.ACTION_DOWN ? MotionEvent.ACTION_POINTER_DOWN : MotionEvent.ACTION_POINTER_UP)
					| (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
		}
		MotionEvent event = event(gestureDownTime, maskedAction, heldProperties.toArray(new MotionEvent.PointerProperties[0]),
				heldCoords.toArray(new MotionEvent.PointerCoords[0]), InputDevice.SOURCE_TOUCHSCREEN);
		// Removed only after the event is built, so the UP event still lists the lifted pointer.
		if (action == MotionEvent.ACTION_UP) {
			heldCodes.remove(index);
			heldProperties.remove(index);
			heldCoords.remove(index);
		}
		return new MotionEvent[]{event};
	}

	private static int freePointerId() {
		// Always ends: at most heldProperties.size() ids can be taken.
		for (int id = 0; ; id++) {
			boolean used = false;
			for (MotionEvent.PointerProperties properties : heldProperties) {
				used |= properties.id == id;
			}
			if (!used) {
				return id;
			}
		}
	}

	public static KeyEvent createKeyEvent(int keyCode, int action) {
		long now = SystemClock.uptimeMillis();
		// Down time equals event time, so every key event stands alone.
		return new KeyEvent(now, now, action, keyCode, 0, 0, DEVICE_ID, 0, 0, InputDevice.SOURCE_KEYBOARD);
	}

	/**
	 * A joystick MOVE carrying the axis values of coords, as the pad itself would send it.
	 */
	public static MotionEvent createMoveEvent(MotionEvent.PointerCoords coords) {
		return event(SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
				new MotionEvent.PointerProperties[]{pointer(0, MotionEvent.TOOL_TYPE_UNKNOWN)},
				new MotionEvent.PointerCoords[]{coords}, InputDevice.SOURCE_JOYSTICK);
	}

	private static MotionEvent event(long downTime, int action, MotionEvent.PointerProperties[] properties,
			MotionEvent.PointerCoords[] coords, int source) {
		// Pointer count is the properties length, so coords must be at least that long; precision
		// 1, device id -2.
		return MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, properties.length, properties, coords,
				0, 0, 1, 1, DEVICE_ID, 0, source, 0);
	}

	private static MotionEvent.PointerProperties pointer(int id, int toolType) {
		MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
		properties.id = id;
		properties.toolType = toolType;
		return properties;
	}

	private static MotionEvent.PointerCoords touchAt(MotionEvent.PointerCoords coords, int x, int y) {
		coords.x = x;
		coords.y = y;
		coords.pressure = 1;
		coords.size = 1;
		return coords;
	}
}
