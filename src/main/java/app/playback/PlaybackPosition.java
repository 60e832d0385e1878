package app.playback;

/**
 * Playback position with the seekable range around it, in seconds.
 */
public class PlaybackPosition {
    public final long start;
    public final long position;
    public final long end;

    public PlaybackPosition(long position) {
        this(position, position, position);
    }

    public PlaybackPosition(long start, long position, long end) {
        this.start = start;
        this.position = position;
        this.end = end;
    }
}
