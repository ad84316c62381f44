/*
 * Opens an external navigation app identified by a fixed package name and hands it a shop name and
 * the stored language. When that package has no launch intent, it sends the user to the app's
 * store listing instead. The store is tried through a market URI first, and through the Play Store
 * web page only if no activity handles that URI. A null activity returns without doing anything.
 */
package app.core;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public class NavigationLauncher {

    public static void openNavigationApp(Activity activity, String shopName) {
        if (activity == null) return;

        PackageManager pm = activity.getPackageManager();
        String packageName = "com.wearethnk.BaneasaNavigation";
        
        // Null means the package is not installed or exposes no launcher activity, which selects
        // the store branch.
        Intent intent = pm.getLaunchIntentForPackage(packageName);
        
        if (intent == null) {
            // App not installed, try to open Play Store
            try {
                Intent playStoreIntent = new Intent(Intent.ACTION_VIEW, 
                    Uri.parse("market://details?id=" + packageName));
                activity.startActivity(playStoreIntent);
            } catch (ActivityNotFoundException e) {
                // No market handler, open the store page in a browser
                Intent webIntent = new Intent(Intent.ACTION_VIEW, 
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
                // This second start is not wrapped, so with no handler for the web URL the
                // ActivityNotFoundException reaches the caller.
                activity.startActivity(webIntent);
            }
        } else {
            // App installed, open it
            if (shopName != null) {
                // Pass the same value under several extra names
                intent.putExtra("ID", shopName); 
                intent.putExtra("id", shopName);
                intent.putExtra("shop_id", shopName);
                intent.putExtra("shop_name", shopName);
                intent.putExtra("shopId", shopName);
                intent.putExtra("shopName", shopName);
                intent.putExtra("location", shopName);
                intent.putExtra("location_id", shopName);
                intent.putExtra("locationId", shopName);

                // Pass language info
                String lang = Preferences.getLanguage();
                intent.putExtra("lang", lang);
                intent.putExtra("language", lang);
            }
            activity.startActivity(intent);
        }
    }
}
