package flipboard.service;

final class SyncRunnable implements Runnable {
	final User session;
	final FlipboardManager owner;
	
	SyncRunnable(FlipboardManager owner, User account) {
		this.owner = owner;
		this.session = account;
	}
	
	@Override
	public final void run() {
		owner.syncUser(session);
	}
}
