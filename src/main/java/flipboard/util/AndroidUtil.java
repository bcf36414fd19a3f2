/*
 * setVisibility calls the view only when the visibility differs from its current one.
 */
package flipboard.util;

import android.view.View;

public final class AndroidUtil {
    private AndroidUtil() {
    }

    public static void setVisibility(View view, int visibility) {
        if (view.getVisibility() != visibility) {
            view.setVisibility(visibility);
        }
    }
}
