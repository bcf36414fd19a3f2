/*
 * Section implements it: onMeta and onItem gather a page, and onComplete or onFailure end it.
 */
package flipboard.service;

import flipboard.model.FeedItem;

/** Receives a section's part of an updateFeed stream. */
public interface SectionUpdateListener {
	void onItem(FeedItem item, boolean abbrev);

	void onMeta(FeedItem item, boolean more);

	void onComplete(FeedItem item);

	void onFailure(Exception e);
}
