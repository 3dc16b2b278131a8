/*
 * A holder for one key or relative-motion event, built through two factories that set type 1 for
 * keys and type 2 for motion and zero the unused fields.
 */
package com.talsavia.ptsdk.core.state;

public class ControlEvent {
	public int type;
	public int action;
	public int code;
	public long timestamp;
	public float dx;
	public float dy;

	private ControlEvent(int type, int action, long timestamp, int code, float dx, float dy) {
		this.type = type;
		this.action = action;
		this.timestamp = timestamp;
		this.code = code;
		this.dx = dx;
		this.dy = dy;
	}

	public static ControlEvent ofKey(int keyCode, int action, long timestamp) {
		return new ControlEvent(1, action, timestamp, keyCode, 0.0f, 0.0f);
	}

	/**
	 * code stays 0 here; dx and dy carry the movement.
	 */
	public static ControlEvent ofMotion(int action, long timestamp, float dx, float dy) {
		return new ControlEvent(2, action, timestamp, 0, dx, dy);
	}
}
