/*
 * Shows one section at a time: a header with its title and progress, a flipper over its items and
 * a list of the user's sections. The view observes the manager while attached and the shown
 * section while that section is shown. Every change from either posts a rebuild that keeps the
 * flipper on the current item. All paths go through show, which swaps the section observer,
 * fetches items on a user-driven show of an empty section, refills the list rows and resets the
 * flipper.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import flipboard.app.R;
import flipboard.gui.flipper.SectionFlipper;
import flipboard.model.FeedItem;
import flipboard.model.ListItem;
import flipboard.objects.SectionId;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.util.ChangeListener;
import flipboard.util.Log;

/**
 * The content drawer: a section's title and items (in a flipper), and the user's sections to
 * choose from.
 */
public class ContentDrawerView extends LinearLayout implements ChangeListener {
    static final Log log = Log.create("drawer");
    TextView titleView;
    View indicatorView;
    final Toggle toggle = new Toggle();
    ListView listView;
    /**
     * Backing list of the adapter; show clears and refills it, so notifyDataSetChanged must follow
     * every change.
     */
    final List<ListItem> rows = new ArrayList<>();
    ArrayAdapter<ListItem> adapter;
    SectionFlipper flipper;
    Section section;

    public ContentDrawerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        titleView = findViewById(R.id.title);
        indicatorView = findViewById(R.id.indicator);
        findViewById(R.id.default_section).setOnClickListener(new DrawerClickListener(this));
        Button toggleButton = findViewById(R.id.toggle);
        toggleButton.setOnClickListener(new DrawerToggleListener(this, this, toggleButton));
        listView = findViewById(R.id.sections);
        // ListView requires getItemViewType to stay below getViewTypeCount, so every row's
        // getViewType must be under 10.
        adapter = new ArrayAdapter<ListItem>(getContext(), android.R.layout.simple_list_item_1, rows) {
            @Override
            public int getViewTypeCount() {
                return 10;
            }

            @Override
            public int getItemViewType(int position) {
                return getItem(position).getViewType();
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            ListItem row = rows.get(position);
            // A section row switches the drawer to that section from its first item; an
            // extra-items row commits its items and the list is refreshed.
            if (row instanceof Section) {
                showSection((Section) row, null);
            } else if (row instanceof ExtraItemsSection) {
                ((ExtraItemsSection) row).commitItems();
                adapter.notifyDataSetChanged();
            }
        });
        // The flipper is created here and added to the frame; show uses it and the adapter, so
        // show must not run before inflation finishes.
        flipper = new SectionFlipper(getContext());
        ((ViewGroup) findViewById(R.id.flipper_frame)).addView(flipper);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Added on attach and removed on detach, so a detached drawer receives no manager events.
        FlipboardManager.instance.observers.addObserver(this);
        // Only the first attach picks the default section; a reattached drawer keeps the one it
        // had.
        if (section == null) {
            showSection(FlipboardManager.instance.getSection(SectionId.of("flipboard")), null);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        FlipboardManager.instance.observers.removeObserver(this);
    }

    /** Any event of the manager or of the shown section shows the section again, at the same item. */
    @Override
    public void onChange(Object source, Object key, Object newValue) {
        // update is false, so events only redraw and never start a fetch; section and current item
        // are read when the post runs, not when the event fires.
        FlipboardManager.instance.post(() -> show(section, flipper.getCurrentItem(), false));
    }

    public void showSection(Section section, FeedItem startItem) {
        show(section, startItem, true);
    }

    private void show(Section section, FeedItem startItem, boolean update) {
        // The observer is swapped only when the section really changes, so showing the same
        // section again registers nothing new; section must not be null.
        if (this.section != section) {
            if (this.section != null) {
                this.section.observers.removeObserver(this);
            }
            this.section = section;
            section.observers.addObserver(this);
        }
        // A fetch starts only on a user-driven show and only while the section has no items yet.
        if (update && !section.hasItems()) {
            FlipboardManager.instance.update(section, null);
        }
        FlipboardManager.instance.post(new DrawerTextUpdater(this, section.getTitle(), section.isInProgress()));
        rows.clear();
        // The constructor writes straight into rows: up to five sections, plus one extra row when
        // there are more, e.g. seven sections give six rows; the group object itself is not added.
        new ItemGroup(listView, rows, "Sections", FlipboardManager.instance.getUser().getSections(), section.sectionId);
        adapter.notifyDataSetChanged();
        // Last step: the flipper rebuilds its pages from the section's items, starting at
        // startItem or at the first page when it is null or absent.
        flipper.setSection(section, startItem);
    }

    /**
     * Requires drawer to already sit in a ViewGroup parent, which receives the panel.
     */
    public static void openPanel(ContentDrawerView drawer, ContentDrawerView panel) {
        ((ViewGroup) drawer.getParent()).addView(panel);
    }
}
