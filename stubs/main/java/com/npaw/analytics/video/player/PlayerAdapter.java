// Stand-in for the NPAW analytics library: joins a player's events to a VideoAdapter.
package com.npaw.analytics.video.player;

import com.npaw.analytics.video.VideoAdapter;

public abstract class PlayerAdapter<T> {
    private final T player;
    private VideoAdapter videoAdapter;

    protected PlayerAdapter(T player) {
        this.player = player;
    }

    public T getPlayer() {
        return player;
    }

    public VideoAdapter getVideoAdapter() {
        return videoAdapter;
    }

    public void setVideoAdapter(VideoAdapter videoAdapter) {
        this.videoAdapter = videoAdapter;
    }

    public abstract void registerListeners();

    public abstract void unregisterListeners();

    /** Seconds. */
    public abstract double getPlayhead();

    /** Seconds, 0 when unknown. */
    public abstract double getDuration();
}
