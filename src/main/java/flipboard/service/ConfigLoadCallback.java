/*
 * Parses downloaded config.json bytes into a Config and installs it on the FlipboardManager, then
 * notifies it through onConfigLoaded. When the parsed config has an aphone idiom, or a china
 * variant while China mode is on, the raw JSON is read again as a map. That section's values are
 * copied over the top-level keys, the map is turned back into a Config, and that Config is
 * installed instead. A parse error is logged and rethrown, and the current config is left in
 * place.
 */
package flipboard.service;

import java.io.IOException;

import flipboard.json.JsonMap;
import flipboard.json.JsonParser;
import flipboard.json.Symbol;
import flipboard.model.Config;
import flipboard.util.Log;

final class ConfigLoadCallback implements LoadListener {
	final FlipboardManager owner;
	
	ConfigLoadCallback(FlipboardManager owner) {
		this.owner = owner;
	}

	@Override
	public final void onLoaded(String uri, byte[] data) throws IOException {
		// The later map parses read from this copy, not from data.
		byte[] copy = new byte[data.length];
		System.arraycopy(data, 0, copy, 0, data.length);
		try {
			Config config = (new JsonParser(data)).readConfig();
			JsonMap merged = null;
			if (config.idioms != null && config.idioms.get(Symbol.intern("aphone")) != null) {
				// aphone is configured, look for an aphone idiom and
				// promote its values to the top level
				merged = (new JsonParser(copy)).readMap();
				// Values under idioms.aphone overwrite top-level keys of the same name; for
				// example, a top-level limit of 10 with idioms.aphone.limit 5 becomes 5.
				merged.putAll(merged.getMap("idioms.aphone"));
				merged.remove("idioms");
			}
			// This merge runs after the aphone one, so on a key both sections set, the china value
			// wins.
			if (FlipboardManager.chinaEnabled && config.variants != null && config.variants.get(Symbol.intern("china")) != null) {
				// look for a China variant and promote its values to the top level
				if (merged == null) {
					merged = (new JsonParser(copy)).readMap();
				}
				merged.putAll(merged.getMap("variants.china"));
				merged.remove("variants");
			}
			
			if (merged != null) {
				// The merged map is serialized and parsed again, so the installed Config reflects
				// the promoted values.
				config = (new JsonParser(merged.toString())).readConfig();
			}

			owner.config = config;
			owner.onConfigLoaded();
		} catch (IOException e) {
			FlipboardManager.log.warning("failed to parse config.json: %-E", e);
			// Rethrown so the loader also sees the failure; owner.config has not been assigned at
			// this point.
			throw e;
		}
	}

	@Override
	public final void onFailure(String reason) {
		Log.main.warning("fail loading config: %s", reason);
	}
}
