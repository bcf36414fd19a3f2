/*
 * Events the manager sends its observers; resetUser sends SECTIONS_CHANGED.
 */
package flipboard.service;

/** What the manager's observers are told. */
public enum FlipboardEvent {
	SECTIONS_CHANGED, ADD_ACCOUNT, REMOVE_ACCOUNT
}
