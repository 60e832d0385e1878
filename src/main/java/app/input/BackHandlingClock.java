package app.input;

import android.view.KeyEvent;

/**
 * Remembers the last key handled since the app came to the foreground. A Back key up whose key
 * down was not handled here (it went to the app in front before) is to be ignored.
 */
public class BackHandlingClock {
    private int lastKeyCode = KeyEvent.KEYCODE_UNKNOWN;

    public void reset() {
        lastKeyCode = KeyEvent.KEYCODE_UNKNOWN;
    }

    public void record(int keyCode) {
        lastKeyCode = keyCode;
    }

    public boolean shouldIgnore(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_BACK && lastKeyCode != KeyEvent.KEYCODE_BACK;
    }
}
