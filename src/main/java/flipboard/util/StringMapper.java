/*
 * Callback that joinMapped in StringUtil applies to each list item to get its text.
 */
package flipboard.util;

/** Maps an object to the string that stands for it. */
public interface StringMapper {
    String map(Object object);
}
