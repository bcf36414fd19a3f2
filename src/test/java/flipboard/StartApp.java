/*
 * Boots MainActivity, waits until the app has started and the drawer lists more than five rows
 * with at least one flipper page, then prints the title, the cover's item titles, each drawer row
 * and the page count.
 */
package flipboard;

import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import flipboard.activities.MainActivity;
import flipboard.app.R;
import flipboard.gui.flipper.Flipper;
import flipboard.model.FeedItem;
import flipboard.objects.SectionId;
import flipboard.service.FlipboardManager;

/**
 * The start, not a test: runs MainActivity in Robolectric, its host, against the server
 * stand-in and prints what the screen shows. Run it with `mvn -q test -Dtest=StartApp`.
 */
public class StartApp extends AppTest {
    @Test
    public void start() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ListView list = activity.findViewById(R.id.sections);
        // The flipper is the first child of the flipper_frame container.
        Flipper flipper = (Flipper) ((ViewGroup) activity.findViewById(R.id.flipper_frame)).getChildAt(0);
        awaitStart();
        // awaitStart covers the data; this second wait covers the views that show it.
        await(() -> list.getCount() > 5 && flipper.renderer.pageCount() > 0);
        System.out.println("Title: " + ((TextView) activity.findViewById(R.id.title)).getText());
        for (FeedItem item : FlipboardManager.instance.getSection(SectionId.of("flipboard")).getItems()) {
            System.out.println("Item: " + item.title);
        }
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println("Row: " + list.getItemAtPosition(i));
        }
        System.out.println("Pages: " + flipper.renderer.pageCount());
    }
}
