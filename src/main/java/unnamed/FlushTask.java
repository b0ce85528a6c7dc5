/*
 * Timer task that calls flush on its Refreshable target each run, doing nothing when the target is
 * null.
 */
package unnamed;

import java.util.TimerTask;

public final class FlushTask extends TimerTask {

	private Refreshable target = null;

	public FlushTask(Refreshable target) {
		this.target = target;
	}

	public final void run() {
		if (target != null) {
			target.flush();
		}
	}
}
