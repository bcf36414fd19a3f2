/*
 * A service account whose toString, built from all four fields, is what User.updateState compares
 * to spot a changed account.
 */
package flipboard.service;

/** The user's account on a service. */
public class Account {
	public String service;
	public String userId;
	public String name;
	public boolean expired;

	public String getUserId() {
		return userId;
	}

	@Override
	public String toString() {
		return service + ":" + userId + ":" + name + (expired ? " (expired)" : "");
	}
}
