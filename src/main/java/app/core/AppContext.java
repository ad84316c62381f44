/*
 * Keeps one process-wide instance holding a context, the current activity and the main activity,
 * next to static state that screens share: the current and pending Scope, the logged-in profile,
 * an extras map and an unread count. getInstance must run before the activity setters or getters
 * do anything useful. They read or write fields of that instance, and when it is absent they
 * quietly do nothing or return null. reset clears the extras and both scopes, while
 * Preferences.clearSession is what drops the profile.
 */
package app.core;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import app.util2.UiUtils;

import ro.talbetro.bsc.MainActivity;
import ro.talbetro.bsc.models.Profile;

import app.config.DefaultSettings;

/**
 * Process-wide holder of one context plus static navigation, profile and unread-count state
 * shared across screens.
 */
public class AppContext
{
    public static final Boolean defaultDebugFlag = false;
    public static final Boolean debugEnabled = DefaultSettings.debugEnabled;
    /**
     * Fixed to defaultDebugFlag (false), so the random branch of getUnreadCount never runs as
     * declared.
     */
    public static final Boolean debugActive = defaultDebugFlag;
    public static Scope scope = Scope.NO_SCOPE;
    public static Scope pendingScope = Scope.NO_SCOPE;
    public static Profile profile;
    public static Map<String, Object> extras = new HashMap<>();
    private static AppContext instance;
    private static int unreadCount = 0;
    private Context context;
    private Activity activity;
    private MainActivity mainActivity;

    public static int getDebugLevel()
    {
        // Maps the flag inversely: true gives level 0 and false gives level 1.
        return (debugEnabled == true ? 0 : 1);
    }

    private AppContext(final Context context)
    {
        super();
        this.context = context;
    }

    public static Context getContext()
    {
        return (instance == null ? null : instance.context);
    }

    public static Activity getActivity()
    {
        return (instance == null ? null : instance.activity);
    }

    /**
     * Synchronized so only one instance is ever created; the context is taken only on the first
     * call, and the argument of any later call is ignored.
     */
    public static synchronized AppContext getInstance(final Context context)
    {
        if (instance == null) {
            instance = new AppContext(context);
        }
        return instance;
    }

    public static MainActivity getMainActivity()
    {
        return (instance == null ? null : instance.mainActivity);
    }

    public static int getUnreadCount()
    {
        // An explicitly set nonzero count is always returned as is; 0 is randomised only when
        // debugActive is true.
        return (unreadCount == 0 && debugActive == true ? UiUtils.randomInt(0, 37) : unreadCount);
    }

    public static void reset()
    {
        // A new map is assigned rather than the old one cleared, so code still holding the
        // previous map keeps its entries.
        extras = new HashMap<>();
        // Clears both scopes together; profile and unreadCount are left as they are.
        pendingScope = scope = Scope.NO_SCOPE;
    }

    public static void setActivity(final Activity activity)
    {
        // A null activity or a missing instance makes this a no-op, so the stored activity can be
        // replaced but never cleared here.
        if (activity != null && instance != null) {
            instance.activity = activity;
        }
    }

    public static void setMainActivity(final MainActivity activity)
    {
        if (activity != null && instance != null) {
            instance.mainActivity = activity;
        }
    }

    public static void setUnreadCount(final int unreadCount)
    {
        AppContext.unreadCount = unreadCount;
    }

    /**
     * Preferences stores these by ordinal (NONE 0, NORMAL 1, FB 2), so reordering the constants
     * changes what saved values mean.
     */
    public enum LoginType
    {
        NONE,
        NORMAL,
        FB
    }

    public enum Scope
    {
        NO_SCOPE,
        RELOAD,
        LOGIN,
        REGISTER,
        PROFILE,
        SCAN,
        THANK_YOU,
        LIST_SHOW_NOTIFICATIONS,
        LIST_SHOW_POINTS,
        LIST_SHOW_GIFTS,
        LIST_SHOW_BARCODES,
        LIST_SHOW_SERVICES,
        LIST_SHOW_PROMOTIONS,
        LIST_SHOW_BENEFITS_EVENTS,
        LIST_SHOW_ARTICLES,
        LIST_SHOW_NEWSFEED,
        LIST_SHOW_EVENTS,
        LIST_SHOW_SHOP_CATEGORIES,
        LIST_SHOW_SHOPS,
        LIST_SHOW_MOVIES,
        CONTACT_SCHEDULE,
        CONTACT_LOCATION,
        CONTACT_SUGGESTIONS
    }
}
