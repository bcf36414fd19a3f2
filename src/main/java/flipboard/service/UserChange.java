/*
 * Sent by User: sections replaced, account added or changed, account removed.
 */
package flipboard.service;

/** What a user's observers are told. */
public enum UserChange {
	SECTIONS_CHANGED, ACCOUNT_ADDED, ACCOUNT_REMOVED
}
