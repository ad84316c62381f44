/*
 * Application subclass that stores itself in a static field during onCreate so static helpers
 * anywhere in the app can record analytics. Each logging helper forwards an event to some mix of
 * Firebase Analytics, the Facebook App Events logger and a Google Analytics Tracker. All three are
 * created lazily on first use and reused afterwards. The category and screen helpers first tag
 * Google Analytics and Firebase with the stored session token when one exists. Push registration
 * requests go to a PushRegistration object that onCreate creates, so the helpers depend on
 * onCreate having run.
 */
package ro.talbetro.bsc.apphelpers;

import app.core.PushRegistration;
import app.core.Preferences;
import app.core.AppContext;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.StrictMode;

import com.google.firebase.analytics.FirebaseAnalytics;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import androidx.multidex.MultiDex;

import com.facebook.appevents.AppEventsLogger;

public class CoreApplication extends Application {

    /**
     * Read only by logEvent and logTransaction. When true they prepend "fb_", so "purchase" is
     * sent as "fb_purchase". logSimpleEvent and the category and screen helpers never look at it.
     */
    private static boolean facebookPrefixEnabled = false;
    /**
     * Static and null until onCreate runs, which is why both registration helpers check it before
     * forwarding.
     */
    private static PushRegistration pushRegistration;
    private FirebaseAnalytics firebaseAnalytics;
    private AppEventsLogger facebookLogger;

    /**
     * Set at the start of onCreate. Each getApp* helper dereferences it, so any logging call made
     * before onCreate throws NullPointerException.
     */
    private static CoreApplication instance;
    private Tracker tracker;

    public static synchronized void registerDevice() {
        if (pushRegistration != null) {
            pushRegistration.registerDevice();
        }
    }

    /**
     * Takes the class lock, then getFacebookLogger takes the instance lock, so concurrent first
     * calls still create only one logger.
     */
    private static synchronized AppEventsLogger getAppFacebookLogger() {
        return instance.getFacebookLogger();
    }

    /**
     * Created on the first request from this application and kept in the field for every later
     * call.
     */
    private synchronized AppEventsLogger getFacebookLogger() {
        if (facebookLogger == null) {
            facebookLogger = AppEventsLogger.newLogger(this);
        }

        return facebookLogger;
    }

    private synchronized FirebaseAnalytics getFirebaseAnalytics() {
        if (firebaseAnalytics == null) {
            firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        }

        return firebaseAnalytics;
    }

    public static synchronized FirebaseAnalytics getAppFirebaseAnalytics() {
        return instance.getFirebaseAnalytics();
    }

