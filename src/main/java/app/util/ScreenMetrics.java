/*
 * Reads the display size of an activity once and turns a percentage of the screen height into
 * pixels.
 */
package app.util;

import android.app.Activity;
import android.graphics.Point;
import android.view.Display;

public class ScreenMetrics {
    public int width = 0;
    public int height = 0;

    public float smallUnit = 0.0f;
    public float unit = 0.0f;

    public ScreenMetrics(Activity activity) {
        try {

            Display display = activity.getWindowManager().getDefaultDisplay();
            Point point = new Point();

            display.getSize(point);

            width = point.x;
            height = point.y;

            // Both units scale with height only, so percentToPixels is height-based even when used
            // for widths. With a height of 1920, unit is 19.2 and smallUnit is 1.92.
            unit = height * 0.01f;
            smallUnit = height * 0.001f;

        } catch (Exception ex) {
            // If the lookup fails, every field stays 0, so percentToPixels returns 0.
            ex.printStackTrace();
        }
    }

    public int percentToPixels(float percent) {
        // Rounds to the nearest pixel: with unit 19.2, 50 percent gives 960.
        return Math.round(unit * percent);
    }

}
