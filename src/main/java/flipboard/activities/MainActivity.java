/*
 * Launcher activity that only inflates the content drawer layout and leaves flippers and results
 * to its base class.
 */
package flipboard.activities;

import android.os.Bundle;

import flipboard.app.R;

/** The launcher: shows the content drawer. */
public class MainActivity extends FlipboardActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_drawer_panel);
    }
}
