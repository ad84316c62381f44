package ro.talbetro.bsc.apphelpers;

import app.core.PushRegistration;
import app.core.Preferences;
import app.core.AppContext;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.StrictMode;

import com.google.firebase.analytics.FirebaseAnalytics;

import k3.b_2;
import k3.c_2;
import k3.e_2;
import k3.g_2;

import q0.a_2;

import s1.n_2;

/**
 * Application subclass that lazily creates the analytics objects. The static helpers reach them
 * through the instance set in onCreate, so calling a helper before onCreate runs throws a
 * NullPointerException.
 */
public class CoreApplication extends Application {

    /**
     * When true, logEvent adds "fb_" to the name for both sinks, so "purchase" is sent as
     * "fb_purchase". logTransaction adds it only to the Firebase name.
     */
    private static boolean facebookPrefixEnabled = false;
    private static PushRegistration lifecycleHelper;
    private FirebaseAnalytics firebaseAnalytics;
    private n_2 facebookLogger;

    private static CoreApplication instance;
    private g_2 tracker;

    public static synchronized void pauseTracking() {
        if (lifecycleHelper != null) {
            lifecycleHelper.registerDevice();
        }
    }

    private static synchronized n_2 getAppFacebookLogger() {
        return instance.getFacebookLogger();
    }

    /**
     * Created on first use and then reused. Synchronized so that two first calls at the same
     * moment still create a single instance.
     */
    private synchronized n_2 getFacebookLogger() {
        if (facebookLogger == null) {
            facebookLogger = n_2.d(this);
        }

        return facebookLogger;
    }

    /**
     * Lazily fetched and kept, under the same synchronization as the other getters.
     */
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
     * Built once, and the setup call below runs only on that first build. Later calls return the
     * same configured object.
     */
    private synchronized g_2 getTracker() {
        if (tracker == null) {
            tracker = b_2.i(this).k("UA-00000000-0");
            tracker.o(true);
        }
        return tracker;
    }

    public static synchronized g_2 getAppTracker() {
        return instance.getTracker();
    }

    public static void logEvent(String event) {
        if (facebookPrefixEnabled) {
            event = "fb_" + event;
        }
        getAppFirebaseAnalytics().logEvent(event, null);
        getAppFacebookLogger().c(event, null);
    }

    /**
     * Firebase receives the prefixed name while the other logger receives eventName unchanged.
     * Both get the same bundle, and the three values are sent as strings exactly as given.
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
        getAppFacebookLogger().c(eventName, bundle);
    }

    public static void setFacebookPrefixEnabled(boolean enabled) {
        facebookPrefixEnabled = enabled;
    }

    /**
     * Same as logEvent but ignores facebookPrefixEnabled, so the name is always sent unchanged.
     */
    public static void logSimpleEvent(String event) {
        getAppFirebaseAnalytics().logEvent(event, null);
        getAppFacebookLogger().c(event, null);
    }

    public static synchronized void resumeTracking() {
        if (lifecycleHelper != null) {
            lifecycleHelper.registerDeviceWithUuid();
        }
    }

    /**
     * The session token is read on each call. When it is null, any user id set earlier on either
     * sink stays in place and is not cleared.
     */
    public static void logCategoryAction(String category, String action) {
        g_2 tracker = getAppTracker();
        if (Preferences.getSessionToken() != null) {
            tracker.A(Preferences.getSessionToken());
        }
        tracker.p(
                new c_2()
                        .e(category)
                        .d(action)
                        .a()
        );

        FirebaseAnalytics firebaseAnalytics = getAppFirebaseAnalytics();
        if (Preferences.getSessionToken() != null) {
            firebaseAnalytics.setUserId(Preferences.getSessionToken());
        }
        Bundle params = new Bundle();
        params.putString("category", category);
        params.putString("action", action);
        firebaseAnalytics.logEvent("cat_act", params);
    }

    /**
     * The tracker hit carries dimension1 and dimension2 under indices 1 and 2. Firebase gets value
     * as text, so 5 is sent as "5".
     */
    public static void logCategoryActionValue(String category, String action, int value, String dimension1, String dimension2) {
        g_2 tracker = getAppTracker();
        if (Preferences.getSessionToken() != null) {
            tracker.A(Preferences.getSessionToken());
        }
        tracker.p(
                new c_2()
                        .e(category)
                        .d(action)
                        .g(value)
                        .c(1, dimension1)
                        .c(2, dimension2)
                        .a()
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
        g_2 tracker = getAppTracker();
        if (Preferences.getSessionToken() != null) {
            tracker.A(Preferences.getSessionToken());
        }
        tracker.p(
                new c_2()
                        .e(category)
                        .d(action)
                        .f(label)
                        .a()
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

    /**
     * The screen name is set on the tracker before the hit is sent. Firebase logs it as view_item
     * with item_category "screen".
     */
    public static void logScreenView(String screenName) {
        g_2 tracker = getAppTracker();
        if (Preferences.getSessionToken() != null) {
            tracker.A(Preferences.getSessionToken());
        }
        tracker.B(screenName);
        tracker.p(
                new e_2()
                        .a());

        FirebaseAnalytics firebaseAnalytics = getAppFirebaseAnalytics();
        if (Preferences.getSessionToken() != null) {
            firebaseAnalytics.setUserId(Preferences.getSessionToken());
        }
        Bundle params = new Bundle();
        params.putString("item_id", screenName);
        params.putString("item_name", screenName);
        params.putString("item_category", "screen");
        firebaseAnalytics.logEvent("view_item", params);

        Bundle fbBundle = new Bundle();
        fbBundle.putString("fb_content_id", screenName);
        fbBundle.putString("fb_content_type", "screen");
        getAppFacebookLogger().c("fb_mobile_content_view", fbBundle);
    }

    private void initialize() {
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs before onCreate, so instance and the helpers are not available yet.
        a_2.l(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so that the static helpers work for anything started further down.
        instance = this;

        // Any exception here is printed and startup continues.
        try {
            final StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
            builder.detectFileUriExposure();
        } catch (Exception e) {
            e.printStackTrace();
        }
        AppContext.getInstance(getApplicationContext());
        // pauseTracking and resumeTracking do nothing until this assignment has run.
        lifecycleHelper = new PushRegistration(this);

        initialize();

    }
}
