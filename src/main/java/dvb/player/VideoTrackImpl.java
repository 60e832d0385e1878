package dvb.player;

import android.media.MediaFormat;

import app.playback.HasSize;

/**
 * Video track of the DVB player; its size is 0 x 0 when the platform gives no format.
 */
class VideoTrackImpl extends MediaTrack implements HasSize {

  VideoTrackImpl(int trackIndex, MediaFormat format, String language) {
    super(trackIndex, format, language);
  }

  @Override
  public int getWidth() {
    return getInteger(MediaFormat.KEY_WIDTH);
  }

  @Override
  public int getHeight() {
    return getInteger(MediaFormat.KEY_HEIGHT);
  }
}
