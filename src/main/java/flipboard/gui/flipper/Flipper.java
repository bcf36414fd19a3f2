/*
 * Abstract page flipper that draws its pages on an OpenGL surface through a FlipRenderer and
 * tracks the page index in currentPage. While idle, touches go through handleTouch. Once a drag
 * passes the touch slop along the flip axis, it cancels the children's gesture and starts a flip.
 * After that, onTouchEvent turns the finger position into a page angle and releases the page when
 * the finger lifts or flicks. nextPage, previousPage and goToFirstPage go through flipToPage,
 * which queues one auto flip per page step. runningFlips, idle and the per-page flags are shared
 * with the renderer and changed under its lock, while subclasses supply page content, page count
 * and neighbouring views.
 */
package flipboard.gui.flipper;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import flipboard.activities.FlipboardActivity;
import flipboard.service.FlipboardManager;
import flipboard.gui.ContainerView;
import flipboard.util.Log;
import flipboard.util.MathUtil;

/**
 * Listens for preference changes so that a new flip_orientation value takes effect while the view
 * is attached.
 */
public abstract class Flipper extends ContainerView implements SharedPreferences.OnSharedPreferenceChangeListener {
    public static final Log log = Log.create("flipper");
    /**
     * When true, the flip runs along the Y axis: handleTouch swaps its deltas, and flips measure
     * the touch against height instead of width.
     */
    protected boolean vertical;
    public int pageSpacing;
    protected boolean locked;
    /**
     * Set when a gesture is taken over by a long cross-axis drag or a fast flick; onTouchEvent
     * then swallows every event until ACTION_UP clears it.
     */
    private boolean touchConsumed;
    /**
     * Copied onto each page when a flip starts; this class never changes it from 0.
     */
    private int generation;
    protected int height;
    protected int width;
    protected FlipDirection flipDirection;
    protected boolean autoFlipping;
    protected float touchDownY;
    protected float touchDownX;
    /**
     * Distance from the centre to the flip pivot along the flip axis, with a magnitude between
     * half of mid and mid; see startFlipInternal.
     */
    protected float pivotOffset;
    /**
     * The touch offset beyond the pivot. onTouchEvent adds it back so that the touch-down point
     * maps exactly to the starting angle.
     */
    protected float residualOffset;
    /**
     * Page angle in radians: a NEXT flip starts at π, a PREVIOUS flip starts at 0.
     */
    protected float angle;
    protected float previousAngle;
    protected float angularVelocity;
    /**
     * True when the flip heads past the last or the first page. The drag is then damped, the angle
     * clamped, and the release velocity points back toward the starting angle.
     */
    protected boolean atEnd;
    /**
     * While true, onTouchEvent passes events to handleTouch; startFlipInternal clears it and
     * setTouchEnabled sets it again.
     */
    protected boolean idle;
    protected boolean allowFlipBack;
    /**
     * Number of pages with runningFlip set; raised in startFlipInternal and lowered in
     * onFlipEnded, both under the renderer lock.
     */
    protected int runningFlips;
    protected GLSurfaceView glView;
    public FlipRenderer renderer;
    protected final int touchSlop;

    public int currentPage;
    public int pagesPerFlip;

    public Flipper(Context context) {
        super(context);
        // Starting idle sends the first gesture to handleTouch.
        idle = true;
        allowFlipBack = true;
        runningFlips = 0;

        ((FlipboardActivity) context).registerFlipper(this);
        glView = new GLSurfaceView(context);

        renderer = new FlipRenderer(this, context);

        // 8-bit RGBA with a 16-bit depth buffer; together with the translucent format and on-top Z
        // order, the GL surface draws over sibling views with transparency.
        glView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        glView.setZOrderOnTop(true);

        glView.setRenderer(renderer);
        // Render only when a redraw is requested
        glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        // The constructor casts the context to FlipboardActivity, so any other context throws
        // ClassCastException.
        glView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        addView(glView);

        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        currentPage = 0;
        pagesPerFlip = 1;
    }

