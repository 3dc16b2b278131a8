/*
 * Host stand-in for the OpenUDID library (org.OpenUDID), which no package registry serves.
 * Only the member the code calls: sync(Context) makes sure the device has an OpenUDID, taken
 * from the Android ID or, without one, a random 64-bit hex value, kept in SharedPreferences.
 */
package org.OpenUDID;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.math.BigInteger;
import java.security.SecureRandom;

public class OpenUDID_manager {
	public static void sync(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("openudid_prefs", Context.MODE_PRIVATE);
		// Unlike OpenUDID, which asks other apps for theirs, this stub never does.
		if (prefs.getString("openudid", null) == null) {
			String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (id == null) {
				id = new BigInteger(64, new SecureRandom()).toString(16);
			}
			prefs.edit().putString("openudid", id).commit();
		}
	}
}
