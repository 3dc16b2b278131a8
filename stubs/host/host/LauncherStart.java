/*
 * Host stand-in start program (README: launcher): the TV box that runs the APK's launcher.
 * Starts PTMainActivity under Robolectric with the StandInServer as the update, APK, resource
 * and analytics servers, gives the device what a box has (mounted storage with free space, a
 * /dev/input folder), then plays keys, touches and a gamepad typed on standard input, printing the
 * screen after each; when the launcher starts the game it builds the activity the intent names.
 * Settings (system properties): launcher.version (the server's release version, default 2: an
 * update is offered; 1: none), launcher.apk (the APK file to serve), launcher.pack (a resource
 * pack zip file to serve), launcher.noupdate (create the update-disabled flag file).
 */
package host;

import android.os.Environment;

import com.talsavia.ptsdk.activity.PTMainActivity;
import com.talsavia.ptsdk.activity.PTMainActivityTest;
import com.talsavia.ptsdk.core.input.TestDevices;
import com.talsavia.ptsdk.net.HttpClientProvider;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGameInput.class)
public class LauncherStart {
	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(LauncherStart.class);
		for (Failure f : result.getFailures()) {
			System.out.println(f.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		StandInServer server = new StandInServer();
		TestDevices.devInput(); // removed with the pad's files when the start ends
		File flag = new File(Environment.getExternalStorageDirectory(), "ptsdkdisableupdate");
		File data = new File("/data"); // the resource pack goes to /data/data/<package>/ptsdk
		boolean hadData = data.exists();
		try {
			server.useAsProxy();
			HttpClientProvider.getClient().setProxy("127.0.0.1", server.port());
			byte[] apk = new byte[300_000];
			Arrays.fill(apk, (byte) 7);
			if (System.getProperty("launcher.apk") != null) {
				apk = Files.readAllBytes(new File(System.getProperty("launcher.apk")).toPath());
			}
			server.release(Integer.getInteger("launcher.version", 2), 1, apk);
			if (System.getProperty("launcher.pack") != null) {
				server.serveFile("/resource/layouting/", new File(System.getProperty("launcher.pack")), "application/octet-stream");
			}
			if (Boolean.getBoolean("launcher.noupdate")) {
				flag.createNewFile();
			}
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100_000, 100_000, 100_000);
			ScreenPrinter screen = new ScreenPrinter(ScreenPrinter.build(PTMainActivity.class, null));
			screen.loop();
			for (StandInServer.Request r : server.received()) {
				System.out.println("server received: " + r);
			}
		} finally {
			server.stop();
			flag.delete();
			if (!hadData) {
				PTMainActivityTest.delete(data);
			}
		}
	}
}
