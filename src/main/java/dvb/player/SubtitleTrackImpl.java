package dvb.player;

import android.media.MediaFormat;

import app.playback.TrackInfo;

/**
 * Subtitle track of the DVB player: its id is the track index. Index -1 is the
 * "off" entry.
 */
class SubtitleTrackImpl extends MediaTrack implements TrackInfo {

  SubtitleTrackImpl(int trackIndex, MediaFormat format, String language) {
    super(trackIndex, format, language);
  }

  @Override
  public String getId() {
    return String.valueOf(getTrackIndex());
  }

  @Override
  public String getLanguage() {
    return language;
  }
}
