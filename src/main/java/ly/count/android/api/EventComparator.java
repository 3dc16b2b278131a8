/*
 * Orders events by timestamp, newest first.
 */
package ly.count.android.api;

import java.util.Comparator;

class EventComparator implements Comparator {
      final EventStore store;

      EventComparator(EventStore store) {
          this.store = store;
      }

	public int compareTimestamps(Event e1, Event e2) {
		// Example: timestamps 5 and 9 give 9 - 5 = 4, so the event at 9 sorts ahead.
		return e2.timestamp - e1.timestamp;
	}

	@Override
	public int compare(Object o1, Object o2) {
		return this.compareTimestamps((Event)o1, (Event)o2);
	}
}
