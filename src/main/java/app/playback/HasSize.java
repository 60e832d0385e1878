/*
 * Width and height accessors, both plain ints with no unit fixed here.
 */
package app.playback;

public interface HasSize {
    int getWidth();
    int getHeight();
}
