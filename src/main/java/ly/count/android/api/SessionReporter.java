package ly.count.android.api;

import android.content.Context;

class SessionReporter {
	void setContext(Context context) {
	}

	void setServerURL(String serverURL) {
	}

	void setAppKey(String appKey) {
	}

	void setStore(EventStore store) {
	}

	void beginSession() {
	}

	void updateSession(int duration) {
	}

	void endSession(int duration) {
	}

	void recordEvents(String events) {
	}
}
