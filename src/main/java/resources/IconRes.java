/*
 * Holds one compile-time int constant, named as an icon resource identifier.
 */
package resources;

public final class IconRes {
    public static final int iconResId = 2130837535;
}
