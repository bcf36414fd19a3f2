package flipboard.gui.flipper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import flipboard.AppTest;
import flipboard.activities.MainActivity;
import flipboard.app.R;
import flipboard.objects.SectionId;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

public class FlipperTest extends AppTest {
    /**
     * Built through a controller so that tests can pause and resume the activity.
     */
    final ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
    final Flipper flipper = (Flipper) ((ViewGroup) activity.get().findViewById(R.id.flipper_frame)).getChildAt(0);
    final SharedPreferences prefs = FlipboardManager.instance.prefs;
    final Section cover = FlipboardManager.instance.getSection(SectionId.of("flipboard"));

    /** Waits for the start, then flips horizontally through the default section's ten items. */
    void settle() {
        awaitStart();
        await(() -> flipper.getPageCount() == 10);
        // commit writes synchronously, and the flipper picks up the change, as the orientation
        // test shows.
        prefs.edit().putInt("flip_orientation", 1).commit();
    }

    /** Draws frames as the GL thread would, a tenth of a second apart. */
    void frames() {
        // Twenty frames 100 ms apart make two seconds of looper time, enough for the flips in
        // these tests to finish.
        for (int i = 0; i < 20; i++) {
            flipper.renderer.onDrawFrame(null);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    /** A touch gesture through the given points (fractions of the flipper's size). */
    void drag(float... points) {
        for (int i = 0; i < points.length; i += 2) {
            // The first point is the down, the last the up and the rest are moves; a single pair
            // gives only a down.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            long now = SystemClock.uptimeMillis();
            flipper.dispatchTouchEvent(MotionEvent.obtain(now, now, action, points[i] * flipper.width, points[i + 1] * flipper.height, 0));
        }
        frames();
    }

    @Test
    public void dragsTurnThePageOrSpringBack() {
        settle();
        // A right-to-left swipe over most of the width turns one page forward.
        drag(0.9f, 0.5f, 0.75f, 0.5f, 0.2f, 0.5f, 0.1f, 0.5f);
        assertEquals(1, flipper.currentPage);
        assertEquals(0, flipper.getRunningFlips());
        drag(0.9f, 0.5f, 0.75f, 0.5f, 0.2f, 0.5f, 0.1f, 0.5f);
        assertEquals(2, flipper.currentPage);
        // Moving back and holding near the start lets the page spring back: page 2 stays current
        // and lies at angle π.
        drag(0.9f, 0.5f, 0.75f, 0.5f, 0.74f, 0.5f, 0.75f, 0.5f, 0.75f, 0.5f);
        assertEquals(2, flipper.currentPage);
        assertEquals((float) Math.PI, flipper.renderer.pageAt(2).getAngle(), 0);

        float slop = (float) ViewConfiguration.get(flipper.getContext()).getScaledTouchSlop();
        // The first move goes eleven touch slops down from near the top, a vertical gesture in
        // horizontal mode; the page must stay and the flipper must end idle.
        drag(0.5f, 0.1f, 0.5f, 0.1f + 11 * slop / flipper.height, 0.1f, 0.5f, 0.1f, 0.5f);
        assertEquals(2, flipper.currentPage);
        assertTrue(flipper.idle);
    }

    @Test
    public void nextPreviousAndFirstPage() {
        settle();
        // There is no page before the first, so only haptic feedback is expected.
        flipper.previousPage();
        assertEquals(HapticFeedbackConstants.VIRTUAL_KEY, shadowOf(flipper).lastHapticFeedbackPerformed());
        flipper.nextPage();
        flipper.nextPage();
        // A second nextPage during a flip starts another flip rather than waiting for the first.
        assertEquals(2, flipper.getRunningFlips());
        flipper.previousPage();
        assertEquals(2, flipper.currentPage);
        frames();
        assertEquals(0, flipper.getRunningFlips());
        assertEquals(0, flipper.renderer.pageAt(1).getAngle(), 0);
        flipper.previousPage();
        frames();
        assertEquals(1, flipper.currentPage);
        flipper.goToFirstPage();
        frames();
        assertEquals(0, flipper.currentPage);
        assertTrue(flipper.idle);
    }

    @Test
    public void theOrientationFollowsThePreference() {
        settle();
        assertFalse(flipper.vertical);
        // Value 2 follows the aspect ratio: vertical exactly when the view is taller than it is
        // wide.
        prefs.edit().putInt("flip_orientation", 2).commit();
        assertEquals(flipper.height > flipper.width, flipper.vertical);
        // Value 0 forces vertical, so the drag below goes from bottom to top.
        prefs.edit().putInt("flip_orientation", 0).commit();
        assertTrue(flipper.vertical);
        drag(0.5f, 0.9f, 0.5f, 0.75f, 0.5f, 0.2f, 0.5f, 0.1f);
        assertEquals(1, flipper.currentPage);

        prefs.edit().putInt("flip_orientation", 2).commit();
        // A new 300 by 400 layout, taller than wide, keeps value 2 vertical.
        flipper.layout(0, 0, 300, 400);
        assertTrue(flipper.vertical);
    }

    @Test
    public void pauseRestsTheFlipsAndResumeReloadsTheCurrentPage() {
        settle();
        flipper.nextPage();
        // Pausing stops the running flip on page 0 at once; idling the looper then clears the
        // running count.
        activity.pause();
        assertFalse(flipper.renderer.pageAt(0).runningFlip);
        ShadowLooper.idleMainLooper();
        assertEquals(0, flipper.getRunningFlips());

        activity.resume();
        // Resume marks the current page as needing a texture, which the frames drawn next load.
        assertTrue(flipper.renderer.pageAt(1).needsTexture);
        frames();
        assertFalse(flipper.renderer.pageAt(1).needsTexture);
        assertNotEquals(0, flipper.renderer.pageAt(1).textureIds[0]);
    }

    @Test
    public void theLastPageAsksForTheNextOne() {
        settle();
        // nextPage on the last of ten pages gives haptic feedback and asks the section for its
        // next page.
        flipper.flipToPage(9);
        flipper.nextPage();
        assertEquals(HapticFeedbackConstants.VIRTUAL_KEY, shadowOf(flipper).lastHapticFeedbackPerformed());
        frames();
        await(() -> flipper.getPageCount() == 20);
        assertEquals(9, flipper.currentPage);
        assertEquals("20", cover.pageKey);
    }

    @Test
    public void dumpStateLogsEveryPageWithItsNeighbours() {
        settle();
        flipper.dumpState();
        // Page lines are matched by their text, including a page numbered -1 and a neighbour line
        // with no next page.
        assertTrue(logged("main", "Page -1, number -1, angle 3.1415927, runningFlip false"));
        assertTrue(logged("main", "Page 5, number 5"));
        assertTrue(logged("main", "previous page 9, next page none"));
    }
}
