/*
 * Groups fifteen public static int fields. None of them is final, so any class can overwrite a
 * value at run time, and later reads see the new value instead of the initial one.
 */
package app.resources;

public abstract class StringIds {
    public static int string7b = 2131886203;
    public static int string7c = 2131886204;
    public static int string7d = 2131886205;
    public static int string7e = 2131886206;
    public static int string7f = 2131886207;
    public static int string80 = 2131886208;
    public static int string81 = 2131886209;
    public static int string82 = 2131886210;
    public static int string84 = 2131886212;
    public static int string85 = 2131886213;
    public static int string86 = 2131886214;
    public static int string87 = 2131886215;
    public static int string88 = 2131886216;
    public static int string89 = 2131886217;
    public static int string8a = 2131886218;
}
