/*
 * Host stand-in: the TV box's screen and remote, for the start programs. Prints what the current
 * activity shows (views and their texts, images by asset, file or resource name where known,
 * toasts, started intents), plays typed keys, touches and clicks into it, and plays the host's
 * part for started intents (builds the activity an intent names inside this app).
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class ScreenPrinter {
	private final Application app = RuntimeEnvironment.getApplication();
	private Activity activity;
	private int toasts = 0;

	public ScreenPrinter(Activity first) {
		activity = first;
	}

	/** Reads commands from standard input until "quit" or its end, printing the screen after each. */
	public void loop() throws Exception {
		settle(300);
		print();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		System.out.println("commands: key <code> | touch <x> <y> | click <id-or-text> | wait <ms> | quit");
		while ((line = in.readLine()) != null) {
			String[] w = line.trim().split("\\s+", 2);
			if (w[0].equals("quit")) {
				break;
			}
			try {
				if (w[0].equals("key")) {
					int code = Integer.parseInt(w[1].trim());
					activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
					activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
				} else if (w[0].equals("touch")) {
					String[] xy = w[1].trim().split("\\s+");
					float x = Float.parseFloat(xy[0]), y = Float.parseFloat(xy[1]);
					long t = SystemClock.uptimeMillis();
					activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
					activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
				} else if (w[0].equals("click")) {
					View v = find(activity.getWindow().getDecorView(), w[1].trim());
					System.out.println(v == null ? "no view " + w[1] : "clicked: " + v.performClick());
				} else if (w[0].equals("wait")) {
					settle(Long.parseLong(w[1].trim()));
				} else if (!w[0].isEmpty()) {
					System.out.println("unknown command: " + line);
					continue;
				}
			} catch (RuntimeException e) {
				System.out.println("error: " + e);
			}
			settle(300);
			print();
		}
	}

	/**
	 * Creates, starts and resumes the activity with no frames (an endless animation, the
	 * launcher's spinner, would keep the paused main looper busy forever) and not made visible
	 * (without frames a view root's pending traversal would hold back every message).
	 */
	public static Activity build(Class<? extends Activity> cls, Intent intent) {
		ShadowChoreographer.setPaused(true);
		return Robolectric.buildActivity(cls, intent).create().start().resume().get();
	}

	/** Lets the clock run ms (posted tasks), giving background threads real time to answer. */
	private void settle(long ms) throws InterruptedException {
		for (long done = 0; done < ms; done += 50) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		}
	}

	public void print() throws Exception {
		System.out.println("=== " + activity.getClass().getName() + (activity.isFinishing() ? " (finishing)" : ""));
		print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "  ");
		for (; toasts < ShadowToast.shownToastCount(); toasts++) {
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
		for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null;) {
			System.out.println("started intent: " + intent + (intent.getData() != null ? " data=" + intent.getData() : ""));
			ResolveInfo target = app.getPackageManager().resolveActivity(intent, 0);
			if (target != null && target.activityInfo.packageName.equals(app.getPackageName())) {
				Class<? extends Activity> cls = Class.forName(target.activityInfo.name).asSubclass(Activity.class);
				activity = build(cls, intent);
				settle(300);
				print();
				return;
			}
		}
	}

	private void print(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		StringBuilder line = new StringBuilder(indent).append(v.getClass().getSimpleName());
		if (v.getId() > 0) {
			line.append(" #").append(v.getId() >>> 24 != 0 ? v.getResources().getResourceEntryName(v.getId()) : String.valueOf(v.getId()));
		}
		if (v instanceof TextView) {
			line.append(" \"").append(((TextView) v).getText()).append('"');
		}
		if (v instanceof ImageView && ((ImageView) v).getDrawable() != null) {
			line.append(" image=").append(describe(((ImageView) v).getDrawable()));
		}
		if (v.getBackground() instanceof BitmapDrawable) {
			line.append(" background=").append(describe(v.getBackground()));
		} else if (v.getBackground() instanceof ColorDrawable) {
			line.append(String.format(" color=#%08x", ((ColorDrawable) v.getBackground()).getColor()));
		}
		if (v.isFocused()) {
			line.append(" (focused)");
		}
		System.out.println(line);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			print(((ViewGroup) v).getChildAt(i), indent + "  ");
		}
	}

	/** The asset, file or resource an image was decoded from, where Robolectric kept it. */
	private String describe(Drawable d) {
		if (!(d instanceof BitmapDrawable) || ((BitmapDrawable) d).getBitmap() == null) {
			return d.getClass().getSimpleName();
		}
		Bitmap bm = ((BitmapDrawable) d).getBitmap();
		String size = bm.getWidth() + "x" + bm.getHeight();
		if (shadowOf(bm).getCreatedFromPath() != null) {
			return shadowOf(bm).getCreatedFromPath() + " " + size;
		}
		if (shadowOf(bm).getCreatedFromResId() > 0) {
			return app.getResources().getResourceEntryName(shadowOf(bm).getCreatedFromResId()) + " " + size;
		}
		Object stream = shadowOf(bm).getCreatedFromStream();
		try {
			Field ptr = stream.getClass().getDeclaredField("mAssetNativePtr");
			ptr.setAccessible(true);
			String asset = String.valueOf(org.robolectric.res.android.Registries.NATIVE_ASSET_REGISTRY.getNativeObject(ptr.getLong(stream)));
			return asset.substring(asset.indexOf("zipEntry=") + 9, asset.indexOf('}')) + " " + size;
		} catch (Exception | Error e) {
			return (stream instanceof java.io.FileInputStream ? "file " : "image ") + size;
		}
	}

	private static View find(View v, String idOrText) {
		if (v.getId() != View.NO_ID && v.getId() >>> 24 != 0 && v.getResources().getResourceEntryName(v.getId()).equals(idOrText)) {
			return v;
		}
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(idOrText)) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), idOrText);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
