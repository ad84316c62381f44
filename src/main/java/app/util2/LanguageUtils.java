package app.util2;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

import app.core.AppContext;

/**
 * Applies the app language (the code stored by Preferences, such as "en" or "ro") to the
 * application's and the current activity's resources, so strings load in that language.
 */
public class LanguageUtils {

    /** Called by every activity before it sets its layout. */
    public static void init(String language) {
        setLanguage(language);
    }

    /** Called when the user picks another language in Settings. */
    public static void setLanguage(String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        applyLocale(AppContext.getContext(), locale);
        applyLocale(AppContext.getActivity(), locale);
    }

    private static void applyLocale(Context context, Locale locale) {
        if (context == null) {
            return;
        }
        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
