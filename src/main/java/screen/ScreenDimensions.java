package screen;

/**
 * A window size in pixels.
 */
public class ScreenDimensions {
    public final int width;
    public final int height;

    public ScreenDimensions(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public String toString() {
        return ScreenDimensions.class.getSimpleName() + "{width=" + width + ", height=" + height + '}';
    }
}
