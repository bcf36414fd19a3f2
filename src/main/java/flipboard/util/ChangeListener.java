/*
 * Receives the source, the changed key and its new value.
 */
package flipboard.util;

/** Told by an {@link Observable} when something changes. */
public interface ChangeListener {
    void onChange(Object source, Object key, Object newValue);
}
