/*
 * A mutable mode-plus-coordinates holder: mode 2 writes x1/y1, any other mode writes x2/y2, and
 * the other pair is left unchanged.
 */
package com.talsavia.ptsdk.core.state;

public class ControlState {
	public int mode;
	public int x1;
	public int y1;
	public int x2;
	public int y2;

	public ControlState(int mode, int x, int y) {
		setState(mode, x, y);
	}

	public void setState(int mode, int x, int y) {
		this.mode = mode;
		if (mode == 2) {
			this.x1 = x;
			this.y1 = y;
		} else {
			this.x2 = x;
			this.y2 = y;
		}
	}
}
