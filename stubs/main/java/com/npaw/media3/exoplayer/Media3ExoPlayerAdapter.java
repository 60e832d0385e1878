// Stand-in for the NPAW Media3 plugin: reports an ExoPlayer's playback to its VideoAdapter.
package com.npaw.media3.exoplayer;

import androidx.media3.common.C;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import com.npaw.analytics.video.VideoAdapter;
import com.npaw.analytics.video.player.PlayerAdapter;

public class Media3ExoPlayerAdapter extends PlayerAdapter<ExoPlayer> implements Player.Listener {

    public Media3ExoPlayerAdapter(ExoPlayer player) {
        super(player);
    }

    @Override
    public void registerListeners() {
        getPlayer().addListener(this);
    }

    @Override
    public void unregisterListeners() {
        getPlayer().removeListener(this);
    }

    @Override
    public double getPlayhead() {
        return getPlayer().getCurrentPosition() / 1000.0;
    }

    @Override
    public double getDuration() {
        long duration = getPlayer().getDuration();
        return duration == C.TIME_UNSET ? 0 : duration / 1000.0;
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        VideoAdapter adapter = getVideoAdapter();
        if (state == Player.STATE_BUFFERING) {
            adapter.fireStart();
            adapter.fireBufferBegin();
        } else if (state == Player.STATE_READY) {
            adapter.fireStart();
            adapter.fireBufferEnd();
            adapter.fireJoin();
        } else {
            adapter.fireStop();
        }
    }

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        if (playWhenReady) {
            getVideoAdapter().fireResume();
        } else {
            getVideoAdapter().firePause();
        }
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        getVideoAdapter().fireError(error.getErrorCodeName(), error.getMessage());
    }
}
