/*
 * Builds one plain text view per item of a section and serves those views to the flipper
 * machinery. Page bitmaps are drawn on demand at the flipper's size, and neighbour views are
 * looked up around currentPage. Setting a section replaces the views, picks the start page and
 * makes the renderer resize its page list. A user's flip moves currentPage, and reaching the last
 * page of a section that has a page key asks the manager for more.
 */
package flipboard.gui.flipper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

/** Flips through a section's items, one page per item. */
public final class SectionFlipper extends Flipper {
    private final List<View> pageViews = new ArrayList<>();
    private List<FeedItem> items = new ArrayList<>();
    private Section section;

    public SectionFlipper(Context context) {
        super(context);
    }

    public void setSection(Section section, FeedItem startItem) {
        this.section = section;
        items = section.getItems();
        pageViews.clear();
        for (FeedItem item : items) {
            TextView page = new TextView(getContext());
            page.setText(item.title);
            page.setTextColor(Color.BLACK);
            page.setBackgroundColor(Color.WHITE);
            pageViews.add(page);
        }
        // indexOf gives -1 for a null or absent start item, which max turns into page 0.
        currentPage = Math.max(0, items.indexOf(startItem));
        // Must come after the views are built, because the renderer reads the count from
        // getPageCount.
        renderer.onLayoutChanged();
    }

    public FeedItem getCurrentItem() {
        // null when there are no items or the index has run past them.
        return currentPage < items.size() ? items.get(currentPage) : null;
    }

    @Override
    protected int getPageCount() {
        return pageViews.size();
    }

    @Override
    protected FlipContent getPage(int index) {
        View page = pageViews.get(index);
        // At least one pixel each way, since Bitmap.createBitmap rejects a zero size before the
        // flipper is laid out.
        int w = Math.max(width, 1);
        int h = Math.max(height, 1);
        // Views made in code have never been laid out, so they are measured and laid out at page
        // size before drawing.
        page.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        page.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        page.draw(new Canvas(bitmap));
        return new FlipContent(bitmap);
    }

    @Override
    protected View getNextView() {
        return currentPage + 1 < pageViews.size() ? pageViews.get(currentPage + 1) : null;
    }

    @Override
    protected View getPreviousView() {
        // null on the first page or when currentPage lies beyond the views.
        return currentPage > 0 && currentPage <= pageViews.size() ? pageViews.get(currentPage - 1) : null;
    }

    @Override
    public void onFlip(FlipDirection direction) {
        // Reached only for user-driven turned flips, one page per flip.
        currentPage += direction == FlipDirection.NEXT ? 1 : -1;
    }

    @Override
    public void onPageFlipped(FlipDirection direction) {
        // Only when the last running flip ends: flipToPage sets currentPage before its flips rest.
        if (runningFlips == 1 && currentPage == getPageCount() - 1 && section.pageKey != null) {
            // Loads the section's next page of items using its page key.
            FlipboardManager.instance.update(section, section.pageKey);
        }
    }

    @Override
    public void flipAfterDelay(int ms) {
        // After the delay the current page gets a fresh bitmap and a redraw is queued; nothing is
        // set if the renderer has no page there.
        postDelayed(() -> {
            FlipPage page = renderer.pageAt(currentPage);
            if (page != null) {
                page.setContent(getPage(currentPage));
            }
            queueRedraw();
        }, ms);
    }

    @Override
    void onRecycle() {
        // Drops waiting bitmaps and marks every page as needing one again; texture ids already
        // given out stay.
        for (int i = 0; i < renderer.pageCount(); i++) {
            renderer.pageAt(i).content = null;
            renderer.pageAt(i).needsTexture = true;
        }
    }
}
