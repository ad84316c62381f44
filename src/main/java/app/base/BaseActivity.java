/*
 * Provides the shared base for the app's screens: on create it locks portrait, registers itself in
 * AppContext, applies the stored language, wires Facebook login and sets the status bar colour.
 * Screen values are turned into fragments by createFragment and swapped into R.id.container by
 * commitFragment, with or without back stack. Facebook login runs from loginWithFacebook through
 * the callback registered in initFacebook to updateTokenToServer, which posts the token to
 * "login"; onTokenResponse stores the returned "uuid" as the session token. Pending notifications
 * are read from static AppState fields on each resume and either open their item at once or ask
 * through a dialog. Other activities are started after handing data over through AppState and
 * AppContext fields rather than intent extras.
 */
package app.base;

import app.core.AppContext;
import app.core.Preferences;

import app.state.AppState;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.android.volley.VolleyError;
import com.facebook.FacebookException;

import app.api.ApiClient;

import app.fragments.AccountFragment;
import app.fragments.BenefitBarcodeFragment;
import app.fragments.BenefitsFragment;
import app.fragments.ChangePasswordFragment;
import app.fragments.CinemaBookingFinalFragment;
import app.fragments.CinemaBuyFragment;
import app.fragments.CinemaDetailsFragment;
import app.fragments.CinemaFiltersFragment;
import app.fragments.CinemaFragment;
import app.fragments.CinemaPaymentFragment;
import app.fragments.CinemaReserveFragment;
import app.fragments.CinemaSeatsFragment;
import app.fragments.CinemaSessionExpiredFragment;
import app.fragments.CinemaTicketsFragment;
import app.fragments.CinemaTicketsHistoryDetailsFragment;
import app.fragments.ContactFragment;
import app.fragments.ListAllFragment;
import app.fragments.ListItemFragment;
import app.fragments.ListItemGalleryFragment;
import app.fragments.LoginChooserFragment;
import app.fragments.ParkingTicketFragment;
import app.fragments.PaymentManagementFragment;
import app.fragments.ProfileEditFragment;
import app.fragments.ProfileFragment;
import app.fragments.ScanFragment;
import app.fragments.ScanReceiptFragment;
import app.fragments.VoucherTokenTutorialFragment;
import app.fragments.ScanReceiptTutorialFragment;
import app.fragments.SettingsFragment;
import app.fragments.ShopsMapFragment;
import app.fragments.TermsFragment;
import app.fragments.TicketsHistoryFragment;
import app.fragments.UberFragment;
import app.fragments.VoucherFragment;
import app.fragments.VoucherHistoryFragment;
import app.fragments.VoucherOrderCardFragment;
import app.fragments.WebViewFragment;
import app.fragments.ZenActiveParkingFragment;
import app.fragments.ZenActiveReservationFragment;
import app.fragments.ZenLeaveParkingFragment;
import app.fragments.ZenParkingFragment;
import app.fragments.ZenParkingHistoryFragment;
import app.fragments.ZenParkingHowToFragment;
import app.fragments.ZenParkingInfoFragment;
import app.fragments.ZenParkingManeuversFragment;
import app.fragments.ZenParkingScheduleFragment;

import java.util.Arrays;

import org.json.JSONObject;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.Profile;
import com.facebook.ProfileTracker;

import com.facebook.login.LoginResult;
import com.facebook.login.LoginManager;

import com.facebook.FacebookSdk;

import ro.talbetro.bsc.CinemaActivity;
import ro.talbetro.bsc.ListAllActivity;
import ro.talbetro.bsc.ListItemActivity;
import ro.talbetro.bsc.LoginChooserActivity;
import ro.talbetro.bsc.MyBenefitsActivity;
import ro.talbetro.bsc.R;
import ro.talbetro.bsc.VoucherActivity;
import ro.talbetro.bsc.apphelpers.CoreApplication;
import ro.talbetro.bsc.models.ListItem;

