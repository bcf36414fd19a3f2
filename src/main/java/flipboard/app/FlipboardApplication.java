/*
 * Application entry point: publishes itself as a static instance, then creates the
 * FlipboardManager and forwards account changes to it.
 */
package flipboard.app;

import android.app.Application;

import flipboard.service.FlipboardManager;

public class FlipboardApplication extends Application {
    public static FlipboardApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        new FlipboardManager(this);
    }

    public void onAccountsChanged() {
        FlipboardManager.instance.onAccountsChanged();
    }
}
