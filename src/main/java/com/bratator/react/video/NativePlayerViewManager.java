/*
 * Creates NativePlayerView instances from a layout, gives each one the PlayerManager stored here,
 * and declares the onReady direct event those views send.
 */
package com.bratator.react.video;

import app.player.PlayerManager;

import com.bratator.R;

import android.view.LayoutInflater;

import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.Map;

public class NativePlayerViewManager extends SimpleViewManager<NativePlayerView> {
    private static final String VIEW_ID = "viewId";
    private static final String REGISTRATION_NAME = "registrationName";
    /**
     * Must be set through setPlayerController before JS creates a view. Views made earlier keep a
     * null controller and ignore their viewId.
     */
    private PlayerManager playerController;

    @Override
    public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        return MapBuilder.of(
                "onReady",
                MapBuilder.of(REGISTRATION_NAME, "onReady")
        );
    }

    @Override
    public String getName() {
        // The JS component name comes from the class name, so renaming NativePlayerView renames
        // the component.
        return NativePlayerView.class.getSimpleName();
    }

    @Override
    protected NativePlayerView createViewInstance(ThemedReactContext reactContext) {
        // Inflated without a parent, so the layout's root must be a NativePlayerView or the cast
        // fails.
        NativePlayerView view = (NativePlayerView) LayoutInflater.from(reactContext)
                .inflate(R.layout.native_player_view, null);

        view.setPlayerController(playerController);
        return view;
    }

    /**
     * A view that JS unmounts leaves PlayerManager, as on host destroy.
     */
    @Override
    public void onDropViewInstance(NativePlayerView view) {
        super.onDropViewInstance(view);
        view.onHostDestroy();
    }

    void setPlayerController(PlayerManager playerController) {
        this.playerController = playerController;
    }

    /**
     * Forwards viewId; the view accepts only the first one it gets.
     */
    @ReactProp(name = VIEW_ID)
    public void setViewId(NativePlayerView view, int viewId) {
        view.setViewId(viewId);
    }
}
