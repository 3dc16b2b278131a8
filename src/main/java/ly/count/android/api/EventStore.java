package ly.count.android.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class EventStore {
	public EventStore(Context context) {
	}

	public Event[] events() {
		return new Event[0];
	}

	public List eventsList() {
		return new ArrayList();
	}

	public void addEvent(String key, Map segmentation, int count, double sum) {
	}

	public void removeEvents(Collection events) {
	}

	public static JSONObject toJSON(Event event) {
		return new JSONObject();
	}
}
