/*
 * Minimal ViewGroup base with only a code constructor; subclasses still have to implement
 * ViewGroup's abstract onLayout.
 */
package flipboard.gui;

import android.content.Context;
import android.view.ViewGroup;

/** A view group that lays out its children itself. */
public abstract class ContainerView extends ViewGroup {
    public ContainerView(Context context) {
        super(context);
    }
}
