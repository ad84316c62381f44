/*
 * Decodes an image from a content Uri at reduced size, then rotates it upright. A bounds-only pass
 * supplies the size to calculateSampleSize, which targets 1024 by 1024, and a second pass decodes
 * the pixels. fixOrientation then reads the EXIF orientation from a separate path and calls
 * rotateBitmap.
 */
package app.util2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import androidx.exifinterface.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {
    /**
     * Starts at the smaller rounded side ratio, then grows it. Example: 4000 by 3000 gives ratios
     * 3.91 and 2.93, so 3; 12,000,000 / 9 = 1,333,333 is under 2,097,152, so 3 is returned. A
     * ratio that rounds to 0 makes the first loop test divide by zero, which gives infinity, so
     * the loop raises the value to at least 1.
     */
    private static int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int sampleSize = 1;

        if(height > reqHeight || width > reqWidth) {
            sampleSize = Math.min(Math.round(((float)height) / ((float)reqHeight)),
                    Math.round(((float)width) / ((float)reqWidth)));
            float totalPixels = width * height;
            float totalReqPixels = reqWidth * reqHeight * 2;
            // Grow the sample size until the decoded image holds at most twice the requested pixels
            while(totalPixels / (sampleSize * sampleSize) > totalReqPixels) {
                ++sampleSize;
            }
        }

        return sampleSize;
    }

    public static Bitmap loadScaledBitmap(Context context, Uri uri, String exif_path) throws IOException {
        int maxWidth = 1024;
        int maxHeight = 1024;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        InputStream input = context.getContentResolver().openInputStream(uri);
        // In bounds mode no bitmap is returned; only outWidth and outHeight are filled.
        BitmapFactory.decodeStream(input, null, options);
        input.close();
        options.inSampleSize = BitmapUtils.calculateSampleSize(options, maxWidth, maxHeight);
        options.inJustDecodeBounds = false;
        // The first stream was consumed by the bounds pass, so a fresh one is needed.
        input = context.getContentResolver().openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(input, null, options);
        input.close();
        return BitmapUtils.fixOrientation(bitmap, exif_path);
    }

    private static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        try {
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                    bitmap.getHeight(), matrix, true);
            // Callers must use only the returned bitmap; if copying throws, the original comes
            // back unrecycled.
            bitmap.recycle();
            return newBitmap;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    private static Bitmap fixOrientation(Bitmap bitmap, String exif_path) throws IOException {
        ExifInterface exif = new ExifInterface(exif_path);
        int orientation = exif.getAttributeInt("Orientation", ExifInterface.ORIENTATION_NORMAL);
        // Mirrored orientations and a missing tag fall to default, leaving the bitmap unchanged.
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_180:
                return BitmapUtils.rotateBitmap(bitmap, 180);
            case ExifInterface.ORIENTATION_ROTATE_90:
                return BitmapUtils.rotateBitmap(bitmap, 90);
            case ExifInterface.ORIENTATION_ROTATE_270:
                return BitmapUtils.rotateBitmap(bitmap, 270);
            default:
                return bitmap;
        }
    }
}
