/*
 * Carries either a single key/motion pair or arrays of them, tagged with a type. Each constructor
 * fills one form and leaves the fields of the other at null.
 */
package com.talsavia.ptsdk.core.state;

import android.view.KeyEvent;
import android.view.MotionEvent;

public class InputEventBatch {
	public int type;
	public KeyEvent keyEvent;
	public MotionEvent motionEvent;
	public KeyEvent[] keyEvents;
	public MotionEvent[] motionEvents;

	public InputEventBatch(int type, MotionEvent motionEvent, KeyEvent keyEvent) {
		this.type = type;
		this.motionEvent = motionEvent;
		this.keyEvent = keyEvent;
	}

	public InputEventBatch(int type, MotionEvent[] motionEvents, KeyEvent[] keyEvents) {
		this.type = type;
		this.motionEvents = motionEvents;
		this.keyEvents = keyEvents;
	}
}