import app.util2.LanguageUtils;
import app.util2.JsonUtils;
import app.util2.Logger;
import app.util2.UiUtils;

/**
 * Subclasses inherit the lifecycle setup, navigateTo, login and logout helpers and notification
 * display. This class never sets a content view, so a subclass layout must hold a view with id
 * R.id.container, because every fragment transaction here replaces into it.
 */
public class BaseActivity extends AppCompatActivity {
    /**
     * Optional receiver of shown and hidden events; while null, notifyShown and notifyHidden do
     * nothing.
     */
    private NavigationListener navigationListener;
    /**
     * True from onCreate or onResume until onPause; showPendingNotification returns early while it
     * is false, so no dialog is raised on a paused activity.
     */
    boolean resumed;
    /**
     * Wall-clock milliseconds of the last create or resume, compared in showPendingNotification
     * against a 500 ms window.
     */
    long resumeTime;
    /**
     * Created in initFacebook and fed every activity result, which is how LoginManager delivers
     * its outcome to the registered callback.
     */
    CallbackManager callbackManager;
    AccessTokenTracker accessTokenTracker;
    ProfileTracker profileTracker;
    /**
     * Set only by loginWithFacebook and cleared by onFacebookLoginSuccess, so the login event is
     * logged once per login started from this instance, not on token refreshes.
     */
    boolean pendingFbLogin = false;

    /**
     * Each constant's ordinal is passed to the fragment it maps to, so reordering or inserting
     * constants changes the values fragments receive. Constants that createFragment does not
     * handle, such as FAQ or EVENTS, yield no fragment, and navigating to them changes nothing on
     * screen.
     */
    public enum Screen {HOME, NEWS, CONTACT, LOGIN_CHOOSER, PROFILE, ACCOUNT, SETTINGS, PROFILE_EDIT, PROFILE_CHANGE_PASSWORD, SHOPS, CINEMA, MY_BENEFITS, SHOPS_MAP, SCAN, SCAN_RECEIPT, SCAN_RECEIPT_TUTORIAL, SCAN_PARKING_TICKET, SCAN_PARKING_TICKET_TUTORIAL, FIRST_USE_TUTORIAL, LIST_ALL, LIST_ITEM, LIST_ITEM_GALLERY, BENEFIT, BENEFIT_BARCODE, PROMOTIONS, EVENTS, FAVORITES, FAQ, PRIVACY, TERMS, MAP_3D, BLUETOOTH, PAYMENTS, BEACON_CONTEXTUAL, BEACON_CONTEXTUAL_DETAILS, UBER, WEBVIEW, NONE, CINEMA_DETAILS, CINEMA_FILTERS, CINEMA_TICKETS, CINEMA_SEATS, CINEMA_RESERVE, CINEMA_BUY, CINEMA_PAYMENT, CINEMA_FINAL, CINEMA_TICKETS_HISTORY, CINEMA_TICKETS_HISTORY_DETAILS, CINEMA_SESSION_EXPIRED, VOUCHER, VOUCHER_HISTORY, VOUCHER_ORDER_NEW_CARD, VOUCHER_TOKEN_TUTORIAL, SCHEDULE, ZENPARKING, ZEN_HARTA_PARCARE, ZEN_REZERVARE_HOW_TO, ZEN_REZERVARE_ACTIVA, ZEN_PROBLEMA, ZEN_MANEVRE, ZEN_PARCARE_ACTIVA, ZEN_CHITANTA, ZEN_LEAVE, ZEN_SESSION}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding the onSuccess, onCancel and onError methods of the callback
        // registered in initFacebook would never run after the Facebook login screen returns.
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set here as well as in onResume, so a notification check right after creation sees the
        // activity as active and freshly started.
        resumed = true;
        resumeTime = System.currentTimeMillis();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Registering makes this the activity AppContext reports as current; onTokenResponse reads
        // that back to decide whether to finish.
        AppContext.setActivity(this);
        LanguageUtils.init(Preferences.getLanguage());
        // Must run before loginWithFacebook can work, since it creates the callbackManager and
        // registers the login callback.
        initFacebook();
        // getColor already resolves the resource, so setStatusBarColor gets a color value.
        setStatusBarColor(getResources().getColor(R.color.status_bar_color));
        // Done after the Facebook setup so the prefix flag follows whatever login type is stored
        // when the screen opens.
        syncLoginState();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both trackers are created in initFacebook; stopping them here keeps their callbacks from
        // firing into a destroyed activity.
        if (accessTokenTracker != null) {
            accessTokenTracker.stopTracking();
        }
        if (profileTracker != null) {
            profileTracker.stopTracking();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Another activity may have registered itself while this one was in the background, so it
        // takes the current slot back on every resume.
        AppContext.setActivity(this);
        resumed = true;
        resumeTime = System.currentTimeMillis();
        // Runs after resumed and resumeTime are refreshed, so the elapsed time it measures is
        // close to zero and an item opens directly rather than through a dialog.
        showPendingNotification();
    }

