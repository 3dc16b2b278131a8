/*
 * Host stand-in start program (README: SDK test screens): the TV box that opens the SDK's test
 * screens. Starts test.TestActivity under Robolectric with a /dev/input folder, then plays keys,
 * touches and button clicks typed on standard input, following the activities they start and
 * printing each screen.
 */
package host;

import com.talsavia.ptsdk.test.TestActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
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
		File devInput = new File("/dev/input");
		boolean madeDevInput = !devInput.exists() && devInput.mkdirs();
		try {
			new ScreenPrinter(ScreenPrinter.build(TestActivity.class, null)).loop();
		} finally {
			if (madeDevInput) {
				devInput.delete();
			}
		}
	}
}
