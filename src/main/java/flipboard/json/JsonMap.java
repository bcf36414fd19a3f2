/*
 * String-keyed access to a map whose keys are interned symbols, so each lookup interns the name
 * and matches by identity. The typed getters fall back instead of throwing: getInt gives 0 for
 * anything not a number, and getBoolean is true only for a Boolean true. Dotted paths walk nested
 * maps one key at a time, and toString writes the whole tree back out as compact JSON.
 */
package flipboard.json;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A JSON object keyed by symbols, in the order it was read. */
public class JsonMap extends LinkedHashMap<Symbol, Object> {

    public String getString(String key) {
        Object value = get(Symbol.intern(key));
        // Any non-null value becomes text, so a number 5 reads as "5" and a nested map as its
        // JSON.
        return value == null ? null : value.toString();
    }

    public boolean getBoolean(String key) {
        return Boolean.TRUE.equals(get(Symbol.intern(key)));
    }

    public int getInt(String key) {
        Object value = get(Symbol.intern(key));
        // Long values narrow through intValue, so numbers outside the int range keep only their
        // low 32 bits.
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    /**
     * Overloads remove(Object); a String-typed argument selects this one and is interned first.
     */
    public Object remove(String key) {
        return remove(Symbol.intern(key));
    }

    /** The map at a dotted path such as "idioms.aphone", or null. */
    public JsonMap getMap(String path) {
        Object value = valueAt(path);
        return value instanceof JsonMap ? (JsonMap) value : null;
    }

    /** The value at a dotted path such as "state.data.tocSectionPages", or null. */
    public Object valueAt(String path) {
        Object value = this;
        // Splits on literal dots, so "a.b" looks up a and then b inside it; any step that isn't a
        // map ends the walk with null.
        for (String key : path.split("\\.")) {
            if (!(value instanceof JsonMap)) {
                return null;
            }
            value = ((JsonMap) value).get(Symbol.intern(key));
        }
        return value;
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        write(out, this);
        return out.toString();
    }

    private static void write(StringBuilder out, Object value) {
        // Keys are written through toString as quoted strings.
        if (value instanceof Map) {
            out.append('{');
            String separator = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                out.append(separator);
                write(out, e.getKey().toString());
                out.append(':');
                write(out, e.getValue());
                separator = ",";
            }
            out.append('}');
        } else if (value instanceof List) {
            out.append('[');
            String separator = "";
            for (Object element : (List<?>) value) {
                out.append(separator);
                write(out, element);
                separator = ",";
            }
            out.append(']');
        } else if (value instanceof String) {
            out.append('"');
            for (char c : ((String) value).toCharArray()) {
                if (c == '"' || c == '\\') {
                    out.append('\\').append(c);
                } else if (c < ' ') {
                    out.append(String.format("\\u%04x", (int) c));
                } else {
                    out.append(c);
                }
            }
            out.append('"');
        } else {
            // Numbers, booleans and null go out in string form, so a null value writes null.
            out.append(value);
        }
    }
}
