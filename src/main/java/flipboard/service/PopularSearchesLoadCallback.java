/*
 * Parses downloaded popularSearches.json bytes and stores the result on the FlipboardManager,
 * logging and rethrowing any parse error.
 */
package flipboard.service;

import java.io.IOException;

import flipboard.json.JsonParser;
import flipboard.model.PopularSearches;

final class PopularSearchesLoadCallback implements LoadListener {
	final FlipboardManager owner;
	
	PopularSearchesLoadCallback(FlipboardManager owner) {
		this.owner = owner;
	}
	
	@Override
	public final void onLoaded(String uri, byte[] data) throws IOException {
		try {
			PopularSearches result = (new JsonParser(data)).readPopularSearches();
			owner.popularSearches = result;
		} catch (IOException e) {
			FlipboardManager.log.warning("failed to parse popularSearches.json: %-E", e);
			// The manager's existing popularSearches value is kept when parsing fails.
			throw e;
		}
	}

	@Override
	public final void onFailure(String reason) {
		FlipboardManager.log.warning("fail loading popularSearches: %s", reason);
	}
}
