/*
 * Holds one compile-time int constant, named as a text resource identifier.
 */
package resources;

public final class TextRes {
    public static final int textResId = 2131231176;
}
