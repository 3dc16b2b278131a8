package com.talsavia.ptsdk.core;

import android.app.Activity;
import android.os.Handler;

public class ToastHandler extends Handler {
	public ToastHandler(Activity activity) {
	}
}
