/*
 * Main screen activity that makes itself the click listener of a navigation drawer fragment, a top
 * nav bar and a bottom tab bar, and routes each click. Tab clicks go through the show methods to
 * navigateTo with a Screen value. Drawer menu items either select a tab or start another activity,
 * handing parameters over in the static AppContext.scope, AppContext.extras and AppState.screen
 * fields rather than as intent extras, so those are written before startActivity. onCreate must
 * run before any handler because it assigns drawerFragment, navBar and tabBar, which the handlers
 * use without null checks.
 */
package app.base;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;

import app.api.ApiClient;
import app.config.ParkingPage;
import app.core.AppContext;
import app.core.NavigationLauncher;
import app.core.Preferences;
import app.state.AppState;
import app.util2.Logger;
import app.util2.UiUtils;

import ro.talbetro.bsc.ContactActivity;
import ro.talbetro.bsc.ListAllActivity;
import ro.talbetro.bsc.PayManagementActivity;
import ro.talbetro.bsc.R;
import ro.talbetro.bsc.SettingsActivity;
import ro.talbetro.bsc.TermsActivity;
import ro.talbetro.bsc.UberActivity;
import ro.talbetro.bsc.VoucherActivity;
import ro.talbetro.bsc.WebViewActivity;
import ro.talbetro.bsc.ZenParkingActivity;
import ro.talbetro.bsc.widgets.NavBar;
import ro.talbetro.bsc.widgets.NavigationDrawerFragment;
import ro.talbetro.bsc.widgets.TabBar;
import ro.talbetro.bsc.widgets.adapters.MenuAdapter;

@SuppressLint("Registered")
public class MainBaseActivity extends BaseActivity implements NavigationDrawerFragment.NavigationDrawerClickListener, TabBar.OnTabClickListener, NavBar.OnNavItemClickListener, BaseActivity.NavigationListener {

    public FrameLayout container;
    /**
     * Found in the layout rather than created here; findFragmentById returns null when
     * activity_full has no fragment with that id, and setUp in onCreate would then throw.
     */
    public NavigationDrawerFragment drawerFragment;
    public NavBar                   navBar;
    public TabBar                   tabBar;

    @Override
    public void onBackPressed() {
        // Back presses while the drawer is open only close it; the activity is not left until the
        // drawer is shut.
        if (drawerFragment.isDrawerOpen()) {
            drawerFragment.closeDrawer();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_full);

        DrawerLayout navDrawer = findViewById(R.id.drawer_layout);
        container = findViewById(R.id.container);
        navBar = findViewById(R.id.nav_bar);
        tabBar = findViewById(R.id.tab_bar);

        // Listeners are public fields, so each bar holds one listener and this assignment replaces
        // any earlier one.
        tabBar.listener = this;
        navBar.listener = this;

        drawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);

        // setUp needs the DrawerLayout from this activity's own layout, so it can only run after
        // setContentView.
        drawerFragment.setUp(R.id.navigation_drawer, navDrawer);

        // Registers this activity for the onShown and onHidden callbacks below.
        setNavigationListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onNavItemClicked(View view) {
        Logger.log(view);

        switch (view.getId()) {
            case R.id.nav_bar_back_btn:
                onBackPressed();
                break;

            // Empty case so the beacon button does not fall through to the not-implemented toast.
            case R.id.nav_bar_beacon_btn:
                break;

            case R.id.nav_bar_image:
                UiUtils.showShortToast("logo tap");
                break;

            case R.id.nav_bar_menu_btn:
                drawerFragment.openDefaultDrawer();
                break;

            case R.id.nav_bar_messages_btn:
                // The list mode is handed over in the static AppContext.scope, not as an intent
                // extra, and is set before startActivity.
                AppContext.scope = AppContext.Scope.LIST_SHOW_NOTIFICATIONS;
                startActivity(new Intent(this, ListAllActivity.class));
                break;

            default:
                UiUtils.showShortToast("not implemented");
        }
    }

