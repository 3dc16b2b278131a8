/*
 * Tracks app sessions and sends their durations and queued events through a reporter. Start and
 * stop calls are counted: the session begins at the first start and ends when the count returns to
 * zero. In between, a timer reports elapsed time about once a minute. init must run before events
 * are recorded or a session ends, since it creates the event store and queue.
 */
package ly.count.android.api;

import android.content.Context;

import java.util.Map;
import java.util.Timer;

import org.OpenUDID.OpenUDID_manager;

public class SessionManager {

	private static SessionManager instance;

	public static SessionManager getInstance() {
		if(instance == null) {
			instance = new SessionManager();
		}

		return instance;
	}

	private SessionManager() {
		// First tick after 10 seconds, then every 60 seconds, on the timer's own thread.
		timer.schedule(new TickTask(this), 10000L, 60000L);
		inSession = false;
		totalDuration = 0.0D;
		sessionDepth = 0;
	}

	final synchronized void tick() {
		if(inSession) {
			double time = System.currentTimeMillis() / 1000.0D;
			totalDuration += time - lastTickTime;
			lastTickTime = time;
			// Only whole seconds are sent and the fraction is carried over. A leftover of 0.4 plus
			// 60.3 elapsed gives 60.7, so 60 is sent and 0.7 is kept.
			int currentDuration = (int)totalDuration;
			reporter.updateSession(currentDuration);
			totalDuration -= currentDuration;
			if(eventQueue.size() > 0) reporter.recordEvents(eventQueue.drainEncoded());
		}
	}

	public void init(Context context, String serverURL, String appKey) {
		OpenUDID_manager.sync(context);
		eventStore = new EventStore(context);
		reporter.setContext(context);
		reporter.setServerURL(serverURL);
		reporter.setAppKey(appKey);
		reporter.setStore(eventStore);
		eventQueue = new EventQueue(eventStore);
	}

	public void recordEvent(String key, Map segmentation, int count) {
		eventQueue.recordEvent(key, segmentation, count);
		// Sends the queue as soon as it holds 10 or more events, without waiting for the next
		// tick.
		if(eventQueue.size() >= 10) {
			reporter.recordEvents(eventQueue.drainEncoded());
		}

	}

	public void onStop() {
		--sessionDepth;
		if(sessionDepth == 0) {
			endSession();
		}

	}

	public synchronized void beginSession() {
		lastTickTime = System.currentTimeMillis() / 1000.0D;
		reporter.beginSession();
		inSession = true;
	}

	public synchronized void endSession() {
		if(eventQueue.size() > 0) {
			reporter.recordEvents(eventQueue.drainEncoded());
		}

		double time = System.currentTimeMillis() / 1000.0D;
		totalDuration += time - lastTickTime;
		// The final partial interval is added and its whole seconds go with the session end. The
		// fraction remains for the next session.
		int uDuration = (int)totalDuration;
		reporter.endSession(uDuration);
		totalDuration -= uDuration;
		inSession = false;
	}

	public void onStart() {
		++sessionDepth;
		if(sessionDepth == 1) {
			beginSession();
		}

	}
	private boolean inSession;
	private int sessionDepth;
	private double lastTickTime;
	private double totalDuration;
	private SessionReporter reporter = new SessionReporter();
	private EventStore eventStore;
	private EventQueue eventQueue;
	private Timer timer = new Timer();
}
