/*
 * Told by User.sync whether the userInfo fetch succeeded.
 */
package flipboard.service;

public interface SyncListener {
	void onSyncDone(boolean success);
}
