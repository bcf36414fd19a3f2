/*
 * Binds each map of the stream to a FeedItem and counts them, until the maps run out or abort is
 * called.
 */
package flipboard.service;

import java.io.IOException;
import java.io.InputStream;

import flipboard.model.FeedItem;

/** Reads the FeedItems of an updateFeed stream. */
final class FeedParser extends JsonStreamParser {
	/** How many items were read. */
	int pageIndex;
	private volatile boolean aborted;

	FeedParser(Flap flap, InputStream in) {
		super(in);
	}

	@Override
	public Object next() throws IOException {
		// Checked before each read, so abort takes effect at the next call.
		if (aborted || (root = readMap()) == null) {
			return null;
		}
		pageIndex++;
		return bind(root, FeedItem.class);
	}

	void abort() {
		aborted = true;
	}
}
