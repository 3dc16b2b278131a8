package com.talsavia.ptsdk.core;

import com.talsavia.ptsdk.core.state.ControlState;

class MouseThread extends Thread {
	MouseThread(SdkManager manager, ControlState state) {
	}

	void requestStop() {
	}
}
