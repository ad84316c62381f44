/*
 * Shows the detail screen for one list item taken from AppContext.extras under "item".
 * onCreateView hides every detail view and posts a request to the endpoint for the item's type.
 * onItemLoaded and onItemError both end in bindItem, which shows only the views whose fields hold
 * values. For shops, bindItem also requests a shop feed that fills a nested list. Tapping rows or
 * the hero image opens further screens, and each screen's input is stored in extras before
 * startActivity. Barcode items log an "open_page" action, loading a Profile first when AppContext
 * has none.
 */
package app.fragments;

import app.api.ApiClient;
import app.base.BaseContentFragment;
import app.base.NavBarFragmentActivity;
import app.core.AppContext;
import app.core.NavigationLauncher;
import app.util2.JsonUtils;
import app.util2.Logger;
import app.util2.UiUtils;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

import ro.talbetro.bsc.BenefitBarcodeActivity;
import ro.talbetro.bsc.ListAllActivity;
import ro.talbetro.bsc.ListItemActivity;
import ro.talbetro.bsc.ListItemGalleryActivity;
import ro.talbetro.bsc.R;
import ro.talbetro.bsc.apphelpers.CoreApplication;
import ro.talbetro.bsc.models.ListItem;
import ro.talbetro.bsc.models.Profile;
import ro.talbetro.bsc.util.CustomNetworkImageView;
import ro.talbetro.bsc.widgets.HtmlTextView;
import ro.talbetro.bsc.widgets.NavBar;
import ro.talbetro.bsc.widgets.adapters.ListAllAdapter;

public class ListItemFragment extends BaseContentFragment implements View.OnClickListener, NavBar.OnNavItemClickListener, Profile.ProfileListener, AdapterView.OnItemClickListener {
    /**
     * The item being shown. onItemLoaded updates it in place, so any other holder of the same
     * object sees the new fields.
     */
    ListItem item;
    NetworkImageView thumbView;
    TextView titleView;
    NetworkImageView titleIconView;
    TextView subtitleView;
    NetworkImageView subtitleIconView;
    HtmlTextView descriptionView;
    TextView counterView;
    ImageView favoriteButton;
    ListView listView;
    ListAllAdapter listAdapter;
    CustomNetworkImageView heroImageView;

    /**
     * Set only for BARCODE items. It is either the shared AppContext.profile or a new Profile
     * whose update result arrives in onProfileUpdated.
     */
    private Profile profile;

    public ListItemFragment() {
    }

    /**
     * Hides the spinner and shows the error. The nested list stays hidden because onShopFeedLoaded
     * never runs.
     */
    private void handleShopFeedError(VolleyError error) {
        showContent();
        UiUtils.showError(error);
    }

    /**
     * Shows progress, picks the endpoint from the item type, logs a screen view and posts the
     * request. When no endpoint exists it returns after hiding the spinner, so bindItem never runs
     * and every detail view stays hidden.
     */
    private void requestItemDetails() {
        showProgress();
        String endpoint = ApiClient.ParkingUrls.getItemEndpoint(this.item.type);
        if (endpoint == null) {
            Logger.logError("endpointForListItemType is null");
            showContent();
            return;
        }

        // Five types also send the id under their own key. For example, a SHOP item sends both
        // "id" and "shop_id" with the same value. All other types send only "id".
        String valueIdKey = null;
        switch (this.item.type) {
            case ARTICLE:
                CoreApplication.logScreenView("Article");
                valueIdKey = "article_id";
                break;
            case BARCODE:
                CoreApplication.logScreenView("ProfileBarcode");
                valueIdKey = "barcode_id";
                break;
            case GIFT:
                CoreApplication.logScreenView("ProfileGift");
                valueIdKey = "gift_id";
                break;
            case SERVICE:
                CoreApplication.logScreenView("ProfileService");
                valueIdKey = "service_id";
                break;
            case SHOP:
                CoreApplication.logScreenView("Shop");
                valueIdKey = "shop_id";
                break;
            case HERO_BANNER:
                CoreApplication.logScreenView("HeroBanner");
                break;
            case BENEFIT_EVENT:
                CoreApplication.logScreenView("ProfileEvent");
                break;
            case EVENT:
                CoreApplication.logScreenView("Event");
                break;
            case PROMOTION:
                CoreApplication.logScreenView("Promotion");
                break;
            default:
                CoreApplication.logScreenView(this.item.type.name());
                break;
        }

        JSONObject params = new JSONObject();
        JsonUtils.putValue(params, "id", this.item.id);
        if (valueIdKey != null) {
            JsonUtils.putValue(params, valueIdKey, this.item.id);
        }

        // Both callbacks hide the spinner and then call bindItem, so the item is bound whether the
        // request succeeds or fails.
        ApiClient.postJson(endpoint, params, (success) -> onItemLoaded(success), (error) -> onItemError(error));
    }

