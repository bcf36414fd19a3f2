/*
 * Click handler that ignores clicks while FlipboardManager reports busy; when the config is
 * disabled it shows the section with id "flipboard" in the drawer, otherwise it inflates a new
 * drawer panel and opens it on the drawer.
 */
package flipboard.gui;

import android.view.View;

import flipboard.app.R;
import flipboard.objects.SectionId;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

/**
 * On click listener for loading the Flipboard section by default.
 */
final class DrawerClickListener implements View.OnClickListener {

    final ContentDrawerView drawer;


    DrawerClickListener(ContentDrawerView drawer) {
        this.drawer = drawer;
    }


    @Override
    public final void onClick(View view) {
        // A click during a busy period is dropped, not queued for later.
        if (!FlipboardManager.instance.isBusy()) {
            if (!FlipboardManager.instance.getConfig().isEnabled()) {
                Section section = FlipboardManager.instance.getSection(SectionId.of("flipboard"));
                drawer.showSection(section, null);
            } else {
                // Open a freshly inflated drawer panel
                ContentDrawerView panel = (ContentDrawerView) View.inflate(drawer.getContext(), R.layout.content_drawer_panel, null);
                ContentDrawerView.openPanel(drawer, panel);
            }
        }
    }
}