    /**
     * Exception reporting is switched on only when the tracker is first built; later calls return
     * the same tracker unchanged.
     */
    private synchronized Tracker getTracker() {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker("UA-00000000-0");
            tracker.enableExceptionReporting(true);
        }
        return tracker;
    }

    public static synchronized Tracker getAppTracker() {
        return instance.getTracker();
    }

    /**
     * The prefix, when enabled, reaches both Firebase and Facebook; no parameters are attached.
     */
    public static void logEvent(String event) {
        if (facebookPrefixEnabled) {
            event = "fb_" + event;
        }
        getAppFirebaseAnalytics().logEvent(event, null);
        getAppFacebookLogger().logEvent(event, null);
    }

    /**
     * Only the Firebase name gets the prefix; Facebook receives eventName as given. Both receive
     * the same bundle, with all three values stored as strings. For example, ("checkout", "T1",
     * "100", "90") with the flag on logs "fb_checkout" to Firebase and "checkout" to Facebook.
     */
    public static void logTransaction(String eventName, String transaction_id, String totalPrice, String finalPrice) {
        String fbEventName = eventName;
        if (facebookPrefixEnabled) {
            fbEventName = "fb_" + fbEventName;
        }
        Bundle bundle = new Bundle();
        bundle.putString("transaction_id", transaction_id);
        bundle.putString("total_price", totalPrice);
        bundle.putString("final_price", finalPrice);

        getAppFirebaseAnalytics().logEvent(fbEventName, bundle);
        getAppFacebookLogger().logEvent(eventName, bundle);
    }

    public static void setFacebookPrefixEnabled(boolean enabled) {
        facebookPrefixEnabled = enabled;
    }

    /**
     * Same as logEvent but never applies the prefix, whatever facebookPrefixEnabled says.
     */
    public static void logSimpleEvent(String event) {
        getAppFirebaseAnalytics().logEvent(event, null);
        getAppFacebookLogger().logEvent(event, null);
    }

    public static synchronized void registerDeviceWithoutUser() {
        if (pushRegistration != null) {
            pushRegistration.registerDeviceWithoutUser();
        }
    }

    public static void logCategoryAction(String category, String action) {
        Tracker tracker = getAppTracker();
        // The tracker is shared, so when no token exists it keeps whatever client id an earlier
        // call set.
        if (Preferences.getSessionToken() != null) {
            tracker.setClientId(Preferences.getSessionToken());
        }
        tracker.send(
                new HitBuilders.EventBuilder()
                        .setCategory(category)
                        .setAction(action)
                        .build()
        );

        FirebaseAnalytics firebaseAnalytics = getAppFirebaseAnalytics();
        if (Preferences.getSessionToken() != null) {
            firebaseAnalytics.setUserId(Preferences.getSessionToken());
        }
        Bundle params = new Bundle();
        params.putString("category", category);
        params.putString("action", action);
        // Firebase gets a fixed event name, with category and action carried as parameters rather
        // than in the name.
        firebaseAnalytics.logEvent("cat_act", params);
    }

    public static void logCategoryActionValue(String category, String action, int value, String dimension1, String dimension2) {
        Tracker tracker = getAppTracker();
        if (Preferences.getSessionToken() != null) {
            tracker.setClientId(Preferences.getSessionToken());
        }
        // Google Analytics takes value as a number and the two strings as custom dimensions 1 and
        // 2. The Firebase copy below sends value as a string, so 5 becomes "5".
        tracker.send(
                new HitBuilders.EventBuilder()
                        .setCategory(category)
                        .setAction(action)
                        .setValue(value)
                        .setCustomDimension(1, dimension1)
                        .setCustomDimension(2, dimension2)
                        .build()
        );

        FirebaseAnalytics firebaseAnalytics = getAppFirebaseAnalytics();
        if (Preferences.getSessionToken() != null) {
            firebaseAnalytics.setUserId(Preferences.getSessionToken());
        }
        Bundle params = new Bundle();
        params.putString("category", category);
        params.putString("action", action);
        params.putString("value", String.valueOf(value));
        params.putString("dimension1", dimension1);
        params.putString("dimension2", dimension2);
        firebaseAnalytics.logEvent("cat_act_val_dimens", params);
    }

    public static void logCategoryActionLabel(String category, String action, String label) {
        Tracker tracker = getAppTracker();
        if (Preferences.getSessionToken() != null) {
            tracker.setClientId(Preferences.getSessionToken());
        }
        tracker.send(
                new HitBuilders.EventBuilder()
                        .setCategory(category)
                        .setAction(action)
                        .setLabel(label)
                        .build()
        );

        FirebaseAnalytics firebaseAnalytics = getAppFirebaseAnalytics();
        if (Preferences.getSessionToken() != null) {
            firebaseAnalytics.setUserId(Preferences.getSessionToken());
        }
        Bundle params = new Bundle();
        params.putString("category", category);
        params.putString("action", action);
        params.putString("label", label);
        firebaseAnalytics.logEvent("cat_act_lbl", params);
    }

    public static void logScreenView(String screenName) {
        Tracker tracker = getAppTracker();
        if (Preferences.getSessionToken() != null) {
            tracker.setClientId(Preferences.getSessionToken());
        }
        // The screen name is set on the tracker because the screen-view hit is built empty. It
        // stays set for later hits on the same tracker.
        tracker.setScreenName(screenName);
        tracker.send(
                new HitBuilders.ScreenViewBuilder()
                        .build());

        FirebaseAnalytics firebaseAnalytics = getAppFirebaseAnalytics();
        if (Preferences.getSessionToken() != null) {
            firebaseAnalytics.setUserId(Preferences.getSessionToken());
        }
        Bundle params = new Bundle();
        params.putString("item_id", screenName);
        params.putString("item_name", screenName);
        params.putString("item_category", "screen");
        firebaseAnalytics.logEvent("view_item", params);

        // Facebook gets its own content-view event with the screen name as content id, so one call
        // produces three separate analytics records.
        Bundle fbBundle = new Bundle();
        fbBundle.putString("fb_content_id", screenName);
        fbBundle.putString("fb_content_type", "screen");
        getAppFacebookLogger().logEvent("fb_mobile_content_view", fbBundle);
    }

    private void initialize() {
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs after super.attachBaseContext because MultiDex needs the base context, and before
        // onCreate so classes in secondary dex files can load.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before anything else so that code later in onCreate, or anything it triggers,
        // can use the static helpers.
        instance = this;

        // Any exception from the StrictMode setup is printed and swallowed so application start
        // continues.
        try {
            final StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
            builder.detectFileUriExposure();
        } catch (Exception e) {
            e.printStackTrace();
        }
        AppContext.getInstance(getApplicationContext());
        // registerDevice and registerDeviceWithoutUser do nothing until this assignment has run.
        pushRegistration = new PushRegistration(this);

        initialize();

    }
}
