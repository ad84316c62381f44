package ro.talbetro.bsc.run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ro.talbetro.bsc.MainActivity;
import ro.talbetro.bsc.stub.StubServer;

/**
 * Plays the device's part for the app under Robolectric: starts MainActivity, follows the
 * activities the app starts (the newest is the current one, as on Android), runs the main looper
 * while the network answers, taps, types, goes back, and answers the scanner and the camera.
 * The launcher and the tests share it.
 */
public class AppDriver {

    /** The stand-in server of this JVM, started on first use; the app is pointed at it. */
    private static StubServer server;
    private static Object serverApplication;
    private static final java.util.Locale firstLocale = java.util.Locale.getDefault();

    public static synchronized StubServer server() throws Exception {
        if (server == null) {
            server = StubServer.start(0);
            System.setProperty(StubServer.SETTING, server.origin());
        }
        // a new test runs on a new device: the server goes back to its seed data
        Object application = RuntimeEnvironment.getApplication();
        if (application != serverApplication) {
            if (serverApplication != null) {
                server.reset();
                // a new device speaks the first one's language (the app sets the JVM's default)
                java.util.Locale.setDefault(firstLocale);
                // the app's process-wide holders of the old device's context and preferences go too
                for (String name : new String[]{"prefs", "prefsEditor", "sessionToken"}) {
                    java.lang.reflect.Field field = app.core.Preferences.class.getDeclaredField(name);
                    field.setAccessible(true);
                    field.set(null, null);
                }
                java.lang.reflect.Field context = app.core.AppContext.class.getDeclaredField("instance");
                context.setAccessible(true);
                context.set(null, null);
                app.core.AppContext.getInstance(RuntimeEnvironment.getApplication());
                app.core.AppContext.reset();
                app.core.AppContext.profile = null;
            }
            serverApplication = application;
        }
        return server;
    }

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** External intents the app fired (web pages, dialer, settings, other apps), newest last. */
    public final List<Intent> external = new ArrayList<>();
    private String lastToast;
    private final List<Intent> forResult = new ArrayList<>();

    /** A device that ran the app before: no first-run logout, no referral prompt. */
    public static void ranBefore() {
        RuntimeEnvironment.getApplication().getSharedPreferences("Refprefs", 0).edit()
                .putBoolean("first_run2", false).putBoolean("referral", false).commit();
    }

    /** The user logged in by a session of the stand-in, as after the app's login. */
    public static void logIn(int userId) throws Exception {
        StubServer server = server();
        synchronized (server) {
            app.core.Preferences.setSessionToken(server.newSession(server.find("users", "user_id", userId)));
        }
    }

