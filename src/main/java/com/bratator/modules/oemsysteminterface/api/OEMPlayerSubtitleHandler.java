package com.bratator.modules.oemsysteminterface.api;

import android.media.MediaPlayer;
import android.media.SubtitleData;
import android.view.View;

/**
 * Renders the subtitles of a platform player into its own view.
 */
public interface OEMPlayerSubtitleHandler {

    View getView();

    void init(MediaPlayer.TrackInfo trackInfo);

    void clear();

    void addSubtitle(SubtitleData data, MediaPlayer mediaPlayer);
}
