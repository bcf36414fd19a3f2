package flipboard.util;

import android.view.View;

public final class AndroidUtil {
    private AndroidUtil() {
    }

    /**
     * Sets the view's visibility only when it differs, so no layout is requested for nothing.
     */
    public static void setVisibility(View view, int visibility) {
        if (view.getVisibility() != visibility) {
            view.setVisibility(visibility);
        }
    }
}