    /** Each test is a new device with its own files folder: FileProvider's static roots go. */
    private static void freshDevice() throws Exception {
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    /** Starts the app as the launcher does, against the stand-in server. */
    public static AppDriver start() throws Exception {
        server();
        freshDevice();
        AppDriver driver = new AppDriver();
        driver.push(Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)));
        driver.settle();
        return driver;
    }

    /** Starts one activity of the app directly, with the intent given. */
    public static AppDriver startWith(Class<? extends Activity> type, Intent intent) throws Exception {
        server();
        freshDevice();
        AppDriver driver = new AppDriver();
        driver.push(Robolectric.buildActivity(type, intent));
        driver.settle();
        return driver;
    }

    public Activity current() {
        return stack.get(stack.size() - 1).get();
    }

    private void push(ActivityController<? extends Activity> controller) {
        if (!stack.isEmpty()) {
            stack.get(stack.size() - 1).pause().stop();
        }
        stack.add(controller);
        controller.setup();
    }

    // ---------------------------------------------------------------- time

    /** Runs the main looper for the given seconds of clock time, letting the network answer. */
    public AppDriver waitFor(double seconds) {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        do {
            step(50);
        } while (System.currentTimeMillis() < end);
        settle();
        return this;
    }

    /** Runs the main looper until the condition holds or the seconds pass; true if it held. */
    public boolean waitUntil(double seconds, java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            step(50);
        }
        settle();
        return true;
    }

    /** Waits (up to 20 s) until some visible text contains the given text. */
    public boolean waitForText(String text) {
        return waitUntil(20, () -> screen().contains(text));
    }

    private void step(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        scroll(current().getWindow().getDecorView());
        follow();
    }

    /** What the device's drawing does besides painting: each view's computeScroll (drawer and pager slides). */
    private static void scroll(View view) {
        view.computeScroll();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                scroll(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        follow();
    }

    /** Takes up the activities the app started and drops the ones that finished. */
    private void follow() {
        for (int guard = 0; guard < 20; guard++) {
            Intent next = shadowOf(current()).getNextStartedActivity();
            if (next == null) {
                next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            if (next != null) {
                open(next);
                continue;
            }
            if (current().isFinishing() && stack.size() > 1) {
                ActivityController<? extends Activity> done = stack.remove(stack.size() - 1);
                Activity finished = done.get();
                done.pause().stop().destroy();
                ActivityController<? extends Activity> back = stack.get(stack.size() - 1);
                back.restart().resume();
                if (forResult.removeIf(asked -> asked.filterEquals(finished.getIntent()))) {
                    shadowOf(back.get()).receiveResult(finished.getIntent(),
                            shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
                }
                shadowOf(Looper.getMainLooper()).idle();
                continue;
            }
            return;
        }
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent) {
        ComponentName component = intent.getComponent();
        String name = component == null ? null : component.getClassName();
        // the scanner is the device's camera: scan() answers it
        if (name != null && name.startsWith("ro.talbetro.bsc") && !name.endsWith("ScanCodeActivity")) {
            org.robolectric.shadows.ShadowActivity.IntentForResult asked =
                    shadowOf(current()).getNextStartedActivityForResult();
            if (asked != null && asked.intent.filterEquals(intent)) {
                forResult.add(intent);
            }
            try {
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
                push(Robolectric.buildActivity(type, intent));
                return;
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        external.add(intent);
    }

    // ---------------------------------------------------------------- what is shown

    /** The visible texts of the current activity and its dialogs, one "id: text" a line. */
    public String screen() {
        StringBuilder out = new StringBuilder();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.getWindow() != null) {
                out.append("[dialog]\n");
                texts(dialog.getWindow().getDecorView(), out);
            }
        }
        if (current().getWindow() != null) {
            texts(current().getWindow().getDecorView(), out);
        }
        return out.toString();
    }

    /** The newest toast text, or null. */
    public String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** What the launcher prints after each command. */
    public String describe() {
        StringBuilder out = new StringBuilder("== " + current().getClass().getSimpleName() + "\n");
        String toast = toast();
        if (toast != null && !toast.equals(lastToast)) {
            out.append("toast: ").append(toast).append('\n');
        }
        lastToast = toast;
        if (!external.isEmpty()) {
            Intent last = external.get(external.size() - 1);
            out.append("last outside intent: ").append(last.getAction()).append(' ')
                    .append(last.getDataString() == null ? "" : last.getDataString()).append('\n');
        }
        return out.append(screen()).toString();
    }

    private void texts(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0 || view instanceof EditText) {
                out.append(idName(view)).append(": ").append(text).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
    }

    private static String idName(View view) {
        if (view.getId() == View.NO_ID) {
            return "-";
        }
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return "#" + view.getId();
        }
    }

    // ---------------------------------------------------------------- actions

    /** Finds a shown view by id name, else a shown text view by its exact text, dialogs first. */
    public View find(String idOrText) {
        List<View> roots = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.getWindow() != null) {
                roots.add(0, dialog.getWindow().getDecorView());
            }
        }
        roots.add(current().getWindow().getDecorView());
        // getIdentifier reads a number as a resource id, so a text such as "2" is looked up as text
        int id = idOrText.matches("\\d+") ? 0
                : current().getResources().getIdentifier(idOrText, "id", current().getPackageName());
        for (View root : roots) {
            View found = search(root, id, idOrText);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static View search(View view, int id, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (id != 0 && view.getId() == id) {
            return view;
        }
        if (id == 0 && view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = search(group.getChildAt(i), id, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the view, or the nearest clickable parent, or its row in a list. */
    public AppDriver tap(String idOrText) {
        View view = find(idOrText);
        if (view == null) {
            throw new IllegalStateException("nothing shown as '" + idOrText + "'\n" + screen());
        }
        View target = view;
        while (target != null) {
            if (target.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) target.getParent();
                int position = list.getPositionForView(target);
                list.performItemClick(target, position, list.getItemIdAtPosition(position));
                break;
            }
            if (target.hasOnClickListeners() || target.isClickable()) {
                target.performClick();
                break;
            }
            target = target.getParent() instanceof View ? (View) target.getParent() : null;
        }
        if (target == null) {
            view.performClick();
        }
        settle();
        return this;
    }

    public AppDriver type(String id, String text) {
        View view = find(id);
        if (!(view instanceof EditText)) {
            throw new IllegalStateException("no text field '" + id + "'\n" + screen());
        }
        ((EditText) view).setText(text);
        settle();
        return this;
    }

    /** The back key: a shown dialog is cancelled first, else the activity goes back. */
    public AppDriver back() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                dialog.onBackPressed();
                settle();
                return this;
            }
        }
        current().onBackPressed();
        settle();
        return this;
    }

    /** Answers the barcode scanner the current activity started for a result. */
    public AppDriver scan(String text, String format) {
        Intent asked = takeForResult("ScanCodeActivity", "com.google.zxing.client.android.SCAN");
        Intent data = new Intent("com.google.zxing.client.android.SCAN")
                .putExtra("SCAN_RESULT", text)
                .putExtra("SCAN_RESULT_FORMAT", format == null ? "QR_CODE" : format);
        shadowOf(current()).receiveResult(asked, Activity.RESULT_OK, data);
        settle();
        return this;
    }

    /** Answers the camera: writes the image file to the EXTRA_OUTPUT of the capture intent. */
    public AppDriver photo(String file) throws Exception {
        Intent asked = takeForResult(null, MediaStore.ACTION_IMAGE_CAPTURE);
        Uri output = asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        if (output != null) {
            byte[] bytes = Files.readAllBytes(Paths.get(file));
            if ("file".equals(output.getScheme())) {
                Files.write(Paths.get(output.getPath()), bytes);
            } else {
                try (OutputStream out = current().getContentResolver().openOutputStream(output)) {
                    out.write(bytes);
                }
            }
        }
        shadowOf(current()).receiveResult(asked, Activity.RESULT_OK, new Intent());
        settle();
        return this;
    }

    private Intent takeForResult(String className, String action) {
        for (int i = external.size() - 1; i >= 0; i--) {
            Intent intent = external.get(i);
            boolean byName = className != null && intent.getComponent() != null
                    && intent.getComponent().getClassName().endsWith(className);
            if (byName || action.equals(intent.getAction())) {
                external.remove(i);
                return intent;
            }
        }
        throw new IllegalStateException("nothing asked for " + action);
    }
}
