/*
 * A ServiceException with the fixed message "logged out"; its type marks this case.
 */
package flipboard.service;

import flipboard.net.ServiceException;

/** The server did not know the user, and the user was logged out. */
public class LoggedOutException extends ServiceException {
	public LoggedOutException() {
		super("logged out");
	}
}
