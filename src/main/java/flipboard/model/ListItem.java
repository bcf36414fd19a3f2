/*
 * A list row whose default text, through toString, is its label; Section is one.
 */
package flipboard.model;

/** A row of a list: the text it shows and its row type. */
public abstract class ListItem {
    public abstract String getLabel();

    public abstract int getViewType();

    @Override
    public String toString() {
        return getLabel();
    }
}
