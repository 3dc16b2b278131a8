package com.talsavia.ptsdk.core;

import android.view.KeyEvent;
import android.view.MotionEvent;

public class InputEventBuilder {
	public static MotionEvent createMotionEvent(int x, int y, int action) {
		return null;
	}

	public static MotionEvent[] buildEvents(int code, int x, int y, int action) {
		return new MotionEvent[0];
	}

	public static KeyEvent createKeyEvent(int keyCode, int action) {
		return null;
	}

	public static MotionEvent createMoveEvent(MotionEvent.PointerCoords coords) {
		return null;
	}
}
