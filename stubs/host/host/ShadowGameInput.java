/*
 * Host stand-in: the game's native engine is not here, so this shadow of android.app.Activity
 * notes each key and touch that an activity passes on to the game after the SDK's translation
 * (device id -2, as Activity.dispatchKeyEvent and dispatchTouchEvent receive them), then lets the
 * real dispatch run. ScreenPrinter prints what it noted as "game got: ..." lines.
 */
package host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(Activity.class)
public class ShadowGameInput extends ShadowActivity {
	private static final List<String> received = new ArrayList<>();
	private static final String[] TOUCH_ACTIONS = {"down", "up", "move", "cancel", "outside", "pointer down", "pointer up"};

	@RealObject
	private Activity realActivity;

	@Implementation
	protected boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getDeviceId() == -2) {
			note("key " + event.getKeyCode() + (event.getAction() == KeyEvent.ACTION_DOWN ? " down" : " up"));
		}
		return reflector(ActivityReflector.class, realActivity).dispatchKeyEvent(event);
	}

	@Implementation
	protected boolean dispatchTouchEvent(MotionEvent event) {
		if (event.getDeviceId() == -2) {
			int i = event.getActionIndex(), action = event.getActionMasked();
			note("touch " + (action < TOUCH_ACTIONS.length ? TOUCH_ACTIONS[action] : String.valueOf(action)) + " "
					+ (int) event.getX(i) + "," + (int) event.getY(i) + " (" + event.getPointerCount()
					+ (event.getPointerCount() == 1 ? " pointer)" : " pointers)"));
		}
		return reflector(ActivityReflector.class, realActivity).dispatchTouchEvent(event);
	}

	private static void note(String line) {
		synchronized (received) {
			received.add(line);
		}
	}

	/** What reached the game since the last call. */
	static List<String> takeReceived() {
		synchronized (received) {
			List<String> lines = new ArrayList<>(received);
			received.clear();
			return lines;
		}
	}

	@ForType(Activity.class)
	interface ActivityReflector {
		@Direct
		boolean dispatchKeyEvent(KeyEvent event);

		@Direct
		boolean dispatchTouchEvent(MotionEvent event);
	}
}
