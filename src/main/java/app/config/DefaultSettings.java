/*
 * Holds fixed default values, shared program-wide as static boxed constants.
 */
package app.config;

public final class DefaultSettings {
   public final static Boolean debugEnabled = false;
   public final static Integer parkingLotId = 18;
}
