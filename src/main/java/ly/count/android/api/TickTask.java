/*
 * Timer task that hands each scheduled run to the session manager's tick.
 */
package ly.count.android.api;

import java.util.TimerTask;

class TickTask extends TimerTask {
	final SessionManager session;

	TickTask(SessionManager session) {
		this.session = session;
	}

	@Override 
	public void run() {
		session.tick();
	}
}
