/*
 * Fills a caller's row list from a list of items and labels itself with a title and view type 1.
 * For example, eight items add five of them directly and one ExtraItemsSection that carries all
 * eight, while three items add just those three.
 */
package flipboard.gui;

import android.view.View;

import java.util.List;

import flipboard.model.ListItem;
import flipboard.objects.SectionId;

/**
 * A group of rows: its first five items go into the list, then, when there are more, one row
 * that shows the rest when tapped.
 */
final class ItemGroup extends ListItem {
    final View view;
    final List list;
    final String title;

    ItemGroup(View view, List list, String title, List items, SectionId section) {
        this.view = view;
        this.list = list;
        this.title = title;
        for (int i = 0; i < items.size() && i < 5; i++) {
            list.add(items.get(i));
        }
        if (items.size() > 5) {
            ExtraItemsSection extra = new ExtraItemsSection(this, section);
            extra.items.addAll(items);
            list.add(extra);
        }
    }

    @Override
    public String getLabel() {
        return title;
    }

    @Override
    public int getViewType() {
        return 1;
    }
}
