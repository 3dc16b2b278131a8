package org.OpenUDID;

import android.content.Context;

public class OpenUDID_manager {
	public static void sync(Context context) {
	}
}
