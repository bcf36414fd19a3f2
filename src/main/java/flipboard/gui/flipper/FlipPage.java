/*
 * Each page is one node in a doubly linked stack and carries its own flip animation. animateFlip
 * or release sets a target angle and a speed. While its owner keeps runningFlip set, the renderer
 * calls step every frame to move the angle toward the target. On arrival the page clears its flip
 * state and posts the outcome to the flipper. Content set on the page waits in content until the
 * renderer turns it into a texture id.
 */
package flipboard.gui.flipper;

import flipboard.service.FlipboardManager;

/**
 * One page of the flipper's stack. At angle π it lies as the current page, at 0 it is turned
 * over: NEXT turns a page from π to 0, PREVIOUS from 0 to π.
 */
public final class FlipPage {
    private static final float PI = (float) Math.PI;
    final Flipper flipper;
    public int number;
    /**
     * Bookends are the fixed head and tail nodes around the real pages.
     */
    public final boolean isBookend;
    /** The page's texture; 0 until its content is uploaded. */
    public final int[] textureIds = new int[1];
    /**
     * Cleared as soon as content is set; SectionFlipper.onRecycle sets it again.
     */
    public boolean needsTexture = true;
    public boolean runningFlip;
    public boolean finished;
    public boolean autoFlip;
    public int frame;
    public int generation;
    FlipPage previous;
    FlipPage next;
    /** Content waiting to become the texture. */
    FlipContent content;
    private boolean beingTouched;
    /**
     * Starts lying as the current page.
     */
    private float angle = PI;
    private FlipDirection direction;
    private float target;
    private float speed;
    boolean animate;

    FlipPage(Flipper flipper, int number, boolean isBookend) {
        this.flipper = flipper;
        this.number = number;
        this.isBookend = isBookend;
    }

    public void setContent(FlipContent content) {
        this.content = content;
        needsTexture = false;
    }

    public boolean isBeingTouched() {
        return beingTouched;
    }

    public void setBeingTouched(boolean beingTouched) {
        this.beingTouched = beingTouched;
    }

    public float getAngle() {
        return angle;
    }

    public void setAngle(float angle) {
        this.angle = angle;
    }

    public FlipPage getPrevious() {
        return previous;
    }

    public FlipPage getNext() {
        return next;
    }

    public int getWidth() {
        // Comes from the shared geometry, so it is 0 until FlipGeometry.create has run.
        return FlipGeometry.instance == null ? 0 : FlipGeometry.instance.width;
    }

    public int getHeight() {
        return FlipGeometry.instance == null ? 0 : FlipGeometry.instance.height;
    }

    /**
     * Runs the page to the direction's end (back to its start with springBack) at the given speed
     * in radians a millisecond, taking durationMs at the most; without animate at the next frame.
     */
    public void animateFlip(FlipDirection direction, boolean springBack, float angularVelocity, int durationMs, boolean animate) {
        this.direction = direction;
        float end = direction == FlipDirection.NEXT ? 0 : PI;
        // With springBack the target is the other end, so the page returns where it began: NEXT
        // has end 0, giving a target of π.
        target = springBack ? PI - end : end;
        // The larger of the given velocity and the rate that covers the remaining angle in
        // durationMs, which must be above 0: from π to 0 with velocity 0 and 300 ms, speed is
        // π/300 ≈ 0.0105 rad/ms.
        speed = Math.max(Math.abs(angularVelocity), Math.abs(target - angle) / durationMs);
        this.animate = animate;
    }

    /** After a touch, runs on to the end the velocity points to; at rest to the nearer end. */
    public void release(FlipDirection direction, float angularVelocity) {
        // A negative velocity heads to 0 and a positive one to π; at zero the nearer end wins,
        // e.g. angle 1.0 is below π/2, so it goes to 0.
        float to = angularVelocity < 0 ? 0 : angularVelocity > 0 ? PI : angle < PI / 2 ? 0 : PI;
        // springBack holds when the chosen end isn't the direction's own end, e.g. PREVIOUS
        // heading to 0 springs back.
        animateFlip(direction, to != (direction == FlipDirection.NEXT ? 0 : PI), 0, 300, true);
    }

    /**
     * Advances a running page by dt milliseconds. At rest it tells the flipper, on the main
     * thread, whether it turned.
     */
    void step(long dt) {
        // Pages that aren't running, are held by a finger or have no flip started stay where they
        // are.
        if (!runningFlip || beingTouched || direction == null) {
            return;
        }
        frame++;
        float delta = target - angle;
        // Moves by speed·dt while more than one step remains; the last partial step, or any step
        // with animate off, snaps to the target below.
        if (animate && Math.abs(delta) > speed * dt) {
            angle += Math.signum(delta) * speed * dt;
            return;
        }
        angle = target;
        runningFlip = false;
        finished = true;
        // The outcome is copied before the fields reset, because the posted code runs later.
        final FlipDirection flipped = direction;
        // Turned means it rested at the direction's own end rather than springing back.
        final boolean turned = angle == (flipped == FlipDirection.NEXT ? 0 : PI);
        // Only flips not started as autoFlip count as the user's, and only those move the
        // flipper's index through onFlip.
        final boolean touched = !autoFlip;
        direction = null;
        autoFlip = false;
        // Posted through the manager rather than called inside the frame; onFlip runs before
        // onPageFlipped, so the index has already moved, and touch is turned off once no flips
        // run.
        FlipboardManager.instance.post(() -> {
            if (turned && touched) {
                flipper.onFlip(flipped);
            }
            if (turned) {
                flipper.onPageFlipped(flipped);
            }
            flipper.onFlipEnded();
            if (flipper.getRunningFlips() == 0) {
                flipper.setTouchEnabled(false);
            }
        });
    }
}
