/*
 * Holds shared UI helpers plus the tariff that prices parking time. The static tariff fields are
 * mutable process-wide state read by calculateParkingFee, so changing them affects every later
 * fee. showErrorFor reduces errors of several shapes (text, Volley errors, exceptions, server
 * JSON) to one message, flattening JSON through appendErrorMessages, then shows it as a toast or
 * dialog. The remaining helpers are independent, and several use AppContext's application context
 * so they need no Activity.
 */
package app.util2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

import app.core.AppContext;
import org.apache.commons.lang3.StringUtils;
import ro.talbetro.bsc.MainActivity;
import ro.talbetro.bsc.R;

public class UiUtils {
    /**
     * Block length in minutes; fees are charged in whole blocks, and 0 makes every fee 0.
     */
    public static int blockSize = 1;
    public static double ratePerHour = 4.50;
    public static int minutesPerHour = 60;
    /**
     * Floor for every non-free fee, including a zero-second session.
     */
    public static double minimumFee = 0.50;
    public static String parkingName = "";
    public static String parkingAddress = "";
    public static String supportPhone = "0210000000";
    public static int reservationFreeDuration = 10;
    public static double reservationPrice = 1;
    public static int reservationPaidDuration = 30;

    public static Bitmap applyFadeGradient(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // The source is drawn onto a fresh ARGB_8888 bitmap and is neither modified nor recycled.
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(bitmap, 0f, 0f, null);
        Paint paint = new Paint();
        Shader shader = new LinearGradient(0f, height, 0f, 0f, new int[]{-16751632, -16717840},
                null, Shader.TileMode.CLAMP);
        paint.setShader(shader);
        // SRC_IN keeps the gradient only where the copied image has alpha, so the result is the
        // source's silhouette filled with a bottom-to-top gradient between the two colours.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawRect(0f, 0f, width, height, paint);
        return result;
    }

    public static void showAlertRes(Context c, int title, int msg) {
        UiUtils.showDialog(c, c.getResources().getString(title), c.getResources().getString(msg));
    }

    public static void showAppAlert(Context c, String msg) {
        Context appContext = AppContext.getContext();
        UiUtils.showDialog(c, appContext.getResources().getString(R.string.app_name), msg);
    }

