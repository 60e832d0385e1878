package dvb.player;

import android.media.MediaFormat;

import java.util.Objects;

/**
 * A track of the platform MediaPlayer: its index in getTrackInfo(), its format (may be null) and
 * language. Tracks are equal when kind, index, language and mime type match.
 */
abstract class MediaTrack {
  private final int trackIndex;
  final MediaFormat format;
  final String language;

  MediaTrack(int trackIndex, MediaFormat format, String language) {
    this.trackIndex = trackIndex;
    this.format = format;
    this.language = language;
  }

  int getTrackIndex() {
    return trackIndex;
  }

  String getMimeType() {
    return format != null && format.containsKey(MediaFormat.KEY_MIME) ? format.getString(MediaFormat.KEY_MIME) : "";
  }

  int getInteger(String key) {
    return format != null && format.containsKey(key) ? format.getInteger(key) : 0;
  }

  @Override
  public boolean equals(Object other) {
    if (other == null || other.getClass() != getClass()) {
      return false;
    }
    MediaTrack that = (MediaTrack) other;
    return trackIndex == that.trackIndex && Objects.equals(language, that.language)
        && getMimeType().equals(that.getMimeType());
  }

  @Override
  public int hashCode() {
    return Objects.hash(getClass(), trackIndex, language, getMimeType());
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "{" + trackIndex + ", " + language + ", " + getMimeType() + "}";
  }
}
