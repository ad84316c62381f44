/*
 * Wraps the default SharedPreferences with typed getters and setters for session, login, token,
 * language and tutorial settings. One SharedPreferences and one Editor are fetched lazily and kept
 * in static fields, and every setter writes through that shared editor with apply. The session
 * token is also cached in memory, so setSessionToken and clearSession keep the cache and the
 * stored value in step.
 */
package app.core;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Preferences
{
    private static SharedPreferences prefs;
    private static SharedPreferences.Editor prefsEditor;
    private static String sessionToken;

    public static void clearSession()
    {
        // Removes the four login keys in a single apply and also drops the profile held in
        // AppContext, so later getSessionToken calls read the now-missing key and return null.
        getPrefsEditor().remove("session_token").remove("fb_token").remove("fb_user_id").remove("login_type").apply();
        AppContext.profile = null;
        sessionToken = null;
    }

    public static String getFbToken()
    {
        return getPrefs().getString("fb_token", null);
    }

    public static String getLanguage()
    {
        return getPrefs().getString("language", "en");
    }

    public static AppContext.LoginType getLoginType()
    {
        // The stored value is an ordinal: 2 maps to FB, while an out-of-range value such as 7
        // matches no constant and falls through to NONE.
        int ordinal = getPrefs().getInt("login_type", AppContext.LoginType.NONE.ordinal());
        for (AppContext.LoginType type : AppContext.LoginType.values()) {
            if (type.ordinal() == ordinal) {
                return type;
            }
        }
        return AppContext.LoginType.NONE;
    }

    public static String getParseObjectId()
    {
        return getPrefs().getString("parse_object_id", "");
    }

    public static boolean isScanTutorialShown()
    {
        return getPrefs().getBoolean("scan_receipt_tutorial", false);
    }

    public static String getSessionToken()
    {
        // Only a non-null token stays cached; while none is stored, each call reads preferences
        // again.
        if (sessionToken == null) {
            sessionToken = getPrefs().getString("session_token", null);
        }
        return sessionToken;
    }

    public static String getZenToken()
    {
        return getPrefs().getString("zen_token", null);
    }

    public static boolean isRomanianLanguage()
    {
        // With no stored language this is false, as getLanguage reports "en".
        return getPrefs().getString("language", "en").equalsIgnoreCase("ro");
    }

    public static void saveFbToken(String token, String userId)
    {
        getPrefsEditor()
                .putString("fb_token", token)
                .putString("fb_user_id", userId)
                .apply();
    }

    public static void setLanguage(String language)
    {
        getPrefsEditor().putString("language", language).apply();
    }

    public static void setLoginType(AppContext.LoginType loginType)
    {
        getPrefsEditor().putInt("login_type", loginType.ordinal()).apply();
    }

    public static void setParseObjectId(String objectId)
    {
        getPrefsEditor().putString("parse_object_id", objectId).apply();
    }

    public static void setScanTutorialShown(boolean shown)
    {
        getPrefsEditor().putBoolean("scan_receipt_tutorial", shown).apply();
    }

    public static void setSessionToken(String token)
    {
        getPrefsEditor().putString("session_token", token).apply();
        // The cache is updated along with the stored value so getSessionToken does not return the
        // old token.
        sessionToken = token;
    }

    public static void setUserEmail(String email)
    {
        getPrefsEditor().putString("user_email", email).apply();
    }

    public static void setZenToken(String token)
    {
        getPrefsEditor().putString("zen_token", token).apply();
    }

    public static SharedPreferences getPrefs()
    {
        if (prefs == null) {
            // Needs AppContext.getInstance to have been called with a context first, since the
            // context comes from that instance.
            prefs = PreferenceManager.getDefaultSharedPreferences(AppContext.getContext());
        }

        return prefs;
    }

    public static SharedPreferences.Editor getPrefsEditor()
    {
        if (prefsEditor == null) {
            // One editor is reused by all setters, so each apply writes whatever edits are pending
            // on it.
            prefsEditor = getPrefs().edit();
        }

        return prefsEditor;
    }
}