    public static void showDialog(Context c, String title, String message) {
        // A null context is logged instead of shown. Any exception from building or showing the
        // dialog is printed and swallowed, so callers get no signal that it failed.
        if(c == null) {
            Logger.logError("Error showing alert");
            return;
        }

        try {
            new AlertDialog.Builder(c, R.style.CustomAlertDialogStyle).setTitle(title).setMessage(message).setNeutralButton("OK", null).show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * With the defaults, 125 seconds is 2 full blocks plus 5 seconds, so 3 blocks; 180 times 4.50
     * over 3600 gives 0.225, which is raised to 0.50. 3600 seconds gives 60 blocks and 4.50.
     */
    public static double calculateParkingFee(int seconds) {
        int blockSize = UiUtils.blockSize;
        if(blockSize == 0) {
            return 0.0;
        }
        int blockSeconds = blockSize * 60;
        int blocks = seconds / blockSeconds;
        // A started block is charged in full
        return Math.max((seconds % blockSeconds > 0 ? blocks + 1 : blocks) * blockSeconds * UiUtils.ratePerHour
                / (UiUtils.minutesPerHour * 60), UiUtils.minimumFee);
    }

    public static int dpToPixels(int dp) {
        // Uses the horizontal physical dpi over 160 rather than the logical density, so 10 dp on a
        // 320 xdpi screen becomes 20 pixels.
        float density = AppContext.getContext().getResources().getDisplayMetrics().xdpi / 160;
        return Math.round(dp * density);
    }

    /**
     * Appends each value of error to message, each followed by a newline, in keys() order. A null
     * message starts empty, a JSON null value adds an empty line, and a null error leaves message
     * unchanged.
     */
    private static String appendErrorMessages(String message, JSONObject error) {
        if(message == null) {
            message = "";
        }

        if(error != null) {
            Iterator keys = error.keys();
            while(keys.hasNext()) {
                String key = ((String) keys.next());
                String error_text = JsonUtils.getString(error, key);
                if(error_text != null) {
                    message = message + error_text + "\n";
                }

            }
        }

        return message;
    }

    /**
     * Depth-first: each group is repeated before every child's subtree, and a childless group
     * yields an empty list. Example: group G with leaf children A and B gives G, A, G, B.
     */
    public static ArrayList<View> flattenViewTree(View v) {
        if(!(v instanceof ViewGroup)) {
            ArrayList<View> single = new ArrayList<>();
            single.add(v);
            return single;
        }

        ViewGroup group = (ViewGroup) v;
        ArrayList result = new ArrayList();
        for(int i = 0; i < group.getChildCount(); ++i) {
            View child = group.getChildAt(i);

            ArrayList childTree = flattenViewTree(child), withParent = new ArrayList();
            withParent.add(v);
            withParent.addAll(childTree);
            result.addAll(withParent);
        }

        return result;
    }

    /**
     * A null array returns fallback; otherwise fallback is discarded, and the result is every
     * object's values, one per line.
     */
    public static String joinJsonValues(JSONArray array, String fallback) {
        if(array == null) {
            return fallback;
        }
        fallback = "";
        try {
            int i = 0;
            while(i < array.length()) {
                // optJSONObject gives null for a non-object entry, so keys() throws, the catch
                // ends the loop, and the lines collected so far are returned.
                JSONObject obj = array.optJSONObject(i);
                Iterator keys = obj.keys();
                while(keys.hasNext()) {
                    String key = ((String) keys.next());
                    fallback = fallback + obj.optString(key, "") + "\n";
                }
                ++i;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return fallback;
    }

    /**
     * Only direct children are listed, and a view that is not a group gives an empty list.
     */
    public static ArrayList<View> getChildViews(View view) {
        ArrayList<View> result = new ArrayList<>();
        if(!(view instanceof ViewGroup)) {
            return result;
        }

        ViewGroup group = (ViewGroup) view;
        for(int i = 0; i < group.getChildCount(); ++i) {
            result.add(group.getChildAt(i));
        }
        return result;
    }

    public static void hideKeyboard(MainActivity activity) {
        try {
            View currentFocus = activity.getCurrentFocus();
            if(currentFocus != null) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                // Nothing happens when no view has focus.
                imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void hideSoftKeyboard(Activity activity) {
        try {
            View currentFocus = activity.getCurrentFocus();
            if(currentFocus != null) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isValidEmail(CharSequence target) {
        if(target == null) {
            return false;
        }
        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    public static int randomInt(int min, int max) {
        Random random = new Random();
        // Both ends are inclusive: min 1 and max 6 call nextInt(6), which gives 0 to 5, then add
        // 1. A max below min makes the bound non-positive, which nextInt rejects with an
        // exception.
        return random.nextInt((max - min) + 1) + min;
    }

    public static Boolean showError(Object error) {
        return showErrorFor(error, null);
    }

    /**
     * Returns false for null input or when no message can be derived. Otherwise it logs the
     * message and returns true, even when target is neither an Activity nor a Fragment and nothing
     * is shown.
     */
    public static Boolean showErrorFor(Object error, Object target) {
        String errorMessage = null;

        if(error == null) {
            return false;
        }

        if(error instanceof String) {
            errorMessage = (String) error;
        } else if(error instanceof VolleyError) {
            VolleyError volleyError = ((VolleyError) error);
            errorMessage = volleyError.getLocalizedMessage();
            if(volleyError.networkResponse != null && StringUtils.isNotEmpty(errorMessage)) {
                int statusCode = volleyError.networkResponse.statusCode;
                errorMessage = String.format(Locale.getDefault(), "Error code %d - %s", statusCode, errorMessage);
            }

            Logger.log(volleyError);
        } else if(error instanceof Exception) {
            Exception exc = (Exception) error;
            errorMessage = exc.getLocalizedMessage();
            Logger.log(exc);
        } else if(error instanceof JSONObject) {
            JSONObject errorObj = (JSONObject)error ;
            // Server JSON is read only when its error flag is true. The errors value may be an
            // array of objects or a single object, and each value becomes one line.
            if(JsonUtils.getBoolean(errorObj, "error")) {
                JSONArray errorArray = JsonUtils.getJsonArray(errorObj,"errors");
                if(errorArray != null) {
                    int i = 0;
                    while(i < errorArray.length()) {
                        JSONObject errorItem = ((JSONObject)JsonUtils.getItem(errorArray, i));
                        errorMessage = UiUtils.appendErrorMessages(errorMessage, errorItem);
                        ++i;
                    }
                } else {
                    errorMessage = UiUtils.appendErrorMessages(null, JsonUtils.getJsonObject(errorObj, "errors"));
                }

                // Reached only when the errors array is present but empty. A missing errors object
                // yields an empty string instead, which is rejected below.
                if(errorMessage == null) {
                    errorMessage = "Undefined error message";
                }
            }
        } else {
            // Any other type fails the cast, the outer catch swallows it, and the message stays
            // null, so false is returned.
            try {
                Throwable exc = (Exception) error;
                errorMessage = exc.getLocalizedMessage();

                try {
                    Logger.log(exc);
                } catch (Exception ignored) {
                }
            } catch (Exception ignored) {
            }
        }

        if(StringUtils.isEmpty(errorMessage)) {
            Logger.log("no alert message");
            return false;
        }

        Logger.log(errorMessage);
        if(target == null) {
            UiUtils.showLongToast(errorMessage);
        } else if(target instanceof Activity) {
            UiUtils.showDialog((Activity) target,"",errorMessage);
        } else if(target instanceof Fragment) {
            // A fragment that is not attached to an activity passes a null context, which
            // showDialog logs and skips.
            UiUtils.showDialog(Fragment.class.cast(target).getActivity(), "", errorMessage);
        }

        return true;
    }

    public static ColorFilter colorToFilter(int color) {
        // Builds a 4 by 5 colour matrix, read in rows of five for red, green, blue and alpha.
        // Every channel multiplier stays zero, so the output colour ignores the source. Indices 4,
        // 9 and 14 hold red, green and blue offsets taken from color, and index 18 scales the
        // source alpha by color's alpha, so any drawable becomes a solid silhouette of color.
        float[] array = new float[20];
        array[0] = 0f;
        array[2] = 0f;
        array[4] = ((16711680 & color) / 65535);
        array[6] = 0f;
        array[7] = 0f;
        array[9] = ((65280 & color) / 255);
        array[11] = 0f;
        array[12] = 0f;
        array[14] = (color & 255);
        array[16] = 0f;
        array[17] = 0f;
        array[18] = (float) (Color.alpha(color) / 255.0);
        return new ColorMatrixColorFilter(array);
    }

    public static void showShortToastRes(Context context, int stringRes) {
        Toast.makeText(context, stringRes, Toast.LENGTH_SHORT).show();
    }

    public static void showShortToast(String text) {
        // The application context lets these toasts show without an Activity.
        Context context = AppContext.getContext();
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void showLongToast(String text) {
        Context context = AppContext.getContext();
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }
}
