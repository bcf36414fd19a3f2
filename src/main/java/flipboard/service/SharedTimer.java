package flipboard.service;

import java.util.Timer;

/**
 * A {@link Timer} that is shared among the entire application. Cancelling it is refused and logged as an error.
 */
final class SharedTimer extends Timer {
	final FlipboardManager owner;

	SharedTimer(FlipboardManager owner) {
		// true runs the timer thread as a daemon.
		super(true);
		this.owner = owner;
	}
	
	@Override
	public final void cancel() {
		FlipboardManager.log.error("It is an error to cancel this shared timer, dudes: %T", 0);
	}
}