    /**
     * Gets the current page.
     *
     * @return The index of the current page.
     */
    public final int getCurrentPage() {
        return currentPage;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return handleTouch(event);
    }

    /**
     * Default test for whether preparePage may load content: only pages that still need a texture
     * are filled.
     */
    protected boolean isPageReady(FlipPage page, int position) {
        return page.needsTexture;
    }

    private boolean handleTouch(MotionEvent event) {
        final int action = event.getAction();
        boolean result = false;

        // Nothing is handled until the renderer has a page at currentPage and the shared geometry
        // exists, which onLayout creates.
        FlipPage page = renderer.pageAt(currentPage);
        if (page == null) {
            return false;
        }
        if (FlipGeometry.instance == null) {
            return false;
        }

        // Masking removes the pointer-index bits, so multi-touch actions match these cases.
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                touchDownY = event.getY();
                touchDownX = event.getX();
                break;
            case MotionEvent.ACTION_MOVE: {
                float deltaX = 0;
                float deltaY = 0;
                // Deltas run from the touch-down point; positive deltaX means the finger moved
                // left, or up in vertical mode, toward the next page.
                if (vertical) {
                    deltaX = touchDownY - event.getY();
                    deltaY = touchDownX - event.getX();
                } else {
                    deltaX = touchDownX - event.getX();
                    deltaY = touchDownY - event.getY();
                }

                // The neighbouring page gets its content as soon as the drag passes the slop,
                // before the flip starts.
                if (deltaX > touchSlop) {
                    preparePage(currentPage + 1);
                } else if (deltaX < -touchSlop) {
                    preparePage(currentPage - 1);
                }

                // A long drag across the flip axis swallows the rest of the gesture
                if (Math.abs(deltaY) > (touchSlop * 10)) {
                    touchConsumed = true;
                    // A copy of the event marked as cancel is dispatched so that children abandon
                    // their handling of the gesture.
                    MotionEvent cancelEvent = MotionEvent.obtain(event);
                    cancelEvent.setAction(event.getAction() | MotionEvent.ACTION_CANCEL);
                    dispatchTouchEvent(cancelEvent);
                    result = true;
                } else if (deltaX > touchSlop) {
                    // At the last page the flip still starts, with haptic feedback, and
                    // startFlipInternal marks it atEnd so it cannot complete.
                    if (getNextView() == null) {
                        performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    }
                    MotionEvent cancelEvent = MotionEvent.obtain(event);
                    cancelEvent.setAction(event.getAction() | MotionEvent.ACTION_CANCEL);
                    dispatchTouchEvent(cancelEvent);
                    // Returning true intercepts the rest of the gesture; later events reach
                    // onTouchEvent with idle now false.
                    startFlip(FlipDirection.NEXT, event.getX(), event.getY());
                    result = true;
                } else if (deltaX < -touchSlop) {
                    if (getPreviousView() == null) {
                        performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    }
                    MotionEvent cancelEvent = MotionEvent.obtain(event);
                    cancelEvent.setAction(event.getAction() | MotionEvent.ACTION_CANCEL);
                    dispatchTouchEvent(cancelEvent);
                    startFlip(FlipDirection.PREVIOUS, event.getX(), event.getY());
                    result = true;
                }
            }
            break;
        }
        return result;
    }

    /**
     * Animates the flip 'stack' to the given page.
     *
     * @param p page to flip to
     */
    protected void flipToPage(int p) {
        // Queues one auto flip per step and moves currentPage at once, not when each animation
        // ends. The flag is true for the first 15 steps and the last 2: from page 0 to 20, steps
        // 0-14 and 18-19 pass true and steps 15-17 pass false.
        int diff = Math.abs(p - currentPage);
        int offset = 0;
        while (p != currentPage) {
            boolean fast = offset < 15 || offset >= diff - 2;
            if (currentPage > p) {
                startAutoFlip(FlipDirection.PREVIOUS, fast);
                currentPage--;
            } else {
                startAutoFlip(FlipDirection.NEXT, fast);
                currentPage++;
            }
            offset++;
        }
    }

    public abstract void onFlip(FlipDirection direction);

    /**
     * Called when a page's flip animation ends; the decrement takes the renderer lock because
     * startFlipInternal increments under the same lock.
     */
    public final void onFlipEnded() {
        synchronized (renderer) {
            this.runningFlips--;
        }
        queueRedraw();
    }

    public void queueRedraw() {
        // The redraw is posted through FlipboardManager instead of running inline.
        FlipboardManager.instance.post(new RedrawRunnable(this));
    }

    /**
     * Flips to the 0th page.
     */
    public final void goToFirstPage() {
        // Returns without flipping when there is no previous view.
        View previousView = getPreviousView();
        if (previousView == null) {
            return;
        }
        // Reload the first page's content if it needs a texture
        if (renderer.pageAt(0).needsTexture) {
            renderer.pageAt(0).setContent(getPage(0));
        }
        flipToPage(0);
    }

    protected abstract FlipContent getPage(int index);

    /**
     * Loads subclass content into the renderer's page when the page exists, isPageReady accepts it
     * and getPage returns non-null, then notifies onPageChanged. The page is returned even when
     * nothing was loaded.
     */
    private FlipPage preparePage(int index) {
        FlipPage page = renderer.pageAt(index);
        if (page != null && isPageReady(page, index)) {
            FlipContent p = getPage(index);
            if (p != null) {
                page.setContent(p);
                onPageChanged(index);
            }
        }
        return page;
    }

    protected void onPageChanged(int index) {

    }

    /**
     * Flips to the next page if one exists.
     */

    public final void nextPage() {
        View nextView = getNextView();
        // Refused with feedback when there is no next view or a flip in the opposite direction is
        // still running; presses in the same direction may stack.
        if ((runningFlips != 0 && flipDirection != FlipDirection.NEXT) || nextView == null) {
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            return;
        }
        // Both pages are filled here because startAutoFlip skips preparation.
        preparePage(currentPage);
        preparePage(currentPage + 1);
        flipToPage(currentPage + 1);
    }

    /**
     * Flips to the previous page if one exists.
     */
    public final void previousPage() {
        View previousView = getPreviousView();
        if ((runningFlips != 0 && flipDirection != FlipDirection.PREVIOUS) || previousView == null) {
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            return;
        }
        preparePage(currentPage);
        preparePage(currentPage - 1);
        flipToPage(currentPage - 1);
    }

    public abstract void onPageFlipped(FlipDirection direction);

    public abstract void flipAfterDelay(int ms);

    protected abstract View getNextView();

    protected abstract View getPreviousView();

    /**
     * Start an automatic flip.
     *
     * @param direction desired flip direction
     */
    private void startAutoFlip(FlipDirection direction, boolean animate) {
        // With preparation skipped and a touch at 0,0, startFlipInternal clamps the offset to
        // -mid, giving pivotOffset -mid and residualOffset 0.
        FlipPage page = startFlipInternal(direction, 0, 0, true);
        if (page == null) {
            log.warning("Cancelling auto flip, startFlip returned null. Did we auto-flip when a flip was being touched?");
            return;
        }
        page.setBeingTouched(false);

        if (direction == FlipDirection.NEXT) {
            // A NEXT flip starts near π and turns with negative velocity toward 0; a PREVIOUS flip
            // starts at 0 and turns with positive velocity.
            angularVelocity = -6.0f / 1000f;
            page.setAngle(3.1414928f);
        } else {
            angularVelocity = 6.0f / 1000f;
            page.setAngle(0);
        }

        autoFlipping = true;
        page.animateFlip(direction, false, angularVelocity, 800, animate);
        page.autoFlip = true;
        glView.requestRender();
    }

    public final FlipPage startFlip(FlipDirection direction, float originalX, float originalY) {
        return startFlipInternal(direction, originalX, originalY, false);
    }

    /**
     * Starts a flip.
     *
     * @param direction          Flipping direction.
     * @param originalX          Original touch x coordinate.
     * @param originalY          Original touch y coordinate.
     * @param ignorePreparations Skips preparing the start and end pages.
     * @return The page being flipped.
     */
    private FlipPage startFlipInternal(FlipDirection direction, float originalX, float originalY, boolean ignorePreparations) {
        // The moving page is flipStartPage: for NEXT it is the current page swinging from π, and
        // for PREVIOUS it is the page before swinging from 0.
        int flipStartPage = -1;
        int flipEndPage = -1;
        switch (direction) {
            case NEXT: {
                flipStartPage = currentPage;
                flipEndPage = currentPage + 1;
                // With 5 pages, a NEXT flip from page 4, or a PREVIOUS flip from page 0, is atEnd.
                atEnd = (currentPage == (getPageCount() - 1));
                previousAngle = (float) Math.PI;
                angle = (float) Math.PI;
            }
            break;
            case PREVIOUS: {
                flipStartPage = currentPage - 1;
                flipEndPage = currentPage;
                atEnd = (currentPage == 0);
                previousAngle = 0;
                angle = 0;
            }
            break;
        }
        FlipPage page = null;

        // Touch flips load both pages; auto flips take the page as it is, since their callers
        // prepared it.
        if (!ignorePreparations) {
            page = preparePage(flipStartPage);
            preparePage(flipEndPage);
        } else {
            page = renderer.pageAt(flipStartPage);
        }

        synchronized (renderer) {
            this.idle = false;
            float mid;
            float touchPoint;
            if (vertical) {
                // Integer division: an odd size loses half a pixel.
                mid = height / 2;
                touchPoint = originalY;
            } else {
                mid = width / 2;
                touchPoint = originalX;
            }
            // Example with width 1000, so mid is 500. A touch at x=900 gives legal 400, pivot 400,
            // residual 0. A touch at x=600 gives legal 100, pivot max(100, 250)=250, residual
            // -150. A touch at x=50 gives legal -450, pivot -450.
            float legalTouch = MathUtil.clamp(touchPoint - mid, -mid, mid);
            if (legalTouch >= 0) {
                pivotOffset = Math.max(legalTouch, mid / 2);
            } else {
                pivotOffset = Math.min(legalTouch, mid / -2);
            }

            residualOffset = legalTouch - pivotOffset;

            this.flipDirection = direction;
            // Only a page's first flip raises runningFlips, so a page grabbed again mid-animation
            // is not counted twice.
            if (!page.runningFlip) {
                this.runningFlips++;
                page.runningFlip = true;
            }
            page.setBeingTouched(true);
            page.frame = 0;
            page.generation = generation;
            page.finished = false;
        }
        return page;
    }

    /**
     * Sets the auto-flipping flag and returns the flipper to its idle state.
     *
     * @param autoFlipping new value of the auto-flipping flag
     */
    public final void setTouchEnabled(boolean autoFlipping) {
        // The argument is stored in autoFlipping, and every call makes the flipper idle, so
        // touches go back through handleTouch.
        this.autoFlipping = autoFlipping;
        this.idle = true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Events of a taken-over gesture are swallowed until the finger lifts.
        if (touchConsumed) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                touchConsumed = false;
            }
            return true;
        }
        // With no flip in progress, the event only feeds slop detection, which may start a flip.
        if (idle) {
            handleTouch(event);
            return true;
        }

        FlipPage page;
        float dpt = 0;

        synchronized (renderer) {
            // A previous-flip moves the page before the current one
            if (flipDirection == FlipDirection.NEXT) {
                page = renderer.pageAt(currentPage);
            } else {
                page = renderer.pageAt(currentPage - 1);
            }
        }
        // A null page, for example before the first page, ends handling but still consumes the
        // event.
        if (page == null) {
            log.warning("No valid page in onTouchEvent, this is probably a bug.");
            return true;
        }

        if (MotionEvent.ACTION_DOWN == event.getAction() || MotionEvent.ACTION_MOVE == event.getAction()) {
            page.setBeingTouched(true);
            float mid;
            float touchPoint;
            if (vertical) {
                mid = height / 2;
                touchPoint = event.getY();
            } else {
                mid = width / 2;
                touchPoint = event.getX();
            }

            // Continuing the example, NEXT with pivot 250 and residual -150: a finger at x=600
            // gives deltaY 0, dp (0-250)/250=-1 and acos π, the start angle. At x=350 deltaY is
            // 250, dp 0, angle π/2. At x=100 deltaY is 500, dp is clamped to 1, angle 0.
            float deltaX = touchPoint - mid;
            float deltaY = pivotOffset - deltaX + residualOffset;
            float dp = 0;

            if (flipDirection == FlipDirection.NEXT) {
                dp = deltaY + -Math.abs(pivotOffset);
                float denom = Math.abs(pivotOffset);
                dp = MathUtil.clamp(dp / denom, -1, 1);
            } else {
                dp = deltaY + Math.abs(pivotOffset);
                float denom = Math.abs(pivotOffset);
                dp = MathUtil.clamp(dp / denom, -1, 1);
            }

            // The angle the finger position implies, always in [0, π] because dp is clamped to
            // [-1, 1].
            dpt = (float) Math.acos(dp);
        }

        if (MotionEvent.ACTION_MOVE == event.getAction()) {
            // The step toward the finger's angle, plus a tenth of the previous velocity as light
            // smoothing.
            angularVelocity = (dpt - previousAngle) + angularVelocity / 10.0f;

            // At an end the velocity is divided by a drag that grows as the page leaves its start
            // angle: for PREVIOUS it grows with angle, for NEXT it grows as angle falls.
            if (atEnd) {
                float drag;
                if (flipDirection == FlipDirection.PREVIOUS) {
                    drag = (1.0f + (angle * 1.1f));
                } else {
                    drag = (float) (4.455751918948772 - angle);
                }
                angularVelocity /= drag;
            }

            // A fast flick away from the end releases the page at once
            touchConsumed = (!atEnd && (angularVelocity > 0.5f || angularVelocity < -0.5f));
            // After the flick check, the step per move event is capped at 0.5 radians either way.
            angularVelocity = MathUtil.clamp(angularVelocity, -0.5f, 0.5f);

            angle += angularVelocity;

            // At an end the angle stops at a fixed limit, so the page never reaches the other
            // side.
            if (atEnd) {
                if (flipDirection == FlipDirection.NEXT) {
                    angle = (float) Math.max(angle, 1.7453292519943295);
                } else {
                    angle = (float) Math.min(angle, 1.427996660722633);
                }
            }

            page.setAngle(angle);

            previousAngle = dpt;
        }

        // Runs when the finger lifts, or when a flick set touchConsumed; a flick also makes the
        // rest of the gesture be swallowed.
        if (touchConsumed || MotionEvent.ACTION_UP == event.getAction()) {
            if (atEnd) {
                if (flipDirection == FlipDirection.NEXT) {
                    // Fixed velocities aimed back at the start angle: π for NEXT, 0 for PREVIOUS.
                    angularVelocity = 0.1f;
                } else {
                    angularVelocity = -0.1f;

                    // Feedback fires only for a vertical PREVIOUS flip at page 0 that was pulled
                    // past angle 1.0.
                    if (allowFlipBack && vertical && angle > 1.0f) {
                        hapticFeedback();
                    }
                }
            }
            page.release(flipDirection, angularVelocity);
            page.setBeingTouched(false);
            glView.requestRender();
        }
        return true;
    }

    protected void hapticFeedback() {
        performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        SharedPreferences prefs = FlipboardManager.instance.prefs;
        prefs.registerOnSharedPreferenceChangeListener(this);
        // flip_orientation: 2 follows the aspect ratio, vertical when taller than wide; 1 is
        // horizontal; any other value, including the default 0, is vertical. Before the first
        // layout both sizes are 0, so 2 gives horizontal until onLayout recomputes.
        int orientation = prefs.getInt("flip_orientation", 0);
        if (2 == orientation) {
            vertical = height > width;
        } else {
            vertical = 1 != orientation;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        SharedPreferences prefs = FlipboardManager.instance.prefs;
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        // Here a value of 2 gives vertical whatever the size.
        vertical = 1 != prefs.getInt("flip_orientation", 0);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        int orientation = FlipboardManager.instance.prefs.getInt("flip_orientation", 0);
        vertical = 2 == orientation ? height > width : 1 != orientation;
    }

    protected abstract int getPageCount();

    public final int getSettledPage() {
        return currentPage;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Layout work runs only when the bounds changed; the GL surface always fills the flipper.
        if (changed) {
            int w = r - l;
            int h = b - t;
            glView.layout(0, 0, w, h);
            int orientation = FlipboardManager.instance.prefs.getInt("flip_orientation", 0);
            if (2 == orientation) {
                vertical = h > w;
            } else {
                vertical = 1 != orientation;
            }

            boolean hasSizeChanged = (height != h || width != w);
            // The geometry is one shared instance: the first layout creates it, and later size
            // changes resize it.
            if (hasSizeChanged || FlipGeometry.instance == null) {
                width = w;
                height = h;
                if (FlipGeometry.instance != null) {
                    FlipGeometry.instance.resize(width, height);
                } else {
                    FlipGeometry.create(width, height);
                }
            }

            renderer.onLayoutChanged();
        }
        // Geometry update runs on every layout pass, changed or not.
        if (FlipGeometry.instance != null) {
            FlipGeometry.instance.update();
        }
    }

    public final int getRunningFlips() {
        return runningFlips;
    }

    public final void dumpState() {
        // The head page is logged as -1 and the tail page as pageCount, around the indexed pages.
        logPage(-1, renderer.getHeadPage());
        Log.main.info("Renderer noBitmaps: " + renderer.noBitmaps);
        for (int i = 0; i < getPageCount(); i++) {
            logPage(i, renderer.pageAt(i));
        }
        logPage(renderer.pageCount(), renderer.getTailPage());
    }

    private static void logPage(int id, FlipPage p) {
        FlipPage previous = p.getPrevious();
        FlipPage next = p.getNext();
        Log.main.info("Page %s, number %s, angle %s, runningFlip %s, isBeingTouched %s, isBookend %s, needsTexture %s, " +
                        "textureId %s, previous page %s, next page %s, size: %sx%s",
                id, p.number, p.getAngle(), p.runningFlip, p.isBeingTouched(), p.isBookend, p.needsTexture,
                p.textureIds[0], (previous != null ? previous.number : "none"),
                (next != null ? next.number : "none"), p.getWidth(), p.getHeight());
    }

    public void resume() {
        locked = false;
        synchronized (renderer) {
            // Mark every page as needing a new texture
            for (int i = 0; i < renderer.pageCount(); i++) {
                FlipPage p = renderer.pageAt(i);
                // Every page is marked needsTexture so that isPageReady lets preparePage reload
                // it; a delayed flip is then requested from the subclass.
                renderer.invalidateTextures();
                p.needsTexture = true;
            }
        }
        flipAfterDelay(500);
    }

    public void pause() {
        // locked is set before the renderer pauses, and resume clears it.
        locked = true;
        synchronized (renderer) {
            renderer.pause();
        }
        // Touch flags are cleared outside the lock, then one render is requested to redraw without
        // a held page.
        for (int i = 0; i < renderer.pageCount(); i++) {
            renderer.pageAt(i).setBeingTouched(false);
        }
        glView.requestRender();
    }

    public final void pauseRendering() {
        // Pauses only the GL surface thread; renderer state and the locked flag stay as they are.
        glView.onPause();
    }

    abstract void onRecycle();
}
