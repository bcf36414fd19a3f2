/*
 * Owns the list of pages the flipper shows and links it between two bookends: head numbered -1 and
 * tail numbered with the page count. onLayoutChanged grows or trims the list to the flipper's page
 * count and relinks it. Each frame advances every flip by the time since the last running frame,
 * turns waiting content into texture ids and asks for another frame while any flip runs. List
 * access is synchronized because GLSurfaceView draws on its own thread while layout changes come
 * from elsewhere.
 */
package flipboard.gui.flipper;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Keeps the flipper's page stack (a bookend at each end) and runs its flips frame by frame.
 * Drawing the pages is a stand-in: GL does not run in this host, so no quad is drawn.
 */
public final class FlipRenderer implements GLSurfaceView.Renderer {
    final Flipper flipper;
    private final FlipPage head;
    private final FlipPage tail;
    private final List<FlipPage> pages = new ArrayList<>();
    /** True while no page has had content. */
    public boolean noBitmaps = true;
    private boolean running;
    private long lastFrame;
    /**
     * Source of texture ids; each content upload takes the next value.
     */
    private int textures;

    /** The flipper is still being made, so its pages come with onLayoutChanged. */
    public FlipRenderer(Flipper flipper, Context context) {
        this.flipper = flipper;
        head = new FlipPage(flipper, -1, true);
        tail = new FlipPage(flipper, 0, true);
        // With no pages yet, head links straight to tail.
        link();
    }

    public synchronized FlipPage pageAt(int index) {
        return index >= 0 && index < pages.size() ? pages.get(index) : null;
    }

    public synchronized int pageCount() {
        return pages.size();
    }

    public FlipPage getHeadPage() {
        return head;
    }

    public FlipPage getTailPage() {
        return tail;
    }

    public synchronized void onLayoutChanged() {
        int count = flipper.getPageCount();
        while (pages.size() < count) {
            // New pages are numbered by position; pages that remain keep their objects and their
            // flip state.
            pages.add(new FlipPage(flipper, pages.size(), false));
        }
        while (pages.size() > count) {
            pages.remove(pages.size() - 1);
        }
        // The tail sits one past the last page, e.g. three pages numbered 0 to 2 put the tail at
        // 3.
        tail.number = count;
        link();
    }

    /**
     * Rebuilds every previous/next link from list order, so the chain always runs head, pages,
     * tail and no live page points at removed ones.
     */
    private void link() {
        FlipPage previous = head;
        for (FlipPage page : pages) {
            previous.next = page;
            page.previous = previous;
            previous = page;
        }
        previous.next = tail;
        tail.previous = previous;
    }

    /**
     * Ids go back to 0, which means no texture, because a newly created surface has none of the
     * earlier textures.
     */
    public synchronized void invalidateTextures() {
        for (FlipPage page : pages) {
            page.textureIds[0] = 0;
        }
    }

    /** Running flips come to rest at once; a touched page goes to its nearer end. */
    public synchronized void pause() {
        for (FlipPage page : pages) {
            if (page.runningFlip) {
                if (page.isBeingTouched()) {
                    page.setBeingTouched(false);
                    // A held page is let go with zero velocity, so it heads for its nearer end.
                    page.release(flipper.flipDirection, 0);
                }
                // With animate off, step snaps straight to the target, so each running page rests
                // and posts its outcome now.
                page.animate = false;
                page.step(0);
            }
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        invalidateTextures();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
    }

    @Override
    public synchronized void onDrawFrame(GL10 gl) {
        long now = SystemClock.uptimeMillis();
        // dt is 0 on the first frame after an idle spell, so a flip doesn't jump by the idle time.
        long dt = running ? now - lastFrame : 0;
        lastFrame = now;
        running = false;
        for (FlipPage page : pages) {
            page.step(dt);
            running |= page.runningFlip;
            if (page.content != null) {
                // Ids start at 1 and only grow, so 0 keeps meaning no texture.
                page.textureIds[0] = ++textures;
                page.content = null;
                noBitmaps = false;
            }
        }
        // The next frame is requested only while some flip still runs.
        if (running) {
            flipper.glView.requestRender();
        }
    }
}
