package ro.talbetro.bsc.run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.onesignal.OSNotification;
import com.onesignal.OneSignal;

import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.booking.Seat;
import app.booking.SeatArea;
import app.state.AppState;
import ro.talbetro.bsc.MainActivity;
import ro.talbetro.bsc.stub.StubServer;

/**
 * Plays the device's part for the app under Robolectric: starts MainActivity, follows the
 * activities the app starts (the newest is the current one, as on Android), runs the main looper
 * while the network answers, taps, types, goes back, answers the scanner and the camera, touches
 * seats, sets date pickers, hands in Facebook logins and pushes, and does the browser's part on
 * card pages. The launcher and the tests share it.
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
                // the old device's answers still on their way are dropped (the request queue lives
                // as long as the process), and so are its Facebook token and its screens' trackers
                app.api.ApiClient.getInstance(RuntimeEnvironment.getApplication()).getRequestQueue()
                        .cancelAll(request -> true);
                java.lang.reflect.Field token = AccessToken.class.getDeclaredField("currentAccessToken");
                token.setAccessible(true);
                token.set(null, null);
                java.lang.reflect.Field trackers = com.facebook.AccessTokenTracker.class.getDeclaredField("TRACKERS");
                trackers.setAccessible(true);
                ((List<?>) trackers.get(null)).clear();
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
    /** The drop-down the last tap opened: its entries are shown until the next tap. */
    private Spinner dropDown;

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
        Map<View, String> images = imageNames();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.getWindow() != null) {
                out.append("[dialog]\n");
                texts(dialog.getWindow().getDecorView(), images, out);
            }
        }
        if (dropDown != null && dropDown.isShown()) {
            out.append("[drop-down ").append(idName(dropDown)).append("]\n");
            for (int i = 0; i < dropDown.getCount(); i++) {
                out.append("-: ").append(dropDown.getItemAtPosition(i)).append('\n');
            }
        }
        if (current().getWindow() != null) {
            texts(current().getWindow().getDecorView(), images, out);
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

    private void texts(View view, Map<View, String> images, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0 || view instanceof EditText) {
                out.append(idName(view)).append(": ").append(text).append('\n');
            }
        } else if (images.containsKey(view)) {
            out.append("-: ").append(images.get(view)).append('\n');
        } else if (view instanceof WebView && ((WebView) view).getUrl() != null) {
            out.append(idName(view)).append(": ").append(((WebView) view).getUrl()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), images, out);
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

    /** The shown windows in the order the screen lists them: dialogs first, then the activity. */
    private List<View> windows() {
        List<View> roots = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.getWindow() != null) {
                roots.add(dialog.getWindow().getDecorView());
            }
        }
        roots.add(current().getWindow().getDecorView());
        return roots;
    }

    /**
     * Names the shown clickable pictures that have neither id nor text by their picture, numbered
     * where a name repeats on the screen: "[quantity_plus]", "[quantity_plus 2]".
     */
    private Map<View, String> imageNames() {
        Map<View, String> names = new IdentityHashMap<>();
        Map<String, Integer> counts = new java.util.HashMap<>();
        for (View view : shownViews()) {
            if (view instanceof ImageView && view.getId() == View.NO_ID && view.hasOnClickListeners()) {
                android.graphics.drawable.Drawable picture = ((ImageView) view).getDrawable();
                int resource = picture == null ? 0 : shadowOf(picture).getCreatedFromResId();
                String name = resource == 0 ? "image" : view.getResources().getResourceEntryName(resource);
                int count = counts.merge(name, 1, Integer::sum);
                names.put(view, "[" + name + (count > 1 ? " " + count : "") + "]");
            }
        }
        return names;
    }

    /** Every shown view of the windows, in the order the screen lists them. */
    private List<View> shownViews() {
        List<View> out = new ArrayList<>();
        for (View root : windows()) {
            shown(root, out);
        }
        return out;
    }

    private static void shown(View view, List<View> out) {
        if (!view.isShown()) {
            return;
        }
        out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                shown(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    // ---------------------------------------------------------------- actions

    /**
     * Finds a shown view by id name, else a shown text view by its exact text, dialogs first; "-"
     * is a text field without id, "[name]" a picture named as the screen shows it.
     */
    public View find(String idOrText) {
        for (Map.Entry<View, String> image : imageNames().entrySet()) {
            if (image.getValue().equals(idOrText)) {
                return image.getKey();
            }
        }
        // the newest dialog first, the activity last
        List<View> roots = windows();
        java.util.Collections.reverse(roots);
        roots.add(roots.remove(0));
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
        if (id == 0 && view instanceof TextView && (text.contentEquals(((TextView) view).getText())
                || text.equals("-") && view instanceof EditText && view.getId() == View.NO_ID)) {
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

    /**
     * A finger's scroll or swipe: pages through the shown lists and pagers until the entry is on
     * screen; null if none holds it.
     */
    private View reveal(String idOrText) {
        List<View> scrollers = new ArrayList<>();
        for (View view : shownViews()) {
            if (view instanceof ViewPager && ((ViewPager) view).getAdapter() != null
                    || view instanceof RecyclerView && ((RecyclerView) view).getAdapter() != null) {
                scrollers.add(view);
            }
        }
        for (View scroller : scrollers) {
            int count = scroller instanceof ViewPager ? ((ViewPager) scroller).getAdapter().getCount()
                    : ((RecyclerView) scroller).getAdapter().getItemCount();
            for (int i = 0; i < count; i++) {
                if (scroller instanceof ViewPager) {
                    ((ViewPager) scroller).setCurrentItem(i, false);
                } else {
                    ((RecyclerView) scroller).scrollToPosition(i);
                }
                step(50);
                View found = find(idOrText);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Taps the view, or the nearest clickable parent, or its row in a list. A spinner opens its
     * drop-down: the next tap on one of its entries chooses it.
     */
    public AppDriver tap(String idOrText) {
        Spinner open = dropDown;
        dropDown = null;
        if (open != null && open.isShown()) {
            for (int i = 0; i < open.getCount(); i++) {
                if (idOrText.equals(String.valueOf(open.getItemAtPosition(i)))) {
                    // as the drop-down's entry does: the spinner tells its listener when it lays out again
                    open.setSelection(i);
                    return waitFor(0.1);
                }
            }
        }
        View view = find(idOrText);
        if (view == null) {
            view = reveal(idOrText);
        }
        if (view == null) {
            throw new IllegalStateException("nothing shown as '" + idOrText + "'\n" + screen());
        }
        View target = view;
        while (target != null) {
            if (target instanceof Spinner) {
                dropDown = (Spinner) target;
                break;
            }
            if (target.getParent() instanceof AdapterView && !(target.getParent() instanceof Spinner)) {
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

    /** Chooses the entry shown with the text from the spinner's drop-down, as a finger does. */
    public AppDriver pick(String spinnerId, String text) {
        tap(spinnerId);
        if (dropDown == null) {
            throw new IllegalStateException("no drop-down '" + spinnerId + "'\n" + screen());
        }
        return tap(text);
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

    /** Taps the + (or, with a negative count, the -) of the ticket row named so. */
    public AppDriver tickets(String name, int count) {
        View label = find(name);
        if (label == null) {
            throw new IllegalStateException("no ticket row '" + name + "'\n" + screen());
        }
        ViewGroup buttons = (ViewGroup) ((ViewGroup) label.getParent().getParent()).getChildAt(1);
        for (int i = 0; i < Math.abs(count); i++) {
            buttons.getChildAt(count > 0 ? 2 : 0).performClick();
        }
        return this;
    }

    /** A touch on the seat the app shows as "B3": its row's letter and its number, as the ticketing API names them. */
    public AppDriver seat(String label) throws Exception {
        StubServer server = server();
        JSONObject order = server.find("vista_orders", "user_session_id", AppState.bookingState.userSessionId);
        JSONObject show = order == null ? null : server.find("cinema_sessions", "session_id", order.getString("session_id"));
        for (JSONObject seat : show == null ? new ArrayList<JSONObject>() : ro.talbetro.bsc.stub.CinemaVista.seats(server, show)) {
            for (int area = 0; area < AppState.order.areas.size(); area++) {
                if (seat.getString("label").equals(label) && AppState.order.areas.get(area).areaNumber == seat.getInt("area")) {
                    return seat(area, seat.getInt("row"), seat.getInt("col"));
                }
            }
        }
        throw new IllegalStateException("no seat " + label + " on the seat map");
    }

    /** A tap on a seat of the map: its view gets the touch first, then the map, as on a device. */
    public AppDriver seat(int area, int row, int column) {
        int index = 0;
        Seat target = null;
        for (int a = 0; a <= area && target == null; a++) {
            SeatArea seatArea = AppState.order.areas.get(a);
            for (int r = 0; r < seatArea.rows.size() && target == null; r++) {
                for (Seat seat : seatArea.rows.get(r).seats) {
                    if (a == area && r == row && seat.column == column) {
                        target = seat;
                        break;
                    }
                    index++;
                }
            }
        }
        if (target == null) {
            throw new IllegalStateException("no seat " + area + "/" + row + "/" + column);
        }
        View view = ((ViewGroup) find("reserveSeatsContainer")).getChildAt(index);
        View container = find("reserveSeatsContainerHSV");
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0);
        shadowOf(view).getOnTouchListener().onTouch(view, down);
        shadowOf(container).getOnTouchListener().onTouch(container, down);
        shadowOf(container).getOnTouchListener().onTouch(container, MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        return waitFor(0.1);
    }

    /** Sets the date picker the app shows (month 1 to 12); its OK is the user's next tap. */
    public AppDriver date(int year, int month, int day) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog instanceof DatePickerDialog) {
                ((DatePickerDialog) dialog).updateDate(year, month - 1, day);
                settle();
                return this;
            }
        }
        throw new IllegalStateException("no date picker shown");
    }

    /** Facebook answers the app's login with the token of the user: the stand-in's own delivery call. */
    public AppDriver facebook(String token, String userId) {
        LoginManager.getInstance().deliverLoginForTest(new AccessToken(token, userId));
        settle();
        return this;
    }

    /** A push notification arrives: the OneSignal stand-in's own delivery call. */
    public AppDriver push(String title, String message, JSONObject data) {
        OneSignal.deliverNotificationForTest(new OSNotification(title, message, data));
        settle();
        return this;
    }

    /**
     * The browser's part on the card page the shown web view holds: fills the page's form with the
     * card (and the expiry, where it asks for one), posts it, and follows the answer.
     */
    public AppDriver pay(String card, String expiry) throws Exception {
        WebView view = (WebView) shownViews().stream().filter(shown -> shown instanceof WebView).findFirst()
                .orElseThrow(() -> new IllegalStateException("no web page shown\n" + screen()));
        String url = shadowOf(view).getLastLoadedUrl();
        String page = url != null ? http("GET", url, null, null) : shadowOf(view).getLastLoadData().data;
        Matcher form = Pattern.compile("<form([^>]*)>(.*?)</form>", Pattern.DOTALL).matcher(page);
        if (!form.find()) {
            throw new IllegalStateException("no form on the page");
        }
        Matcher action = Pattern.compile("action=\"([^\"]*)\"").matcher(form.group(1));
        StringBuilder body = new StringBuilder();
        Matcher input = Pattern.compile("<input name=\"([^\"]+)\"").matcher(form.group(2));
        while (input.find()) {
            String value = input.group(1).equals("card") ? card : input.group(1).equals("expiry") ? expiry : null;
            body.append(body.length() == 0 ? "" : "&").append(input.group(1)).append('=')
                    .append(value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8));
        }
        return browse(view, action.find() ? new URL(url == null ? null : new URL(url), action.group(1)).toString() : url,
                "POST", body.toString());
    }

    /**
     * The web view as a browser: loads the URL (GET, or POST with the form), follows the page's
     * refresh redirects, and tells the app's client each page it starts and finishes.
     */
    public AppDriver browse(WebView view, String url, String method, String form) throws Exception {
        WebViewClient client = shadowOf(view).getWebViewClient();
        for (int hop = 0; url != null && hop < 5; hop++) {
            client.onPageStarted(view, url, null);
            String page = http(method, url, form, "application/x-www-form-urlencoded");
            client.onPageFinished(view, url);
            waitFor(0.3);
            method = "GET";
            form = null;
            Matcher refresh = Pattern.compile("http-equiv=\"refresh\" content=\"0;url=([^\"]+)\"").matcher(page);
            url = refresh.find() ? refresh.group(1) : null;
        }
        return this;
    }

    /** An HTTP call to the stand-in server as a browser (or another customer) makes it; the answer's body. */
    public static String http(String method, String url, String body, String type) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", type);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
