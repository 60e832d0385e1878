package media.dash;

class TrackCapability {
    private final int height;
    private final boolean supported;
    private final int width;

    TrackCapability(int width, int height, boolean supported) {
        this.width = width;
        this.height = height;
        this.supported = supported;
    }

    /**
     * Two nulls count as equal, and exactly one null counts as not equal. Otherwise only width and
     * height are compared.
     */
    public static boolean matches(TrackCapability first, TrackCapability second) {
        boolean same = true;
        if (first == null && second == null) {
            return true;
        } else {
            boolean result = false;
            if (first != null && second != null) {
                if (first.getGroupIndex() == second.getGroupIndex() && first.getTrackIndex() == second.getTrackIndex()) {
                    result = same;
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
        return this.width;
    }

    public int getTrackIndex() {
        return this.height;
    }

    /**
     * Used inside AudioTrack.toString, so changing this changes that output too.
     */
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("media track: ");
        builder.append(this.width);
        builder.append("/");
        builder.append(this.height);
        builder.append(" supported: ");
        builder.append(this.supported);
        return builder.toString();
    }
}
