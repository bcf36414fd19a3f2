/*
 * Click handler that, unless FlipboardManager is busy, switches the flipper's toggle to the
 * opposite state and sets the button's text to the toggle_on or toggle_off string that matches the
 * new state.
 */
package flipboard.gui;

import android.view.View;
import android.widget.Button;

import flipboard.app.R;
import flipboard.service.FlipboardManager;

/**
  * On click listener that switches a drawer's toggle state and updates the button label.
  */
final class DrawerToggleListener implements View.OnClickListener {

    /**
     * Used only for its Context when the label strings are looked up.
     */
    final ContentDrawerView drawer;
    final ContentDrawerView flipper;
    final Button toggleButton;


    DrawerToggleListener(ContentDrawerView container, ContentDrawerView flipper, Button toggleButton) {
        this.drawer = container;
        this.flipper = flipper;
        this.toggleButton = toggleButton;
    }


    @Override
    public final void onClick(View view) {
        if (!FlipboardManager.instance.isBusy()) {
            // The label always describes the state just set: a toggle that was off becomes on and
            // the button shows toggle_on.
            if (!flipper.toggle.isOn()) {
                flipper.toggle.setOn(true);
                toggleButton.setText(drawer.getContext().getString(R.string.toggle_on));
            } else {
                flipper.toggle.setOn(false);
                toggleButton.setText(drawer.getContext().getString(R.string.toggle_off));
            }
        }
    }
}
