/*
 * A FrameLayout that hosts playback for one JS-assigned viewId. The manager hands it a
 * PlayerManager first. setViewId then registers the view, subscribes it to host lifecycle events
 * and sends onReady to JS. onHostDestroy undoes the registration, and layoutOnUiThread lets any
 * thread force a layout.
 */
package com.bratator.react.video;

import app.player.PlayerManager;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.RCTEventEmitter;

public class NativePlayerView extends FrameLayout implements LifecycleEventListener {
    private static final String TAG = "NativePlayerView";
    /**
     * Package-visible and set by the manager when the view is created, before any prop arrives, so
     * setViewId can find it.
     */
    PlayerManager playerController;
    private Integer viewId;

    public NativePlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NativePlayerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Measures with EXACTLY the current width and height and then lays out at the origin, so
     * children are sized to the view's present bounds without waiting for another pass.
     */
    private void remeasureAndLayout() {
        measure(
                MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
        layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
    }

    private void emitReadyEvent() {
        WritableMap writableMap = Arguments.createMap();
        writableMap.putBoolean("ready", true);

        // Assumes the view was created with a ReactContext, as the manager does when inflating.
        ReactContext reactContext = (ReactContext) getContext();
        reactContext
                .getJSModule(
                        RCTEventEmitter.class)
                .receiveEvent(
                        this.getId(),
                        "onReady",
                        writableMap);
    }

    public void layoutOnUiThread(){
        UiThreadUtil.runOnUiThread(this::remeasureAndLayout);
    }

    @Override
    public void onHostResume() {

    }

    @Override
    public void onHostPause() {

    }

    @Override
    public void onHostDestroy() {
        // Nothing was registered when either field is null, so there is nothing to undo.
        if(this.playerController != null && this.viewId != null) {
            this.playerController.unregisterView(viewId);
            ((ReactContext) getContext()).removeLifecycleEventListener(this);
        }
    }

    public void setPlayerController(PlayerManager playerController) {
        this.playerController = playerController;
    }

    public void setViewId(int viewId) {
        // Without a controller the id is dropped silently and the view stays unregistered.
        if(this.playerController == null) {
            return;
        }

        Log.d(TAG, "setViewId: " + viewId);
        if(this.viewId != null) {
            Log.e(TAG, "setViewId error: could be set only once");
            return;
        }
        this.viewId = viewId;

        // Registration comes before onReady, so by the time JS hears the event the controller
        // already knows this view.
        this.playerController.registerView(viewId, this);
        ((ReactContext) getContext()).addLifecycleEventListener(this);
        emitReadyEvent();
    }
}