    public static ListItemFragment newInstance(int sectionNumber) {
        ListItemFragment fragment = new ListItemFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_list_item, container, false);
        // progressView is assigned here because requestItemDetails, called below, shows it at
        // once.
        progressView = v.findViewById(R.id.content_progress);
        thumbView = v.findViewById(R.id.thumb);
        titleView = v.findViewById(R.id.title);
        titleIconView = v.findViewById(R.id.titleIcon);
        subtitleView = v.findViewById(R.id.subtitle);
        subtitleIconView = v.findViewById(R.id.subtitleIcon);
        descriptionView = v.findViewById(R.id.description);
        counterView = v.findViewById(R.id.counter);
        heroImageView = v.findViewById(R.id.hero_image);
        favoriteButton = v.findViewById(R.id.favorite_btn);
        listView = v.findViewById(R.id.list_view);
        listAdapter = new ListAllAdapter(getActivity());
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(this);
        // The nested list stays hidden until a shop feed returns items.
        listView.setVisibility(View.GONE);

        hideAllViews();

        // Without an item the layout is returned with all detail views hidden and no request made.
        this.item = (ListItem) AppContext.extras.get("item");
        if (this.item == null) {
            return v;
        }

        requestItemDetails();

        // When a profile is already shared, "open_page" is logged now. Otherwise it is logged from
        // onProfileUpdated once the new Profile finishes updating.
        if (this.item.type == ListItem.ListItemType.BARCODE) {
            if (AppContext.profile == null) {
                this.profile = new Profile();
                this.profile.setListener(this);
                this.profile.update();
            } else {
                this.profile = AppContext.profile;
                logBarcodeAction("open_page");
            }
        }

        if (getActivity() instanceof NavBarFragmentActivity) {
            NavBarFragmentActivity activity = ((NavBarFragmentActivity) getActivity());
            activity.setTitle(this.item.title);

            // Only shop screens take over the nav bar listener and show the location button.
            // onNavItemClicked handles its clicks.
            if (this.item.type == ListItem.ListItemType.SHOP) {
                activity.navBar.listener = this;
                activity.navBar.setVisibleButtons(R.id.nav_bar_back_btn, R.id.nav_bar_location_btn);
            }
        }

