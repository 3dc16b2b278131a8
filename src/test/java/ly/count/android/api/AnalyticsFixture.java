package ly.count.android.api;

import android.app.Activity;

import com.talsavia.ptsdk.analytics.StatisticsReporter;
import com.talsavia.ptsdk.core.state.GlobalData;

import host.StandInServer;

import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** A fresh SessionManager and EventStore, with the stand-in server as the analytics host. */
public class AnalyticsFixture {
	public final StandInServer server = new StandInServer();

	public AnalyticsFixture() throws Exception {
		reset();
		server.useAsProxy();
		GlobalData.currentActivity = Robolectric.buildActivity(Activity.class).get();
	}

	public void stop() throws Exception {
		server.stop();
		reset();
	}

	/** No SessionManager (its timer stopped), no stored events, StatisticsReporter not initialized. */
	public static void reset() throws Exception {
		Field on = StatisticsReporter.class.getDeclaredField("initialized");
		on.setAccessible(true);
		on.set(null, false);
		Field instance = SessionManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		Field timer = SessionManager.class.getDeclaredField("timer");
		timer.setAccessible(true);
		// A Timer's thread runs until it is cancelled, so the old instance is stopped before it is
		// dropped; otherwise it could keep sending into the next test.
		if (instance.get(null) != null) ((Timer) timer.get(instance.get(null))).cancel();
		instance.set(null, null);
		// commit() writes before returning, so the store is already empty for the next test.
		RuntimeEnvironment.getApplication().getSharedPreferences("ly.count.android.api.EventStore", 0)
				.edit().clear().commit();
	}

	/** Waits up to 10 s for n analytics requests; gives each one's decoded query parameters. */
	public List<Map<String, String>> requests(int n) throws Exception {
		// 10 s in nanoseconds; nanoTime is used because it does not jump with the wall clock.
		long end = System.nanoTime() + 10_000_000_000L;
		while (server.received("/i").size() < n && System.nanoTime() < end) Thread.sleep(20);
		List<Map<String, String>> all = new ArrayList<>();
		for (StandInServer.Request r : server.received("/i")) {
			Map<String, String> params = new HashMap<>();
			for (String p : r.uri.getRawQuery().split("&")) {
				// Limit 2 keeps any '=' inside a value as part of that value.
				String[] kv = p.split("=", 2);
				params.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
			}
			all.add(params);
		}
		return all;
	}
}
