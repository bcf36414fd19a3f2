/*
 * Pairs a section with the page key to ask for and the listener to tell, plus the load time and
 * item count.
 */
package flipboard.service;

/** A section queued in a SectionUpdater, with what its update measured. */
final class SectionRequest {
	final Section section;
	final String pageKey;
	final SectionUpdateListener listener;
	long loadTime;
	int itemCount;

	SectionRequest(Section section, String pageKey, SectionUpdateListener listener) {
		this.section = section;
		this.pageKey = pageKey;
		this.listener = listener;
	}
}
