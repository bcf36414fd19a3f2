/*
 * Runnable that syncs the stored user through the manager when it runs.
 */
package flipboard.service;

final class SyncRunnable implements Runnable {
	final User session;
	final FlipboardManager owner;
	
	SyncRunnable(FlipboardManager owner, User session) {
		this.owner = owner;
		this.session = session;
	}
	
	@Override
	public final void run() {
		owner.syncUser(session);
	}
}
