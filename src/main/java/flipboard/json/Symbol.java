/*
 * Maps each distinct name to one shared Symbol through a concurrent map, so identity equality
 * stands in for name equality. computeIfAbsent makes at most one Symbol per name even with
 * concurrent callers, and none is ever removed.
 */
package flipboard.json;

import java.util.concurrent.ConcurrentHashMap;

/** An interned name: one instance per name, so symbols compare by identity. */
public final class Symbol {
    private static final ConcurrentHashMap<String, Symbol> symbols = new ConcurrentHashMap<>();

    private final String name;

    private Symbol(String name) {
        this.name = name;
    }

    public static Symbol intern(String name) {
        return symbols.computeIfAbsent(name, Symbol::new);
    }

    @Override
    public String toString() {
        return name;
    }
}
