/*
 * Keeps listeners in a copy-on-write list, so each notification walks a snapshot and a listener
 * may add or remove itself while being told.
 */
package flipboard.util;

import java.util.concurrent.CopyOnWriteArrayList;

/** A list of change listeners that may be told from any thread. */
public final class Observable {
    private final CopyOnWriteArrayList<ChangeListener> observers = new CopyOnWriteArrayList<>();

    public void addObserver(ChangeListener observer) {
        // A listener already present is not added again, so it hears each change once.
        observers.addIfAbsent(observer);
    }

    public void removeObserver(ChangeListener observer) {
        observers.remove(observer);
    }

    public void notifyObservers(Object key, Object value) {
        for (ChangeListener observer : observers) {
            observer.onChange(this, key, value);
        }
    }
}
