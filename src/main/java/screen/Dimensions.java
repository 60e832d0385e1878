package screen;

/**
 * A window size in pixels with the display's density scale (pixels per dp).
 */
public class Dimensions {
    public final int width;
    public final int height;
    public final float scale;

    public Dimensions(int width, int height, float scale) {
        this.width = width;
        this.height = height;
        this.scale = scale;
    }

    public String toString() {
        return Dimensions.class.getSimpleName() + "{width=" + width + ", height=" + height + ", scale=" + scale + '}';
    }
}
