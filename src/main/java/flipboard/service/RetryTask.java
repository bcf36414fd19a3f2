/*
 * Resends the delegate through its owner only while listeners still holds it, so taking it out of
 * the list ends the retries.
 */
package flipboard.service;

import java.util.TimerTask;

/** Sends a RetryingRequest again while its callback still waits. */
final class RetryTask extends TimerTask {
	final RetryCallback callback;

	RetryTask(RetryCallback callback) {
		this.callback = callback;
	}

	@Override
	public void run() {
		if (callback.listeners.contains(callback.delegate)) {
			callback.owner.send(callback.delegate);
		}
	}
}
