/*
 * Declares a single handler method that receives an event of any type as an Object.
 */
package flipboard.util;

public interface FetchListener {
    void onEvent(Object event);
}
