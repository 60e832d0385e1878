package dvb.player;

import android.media.MediaFormat;

import app.playback.ContentInfo;

/**
 * Audio track of the DVB player: id is the track index, type the mime type.
 */
class AudioTrackImpl extends MediaTrack implements ContentInfo {

  AudioTrackImpl(int trackIndex, MediaFormat format, String language) {
    super(trackIndex, format, language);
  }

  @Override
  public boolean isSupported() {
    return false;
  }

  @Override
  public String getId() {
    return String.valueOf(getTrackIndex());
  }

  @Override
  public String getLanguage() {
    return language;
  }

  @Override
  public String getType() {
    return getMimeType();
  }
}
