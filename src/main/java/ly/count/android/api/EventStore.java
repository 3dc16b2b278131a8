package ly.count.android.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pending events, kept in the app's SharedPreferences as one JSON array so they survive a
 * restart; written with commit() so an event recorded just before System.exit is not lost.
 */
public class EventStore {
	private static final String PREFS = "ly.count.android.api.EventStore";
	private static final String EVENTS = "EVENTS";
	private final SharedPreferences preferences;

	public EventStore(Context context) {
		preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public Event[] events() {
		List list = read();
		return (Event[]) list.toArray(new Event[list.size()]);
	}

	/** Newest first, as EventComparator orders them. */
	public List eventsList() {
		List list = read();
		Collections.sort(list, new EventComparator(this));
		return list;
	}

	public void addEvent(String key, Map segmentation, int count, double sum) {
		Event event = new Event();
		event.key = key;
		event.segmentation = segmentation;
		event.count = count;
		event.sum = sum;
		// Seconds since the epoch, truncated to int.
		event.timestamp = (int) (System.currentTimeMillis() / 1000L);
		// Each add reads and rewrites the whole stored array, so its cost grows with the number of
		// pending events.
		List list = read();
		list.add(event);
		write(list);
	}

	public void removeEvents(Collection events) {
		List list = read();
		// Written back only when removeAll changed the list.
		if (list.removeAll(events)) {
			write(list);
		}
	}

	public static JSONObject toJSON(Event event) {
		JSONObject json = new JSONObject();
		try {
			json.put("key", event.key);
			json.put("count", event.count);
			json.put("sum", event.sum);
			json.put("timestamp", event.timestamp);
			if (event.segmentation != null) {
				json.put("segmentation", new JSONObject(event.segmentation));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	private static Event fromJSON(JSONObject json) throws JSONException {
		Event event = new Event();
		event.key = json.getString("key");
		event.count = json.getInt("count");
		event.sum = json.getDouble("sum");
		event.timestamp = json.getInt("timestamp");
		JSONObject segmentation = json.optJSONObject("segmentation");
		if (segmentation != null) {
			Map map = new HashMap();
			Iterator keys = segmentation.keys();
			while (keys.hasNext()) {
				String name = (String) keys.next();
				// Segmentation values come back as strings whatever type was stored.
				map.put(name, segmentation.getString(name));
			}
			event.segmentation = map;
		}
		return event;
	}

	private List read() {
		List list = new ArrayList();
		try {
			// Nothing stored yet reads as an empty array.
			JSONArray array = new JSONArray(preferences.getString(EVENTS, "[]"));
			for (int i = 0; i < array.length(); i++) {
				list.add(fromJSON(array.getJSONObject(i)));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	private void write(List list) {
		JSONArray array = new JSONArray();
		for (int i = 0; i < list.size(); i++) {
			array.put(toJSON((Event) list.get(i)));
		}
		preferences.edit().putString(EVENTS, array.toString()).commit();
	}
}
