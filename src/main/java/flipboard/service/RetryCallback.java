/*
 * Each result, success or failure, schedules a RetryTask before the wrapped callback runs. Because
 * of this order, a retry is still scheduled when the delegate throws.
 */
package flipboard.service;

import java.util.List;

/*
 * Wraps a callback and schedules a RetryTask one second after each result.
 */
final class RetryCallback implements ResultCallback {
	final ResultCallback delegate;
	final List listeners;
	final RetryingRequest owner;
	
	RetryCallback(RetryingRequest owner, List listeners, ResultCallback callback) {
		this.owner = owner;
		this.listeners = listeners;
		this.delegate = callback;
	}
	
	@Override
	public final void onSuccess(Object object) {
		scheduleRetry();
		delegate.onSuccess(object);
	}

	private void scheduleRetry() {
		// Uses the manager's shared timer; the delay is 1000 ms.
		FlipboardManager.instance.timer.schedule(new RetryTask(this), 1000);
	}

	@Override
	public final void onFailure(String reason) {
		scheduleRetry();
		delegate.onFailure(reason);
	}
}
