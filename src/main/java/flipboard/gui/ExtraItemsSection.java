/*
 * List item that stands in for the items past the first five of a group. Its label reports how
 * many are hidden, and commitItems removes this placeholder from the owner's list, then appends
 * the hidden items and finally the owner itself.
 */
package flipboard.gui;

import java.util.ArrayList;
import java.util.List;

import flipboard.app.R;
import flipboard.model.ListItem;
import flipboard.objects.SectionId;
import flipboard.util.StringUtil;

/**
 * List item that, once committed, replaces itself with the items past the first five.
 */
final class ExtraItemsSection extends ListItem {

    final ItemGroup owner;
    List items = new ArrayList();
    SectionId section;
    boolean pending;


    ExtraItemsSection(ItemGroup parent, SectionId section) {
        owner = parent;
        this.section = section;
        pending = true;
    }

    @Override
    public final String getLabel() {
        // With 8 items the count passed to the format string is 3.
        return StringUtil.format(owner.view.getContext().getResources().getString(R.string.more_items_count),
                items.size() - 5);
    }

    public final void commitItems() {
        // The pending flag makes a commit happen at most once, so a second call cannot add the
        // same items again.
        if (pending) {
            pending = false;
            owner.list.remove(this);
            for (int i = 5; i < items.size(); i++) {
                owner.list.add((ListItem) items.get(i));
            }
            owner.list.add(owner);
        }
    }


    @Override
    public final int getViewType() {
        return 9;
    }
}
