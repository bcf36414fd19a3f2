/*
 * Collects an event's values in a map under Symbol keys and logs that map on submit.
 */
package flipboard.net;

import flipboard.json.JsonMap;
import flipboard.json.Symbol;
import flipboard.util.Log;

/** A usage event. The usage server is not rebuilt: submit() writes the event to the "usage" log. */
public final class UsageEvent {
    static final Log log = Log.create("usage");

    public long duration;
    private final JsonMap values = new JsonMap();

    public UsageEvent(String name) {
        set("event", name);
    }

    public void set(String key, Object value) {
        values.put(Symbol.intern(key), value);
    }

    public void submit() {
        set("duration", duration);
        log.info("%s", values);
    }
}
