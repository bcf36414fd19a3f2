/*
 * Runnable that writes the stored text into the drawer's title view and makes that view visible,
 * then shows or removes the indicator according to the stored flag; each view is skipped when
 * null.
 */
package flipboard.gui;

import android.view.View;

import flipboard.util.AndroidUtil;

/**
  * Sets the drawer's title text and shows or hides its indicator view.
  */
final class DrawerTextUpdater implements Runnable {

    final ContentDrawerView drawer;
    final String text;
    final boolean visible;


    DrawerTextUpdater(ContentDrawerView drawer, String text, boolean visible) {
        this.drawer = drawer;
        this.text = text;
        this.visible = visible;
    }


    @Override
    public final void run() {
        if (drawer.titleView != null) {
            drawer.titleView.setText(text);
            AndroidUtil.setVisibility(drawer.titleView, View.VISIBLE);
        }

        if (drawer.indicatorView != null) {
            // GONE rather than INVISIBLE, so a hidden indicator takes no layout space.
            drawer.indicatorView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
