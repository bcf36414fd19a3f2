/*
 * Mutable on/off flag with plain accessors that holds no lock.
 */
package flipboard.gui;

/** An on/off state; starts off. */
public final class Toggle {
    private boolean on;

    public boolean isOn() {
        return on;
    }

    public void setOn(boolean on) {
        this.on = on;
    }
}
