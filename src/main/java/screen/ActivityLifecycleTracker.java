package screen;

import android.app.Activity;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tracks the window size of the registered activity (its decor view) and tells listeners when it
 * changes. Before an activity registers and lays out, the display's size is given.
 * getScreenDimensions keeps the last size measured outside picture-in-picture while the activity
 * is in PiP.
 */
public class ActivityLifecycleTracker {
    private static final String TAG = "ActivityLifecycleTracker";
    private static ActivityLifecycleTracker instance;

    private final List<DimensionsListener> listeners = new CopyOnWriteArrayList<>();
    private final List<ScreenDimensionsListener> screenListeners = new CopyOnWriteArrayList<>();
    private final View.OnLayoutChangeListener layoutListener =
            (view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> onWindowLayout(view);
    private Activity activity;
    private View decorView;
    private Dimensions dimensions;
    private ScreenDimensions fullScreenDimensions;

    public static synchronized ActivityLifecycleTracker getInstance() {
        if (instance == null) {
            instance = new ActivityLifecycleTracker();
        }
        return instance;
    }

    public synchronized void register(Activity activity) {
        unregister();
        this.activity = activity;
        decorView = activity.getWindow().getDecorView();
        decorView.addOnLayoutChangeListener(layoutListener);
        onWindowLayout(decorView);
    }

    public synchronized void unregister() {
        if (decorView != null) {
            decorView.removeOnLayoutChangeListener(layoutListener);
        }
        decorView = null;
        activity = null;
    }

    public void addListener(DimensionsListener listener) {
        listeners.add(listener);
    }

    public void addScreenDimensionsListener(ScreenDimensionsListener listener) {
        screenListeners.add(listener);
    }

    public void removeScreenDimensionsListener(ScreenDimensionsListener listener) {
        screenListeners.remove(listener);
    }

    public synchronized Dimensions getCurrentDimensions() {
        if (dimensions != null) {
            return dimensions;
        }
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return new Dimensions(metrics.widthPixels, metrics.heightPixels, metrics.density);
    }

    public synchronized ScreenDimensions getScreenDimensions() {
        if (fullScreenDimensions != null) {
            return fullScreenDimensions;
        }
        Dimensions current = getCurrentDimensions();
        return new ScreenDimensions(current.width, current.height);
    }

    private void onWindowLayout(View view) {
        Dimensions changed;
        synchronized (this) {
            int width = view.getWidth();
            int height = view.getHeight();
            // Not laid out yet, or a layout pass that kept the size.
            if (view != decorView || width == 0 || height == 0
                    || dimensions != null && dimensions.width == width && dimensions.height == height) {
                return;
            }
            changed = new Dimensions(width, height, view.getResources().getDisplayMetrics().density);
            dimensions = changed;
            if (!activity.isInPictureInPictureMode()) {
                fullScreenDimensions = new ScreenDimensions(width, height);
            }
        }
        Log.d(TAG, "onWindowLayout: " + changed);
        ScreenDimensions screen = new ScreenDimensions(changed.width, changed.height);
        for (ScreenDimensionsListener listener : screenListeners) {
            listener.onScreenDimensionsChanged(screen);
        }
        for (DimensionsListener listener : listeners) {
            listener.onDimensionsChanged(changed);
        }
    }

    public interface DimensionsListener {
        void onDimensionsChanged(Dimensions dimensions);
    }

    public interface ScreenDimensionsListener {
        void onScreenDimensionsChanged(ScreenDimensions dimensions);
    }
}