        return v;
    }

    /**
     * The nested list view is not in this array, so its visibility is controlled only by
     * onCreateView and onShopFeedLoaded. The null checks skip any view the layout lacks.
     */
    public void hideAllViews() {
        View[] viewsToHide = {
                thumbView,
                titleView,
                titleIconView,
                subtitleView,
                subtitleIconView,
                descriptionView,
                counterView,
                heroImageView,
                favoriteButton
        };

        for (View view : Arrays.asList(viewsToHide)) {
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Only the spinner is toggled. The detail views' visibility belongs to bindItem.
     */
    @Override
    public void showContent() {
        progressView.setVisibility(View.GONE);
    }

    @Override
    public void showProgress() {
        progressView.setVisibility(View.VISIBLE);
    }

    @Override
    public void refreshContent() {
        super.refreshContent();
    }

    /**
     * Registered only on the hero image in bindItem. For BARCODE, GIFT and SERVICE the hero image
     * URL is passed as the barcode to show full screen. ARTICLE and EVENT pass the whole image
     * list to the gallery, and other types ignore the click.
     */
    @Override
    public void onClick(View v) {
        switch (this.item.type) {
            case BARCODE:
            case GIFT:
            case SERVICE: {
                logBarcodeAction("open_fullscreen");
                AppContext.extras.put("barcode", heroImageView.getImageUrl());
                startActivity(new Intent(getActivity(), BenefitBarcodeActivity.class));
                break;
            }
            case ARTICLE:
            case EVENT: {
                AppContext.extras.put("images", this.item.images);
                startActivity(new Intent(getActivity(), ListItemGalleryActivity.class));
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row kind comes from the adapter's view type through fromInt, not from the row item's
        // own type field.
        ListItem.ListItemType type = ListItem.ListItemType.fromInt(listAdapter.getItemViewType(position));
        ListItem item = (ListItem) listAdapter.getItem(position);
        switch (type) {
            case NONE:
                break;
            case BARCODE: {
                // One-time benefits ask for confirmation before opening
                if (item.options.optBoolean("one_time") || (item.options.optInt("one_time", 0) == 1)) {
                    AlertDialog.Builder adb = new AlertDialog.Builder(getActivity(), R.style.CustomAlertDialogStyle);
                    adb.setTitle(R.string.open_benefit);
                    adb.setMessage(R.string.open_benefit_one_time_warning);
                    adb.setNeutralButton(android.R.string.cancel, (dialog, which) -> cancelDialog(dialog, which));
                    // Cancel only closes the dialog. The positive button closes it and then opens
                    // the item.
                    adb.setPositiveButton(R.string.open_benefit_one_time, (dialog, which) -> confirmOneTimeUse(item, dialog, which));
                    adb.show();
                } else {
                    openItem(item);
                }
                break;
            }
            case SEPARATOR:
                break;
            default: {
                openItem(item);
                break;
            }
        }
    }

    /**
     * POINT rows do nothing. A shop category switches the global scope to LIST_SHOW_SHOPS and
     * passes the row as "parent" to the list screen. Any other row opens another detail screen of
     * this kind through "item".
     */
    private void openItem(ListItem item) {
        if (item.type == ListItem.ListItemType.POINT) {
            return;
        } else if (item.type == ListItem.ListItemType.SHOP_CATEGORY) {
            AppContext.scope = AppContext.Scope.LIST_SHOW_SHOPS;
            AppContext.extras.put("parent", item);
            startActivity(new Intent(getActivity(), ListAllActivity.class));
        } else {
            AppContext.extras.put("item", item);
            startActivity(new Intent(getActivity(), ListItemActivity.class));
        }
    }

    private static void cancelDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    private void confirmOneTimeUse(ListItem item, DialogInterface dialog, int which) {
        dialog.cancel();
        openItem(item);
    }

    /**
     * An error response or a missing or empty "items" array returns early, which leaves the nested
     * list hidden.
     */
    private void onShopFeedLoaded(JSONObject response) {
        showContent();
        Logger.log(response);
        if (UiUtils.showError(response)) {
            return;
        }

        JSONArray json = JsonUtils.getJsonArray(response, "items");
        if (json == null || json.length() <= 0) {
            return;
        }

        listAdapter.setItemsFromJson(json);
        listView.setVisibility(View.VISIBLE);
    }

    private void onItemLoaded(JSONObject response) {
        showContent();
        Logger.log(response);
        // On an error response the item is still bound with the fields it already had from the
        // list that opened it.
        if (UiUtils.showError(response)) {
            bindItem();
            return;
        }

        JSONObject json = JsonUtils.getJsonObject(response, "item");
        // Merges the "item" object from the response into the shared item before binding.
        this.item.updateFromJson(json);

        bindItem();
    }

    private void onItemError(VolleyError error) {
        showContent();
        UiUtils.showError(error);
        bindItem();
    }

    @Override
    public void onNavItemClicked(View v) {
        int id = v.getId();
        if (id == R.id.nav_bar_back_btn) {
            getActivity().onBackPressed();
        } else if (id == R.id.nav_bar_location_btn) {
            // optString yields an empty string when the options have no "location" key.
            NavigationLauncher.openNavigationApp(getActivity(), this.item.options.optString("location"));
        }
    }

    @Override
    public void onProfileUpdated(boolean success) {
        logBarcodeAction("open_page");
        if (!success) {
            return;
        }
        AppContext.profile = this.profile;
    }

    /**
     * user_level defaults to 0 when absent. Any exception raised while reading options or logging
     * is printed and swallowed, so analytics cannot stop the screen.
     */
    private void logBarcodeAction(String action) {
        try {
            int user_level = this.item.options.optInt("user_level");
            CoreApplication.logCategoryActionValue("Barcodes", action, user_level, this.item.title, this.item.options.optString("barcode"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts from all views hidden and shows each one only when its field is non-null and not
     * ListItem.isEmptyValue, so repeated calls do not leave stale views showing.
     */
    public void bindItem() {
        hideAllViews();

        if (this.item.thumb != null && !ListItem.isEmptyValue(this.item.thumb)) {
            thumbView.setBackground(null);
            thumbView.setImageUrl(this.item.thumb, ApiClient.getInstance(null).getImageLoader());
            thumbView.setVisibility(View.VISIBLE);
        }

        if (this.item.title != null && !ListItem.isEmptyValue(this.item.title)) {
            titleView.setText(this.item.title);
            titleView.setVisibility(View.VISIBLE);
            NavBarFragmentActivity activity = ((NavBarFragmentActivity) getActivity());
            if (activity != null) {
                activity.setTitle(this.item.title);
            }
        }

        if (this.item.title_icon != null && !ListItem.isEmptyValue(this.item.title_icon)) {
            // For a default-valued icon no URL is loaded, and the view shows the ic_shop_default
            // drawable set below.
            if (!ListItem.isDefaultValue(this.item.title_icon)) {
                titleIconView.setImageUrl(this.item.title_icon, ApiClient.getInstance(null).getImageLoader());
            }
            titleIconView.setDefaultImageResId(R.drawable.ic_shop_default);
            titleIconView.setVisibility(View.VISIBLE);
        }

        if (this.item.subtitle != null && !ListItem.isEmptyValue(this.item.subtitle)) {
            subtitleView.setText(this.item.subtitle);
            subtitleView.setVisibility(View.VISIBLE);
        }

        if (this.item.subtitle_icon != null && !ListItem.isEmptyValue(this.item.subtitle_icon)) {
            if (!ListItem.isDefaultValue(this.item.subtitle_icon)) {
                subtitleIconView.setImageUrl(this.item.subtitle_icon, ApiClient.getInstance(null).getImageLoader());
            }
            subtitleIconView.setVisibility(View.VISIBLE);
        }

        // The full description wins. The short one is used only when the full one is null or
        // empty.
        if (this.item.description != null && !ListItem.isEmptyValue(this.item.description)) {
            descriptionView.setHtmlText(this.item.description);
            descriptionView.setVisibility(View.VISIBLE);
        } else if (this.item.description_short != null && !ListItem.isEmptyValue(this.item.description_short)) {
            descriptionView.setHtmlText(this.item.description_short);
            descriptionView.setVisibility(View.VISIBLE);
        }

        if (this.item.images != null && !this.item.images.isEmpty()) {
            // The first image becomes the hero image, and clicks on it go to onClick.
            heroImageView.setImageUrl(this.item.images.get(0), ApiClient.getInstance(null).getImageLoader());
            heroImageView.setVisibility(View.VISIBLE);
            heroImageView.setOnClickListener(this);
        }

        switch (this.item.type) {
            case NONE:
                break;
            case SHOP:
                // A shop with benefits shows the title icon view even if title_icon was empty.
                if (this.item.options.optBoolean("has_benefits")) {
                    titleIconView.setVisibility(View.VISIBLE);
                }

                JSONObject params = new JSONObject();
                JsonUtils.putValue(params, "id", this.item.id);

                // The shop feed is requested on every bind, and its rows appear in the nested list
                // through onShopFeedLoaded.
                ApiClient.postJson("get_shop_feed", params, (response) -> onShopFeedLoaded(response), (error) -> handleShopFeedError(error));
                break;
            case SHOP_CATEGORY:
                // Any non-null thumb is shown here with a circle background at its natural size.
                // This also applies to values that the isEmptyValue check above skipped.
                if (this.item.thumb != null) {
                    thumbView.setBackground(getResources().getDrawable(R.drawable.circle_accent));
                    ViewGroup.LayoutParams layoutParams = thumbView.getLayoutParams();
                    layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    thumbView.setLayoutParams(layoutParams);
                    thumbView.setVisibility(View.VISIBLE);
                }
                if (this.item.options == null) {
                    break;
                }
                // The counter shows the options' "total", or 0 when the key is absent.
                counterView.setText(String.valueOf(this.item.options.optInt("total", 0)));
                counterView.setVisibility(View.VISIBLE);
                break;
            case HERO_BANNER:
                break;
        }
    }
}
