package media.dash;

import android.graphics.Rect;
import android.view.View;

import androidx.media3.ui.PlayerView;

/**
 * Knows where a PlayerView shows its video on screen.
 */
class ViewLayout {
    private final PlayerView playerView;

    ViewLayout(PlayerView playerView) {
        this.playerView = playerView;
    }

    /**
     * Fills rect with the screen area of the video surface, or empties it while none is shown.
     */
    void applyRect(Rect rect) {
        View surface = playerView.getVideoSurfaceView();
        View view = surface != null ? surface : playerView;
        if (!view.getGlobalVisibleRect(rect)) {
            rect.setEmpty();
        }
    }

    void release() {
        playerView.setPlayer(null);
    }
}
