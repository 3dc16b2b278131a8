package com.talsavia.ptsdk.core;

import com.talsavia.ptsdk.core.input.MouseCursor;
import com.talsavia.ptsdk.core.state.ControlState;
import com.talsavia.ptsdk.utils.SleepUtils;

/**
 * Cursor poller started by SdkManager.startSession. While running it moves the manager's active
 * cursor by the offsets MouseProcessor writes into the shared ControlState (x2, y2), so a stick
 * held to one side keeps the cursor moving.
 */
class MouseThread extends Thread {
	private final SdkManager manager;
	private final ControlState state;
	/**
	 * Volatile so requestStop from another thread ends the loop.
	 */
	private volatile boolean running = true;

	MouseThread(SdkManager manager, ControlState state) {
		this.manager = manager;
		this.state = state;
	}

	@Override
	public void run() {
		while (running) {
			// Read once per pass, so a cursor replaced meanwhile is not used halfway.
			MouseCursor cursor = manager.activeCursor;
			if (cursor != null && (state.x2 != 0 || state.y2 != 0)) {
				cursor.moveCursor(state.x2, state.y2);
			}
			// At most about 50 moves a second; also bounds how long requestStop takes to end the
			// loop.
			SleepUtils.sleep(20);
		}
	}

	void requestStop() {
		running = false;
	}
}
