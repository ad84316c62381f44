package ro.talbetro.bsc;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import app.core.AppContext;
import app.core.Preferences;
import app.state.AppState;
import ro.talbetro.bsc.run.AppDriver;
import ro.talbetro.bsc.stub.StubServer;

/** The lists tests' steps: who is logged in, the app's start, what the server got. */
class ListsSteps {

    /** A device that ran the app before (no referral prompt), with the user logged in (0: out). */
    static void user(int userId) throws Exception {
        AppDriver.ranBefore();
        fresh();
        if (userId != 0) {
            AppDriver.logIn(userId);
        }
    }

    /** Forgets the session and what earlier tests of this JVM handed between screens. */
    static void fresh() {
        AppContext.reset();
        Preferences.clearSession();
        AppState.notificationHandled = true;
        AppState.screen = null;
    }

    static JSONObject data(String key, String field, Object value) throws Exception {
        StubServer server = AppDriver.server();
        synchronized (server) {
            return server.find(key, field, value);
        }
    }

    /** The user the device is linked to (0: none); the stand-in OneSignal gives no installation id. */
    static int device() {
        try {
            return data("devices", "installation_id", "").getInt("user_id");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static int calls(String name) {
        return count("POST /" + name + "/");
    }

    static int count(String request) {
        try {
            synchronized (AppDriver.server().log) {
                return Collections.frequency(AppDriver.server().log, request);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The fragment the current activity shows in its container. */
    static Fragment shown(AppDriver app) {
        return ((FragmentActivity) app.current()).getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Starts the app, which ends on the profile tab, once the profile has loaded. */
    static AppDriver profileTab() throws Exception {
        AppDriver app = AppDriver.start();
        app.waitUntil(10, () -> app.find("profile_button_offers") != null);
        return app;
    }

    static int rows(AppDriver app) {
        ListView list = (ListView) app.find("list_view");
        return list.getAdapter().getCount() - list.getHeaderViewsCount();
    }

    /** Presses a button of the newest dialog (DialogInterface.BUTTON_POSITIVE, ...). */
    static void press(AppDriver app, int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof androidx.appcompat.app.AlertDialog) {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        }
        app.waitFor(0.1);
    }

    static final int YES = DialogInterface.BUTTON_POSITIVE;
}
