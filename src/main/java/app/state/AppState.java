package app.state;

import org.json.JSONObject;

import app.base.MainActivity2.Screen;

/**
 * Values handed from one screen to the next. Each value has one name here, which every screen uses.
 */
public class AppState {

    /** The screen a host activity (CinemaActivity, VoucherActivity) shows when it starts. */
    public static Screen screen;

    // Push notification waiting to be shown (PushRegistration writes, MainActivity2 shows)
    public static String notificationTitle;
    public static String notificationMessage;
    public static JSONObject notificationData;
    public static boolean notificationHandled;

    // Gift card
    public static JSONObject voucher;
    public static String cardNumber;

    /** 0 when sign-up was opened from the login chooser, 1 from the account screen. */
    public static int signUpOrigin;

    // Cinema
}
