/*
 * Collects sections into one updateFeed request and streams the returned feed items to each
 * section's update listener. queueSection() must be called before start(); each accepted section
 * is marked in progress, and reportTimings() clears that mark for every queued section at the end.
 * doRequest() sends the keys of items the client already holds and reads the response stream. It
 * routes each item by section id, handles governor, userMetadata, meta and abbreviated items, and
 * finally checks the user's revision or syncs. The updater registers itself in
 * owner.updateRequests when built and removes itself when done unless it was cancelled.
 */
package flipboard.service;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;

import flipboard.model.Config;
import flipboard.model.FeedItem;
import flipboard.net.Http;
import flipboard.net.ServiceException;
import flipboard.net.UsageEvent;
import flipboard.util.Compression;
import flipboard.util.FetchListener;
import flipboard.util.Log;
import flipboard.util.StringUtil;
import flipboard.util.UrlUtil;

/**
 * Updates the feeds of a set of sections with a single request.
 */
public final class SectionUpdater extends FlapRequest {
	/**
	 * Holds SectionRequest entries, one per section accepted by queueSection().
	 */
	final List sections = new ArrayList();
	FeedParser feedStream;
	/**
	 * Set once a queued request carries a page key; a second one is refused.
	 */
	boolean moreRequested;
	/**
	 * Once set, it stops the streaming loop and suppresses failure callbacks.
	 */
	boolean cancelled;
	long startTime;
	/**
	 * Copied from the feed parser after the stream is read, unless the update was cancelled.
	 */
	protected int pageIndex;
	List coverSections;
	private FetchListener fetchListener;
	final Flap owner;

	SectionUpdater(Flap owner, User session) {
		super(owner, session);
		this.owner = owner;
		// updateRequests is shared with other requests, so both the add here and the remove in
		// reportTimings lock on it.
		synchronized (owner.updateRequests) {
			owner.updateRequests.add(this);
		}
	}
	
	/**
	 * Attaches a listener to this updater. The listener is notified when the server answers with status 418;
	 * without a listener the user is logged out instead.
	 * @param listener Listener for fetch events.
	 */
	public final void setFetchListener(FetchListener listener) {
		fetchListener = listener;
	}
	
	/**
	 * Sets the sections that will be included in the cover stream.
	 * @param sections sections sent as the coverSections parameter.
	 */
	public final void setCoverSections(List sections) {
		coverSections = new ArrayList(sections);
	}
	
	/**
	 * Adds another section to this update. Sections must be queued before start() is called.
	 * @param section Section to update.
	 * @param pageKey page key of a 'more' request, or null.
	 * @return true if the section was successfully queued, or false if it was rejected (e.g., because it is already in
	 * progress).
	 */
	public final boolean queueSection(Section section, String pageKey) {
		// End of stream only blocks 'more' requests; a plain refresh of the same section is still
		// queued.
		if (section.isEndOfStream() && pageKey != null) {
			Flap.log.info("EOS on %s: not fetching more", section.getName());
			return false;
		}
		
		if (section.isExcludedFromUpdate()) {
			return false;
		}
		
		// setInProgress(true) returning false is what rejects a section that is already being
		// updated.
		if (!section.setInProgress(true)) {
			Flap.log.info("Section %s is already in progress", section);
			return false;
		}

		if (pageKey != null) {
			if (moreRequested) {
				throw new UnsupportedOperationException("only one 'more' request at a time is supported");
			}
			moreRequested = true;
		}
		sections.add(new SectionRequest(section, pageKey, section.getUpdateListener()));
		return true;
	}
	
	@Override
	public final synchronized boolean cancel() {
		if (!cancelled) {
			cancelled = true;
			// Aborting the parser stops the read loop in doRequest(), which checks cancelled on
			// each pass.
			if (feedStream != null) {
				feedStream.abort();
				feedStream = null;
			}
			return true;
		}
		return false;
	}
	
	@Override
	public final void start() {
		startTime = System.currentTimeMillis();
		// With nothing queued, no request is made and reportTimings() runs at once to unregister
		// the updater.
		if (sections.size() > 0) {
			super.start();
		} else {
			Flap.log.warning("No sections to update!");
			reportTimings();
		}
	}
	
