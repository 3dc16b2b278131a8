/*
 * Wraps the event store with a lock on the queue itself, so recording, counting and draining do
 * not interleave. Draining turns the stored events into a JSON array, removes exactly those events
 * and returns the array URL-encoded.
 */
package ly.count.android.api;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

class EventQueue {
	private EventStore store;

	public EventQueue(EventStore store) {
		this.store = store;
	}

	public int size() {
		synchronized (this) {
			return store.events().length;
		}
	}

	public void recordEvent(String key, Map segmentation, int count,
			double sum) {
		synchronized (this) {
			store.addEvent(key, segmentation, count, sum);
		}
	}

	public void recordEvent(String key, Map segmentation, int count) {
		recordEvent(key, segmentation, count, 0.0);
	}

	public String drainEncoded() {
		String output;
		synchronized (this) {
			List events = store.eventsList();
			JSONArray jsonEvents = new JSONArray();
			Iterator iterator = events.iterator();

			while (iterator.hasNext()) {
				Event event = (Event) iterator.next();
				jsonEvents.put(EventStore.toJSON(event));
			}

			output = jsonEvents.toString();
			// Removes only the events just listed and encoded, rather than clearing the store.
			store.removeEvents(events);
		}

		try {
			return URLEncoder.encode(output, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// If UTF-8 is unsupported, the raw JSON is returned unencoded.
			return output;
		}
	}
}
