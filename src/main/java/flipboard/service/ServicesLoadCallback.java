/*
 * Parses downloaded services.json bytes into a map from service id to ServiceInfo and installs it
 * on the FlipboardManager; parse errors are logged and rethrown.
 */
package flipboard.service;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

import flipboard.json.JsonParser;
import flipboard.model.ServiceInfo;

final class ServicesLoadCallback implements LoadListener {
	final FlipboardManager owner;
	
	ServicesLoadCallback(FlipboardManager owner) {
		this.owner = owner;
	}

	@Override
	public final void onLoaded(String uri, byte[] data) throws IOException {
		try {
			// The map is filled completely before it replaces owner.services in one assignment;
			// with duplicate ids, the last entry wins.
			ConcurrentHashMap result = new ConcurrentHashMap();
			for (ServiceInfo service : (new JsonParser(data)).readServiceList().services) {
				result.put(service.id, service);
			}
			owner.services = result;
		} catch (IOException e) {
			FlipboardManager.log.warning("failed to parse services.json: %-E", e);
			// On failure owner.services keeps its previous map.
			throw e;
		}
	}

	@Override
	public final void onFailure(String reason) {
		FlipboardManager.log.warning("fail loading services: %s", reason);
	}
}
