/*
 * Runnable form of a redraw for posting to a handler; each run asks the flipper's GL view for one
 * frame.
 */
package flipboard.gui.flipper;

/** Asks the flipper's surface for a new frame. */
final class RedrawRunnable implements Runnable {
    final Flipper flipper;

    RedrawRunnable(Flipper flipper) {
        this.flipper = flipper;
    }

    @Override
    public void run() {
        flipper.glView.requestRender();
    }
}
