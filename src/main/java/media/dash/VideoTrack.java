/*
 * Adds a track's width and height to the group index, track index and support flag kept by
 * TrackCapability; toString prints them as WIDTHxHEIGHT, e.g. 1920x1080.
 */
package media.dash;

import app.playback.HasSize;

/**
 * A video track by group and track index, with its picture size.
 */
public class VideoTrack extends TrackCapability implements HasSize {
    private final int width;
    private final int height;

    VideoTrack(int groupIndex, int trackIndex, int width, int height, boolean supported) {
        super(groupIndex, trackIndex, supported);
        // Copied from Format as is, so either may be Format.NO_VALUE (-1) when unknown.
        this.width = width;
        this.height = height;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public String toString() {
        return "{" + super.toString() + " - " + width + "x" + height + "}";
    }
}
