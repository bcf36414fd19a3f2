/*
 * Ties shared behaviour to the activity lifecycle. Flippers registered here are resumed and paused
 * along with the activity. Each activity result goes once to the listener stored under its request
 * code. The manager's front activity points at this one only between onResume and onPause.
 */
package flipboard.activities;

import android.app.Activity;
import android.content.Intent;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

import flipboard.gui.flipper.Flipper;
import flipboard.service.FlipboardManager;

/**
 * Base of the app's activities: pauses and resumes its flippers, hands results to the listener
 * that asked for them and tells the manager which activity is in front.
 */
public class FlipboardActivity extends Activity {
    private final List<Flipper> flippers = new ArrayList<>();
    /**
     * One listener per request code; starting a second request with the same code replaces the
     * earlier listener.
     */
    private final SparseArray<ActivityResultListener> resultListeners = new SparseArray<>();

    public void registerFlipper(Flipper flipper) {
        flippers.add(flipper);
    }

    public void startForResult(Intent intent, int requestCode, ActivityResultListener listener) {
        // Stored before starting, so the listener is already in place when the result comes back.
        resultListeners.put(requestCode, listener);
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        ActivityResultListener listener = resultListeners.get(requestCode);
        // Removed before the call, so each listener fires at most once; a result with no stored
        // listener is dropped.
        resultListeners.remove(requestCode);
        if (listener != null) {
            listener.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (Flipper flipper : flippers) {
            flipper.resume();
        }
        // Set only after every flipper has resumed.
        FlipboardManager.instance.setFrontActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared before the flippers pause, so the manager never sees a paused activity as the
        // front one.
        FlipboardManager.instance.setFrontActivity(null);
        for (Flipper flipper : flippers) {
            flipper.pause();
        }
    }
}
