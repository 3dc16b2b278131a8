/*
 * Host stand-in: the TV box's screen, remote and gamepad, for the start programs. Prints what the
 * current activity shows (views and their texts, images by asset, file or resource name where
 * known), what reached the game after the SDK's translation, the app's other windows (cursor,
 * menu, key tips, dialogs), toasts and started intents. Plays typed keys, touches and clicks into
 * it, and a gamepad (StandInPad) that is plugged in, unplugged, pressed and moved. Keys go to the
 * top focusable window, as on a box. Plays the host's part for started intents (builds the
 * activity an intent names inside this app).
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

public class ScreenPrinter {
	private final Application app = RuntimeEnvironment.getApplication();
	private Activity activity;
	private final StandInPad pad = new StandInPad();
	private int toasts = 0;

	public ScreenPrinter(Activity first) {
		activity = first;
	}

	/** Reads commands from standard input until "quit" or its end, printing the screen after each. */
	public void loop() throws Exception {
		settle(300);
		print();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		System.out.println("commands: key <code> | touch <x> <y> | click <id-or-text> | wait <ms> | pad plug [name]"
				+ " | pad unplug | pad key <code> | pad axis <AXIS>=<value> ... | quit");
		try {
			commands(in);
		} finally {
			pad.removeAll();
		}
	}

	private void commands(BufferedReader in) throws Exception {
		String line;
		while ((line = in.readLine()) != null) {
			String[] w = line.trim().split("\\s+", 2);
			if (w[0].equals("quit")) {
				break;
			}
			try {
				if (w[0].equals("key")) {
					int code = Integer.parseInt(w[1].trim());
					sendKeys(new KeyEvent(KeyEvent.ACTION_DOWN, code), new KeyEvent(KeyEvent.ACTION_UP, code));
				} else if (w[0].equals("pad")) {
					String[] p = w[1].trim().split("\\s+", 2);
					if (p[0].equals("plug")) {
						System.out.println("plugged in: " + pad.plug(p.length > 1 ? p[1].trim() : null));
					} else if (p[0].equals("unplug")) {
						pad.unplug();
					} else if (p[0].equals("key")) {
						sendKeys(pad.key(Integer.parseInt(p[1].trim())));
					} else if (p[0].equals("axis")) {
						activity.dispatchGenericMotionEvent(pad.axes(p[1].trim().split("\\s+")));
					} else {
						System.out.println("unknown command: " + line);
						continue;
					}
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
	 * Keys go where a box sends them: to the top focusable window of the app (the SDK's menu
	 * while it shows), else to the activity.
	 */
	private void sendKeys(KeyEvent... events) {
		View target = null;
		for (View v : windows()) {
			if ((attrs(v).flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0) {
				target = v;
			}
		}
		for (KeyEvent e : events) {
			if (target != null) {
				target.dispatchKeyEvent(e);
			} else {
				activity.dispatchKeyEvent(e);
			}
		}
	}

	/** The app's windows other than its activities, oldest first: the cursor, menu, key tips, dialogs. */
	private List<View> windows() {
		ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(WindowManager.class));
		List<View> views = new ArrayList<>();
		for (View v : wm.getViews()) {
			if (attrs(v).type != WindowManager.LayoutParams.TYPE_BASE_APPLICATION) {
				views.add(v);
			}
		}
		return views;
	}

	/** A window's type, flags and position as the window manager holds them (its own copy of the params). */
	private static WindowManager.LayoutParams attrs(View v) {
		return v.getViewRootImpl().mWindowAttributes;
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

	/** Lets the clock run ms (posted tasks), giving background threads the same real time to answer. */
	private void settle(long ms) throws InterruptedException {
		for (long done = 0; done < ms; done += 50) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		}
	}

	public void print() throws Exception {
		System.out.println("=== " + activity.getClass().getName() + (activity.isFinishing() ? " (finishing)" : ""));
		print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "  ");
		for (String got : ShadowGameInput.takeReceived()) {
			System.out.println("game got: " + got);
		}
		for (View v : windows()) {
			WindowManager.LayoutParams lp = attrs(v);
			System.out.println("window (type " + lp.type + ((lp.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0
					? ", focusable" : "") + ") at " + lp.x + "," + lp.y + ":");
			print(v, "  ");
		}
		List<Toast> shown = shadowOf(app).getShownToasts();
		for (; toasts < shown.size(); toasts++) {
			Toast toast = shown.get(toasts);
			View own = toast.getView();
			System.out.println("toast: " + (own != null ? texts(own) : ReflectionHelpers.getField(Shadow.extract(toast), "text")));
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
		if (!(v instanceof ViewGroup || v instanceof TextView || v instanceof ImageView) && !v.getClass().getName().startsWith("android.")) {
			for (String drawn : drawn(v)) {
				System.out.println(indent + "  " + drawn);
			}
		}
	}

	/**
	 * What a view that draws itself (the SDK's menu) puts on screen in one frame, in its own
	 * coordinates: its filled rectangles, texts and images.
	 */
	private List<String> drawn(View v) {
		List<String> items = new ArrayList<>();
		// Records instead of painting: these three calls add a line to items and leave the 1x1
		// bitmap untouched, unlike Canvas, which draws them; any other draw call still goes to the
		// bitmap and is not listed.
		Canvas recorder = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawRect(float left, float top, float right, float bottom, Paint paint) {
				items.add(String.format("rect %d,%d-%d,%d #%06x", (int) left, (int) top, (int) right, (int) bottom,
						paint.getColor() & 0xffffff));
			}

			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				items.add("text \"" + text + "\" at " + (int) x + "," + (int) y);
			}

			@Override
			public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
				items.add("image=" + describe(bitmap) + " at " + (int) left + "," + (int) top);
			}
		};
		v.draw(recorder);
		return items;
	}

	/** The texts of a view and the views inside it. */
	private static String texts(View v) {
		StringBuilder all = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() : "");
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			all.append(texts(((ViewGroup) v).getChildAt(i)));
		}
		return all.toString();
	}

	/** The asset, file or resource an image was decoded from, where Robolectric kept it. */
	private String describe(Drawable d) {
		if (!(d instanceof BitmapDrawable) || ((BitmapDrawable) d).getBitmap() == null) {
			return d.getClass().getSimpleName();
		}
		return describe(((BitmapDrawable) d).getBitmap());
	}

	private String describe(Bitmap bm) {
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
			String asset = packagedImage(bm);
			return (asset != null ? asset + " " : stream instanceof java.io.FileInputStream ? "file " : "image ") + size;
		}
	}

	private Map<Bitmap, String> packaged;

	/** A closed asset stream no longer names its asset: the image is matched against the packaged ones. */
	private String packagedImage(Bitmap bm) {
		if (packaged == null) {
			packaged = new LinkedHashMap<>();
			collect("ptsdk");
		}
		for (Map.Entry<Bitmap, String> e : packaged.entrySet()) {
			if (e.getKey().sameAs(bm)) {
				return e.getValue();
			}
		}
		return null;
	}

	private void collect(String dir) {
		try {
			for (String name : app.getAssets().list(dir)) {
				String path = dir + "/" + name;
				if (app.getAssets().list(path).length > 0) {
					collect(path);
				} else if (name.endsWith(".p")) {
					try (java.io.InputStream in = app.getAssets().open(path)) {
						packaged.put(android.graphics.BitmapFactory.decodeStream(in), "assets/" + path);
					}
				}
			}
		} catch (java.io.IOException e) {
			// an unreadable folder names nothing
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
