package update;

import android.content.Context;
import android.content.pm.PackageManager;

import app.core.AppContext;
import app.core.Preferences;

/**
 * Decides whether this version may still be used. An update is required only when a setting says
 * so: the lowest supported version code under "force_update_min_version" (a Java system property,
 * else a preference), compared with this app's version code. The store link comes from
 * "force_update_url" the same way, else the app's Play Store page. With no setting, nothing is
 * required.
 */
public class UpdateChecker {
    public static final String MIN_VERSION_KEY = "force_update_min_version";
    public static final String UPDATE_URL_KEY = "force_update_url";

    private static UpdateChecker instance;
    private UpdateListener listener;

    public interface UpdateListener {
        void showForceUpdate(String url);
    }

    public static synchronized UpdateChecker getInstance(UpdateListener listener) {
        if (instance == null) {
            instance = new UpdateChecker();
        }
        instance.listener = listener;
        return instance;
    }

    /** Reads the settings as they are now. */
    public Config getConfig() {
        return new Config(readSetting(MIN_VERSION_KEY), readSetting(UPDATE_URL_KEY));
    }

    private static String readSetting(String key) {
        String value = System.getProperty(key);
        return value != null ? value : Preferences.getPrefs().getString(key, null);
    }

    public class Config {
        private final String minVersion;
        private final String updateUrl;

        Config(String minVersion, String updateUrl) {
            this.minVersion = minVersion;
            this.updateUrl = updateUrl;
        }

        public void check() {
            if (minVersion == null || listener == null) {
                return;
            }
            Context context = AppContext.getContext();
            try {
                int current = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                if (current < Integer.parseInt(minVersion.trim())) {
                    listener.showForceUpdate(updateUrl != null ? updateUrl
                            : "https://play.google.com/store/apps/details?id=" + context.getPackageName());
                }
            } catch (PackageManager.NameNotFoundException | NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }
}
