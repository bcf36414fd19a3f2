/*
 * Carries the feed item at which the server's governor stopped, with that item in its message.
 */
package flipboard.service;

import flipboard.model.FeedItem;
import flipboard.net.ServiceException;

/** The server's governor stopped an update. */
public class GovernorException extends ServiceException {
	public final FeedItem item;

	public GovernorException(FeedItem item) {
		super("governor: " + item);
		this.item = item;
	}
}
