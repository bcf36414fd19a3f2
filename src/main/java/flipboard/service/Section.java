/*
 * Gathers items into incoming during an update and, on completion, swaps in a new items list,
 * appending to the old items when the meta said more and replacing them otherwise. Readers of
 * getItems keep a stable list, because the list is replaced rather than changed.
 */
package flipboard.service;

import java.util.ArrayList;
import java.util.List;

import flipboard.model.FeedItem;
import flipboard.model.ListItem;
import flipboard.objects.SectionId;
import flipboard.util.Observable;

/**
 * A section of the user's feed and its items. It takes its own updates: observers are told
 * ("items" or "failure") when one ends.
 */
public final class Section extends ListItem implements SectionUpdateListener {
	public final SectionId sectionId;
	private volatile String title;
	private volatile List<FeedItem> items = new ArrayList<>();
	private List<FeedItem> incoming = new ArrayList<>();
	/** The key of the next page; null at the end of the stream. */
	public volatile String pageKey;
	private volatile boolean endOfStream;
	private boolean inProgress;
	private boolean more;
	boolean excludedFromUpdate;
	public final Observable observers = new Observable();

	public Section(SectionId sectionId, String title) {
		this.sectionId = sectionId;
		this.title = title;
	}

	public String getId() {
		return sectionId.toString();
	}

	public String getName() {
		return title;
	}

	public String getTitle() {
		return title;
	}

	public boolean isEndOfStream() {
		return endOfStream;
	}

	public boolean isExcludedFromUpdate() {
		return excludedFromUpdate;
	}

	/**
	 * Returns whether the value changed, so setInProgress(true) succeeds only once until it is set
	 * back to false.
	 */
	public synchronized boolean setInProgress(boolean inProgress) {
		if (this.inProgress == inProgress) {
			return false;
		}
		this.inProgress = inProgress;
		return true;
	}

	public synchronized boolean isInProgress() {
		return inProgress;
	}

	public SectionUpdateListener getUpdateListener() {
		return this;
	}

	public boolean hasItems() {
		return !items.isEmpty();
	}

	public List<FeedItem> getItems() {
		return items;
	}

	@Override
	public void onMeta(FeedItem item, boolean more) {
		if (item.title != null) {
			title = item.title;
		}
		this.more = more;
	}

	@Override
	public void onItem(FeedItem item, boolean abbrev) {
		incoming.add(item);
	}

	@Override
	public void onComplete(FeedItem item) {
		// Example: items [a, b] and incoming [c] give [a, b, c] when more is true, else [c].
		List<FeedItem> list = more ? new ArrayList<>(items) : new ArrayList<>();
		list.addAll(incoming);
		incoming = new ArrayList<>();
		items = list;
		pageKey = item.pageKey;
		endOfStream = pageKey == null;
		// In-progress is cleared before observers hear "items", so a listener may start the next
		// update.
		setInProgress(false);
		observers.notifyObservers("items", list);
	}

	@Override
	public void onFailure(Exception e) {
		FlipboardManager.log.warning("update of %s failed: %-E", sectionId, e);
		// The incoming items of the failed update are dropped; the items already shown stay.
		incoming = new ArrayList<>();
		setInProgress(false);
		observers.notifyObservers("failure", e);
	}

	@Override
	public String getLabel() {
		return title;
	}

	@Override
	public int getViewType() {
		return 0;
	}
}
