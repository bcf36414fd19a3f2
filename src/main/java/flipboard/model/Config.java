/*
 * Settings model bound from a JSON object by public field name; idioms and variants stay raw maps
 * for dotted-path lookups.
 */
package flipboard.model;

import flipboard.json.JsonMap;

/** The app's settings from config.json. */
public class Config {
    public boolean enabled;
    public int updateLimit;
    public int loadMoreLimit;
    public JsonMap idioms;
    public JsonMap variants;

    public boolean isEnabled() {
        return enabled;
    }
}
