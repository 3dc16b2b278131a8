/*
 * Host stand-in start program (README: SDK test screens): the TV box that opens the SDK's test
 * screens. It starts the app as a box does, through its launcher (PTMainActivity, with the
 * update-disabled flag file, so no server is needed), with mounted storage and a /dev/input folder,
 * then opens test.TestActivity and plays keys, touches, button clicks and a gamepad typed on
 * standard input, following the activities they start and printing each screen.
 * Setting (system property): screens.debug=true puts the debug flag file "debugco" on external
 * storage first, so the launcher turns the debug output on and the test screens print what they
 * receive.
 */
package host;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import com.talsavia.ptsdk.activity.PTMainActivity;
import com.talsavia.ptsdk.core.input.TestDevices;
import com.talsavia.ptsdk.test.TestActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGameInput.class)
public class ScreensStart {
	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(ScreensStart.class);
		for (Failure f : result.getFailures()) {
			System.out.println(f.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		TestDevices.devInput(); // removed with the pad's files when the start ends
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File noUpdate = new File(Environment.getExternalStorageDirectory(), "ptsdkdisableupdate");
		File debug = new File(Environment.getExternalStorageDirectory(), "debugco");
		try {
			noUpdate.createNewFile();
			if (Boolean.getBoolean("screens.debug")) {
				debug.createNewFile();
			}
			Activity launcher = ScreenPrinter.build(PTMainActivity.class, null);
			launcher.startActivity(new Intent(launcher, TestActivity.class));
			new ScreenPrinter(launcher).loop();
		} finally {
			noUpdate.delete();
			debug.delete();
		}
	}
}
