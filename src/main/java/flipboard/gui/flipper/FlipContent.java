/*
 * Immutable holder for a rendered page bitmap, waiting on a page until the renderer gives it a
 * texture id.
 */
package flipboard.gui.flipper;

import android.graphics.Bitmap;

/** What a page shows: the bitmap drawn from its view. */
public final class FlipContent {
    public final Bitmap bitmap;

    public FlipContent(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