    /**
     * With no session token it opens the login chooser and tells the listener the screen is
     * hidden; with a token it does nothing.
     */
    public void requireLogin() {
        if (Preferences.getSessionToken() == null) {
            startActivity(new Intent(this, LoginChooserActivity.class));
            notifyHidden();
            return;
        }
    }

    /**
     * The outcome arrives later through onActivityResult, the callbackManager and the callback in
     * initFacebook, which checks pendingFbLogin.
     */
    public void loginWithFacebook() {
        pendingFbLogin = true;
        LoginManager.getInstance().logIn(this, Arrays.asList("public_profile", "email"));
    }

    public void performLogout() {
        // Clears the Facebook token and login, registers the device without a user, and only then
        // clears the stored session. The listener is told the screen is shown again afterwards.
        AccessToken.setCurrentAccessToken(null);
        LoginManager.getInstance().logOut();
        ApiClient.registerDeviceWithoutUser();
        Preferences.clearSession();
        notifyShown();
    }

    /**
     * AppState.screen is set before the start so the value is already in place when
     * VoucherActivity is created; any exception from the start is printed and dropped.
     */
    private void openGiftCard() {
        try {
            AppState.screen = Screen.VOUCHER;
            startActivity(new Intent(this, VoucherActivity.class));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The given id is stored as the selected movie together with the CINEMA_DETAILS screen before
     * CinemaActivity starts.
     */
    private void openCinemaDetails(int cinemaId) {
        try {
            AppState.selectedMovieId = cinemaId;
            AppState.screen = Screen.CINEMA_DETAILS;
            startActivity(new Intent(this, CinemaActivity.class));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The pending scope is set before ListAllActivity starts, so that activity is created with
     * LIST_SHOW_POINTS already stored in AppContext.
     */
    private void openListShowPoints() {
        AppContext.pendingScope = AppContext.Scope.LIST_SHOW_POINTS;
        startActivity(new Intent(this, ListAllActivity.class));
    }

    /**
     * The dialog cannot be dismissed by back or an outside tap; "see" opens the item through
     * openListItemByType and "cancel" only closes it. Title and message are read from AppState
     * when the dialog is built.
     */
    private void showNotificationDialog(final int itemId, final int itemType) {
        new AlertDialog.Builder(this, R.style.CustomAlertDialogStyle)
                .setTitle(AppState.notificationTitle)
                .setMessage(AppState.notificationMessage)
                .setPositiveButton(R.string.notification_see_btn,
                        (dialog, which) -> onNotificationSee(itemId, itemType, dialog, which))
                .setNegativeButton(R.string.notification_cancel_btn, null)
                .setCancelable(false)
                .show();
    }

    /**
     * Used for notifications without a positive item type: it shows the text with a single button
     * that only closes the dialog.
     */
    private void showNotificationOkDialog() {
        new AlertDialog.Builder(this, R.style.CustomAlertDialogStyle)
                .setTitle(AppState.notificationTitle)
                .setMessage(AppState.notificationMessage)
                .setNeutralButton(R.string.notification_ok_btn, null)
                .setCancelable(false)
                .show();
    }

    /**
     * The dialog and the pressed button are ignored. Only the item id and type decide what opens.
     */
    private void onNotificationSee(int itemId, int itemType, DialogInterface dialog, int which) {
        openListItemByType(itemId, itemType);
    }

    /**
     * The int type is mapped to a ListItem type; four types open their own screens, and any other
     * opens ListItemActivity only when both id and type are non-zero. For example, a MOVIE type
     * with item id 42 leads after 300 ms to openMovie(42), which stores 42 as the selected movie
     * and starts CinemaActivity.
     */
    private void openListItemByType(int itemId, int itemType) {
        ListItem.ListItemType listItemType = ListItem.ListItemType.fromInt(itemType);
        switch (listItemType) {
            case POINT:
                // The opener runs 300 ms later on this thread's looper instead of inside the
                // current call.
                new Handler().postDelayed(() -> openListShowPoints(), 300);
                break;
            case LEVEL_INCREASE:
                new Handler().postDelayed(() -> openMyBenefits(), 300);
                break;
            case GIFT_CARD:
                new Handler().postDelayed(() -> openGiftCard(), 300);
                break;
            case MOVIE:
                new Handler().postDelayed(() -> openMovie(itemId), 300);
                break;
            default:
                // Zero id and type are the defaults showPendingNotification uses when the
                // notification carries no data, and then nothing opens.
                if (itemId != 0 && itemType != 0) {
                    // Only id and type are filled in; the item reaches ListItemActivity through
                    // AppContext.extras in openListItem.
                    ListItem listItem = new ListItem();
                    listItem.id = itemId;
                    listItem.type = ListItem.ListItemType.fromInt(itemType);
                    openListItem(listItem);
                }
                break;
        }
    }

    private void openMovie(int movieId) {
        openCinemaDetails(movieId);
    }

    /**
     * The login callback, the token tracker and the profile tracker are all created here, and both
     * trackers are stopped in onDestroy.
     */
    private void initFacebook() {
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // The login type is stored as FB before the server has answered; onTokenResponse
                // sets it again once a uuid comes back.
                Preferences.setLoginType(AppContext.LoginType.FB);
                updateTokenToServer(loginResult.getAccessToken());
            }

            @Override
            public void onCancel() {
                UiUtils.showLongToast(getString(R.string.must_allow_fb_access_to_login));
            }

            @Override
            public void onError(FacebookException exception) {
                UiUtils.showError(exception);
            }
        });
        // The new token is posted to the server only when both old and new tokens are present and
        // differ, as on a refresh. A first login is handled by onSuccess, and a change to no
        // token, as on logout, is not posted.
        accessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
                if (oldAccessToken != null) {
                    Logger.log("oldAccessToken: " + oldAccessToken.getUserId());
                }
                if (currentAccessToken != null) {
                    Logger.log("currentAccessToken: " + currentAccessToken.getUserId());
                }
                if (currentAccessToken != null && oldAccessToken != null) {
                    if (currentAccessToken != oldAccessToken) {
                        updateTokenToServer(currentAccessToken);
                    }
                }
            }
        };
        // Profile changes are only logged by name; they do not change any stored state.
        profileTracker = new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
                if (oldProfile != null) {
                    Logger.log("oldProfile: " + oldProfile.getName());
                }
                if (currentProfile != null) {
                    Logger.log("currentProfile: " + currentProfile.getName());
                }
            }
        };
        FacebookSdk.sdkInitialize(getApplicationContext(), () -> Logger.log("sdkInitialize"));
    }

    /**
     * A null token is ignored. Otherwise the token and user id are posted as "token" and "user_id"
     * to the "login" endpoint, and the answer goes to onTokenResponse or onTokenError.
     */
    private void updateTokenToServer(final AccessToken accessToken) {
        if (accessToken == null) {
            return;
        }
        String token = accessToken.getToken();
        String userId = accessToken.getUserId();
        // The token is saved locally before the request; onTokenError clears it again when the
        // login call fails.
        Preferences.saveFbToken(token, userId);
        JSONObject params = new JSONObject();
        JsonUtils.putValue(params, "token", token);
        JsonUtils.putValue(params, "user_id", userId);
        app.util.Logger.log("updateTokenToServer");
        ApiClient.postJson("login", params, response -> onTokenResponse(response), error -> onTokenError(error));
    }

    /**
     * A non-empty "uuid" becomes the session token. For example, a response of {"uuid":"abc"}
     * stores "abc", sets the FB login type, logs the login event if this instance started it and
     * then registers the device, after the token has been stored. A missing or empty uuid clears
     * the session and shows the login error alert.
     */
    private void onTokenResponse(final JSONObject result) {
        app.util.Logger.log("updateTokenToServer");
        app.util.Logger.logJson(result);
        String uuid = JsonUtils.getString(result, "uuid");
        if (uuid != null && !uuid.isEmpty()) {
            Preferences.setSessionToken(uuid);
            Preferences.setLoginType(AppContext.LoginType.FB);
            onFacebookLoginSuccess();
            ApiClient.registerDevice();
        } else {
            Preferences.clearSession();
            UiUtils.showAlertRes(this, R.string.login_fb_error_title, R.string.login_fb_error_message);
        }
        //Just leave the activity if opened
        if (AppContext.getActivity() instanceof LoginChooserActivity) {
            // The test reads the activity registered in AppContext while finish() closes this
            // instance, and it runs after both the success and the failure branch.
            finish();
        }
    }

    private void onTokenError(final VolleyError error) {
        // A login call that fails counts as a failed login, as a response without "uuid" does.
        Preferences.clearSession();
        UiUtils.showAlertRes(this, R.string.login_fb_error_title, R.string.login_fb_error_message);
    }

    private static void onSeenNotificationResponse(final JSONObject result) {
    }

    /**
     * The Facebook prefix is enabled only when the stored login type is FB, and disabled for every
     * other type.
     */
    private void syncLoginState() {
        CoreApplication.setFacebookPrefixEnabled(Preferences.getLoginType() == AppContext.LoginType.FB);
    }

    /**
     * Reached only from the success branch of onTokenResponse, after the session token is stored.
     */
    private void onFacebookLoginSuccess() {
        if (pendingFbLogin) {
            pendingFbLogin = false;
            CoreApplication.setFacebookPrefixEnabled(true);
            CoreApplication.logSimpleEvent("login_with_facebook");
        }
    }

    private void openMyBenefits() {
        try {
            startActivity(new Intent(this, MyBenefitsActivity.class));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A null item is ignored. The item is stored under the "item" key in AppContext.extras,
     * replacing any earlier one, before ListItemActivity starts.
     */
    public void openListItem(ListItem listItem) {
        if (listItem == null) {
            return;
        }
        AppContext.extras.put("item", listItem);
        startActivity(new Intent(this, ListItemActivity.class));
    }

    //without backstack
    protected void showFragment(Fragment fragment) {
        commitFragment(fragment, false);
    }

    /**
     * A null fragment is logged and skipped. Replace removes whatever fragment is in the
     * container; with the back-stack flag, back returns to it. Exceptions from the transaction,
     * such as a commit after the state has been saved, are printed and the change is dropped.
     */
    protected void commitFragment(Fragment fragment, boolean addToBackstack) {
        try {
            if (fragment == null) {
                Logger.log("fragment is null");
                return;
            }
            // The back-stack branch differs from the other only by the extra addToBackStack(null) call.
            if (addToBackstack) {
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, fragment)
                        .addToBackStack(null)
                        .commit();
            } else {
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, fragment)
                        .commit();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Uses no back stack, so back will not return to the fragment shown before.
     */
    public void navigateTo(Screen screen) {
        Fragment fragment = createFragment(screen);
        showFragment(fragment);
    }

    public void navigateTo(Screen screen, boolean addToBackstack) {
        Fragment fragment = createFragment(screen);
        commitFragment(fragment, addToBackstack);
    }

    public void setNavigationListener(NavigationListener navigationListener) {
        this.navigationListener = navigationListener;
    }

    /**
     * Expects a resolved colour value, not a resource id.
     */
    protected void setStatusBarColor(int color) {
        getWindow().setStatusBarColor(color);
    }

    private void notifyShown() {
        if (navigationListener == null) {
            return;
        }
        navigationListener.onShown();
    }

    private void notifyHidden() {
        if (navigationListener == null) {
            return;
        }
        navigationListener.onHidden();
    }

    /**
     * onHidden is sent when requireLogin opens the login chooser, and onShown after performLogout.
     */
    public interface NavigationListener {
        void onShown();

        void onHidden();
    }

    /**
     * The dialog cannot be dismissed by back or an outside tap; cancel only closes it, and the
     * logout button runs performLogout through confirmLogout.
     */
    public void showLogoutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomAlertDialogStyle);
        builder.setTitle(R.string.confirm_logout)
                .setCancelable(false)
                .setMessage(R.string.are_you_sure_logout)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.logout_call,
                        (dialog, which) -> confirmLogout(dialog, which));
        builder.show();
    }

    private void confirmLogout(DialogInterface dialog, int which) {
        performLogout();
    }

    /**
     * Most cases log a screen-view name and then build the fragment with the screen's ordinal;
     * LIST_ALL, LIST_ITEM, LIST_ITEM_GALLERY, WEBVIEW and TERMS log nothing. A null screen or any
     * unhandled constant returns null, which commitFragment only logs.
     */
    protected Fragment createFragment(Screen screen) {
        if (screen == null) {
            return null;
        }
        //@formatter:off
        switch (screen) {
            // NEWS and HOME log the same view name but give ListAllFragment different scopes,
            // articles and newsfeed.
            case NEWS:
                CoreApplication.logScreenView("Newsfeed");
                return ListAllFragment.newInstance(Screen.NEWS.ordinal(), AppContext.Scope.LIST_SHOW_ARTICLES);
            case HOME:
                CoreApplication.logScreenView("Newsfeed");
                return ListAllFragment.newInstance(Screen.HOME.ordinal(), AppContext.Scope.LIST_SHOW_NEWSFEED);
            case CONTACT:
                CoreApplication.logScreenView("Contact");
                return ContactFragment.newInstance(screen.ordinal());
            case SCHEDULE:
                CoreApplication.logScreenView("Schedule");
                return ZenParkingScheduleFragment.newInstance(screen.ordinal());
            case LOGIN_CHOOSER:
                CoreApplication.logScreenView("Login");
                return LoginChooserFragment.newInstance(screen.ordinal());
            case ACCOUNT:
                CoreApplication.logScreenView("Account");
                return AccountFragment.newInstance(screen.ordinal());
            case PROFILE:
                CoreApplication.logScreenView("Profile");
                return ProfileFragment.getInstance(screen.ordinal());
            case PROFILE_EDIT:
                CoreApplication.logScreenView("ProfileEdit");
                return ProfileEditFragment.newInstance(screen.ordinal());
            case PROFILE_CHANGE_PASSWORD:
                CoreApplication.logScreenView("ProfileChangePassword");
                return ChangePasswordFragment.newInstance(screen.ordinal());
            case SETTINGS:
                CoreApplication.logScreenView("Settings");
                return SettingsFragment.newInstance(screen.ordinal());
            case SHOPS:
                CoreApplication.logScreenView("ShopCategories");
                return ListAllFragment.newInstance(screen.ordinal(), AppContext.Scope.LIST_SHOW_SHOP_CATEGORIES);
            case CINEMA:
                CoreApplication.logScreenView("Cinema");
                return CinemaFragment.newInstance(screen.ordinal());
            case MY_BENEFITS:
                CoreApplication.logScreenView("MyBenefits");
                return BenefitsFragment.newInstance(screen.ordinal());
            case SHOPS_MAP:
                CoreApplication.logScreenView("ShopsMap");
                return ShopsMapFragment.newInstance(screen.ordinal());
            case SCAN:
                CoreApplication.logScreenView("Scan");
                return ScanFragment.newInstance(screen.ordinal());
            case SCAN_RECEIPT:
                CoreApplication.logScreenView("ScanReceipt");
                return ScanReceiptFragment.newInstance(screen.ordinal());
            // This uses ScanReceiptTutorialFragment, while VOUCHER_TOKEN_TUTORIAL below uses
            // VoucherTokenTutorialFragment.
            case SCAN_RECEIPT_TUTORIAL:
                CoreApplication.logScreenView("ScanReceiptTutorial");
                return ScanReceiptTutorialFragment.newInstance(screen.ordinal());
            case SCAN_PARKING_TICKET:
                CoreApplication.logScreenView("ScanParkingTicket");
                return ParkingTicketFragment.newInstance(screen.ordinal());
            case LIST_ALL:
                return ListAllFragment.newInstance(screen.ordinal());
            case LIST_ITEM:
                return ListItemFragment.newInstance(screen.ordinal());
            case LIST_ITEM_GALLERY:
                return ListItemGalleryFragment.newInstance(screen.ordinal());
            case BENEFIT_BARCODE:
                CoreApplication.logScreenView("BenefitBarcode");
                return BenefitBarcodeFragment.newInstance(screen.ordinal());
            case WEBVIEW:
                return WebViewFragment.newInstance(screen.ordinal());
            case TERMS:
                return TermsFragment.newInstance(screen.ordinal());
            case UBER:
                CoreApplication.logScreenView("UBER");
                return UberFragment.newInstance(screen.ordinal());
            case CINEMA_DETAILS:
                CoreApplication.logScreenView("CinemaDetails");
                return CinemaDetailsFragment.newInstance(screen.ordinal());
            case CINEMA_FILTERS:
                CoreApplication.logScreenView("CinemaFilters");
                return CinemaFiltersFragment.newInstance(screen.ordinal());
            case CINEMA_TICKETS_HISTORY:
                CoreApplication.logScreenView("CinemaTicketsHistory");
                return TicketsHistoryFragment.newInstance(screen.ordinal());
            case CINEMA_TICKETS_HISTORY_DETAILS:
                CoreApplication.logScreenView("CinemaTicketsHistoryDetails");
                return CinemaTicketsHistoryDetailsFragment.newInstance(screen.ordinal());
            case CINEMA_TICKETS:
                CoreApplication.logScreenView("CinemaTickets");
                return CinemaTicketsFragment.newInstance(screen.ordinal());
            case CINEMA_SEATS:
                CoreApplication.logScreenView("CinemaSeats");
                return CinemaSeatsFragment.newInstance(screen.ordinal());
            case CINEMA_RESERVE:
                CoreApplication.logScreenView("CinemaReserve");
                return CinemaReserveFragment.newInstance(screen.ordinal());
            case CINEMA_BUY:
                CoreApplication.logScreenView("CinemaBuy");
                return CinemaBuyFragment.newInstance(screen.ordinal());
            case CINEMA_PAYMENT:
                CoreApplication.logScreenView("CinemaPayment");
                return CinemaPaymentFragment.newInstance(screen.ordinal());
            case CINEMA_FINAL:
                CoreApplication.logScreenView("CinemaFinal");
                return CinemaBookingFinalFragment.newInstance(screen.ordinal());
            case CINEMA_SESSION_EXPIRED:
                CoreApplication.logScreenView("CinemaSessionExpired");
                return CinemaSessionExpiredFragment.newInstance(screen.ordinal());
            case VOUCHER:
                CoreApplication.logScreenView("Voucher");
                return VoucherFragment.newInstance(screen.ordinal());
            case VOUCHER_HISTORY:
                CoreApplication.logScreenView("VoucherHistory");
                return VoucherHistoryFragment.newInstance(screen.ordinal());
            case VOUCHER_ORDER_NEW_CARD:
                CoreApplication.logScreenView("VoucherOrderNewCard");
                return VoucherOrderCardFragment.newInstance(screen.ordinal());
            case VOUCHER_TOKEN_TUTORIAL:
                CoreApplication.logScreenView("VoucherTokenTutorial");
                return VoucherTokenTutorialFragment.newInstance(screen.ordinal());
            case PAYMENTS:
                CoreApplication.logScreenView("PaymentSettings");
                return PaymentManagementFragment.newInstance(screen.ordinal());
            case ZENPARKING:
                CoreApplication.logScreenView("ZenParking");
                return ZenParkingFragment.create(screen.ordinal());
            case ZEN_HARTA_PARCARE:
                CoreApplication.logScreenView("ZenHartaParcare");
                return ZenParkingInfoFragment.newInstance(screen.ordinal());
            case ZEN_REZERVARE_HOW_TO:
                CoreApplication.logScreenView("ZenRezervareHowTo");
                return ZenParkingHowToFragment.newInstance(screen.ordinal());
            case ZEN_LEAVE:
                CoreApplication.logScreenView("ZenLeaveHowTo");
                return ZenLeaveParkingFragment.newInstance(screen.ordinal());
            case ZEN_REZERVARE_ACTIVA:
                CoreApplication.logScreenView("ZenRezervareActiva");
                return ZenActiveReservationFragment.newInstance(screen.ordinal());
            case ZEN_MANEVRE:
                CoreApplication.logScreenView("ZenManevre");
                return ZenParkingManeuversFragment.newInstance(screen.ordinal());
            case ZEN_PARCARE_ACTIVA:
                CoreApplication.logScreenView("ZenParcareActiva");
                return ZenActiveParkingFragment.newInstance(screen.ordinal());
            case ZEN_SESSION:
                CoreApplication.logScreenView("ZenHistory");
                return ZenParkingHistoryFragment.newInstance(screen.ordinal());
            default:
                return null;
        }
        //@formatter:on
    }

    /**
     * Each notification is handled at most once: the flag is set before the title and message are
     * checked, so a notification missing either is marked handled and dropped. Only code that sets
     * notificationHandled back to false lets another notification show.
     */
    public void showPendingNotification() {
        try {
            if (!resumed || AppState.notificationHandled) {
                return;
            }
            AppState.notificationHandled = true;
            if (AppState.notificationTitle == null || AppState.notificationMessage == null) {
                return;
            }
            // Zero stays the value when there is no notification data, and it leads to the OK
            // dialog or to nothing opening.
            int itemId = 0;
            int itemType = 0;
            if (AppState.notificationData != null) {
                // optString and optInt fall back to their defaults when a key is absent or cannot
                // be converted; a blank id after trimming skips the seen report.
                String notificationId = AppState.notificationData.optString("notification_id", "").trim();
                itemId = AppState.notificationData.optInt("item_id", 0);
                itemType = AppState.notificationData.optInt("item_type", 0);
                if (!notificationId.isEmpty()) {
                    JSONObject params = new JSONObject();
                    params.put("notification_id", notificationId);
                    // The report is sent without waiting for it; the dialog or item below opens
                    // whatever the reply is, and errors are only logged.
                    ApiClient.postJson("seen_notification", params,
                            response -> onSeenNotificationResponse(response), Logger::log);
                }
            }
            // Within 500 ms of the last resume the item opens directly and the text is never
            // shown; later, say 800 ms after, a dialog appears: see/cancel when itemType is
            // positive, otherwise the OK dialog.
            long elapsed = System.currentTimeMillis() - resumeTime;
            if (elapsed > 500) {
                if (itemType > 0) {
                    showNotificationDialog(itemId, itemType);
                } else {
                    showNotificationOkDialog();
                }
            } else {
                openListItemByType(itemId, itemType);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
