/*
 * Lets callers ask whether any playback is active and read the video display rectangle.
 */
package app.player;

import android.graphics.Rect;

public interface PlayerController
{
    boolean isPlaying();
    void fillDisplayRect(Rect rect);
}
