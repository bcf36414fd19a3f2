/*
 * Drives the content drawer in MainActivity: its title, flipper and section list after start, the
 * expandable "more" row, the default-section and toggle buttons, and tapping a section. makeBusy
 * puts the manager into a relogin so the buttons can be checked while it is busy.
 */
package flipboard.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import flipboard.AppTest;
import flipboard.activities.MainActivity;
import flipboard.app.R;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;

public class ContentDrawerTest extends AppTest {
    /**
     * JUnit makes a new instance per test, so every test gets its own activity and its own view
     * lookups.
     */
    final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    final ViewGroup content = activity.findViewById(android.R.id.content);
    final ContentDrawerView drawer = (ContentDrawerView) content.getChildAt(0);
    final ListView list = activity.findViewById(R.id.sections);
    final FlipboardManager manager = FlipboardManager.instance;

    /** Waits until the start is over and the drawer shows it. */
    void settle() {
        awaitStart();
        // Six rows are five sections plus the "more" row; the indicator is hidden once loading has
        // ended.
        await(() -> list.getCount() == 6 && drawer.indicatorView.getVisibility() == View.GONE);
    }

    /** An expired account makes the manager busy with a relogin. */
    void makeBusy() {
        Account expired = new Account();
        expired.service = "photos";
        expired.expired = true;
        // Handing the user an expired account is what starts the relogin.
        manager.getUser().updateState(List.of(expired), null);
        assertTrue(manager.isBusy());
    }

    @Test
    public void theDrawerShowsTheDefaultSection() {
        settle();
        assertEquals("Cover", drawer.titleView.getText().toString());
        assertEquals(10, drawer.flipper.renderer.pageCount());
        assertEquals("Cover", list.getItemAtPosition(0).toString());
        assertEquals("Sports", list.getItemAtPosition(4).toString());
    }

    @Test
    public void moreRowsShowTheRestOnce() {
        settle();
        ExtraItemsSection more = (ExtraItemsSection) list.getItemAtPosition(5);
        assertEquals("3 more", more.toString());
        // Expanding adds the three hidden sections and a final "Sections" row, giving nine rows.
        list.performItemClick(null, 5, 5);
        assertEquals(9, list.getCount());
        assertEquals("Music", list.getItemAtPosition(7).toString());
        assertEquals("Sections", list.getItemAtPosition(8).toString());
        // After commitItems, tapping the last row must not add rows again.
        more.commitItems();
        list.performItemClick(null, 8, 8);
        assertEquals(9, list.getCount());
    }

    @Test
    public void theDefaultSectionButtonShowsItHereOrInANewPanel() {
        settle();
        Button button = activity.findViewById(R.id.default_section);
        list.performItemClick(null, 1, 1);
        button.performClick();
        // From another section, the button brings the drawer back to the flipboard section.
        assertEquals("flipboard", drawer.section.getId());

        // With the config enabled, the button opens a second drawer panel instead.
        manager.config.enabled = true;
        button.performClick();
        assertEquals(2, content.getChildCount());
        assertTrue(content.getChildAt(1) instanceof ContentDrawerView);

        makeBusy();
        button.performClick();
        // While busy, the button adds no further panel.
        assertEquals(2, content.getChildCount());
    }

    @Test
    public void theToggleSwitchesAndNamesItsState() {
        // Runs without settle, so the toggle must work before the start is over.
        Button button = activity.findViewById(R.id.toggle);
        button.performClick();
        assertTrue(drawer.toggle.isOn());
        assertEquals("On", button.getText().toString());
        button.performClick();
        assertEquals("Off", button.getText().toString());

        makeBusy();
        button.performClick();
        // While busy, the click leaves the toggle as it was.
        assertEquals("Off", button.getText().toString());
    }

    @Test
    public void tappingASectionUpdatesAndShowsIt() {
        settle();
        list.performItemClick(null, 1, 1);
        // One task shows the new title and the loading indicator before the update completes.
        ShadowLooper.runMainLooperOneTask();
        assertEquals("News", drawer.titleView.getText().toString());
        assertEquals(View.VISIBLE, drawer.indicatorView.getVisibility());
        await(() -> drawer.indicatorView.getVisibility() == View.GONE);
        assertEquals(10, drawer.flipper.renderer.pageCount());
        assertEquals("news", drawer.section.getId());
    }
}
