package ly.count.android.api;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionManagerTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private AnalyticsFixture fixture;
	private SessionManager session;

	@Before
	public void setUp() throws Exception {
		fixture = new AnalyticsFixture();
		session = SessionManager.getInstance();
		// This key is the app_key that the requests must carry.
		session.init(context, "http://analytics.example", "key");
	}

	@After
	public void tearDown() throws Exception {
		fixture.stop();
	}

	/** Moves the last tick back by the given seconds, as if that much time had passed. */
	private void elapse(double seconds) throws Exception {
		Field last = SessionManager.class.getDeclaredField("lastTickTime");
		last.setAccessible(true);
		// lastTickTime is in seconds; moving it back makes the next tick or stop count that many
		// more seconds.
		last.setDouble(session, last.getDouble(session) - seconds);
	}

	@Test
	public void tenPendingEventsGoInOneRequestAndWaitInTheStoreUntilThen() throws Exception {
		// Nine events stay in the store and nothing is sent; the tenth sends all ten in one
		// request and empties the store.
		for (int i = 0; i < 9; i++) session.recordEvent("e" + i, Collections.singletonMap("n", "" + i), 1);
		assertEquals(9, new EventStore(context).events().length);
		assertEquals(0, fixture.server.received("/i").size());

		session.recordEvent("e9", null, 1);
		List<Map<String, String>> sent = fixture.requests(1);
		assertEquals(1, sent.size());
		JSONArray events = new JSONArray(sent.get(0).get("events"));
		assertEquals(10, events.length());
		assertEquals("key", sent.get(0).get("app_key"));
		assertEquals(0, new EventStore(context).events().length);
	}

	@Test
	public void sessionBeginsAndEndsAtDepthZeroAndCarriesTheDurationFraction() throws Exception {
		// Two starts and one stop leave the depth at 1: the session begins once and does not end
		// until the second stop.
		session.onStart();
		session.onStart();
		session.onStop();
		session.recordEvent("tick", null, 1);
		elapse(60.5);
		session.tick();
		session.recordEvent("end", null, 1);
		elapse(0.7);
		session.onStop();

		// Five requests in this order: begin, the 60 s tick, the "tick" event, the "end" event,
		// and the end of the session.
		List<Map<String, String>> sent = fixture.requests(5);
		assertEquals(5, sent.size());
		assertEquals("1", sent.get(0).get("begin_session"));
		assertEquals("Android", new JSONObject(sent.get(0).get("metrics")).getString("_os"));
		// Only whole seconds are sent: 60.5 s gives "60", and the 0.5 is kept for later.
		assertEquals("60", sent.get(1).get("session_duration"));
		assertEquals("tick", new JSONArray(sent.get(2).get("events")).getJSONObject(0).getString("key"));
		assertEquals("end", new JSONArray(sent.get(3).get("events")).getJSONObject(0).getString("key"));
		assertEquals("1", sent.get(4).get("end_session"));
		// The 0.7 s before the stop plus the 0.5 kept from the tick make 1.2 s, sent as "1".
		assertEquals("1", sent.get(4).get("session_duration"));
		assertEquals(DeviceUtils.getDeviceId(), sent.get(4).get("device_id"));
	}

	@Test
	public void storedEventsSurviveANewStoreNewestFirst() throws Exception {
		EventStore store = new EventStore(context);
		store.addEvent("old", Collections.singletonMap("from", "menu"), 2, 1.5);
		// Timestamps are whole seconds, as getInt below reads them, so the wait gives the two
		// events different times and a fixed newest-first order.
		Thread.sleep(1000);
		store.addEvent("new", null, 1, 0);

		// A new EventStore reads the same shared preferences, so the events outlive the store that
		// wrote them.
		List list = new EventStore(context).eventsList();
		Event newest = (Event) list.get(0), oldest = (Event) list.get(1);
		assertEquals("new", newest.key);
		assertEquals(Collections.singletonMap("from", "menu"), oldest.segmentation);
		assertEquals(2, oldest.count);
		JSONObject json = EventStore.toJSON(oldest);
		assertEquals(1.5, json.getDouble("sum"), 0);
		assertEquals(oldest.timestamp, json.getInt("timestamp"));
		assertEquals("menu", json.getJSONObject("segmentation").getString("from"));

		// Removing the oldest event leaves only "new" in storage.
		store.removeEvents(Collections.singletonList(oldest));
		assertEquals("new", new EventStore(context).events()[0].key);
		assertEquals(1, new EventStore(context).events().length);
	}
}
