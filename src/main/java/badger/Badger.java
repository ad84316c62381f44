/*
 * Contract for setting a launcher icon badge count for a component; implementations also list the
 * launchers they support.
 */
package badger;

import android.content.ComponentName;
import android.content.Context;

import me.leolin.shortcutbadger.ShortcutBadgeException;

import java.util.List;

public interface Badger {
    void executeBadge(Context context, ComponentName componentName, int badgeCount) throws ShortcutBadgeException;

    List<String> getSupportLaunchers();
}