    @Override
    public void onNavigationDrawerButtonClicked(View button) {
        Logger.log("onNavigationDrawerButtonClicked: " + button.getId());

        // Only the logout button is handled; other ids are logged and ignored.
        switch (button.getId()) {
            case R.id.logout_btn:
                showLogoutDialog();
                break;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Only intents carrying a contextual extra react; the handler is created on the calling
        // main thread and runs onContextualIntent one second later, and that method has an empty
        // body.
        if (intent.hasExtra("contextual")) {
            Handler handler = new Handler();

            handler.postDelayed(() -> onContextualIntent(), 1000);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only forwards to super, which lets the fragment manager pass results on to fragments
        // that made the request, such as BaseContentFragment.callPhone with code 10.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshed on every resume, the same call refreshTabs makes, so the profile tab is
        // updated after returning from another activity.
        tabBar.refreshProfileTab();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onTabClick(View view) {
        // The benefits tab shows an unavailable dialog instead of navigating; each other tab maps
        // to one Screen through its show method.
        switch (view.getId()) {
            case R.id.tab_button_benefits:
                showGiftcardUnavailableDialog();
                break;

            case R.id.tab_button_cinema:
                showCinema();
                break;

            case R.id.tab_button_news:
                showHome();
                break;

            case R.id.tab_button_profile:
                showProfile();
                break;

            case R.id.tab_button_scan:
                showScan();
                break;

            case R.id.tab_button_shops:
                showShops();
                break;

            default:
                UiUtils.showShortToast("not implemented");
        }
    }

    // tab management

    public void showCinema() {
        Logger.log("showCinema");
        navigateTo(Screen.CINEMA);
    }

    public void showHome() {
        Logger.log("showHome");
        navigateTo(Screen.HOME);
    }

    public void showProfile() {
        Logger.log("showProfile");
        navigateTo(Screen.PROFILE);
    }

    public void showScan() {
        Logger.log("showScan");
        navigateTo(Screen.SCAN);
    }

    public void showShops() {
        Logger.log("showShops");
        navigateTo(Screen.SHOPS);
    }

    public void showGiftcardUnavailableDialog() {
        // The only button calls onGiftcardDialogOk, which has an empty body, so OK just dismisses
        // the dialog.
        new AlertDialog.Builder(this, R.style.CustomAlertDialogStyle)
                .setMessage(getString(R.string.giftcard_unavailable))
                .setPositiveButton(android.R.string.yes, (dialog, which) -> onGiftcardDialogOk(dialog, which))
                .show();
    }

    public void refreshTabs() {
        tabBar.refreshProfileTab();
    }

    // implementation of NavigationListener

    @Override
    public void onShown() {
        // Whenever this activity is reported shown, the selection resets to the news tab, the one
        // tied to showHome.
        tabBar.selectTabById(R.id.tab_button_news);
    }

    @Override
    public void onHidden() {
    }

    private static void onContextualIntent() {}

    @Override
    public void onMenuItemSelected(int position, MenuAdapter.DrawerItem item) {
        Logger.log("onNavigationDrawerItemSelected: " + item);

        // Sections either select a tab, open a web page or start a dedicated activity; web pages
        // get their address in AppContext.extras under "url", built as API base URL plus path plus
        // language, for example base + "faq/" + the current language.
        switch (item.section) {
            case PROFILE:
                // Within PROFILE, items are told apart by their icon resource id: the benefits
                // icon opens the benefits page, any other item selects the profile tab.
                if (item.itemId == R.drawable.ic_menu_benefits) {
                    AppContext.extras.put("url", ApiClient.getBaseUrl() + "benefits/" + Preferences.getLanguage());
                    startActivity(new Intent(this, WebViewActivity.class));
                } else {
                    tabBar.selectTabById(R.id.tab_button_profile);
                }

                break;
            case SCAN:
                tabBar.selectTabById(R.id.tab_button_scan);
                break;

            case SHOPS:
                tabBar.selectTabById(R.id.tab_button_shops);
                break;

            case PROMOTIONS:
                AppContext.scope = AppContext.Scope.LIST_SHOW_PROMOTIONS;
                startActivity(new Intent(this, ListAllActivity.class));
                break;

            case EVENTS:
                AppContext.scope = AppContext.Scope.LIST_SHOW_EVENTS;
                startActivity(new Intent(this, ListAllActivity.class));
                break;

            case SCHEDULE:
                AppContext.extras.put("url", ApiClient.getBaseUrl() + "schedule/" + Preferences.getLanguage());
                startActivity(new Intent(this, WebViewActivity.class));
                break;

            case CONTACT:
                // If the icon matches neither contact item, scope keeps whatever value it had
                // before and ContactActivity still starts.
                if (item.itemId == R.drawable.ic_menu_contact_location) {
                    AppContext.scope = AppContext.Scope.CONTACT_LOCATION;
                } else if (item.itemId == R.drawable.ic_menu_contact_suggestions) {
                    AppContext.scope = AppContext.Scope.CONTACT_SUGGESTIONS;
                }

                startActivity(new Intent(this, ContactActivity.class));
                break;

            case WEBVIEW:
                // The Facebook item leaves the app through ACTION_VIEW; any other WEBVIEW item
                // loads the site inside WebViewActivity.
                if (item.itemId == R.drawable.ic_menu_facebook) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://www.facebook.com/ExampleMall/"));
                    startActivity(intent);
                } else {
                    AppContext.extras.put("url", "https://www.mall.example/");
                    startActivity(new Intent(this, WebViewActivity.class));
                }

                break;

            case FAQ:
                AppContext.extras.put("url", ApiClient.getBaseUrl() + "faq/" + Preferences.getLanguage());
                startActivity(new Intent(this, WebViewActivity.class));
                break;

            case TERMS:
                startActivity(new Intent(this, TermsActivity.class));
                break;

            case PRIVACY:
                AppContext.extras.put("url", ApiClient.getBaseUrl() + "privacy/" + Preferences.getLanguage());
                startActivity(new Intent(this, WebViewActivity.class));
                break;

            case PAYMENTS:
                startActivity(new Intent(this, PayManagementActivity.class));
                break;

            case MAP_3D:
                NavigationLauncher.openNavigationApp(this, null);
                break;

            case UBER:
                startActivity(new Intent(this, UberActivity.class));
                break;

            // Parking ticket scanning reuses the scan tab, exactly as SCAN does.
            case SCAN_PARKING_TICKET:
                tabBar.selectTabById(R.id.tab_button_scan);
                break;

            case VOUCHER:
                // Writes the shared AppState.screen before starting VoucherActivity; no other
                // section in this switch writes it.
                AppState.screen = Screen.VOUCHER;
                startActivity(new Intent(this, VoucherActivity.class));
                break;

            case SETTINGS:
                startActivity(new Intent(this, SettingsActivity.class));
                break;

            case ZEN_REZERVARE_ACTIVA:
                Intent intent = new Intent(this, ZenParkingActivity.class);

                // The only section that passes data as an intent extra, asking ZenParkingActivity
                // for its active reservation page.
                intent.putExtra("page", ParkingPage.ACTIVE_RESERVATION);
                startActivity(intent);
                break;

            // Unlisted sections do nothing, with no toast, unlike the tab and nav bar handlers.
            default:
                // do nothing
        }
    }

    private static void onGiftcardDialogOk(DialogInterface dialog, int which) {}
}
