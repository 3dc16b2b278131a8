package com.talsavia.ptsdk.analytics;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.FileObserver;
import android.view.KeyEvent;
import android.view.View;

import com.talsavia.ptsdk.activity.GrapeBaseActivity;
import com.talsavia.ptsdk.activity.PTMainActivity;
import com.talsavia.ptsdk.core.input.InputDeviceManager;
import com.talsavia.ptsdk.core.state.GlobalData;
import com.talsavia.ptsdk.menu.MenuController;
import com.talsavia.ptsdk.menu.MenuCursorTest;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import ly.count.android.api.AnalyticsFixture;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StatisticsReporterTest {
	private AnalyticsFixture fixture;

	@Before
	public void setUp() throws Exception {
		fixture = new AnalyticsFixture();
		// initialized is static, so it is reset in setUp and tearDown to keep one test's analytics
		// start out of another.
		setInitialized(false);
		MenuCursorTest.reset();
	}

	@After
	public void tearDown() throws Exception {
		fixture.stop();
		setInitialized(false);
	}

	private static void setInitialized(boolean value) throws Exception {
		Field f = StatisticsReporter.class.getDeclaredField("initialized");
		f.setAccessible(true);
		f.set(null, value);
	}

	/** The events of the first n requests as key{segmentation}, sorted. */
	private List<String> sentEvents(int n) throws Exception {
		List<String> out = new ArrayList<>();
		// Only the first n requests are read, even if more have arrived.
		for (Map<String, String> request : fixture.requests(n).subList(0, n)) {
			JSONArray events = new JSONArray(request.getOrDefault("events", "[]"));
			for (int i = 0; i < events.length(); i++) {
				JSONObject seg = events.getJSONObject(i).getJSONObject("segmentation");
				Map<String, String> map = new TreeMap<>();
				// A TreeMap puts the segmentation keys in a fixed order, so the strings compare.
				for (Iterator<String> k = seg.keys(); k.hasNext(); ) {
					String name = k.next();
					map.put(name, seg.getString(name));
				}
				out.add(events.getJSONObject(i).getString("key") + map);
			}
		}
		Collections.sort(out);
		return out;
	}

	private static List<String> sorted(String... events) {
		Arrays.sort(events);
		return Arrays.asList(events);
	}

	@Test
	public void launcherAndGameStartsGoWhenTheGameScreenStarts() throws Exception {
		// The launcher start (no extra) and the ptgame start are held until the game screen
		// starts.
		Robolectric.buildActivity(PTMainActivity.class).create();
		Intent game = new Intent(RuntimeEnvironment.getApplication(), PTMainActivity.class).putExtra("ptgame", 1);
		Robolectric.buildActivity(PTMainActivity.class, game).create();
		Robolectric.buildActivity(GrapeBaseActivity.class).create().start();

		List<Map<String, String>> sent = fixture.requests(3);
		assertEquals("1", sent.get(0).get("begin_session"));
		assertEquals("ptsdk", sent.get(0).get("app_key"));
		// Both start events arrive within the first two requests; the third ends the session.
		assertEquals(sorted("start{from=launcher, pads=0}", "start{from=ptgame, pads=0}"), sentEvents(2));
		assertEquals("1", sent.get(2).get("end_session"));
	}

	@Test
	public void gamepadAddAndRemoveAreCounted() throws Exception {
		// Analytics is started on a plain activity, so reporting is on without the launcher.
		StatisticsReporter.initAnalytics(Robolectric.buildActivity(Activity.class).get());
		ActivityController<GrapeBaseActivity> screen = Robolectric.buildActivity(GrapeBaseActivity.class).setup();
		InputDeviceManager.getInstance().onEvent(FileObserver.CREATE, "event7");
		InputDeviceManager.getInstance().onEvent(FileObserver.DELETE, "event7");
		screen.pause().stop();

		assertEquals(sorted("gamepad{action=add, pads=0}", "gamepad{action=remove, pads=0}"), sentEvents(4));
	}

	@Test
	public void menuOnHelpSetupOffAndExitAreCounted() throws Exception {
		StatisticsReporter.initAnalytics(Robolectric.buildActivity(Activity.class).get());
		ActivityController<GrapeBaseActivity> screen = Robolectric.buildActivity(GrapeBaseActivity.class).setup();
		openMenu(screen);
		// Each Enter picks an item and the Back after it leaves that item. The last Back closes
		// the menu.
		press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_ENTER,
				KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_ENTER,
				KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_BACK);
		openMenu(screen);
		press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_ENTER);
		// Clears what the exit item left queued on the toast handler before the screen stops.
		GlobalData.toastHandler.removeCallbacksAndMessages(null);
		screen.pause().stop();

		assertEquals(sorted("menu{action=on}", "menu{action=setup}", "menu{action=help}", "menu{action=off}",
				"menu{action=on}", "exit{from=menu}"), sentEvents(4));
	}

	@Test
	public void aGameScreenWithoutTheLauncherReportsNothing() throws Exception {
		ActivityController<GrapeBaseActivity> screen = Robolectric.buildActivity(GrapeBaseActivity.class).setup();
		openMenu(screen);
		screen.pause().stop();
		// With neither initAnalytics nor the launcher, nothing at all is sent.
		assertEquals(0, fixture.server.received().size());
	}

	private static void openMenu(ActivityController<GrapeBaseActivity> screen) {
		screen.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		shadowOf(getMainLooper()).idle();
	}

	/** Keys on the open menu view, drawn before each key as the screen would. */
	private static void press(int... keys) throws Exception {
		Field f = MenuController.class.getDeclaredField("menuView");
		f.setAccessible(true);
		View menu = (View) f.get(MenuController.getInstance());
		for (int key : keys) {
			menu.draw(new Canvas(Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888)));
			menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
			menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
			shadowOf(getMainLooper()).idle();
		}
	}
}
