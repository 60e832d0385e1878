package media.dash;

class TrackCapability {
    private final int trackIndex;
    private final boolean supported;
    private final int groupIndex;

    TrackCapability(int groupIndex, int trackIndex, boolean supported) {
        this.groupIndex = groupIndex;
        this.trackIndex = trackIndex;
        this.supported = supported;
    }

    /**
     * Two nulls count as equal, and exactly one null counts as not equal. Otherwise only the
     * group and track indices are compared.
     */
    public static boolean matches(TrackCapability first, TrackCapability second) {
        if (first == null && second == null) {
            return true;
        } else {
            boolean result = false;
            if (first != null && second != null) {
                if (first.getGroupIndex() == second.getGroupIndex() && first.getTrackIndex() == second.getTrackIndex()) {
                    result = true;
                } else {
                    result = false;
                }
            }

            return result;
        }
    }

    /**
     * Returns the flag passed to the constructor as supported.
     */
    public boolean isSupported() {
        return this.supported;
    }

    public int getGroupIndex() {
        return this.groupIndex;
    }

    public int getTrackIndex() {
        return this.trackIndex;
    }

    /**
     * Used inside AudioTrack.toString, so changing this changes that output too.
     */
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("media track: ");
        builder.append(this.groupIndex);
        builder.append("/");
        builder.append(this.trackIndex);
        builder.append(" supported: ");
        builder.append(this.supported);
        return builder.toString();
    }
}