	/**
	 * Unregisters the updater (skipped if cancelled), clears the in-progress flag on all queued
	 * sections, and logs stats over those with a load time. Example: load times 120, 0, 300 and 80
	 * give count 3, sorted [80, 120, 300], average 500/3 = 166, median times[1] = 120 and max 300.
	 */
	private void reportTimings() {
		if (!cancelled) {
			synchronized (owner.updateRequests) {
				owner.updateRequests.remove(this);
			}
		}
		
		long total = 0;
		long max = 0;
		int count = 0;
		long[] times = new long[sections.size()];
		Section slowest = null;
		for (Iterator it = sections.iterator(); it.hasNext();) {
			SectionRequest s = (SectionRequest) it.next();
			s.section.setInProgress(false);
			if (s.loadTime > 0) {
				times[count++] = s.loadTime;
				total += s.loadTime;
				if (s.loadTime > max) {
					max = s.loadTime;
					slowest = s.section;
				}
			}
		}
		
		// find the median
		Arrays.sort(times, 0, count);
		
		if (count > 0) {
			Flap.log.info("updated %d sections: average %d ms, median %d ms, max %d ms (%s)",
					count, total / count, times[count / 2], max, slowest.getTitle());
		}
	}
	
	@Override
	protected final void doRequest() {
		Map sectionsForId = new HashMap(sections.size());
		HashSet itemKeys = new HashSet();
		Map itemsForAbbrev = new HashMap();
		String pageKey = null;
		Config config = FlipboardManager.instance.getConfig();
		// Only a single queued 'more' request uses loadMoreLimit; any other batch uses
		// updateLimit, and a configured 0 becomes 10.
		int limitPerSection = (sections.size() == 1 && ((SectionRequest) sections.get(0)).pageKey != null) ? config.loadMoreLimit : config.updateLimit;

		if (limitPerSection == 0) {
			limitPerSection = 10;
		}
		
		for (Iterator it = sections.iterator(); it.hasNext();) {
			SectionRequest s = (SectionRequest) it.next();
			user.prepareSection(s.section);
			sectionsForId.put(s.section.getId(), s);
			// pageKey ends up holding the last section's page key, and that value is what goes
			// into the URL.
			pageKey = s.pageKey;
			
			// only include a limited number of items.
			if (pageKey == null && s.section.hasItems()) {
				int remaining = limitPerSection;
				for (Iterator i = s.section.getItems().iterator(); i.hasNext();) {
					FeedItem item = (FeedItem) i.next();
					// Key is the item id followed by the low 32 bits of its version as an unsigned
					// number; a version of -1 gives 4294967295.
					itemKeys.add(UrlUtil.encode(item.id.toString() + (item.version & 0xffffffffL)));
					// Lets abbreviated items in the response be swapped for these cached items.
					itemsForAbbrev.put(item.id, item);
					if (--remaining <= 0) {
						break;
					}
				}
			}
		}
		
		String sectionIds = StringUtil.joinMapped(",", sections, new SectionIdMapper(this));
		// This local shadows the field: event.duration is measured from here, while
		// request.loadTime is measured from start().
		long startTime = System.currentTimeMillis();
		String url = owner.buildURL("/v1/users/updateFeed", user,
				"sections", sectionIds,
				"limit", limitPerSection);
		
		if (pageKey != null) {
			url += "&pageKey=" + UrlUtil.encode(pageKey);
		}
		
		if (coverSections != null) {
			url += "&coverSections=" + UrlUtil.encode(StringUtil.joinMapped(",", coverSections, new CoverSectionMapper(this)));
		}
		
		int newRevision = 0;
		boolean newUser = false;
		try {
			
			HttpPost post = new HttpPost(url);
			post.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			post.setHeader("Content-Encoding", "deflate");
			// Builds a body such as "item=k1&item=k2" and deflates it, matching the
			// Content-Encoding header; with no keys the body is just "item=".
			String msg = "item=" + StringUtil.join("&item=", itemKeys);
			ByteArrayEntity entity = new ByteArrayEntity(Compression.deflate(msg.getBytes()));
			post.setEntity(entity);

			HttpResponse response = Http.client.execute(post, owner.context);
			StatusLine statusLine = response.getStatusLine();
			
			// Stored in feedStream before the status check, so cancel() can abort it while items
			// are being read.
			FeedParser stream = feedStream = new FeedParser(owner, openStream(post, response));
			
			switch (statusLine.getStatusCode()) {
			case 200:
				// success
				break;
			// After the listener runs or the user is logged out, every unfinished section fails
			// with LoggedOutException; break rather than return means the stream is still read
			// afterward.
			case 418:
				if (fetchListener != null) {
					// callback will handle it
					fetchListener.onEvent(null);
				} else {
					// no callback, log out
					FlipboardManager.instance.logout();
				}
				notifySectionsFailed(new LoggedOutException());
				break;
			default:
				// Returning here still runs the outer finally, so reportTimings() clears the
				// in-progress flags.
				notifySectionsFailed(new IOException("Unexpected response from flap: " + statusLine));
				return;
			}
			
			if (cancelled) {
				return;
			}
			
			try {
				while (!cancelled) {
					FeedItem item = (FeedItem) stream.next();
					if (item == null) {
						break;
					} else if (item.type != null && item.type.equals("governor")) {
						Log.main.info("received governor: %s", item);
						// A governor item ends reading by throwing out of the loop.
						throw new GovernorException(item);
					} else if (item.type != null && item.type.equals("userMetadata")) {
						// take this opportunity to make sure state is synced up
						if (user.hasUid()) {
							// A later userMetadata item overrides an earlier revision; a missing
							// revision keeps the previous value, and 0 means none.
							newRevision = item.userMetadata.revisionInfo.revision != null ? Integer.parseInt(item.userMetadata.revisionInfo.revision.toString()) : newRevision;
							user.updateState(item.userMetadata.accountState, item.userMetadata.sectionState);
						} else if (item.userMetadata.userId > 0) {
							Flap.log.info("got a new user id: %s", item.userMetadata.userId);
							user.setUid(String.valueOf(item.userMetadata.userId));
							newUser = true;
						}
						continue;
					}
					SectionRequest request = (SectionRequest) sectionsForId.get(item.sectionId);
					if (request == null) {
						Log.main.warning("Missing section for id: %s: %s", item.sectionId, item);
						continue;
					}
					SectionUpdateListener sink = request.listener;
					// matches() needs the whole string to fit the pattern, so this is true only
					// for a type of exactly "meta".
					if (item.type != null && item.type.matches("meta")) {
						if (item.action != null && item.action.equals("resetUser")) {
							// resetUser stops the update at once and hands control to the manager.
							reportTimings();
							Log.main.info("flap receives reset user: %s", item);
							owner.manager.resetUser();
							return;
						} else if (item.endOfFeed) {
							sink.onComplete(item);
							// A non-zero loadTime marks the section as finished:
							// notifySectionsFailed() skips it and reportTimings() counts it.
							request.loadTime = System.currentTimeMillis() - this.startTime;
							request.section.setInProgress(false);

							UsageEvent event = new UsageEvent("section");
							event.duration = System.currentTimeMillis() - startTime;
							event.set("action", "load");
							event.set("success", true);
							event.set("sectionType", "feed");
							event.set("sectionIdentifier", request.section.getId());
							event.set("itemReceivedCount", request.itemCount);
							event.set("isLoadMore", moreRequested);
							event.submit();
						} else {
							// The second argument is true when this batch is a 'more' request.
							sink.onMeta(item, pageKey != null);
						}
					} else {
						boolean abbrev = item.type == null;
						// if this item was abbreviated, get the proper stub from
						// cache so as to get the images, interestingness,
						// etc.
						if (abbrev) {
							// An item with a null type is abbreviated; it is replaced by the
							// cached item sent in the request, or passed on unchanged if none
							// matches.
							FeedItem properItem = (FeedItem) itemsForAbbrev.get(item.id);
							if (properItem == null) {
								Log.main.warning("missing item for abbrev item: %s", item);
							} else {
								item = properItem;
							}
						}
						request.itemCount++;
						sink.onItem(item, abbrev);
					}
				}
			} finally {
				// error or not, grab the latest page index
				if (!cancelled) {
					// Skipped after cancel(), which has already aborted the parser and cleared
					// feedStream.
					stream.close();
					pageIndex = stream.pageIndex;
				}
			}
			
			// A server revision takes priority; a sync is forced only when a new uid arrived
			// without one.
			if (newRevision != 0) {
				Flap.log.info("checking server revision: %d", newRevision);
				user.checkRevision(newRevision);
			} else if (newUser) {
				Flap.log.info("syncing to server, new user id!");
				// new user is returned, but no revision is returned by flap, force a full sync
				user.sync(null);
			} else {
				Flap.log.info("no revision available from update");
			}
		} catch (ServiceException e) {
			// After cancellation, errors are swallowed and the listeners are not notified.
			if (!cancelled) {
				notifySectionsFailed(e);
			}
		} catch (IOException e) {
			if (!cancelled) {
				notifySectionsFailed(e);
			}
		} finally {
			reportTimings();
		}
	}

	private void notifySectionsFailed(Exception e) {
		for (Iterator it = sections.iterator(); it.hasNext();) {
			SectionRequest s = (SectionRequest) it.next();
			
			// Sections that already completed, with a non-zero loadTime, do not get a failure
			// after their success.
			if (s.loadTime == 0) {
				s.listener.onFailure(e);
			}
		}
	}
}
