/*
 * Table operation that deletes every row whose uid matches the user's uid and logs how many rows
 * were removed.
 */
package flipboard.service;

final class UserRowDeleter extends TableOperation {
	final User session;
	final FlipboardManager owner;
	
	UserRowDeleter(FlipboardManager owner, User session) {
		this.owner = owner;
		this.session = session;
	}
	
	@Override
	public final void execute() {
		// The uid is bound as a parameter rather than pasted into the where clause.
		int count = delete("uid = ?", new String[] { session.uid });
		FlipboardManager.log.info("Deleted %d rows for user %s from table %s", count, session, table);
	}
}
