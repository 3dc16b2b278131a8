/*
 * Holds one recorded event: a key, an optional segmentation map, a count, a sum and a timestamp,
 * all zero or null until set.
 */
package ly.count.android.api;

import java.util.Map;

class Event {
	public String key;
	public Map segmentation;
	public int count;
	public double sum;
	public int timestamp;
	public Event() {
		key = null;
		segmentation = null;
		count = 0;
		sum = 0.0D;
		timestamp = 0;
	}

	/**
	 * Events are equal when key, timestamp and segmentation match. Count and sum are ignored, and
	 * a null key or map matches only null.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == null) return false;
		if (!(o instanceof Event)) return false;
		Event e = (Event)o;

		boolean keyEquals = key == null? e.key == null : key.equals(e.key);
		boolean timeEquals = timestamp == e.timestamp;
		boolean segEquals = segmentation == null? e.segmentation == null : segmentation.equals(e.segmentation);

		return keyEquals && timeEquals && segEquals;
	}
}
