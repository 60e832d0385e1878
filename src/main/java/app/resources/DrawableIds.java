/*
 * Holds one public static int that is not final, so any code may reassign it.
 */
package app.resources;

public abstract class DrawableIds {
    public static int drawableId = 2131230911;
}
