/*
 * Shows a filterable list of items whose kind, such as messages, points, shops or news, is picked
 * by a scope read from shared AppContext state. The base class's screen-view callback runs
 * applyScope, which resolves the scope, sets the title and posts a JSON request through ApiClient,
 * and the response callback fills ListAllAdapter. In the newsfeed scope, hero banners load first
 * into a ViewPager shown as the list header, and the newsfeed list request follows whether the
 * banner request succeeds or fails. Taps on rows, banners, nav bar and social buttons lead to
 * other activities by writing AppContext or AppState globals before starting them.
 */
package app.fragments;

import app.api.ApiClient;
import app.base.BaseContentFragment;
import app.base.BaseActivity;
import app.base.NavBarFragmentActivity;
import app.core.AppContext;
import app.core.NavigationLauncher;
import app.core.Preferences;
import app.state.AppState;
import app.util2.JsonUtils;
import app.util2.Logger;
import app.util2.UiUtils;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.VolleyError;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import me.relex.circleindicator.CircleIndicator;

import org.json.JSONArray;
import org.json.JSONObject;

import ro.talbetro.bsc.CinemaActivity;
import ro.talbetro.bsc.ListAllActivity;
import ro.talbetro.bsc.ListItemActivity;
import ro.talbetro.bsc.R;
import ro.talbetro.bsc.VoucherActivity;
import ro.talbetro.bsc.apphelpers.CoreApplication;
import ro.talbetro.bsc.models.ListItem;
import ro.talbetro.bsc.widgets.NavBar;
import ro.talbetro.bsc.widgets.adapters.HeroPagerAdapter;
import ro.talbetro.bsc.widgets.adapters.ListAllAdapter;
import ro.talbetro.bsc.widgets.imageview.TintedImageView;

/**
 * One instance is the listener for list rows, search text, button clicks, nav bar buttons and hero
 * pages, so the shared onClick and onNavItemClicked handlers branch on the clicked view's id.
 */
public class ListAllFragment extends BaseContentFragment implements AdapterView.OnItemClickListener,
        TextWatcher, View.OnClickListener, NavBar.OnNavItemClickListener, HeroPagerAdapter.OnItemClickListener {

    View searchPanel;

    EditText searchEditText;

    TintedImageView searchButton;

    TintedImageView searchClearButton;

    ListView listView;

    ListAllAdapter listAdapter;

    ViewPager heroPager;

    HeroPagerAdapter heroAdapter;

    CircleIndicator heroIndicator;

    /**
     * Stays NO_SCOPE until applyScope resolves it. A value set here before the screen is logged
     * takes priority over both AppContext.pendingScope and AppContext.scope.
     */
    public AppContext.Scope scope = AppContext.Scope.NO_SCOPE;

    /**
     * Filled from AppContext.extras "parent" only when the scope is taken from AppContext.scope.
     * When set, its id goes into every list request and its title becomes the activity title in
     * search-enabled scopes.
     */
    public ListItem parentItem = null;


    /**
     * A null endpoint returns before showProgress, so the spinner is left as it was. Otherwise the
     * spinner stays up until onListLoaded or onListError calls showContent.
     */
    private void loadList(String endpoint) {

        if (endpoint == null) {
            return;
        }

        showProgress();
        JSONObject requestData = new JSONObject();
        if (parentItem != null) {
            // The parent id is sent under two keys, so either name reaches the server.
            JsonUtils.putValue(requestData, "parent", parentItem.id);
            JsonUtils.putValue(requestData, "parent_id", parentItem.id);
        }
        ApiClient.postJson(endpoint, requestData,
                (result) -> onListLoaded(result),
                (error) -> onListError(error));
    }

    /**
     * Maps the item type to a server endpoint. When there is none, the spinner is hidden here,
     * because loadList would return without ever reaching showContent.
     */
    private void loadListOfType(ListItem.ListItemType listType) {

        String endpoint = ApiClient.ParkingUrls.getItemsEndpoint(listType);
        if (endpoint == null) {
            Logger.logError("endpointForListType is null");
            showContent();
            return;
        }

        loadList(endpoint);
    }

    /**
     * The request carries an empty JSON body. Its callbacks start the newsfeed list request, so
     * the spinner shown here is hidden only when that list request finishes.
     */
    private void loadHeroBanners() {

        showProgress();
        JSONObject requestData = new JSONObject();
        ApiClient.postJson("get_herobanners", requestData,
                (result) -> onHeroLoaded(result),
                (error) -> onHeroError(error));
    }

    /**
     * The section number is stored in the arguments bundle, and nothing else in this class reads
     * it back.
     */
    public static ListAllFragment newInstance(int sectionNumber) {

        ListAllFragment fragment = new ListAllFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Writes the static AppContext.scope, not this instance's scope field. applyScope later
     * consumes that global value when the screen is logged.
     */
    public static ListAllFragment newInstance(int sectionNumber, AppContext.Scope scope) {

        AppContext.scope = scope;
        return newInstance(sectionNumber);
    }

    /**
     * POINT and LEVEL_INCREASE items do anything only in the notifications scope. A point opens
     * the points list, and a level increase closes the current activity. Gift cards open the
     * voucher screen, shop categories open a new shop list, and every other type opens the item
     * detail screen.
     */
    private void openItem(ListItem item) {

        Logger.log(item);

        if (item.type == ListItem.ListItemType.POINT || item.type == ListItem.ListItemType.LEVEL_INCREASE) {

            if (scope == AppContext.Scope.LIST_SHOW_NOTIFICATIONS) {

                if (item.type == ListItem.ListItemType.POINT) openPoints();

                else if (item.type == ListItem.ListItemType.LEVEL_INCREASE) {

                    requireActivity().finish();
                }
            }
        } else if (item.type == ListItem.ListItemType.GIFT_CARD) {
            openVoucher();
        } else if (item.type == ListItem.ListItemType.SHOP_CATEGORY) {
            // The new ListAllActivity's fragment picks up this scope and the "parent" extra in its
            // own applyScope, so both values must be written before startActivity.
            AppContext.scope = AppContext.Scope.LIST_SHOW_SHOPS;
            AppContext.extras.put("parent", item);
            startActivity(new Intent(getActivity(), ListAllActivity.class));
        } else {
            AppContext.extras.put("item", item);
            startActivity(new Intent(getActivity(), ListItemActivity.class));
        }
    }

    /**
     * The id is passed to the cinema screen as AppState.selectedMovieId. An exception thrown while
     * starting the activity is printed and the tap does nothing.
     */
    private void openCinema(int cinemaId) {

        try {
            AppState.selectedMovieId = cinemaId;
            AppState.screen = BaseActivity.Screen.CINEMA_DETAILS;
            startActivity(new Intent(getActivity(), CinemaActivity.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openVoucher() {

        try {
            AppState.screen = BaseActivity.Screen.VOUCHER;
            startActivity(new Intent(getActivity(), VoucherActivity.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openPoints() {

        AppContext.scope = AppContext.Scope.LIST_SHOW_POINTS;
        startActivity(new Intent(getActivity(), ListAllActivity.class));
    }

    private void resetHeroAspect() {

        applyHeroAspect(0, 0);
    }

    /**
     * Sizes the banner pager so its height follows the image ratio across the available width. For
     * example, with the 5:3 fallback and a 1080 px wide screen, ratio_h is 0.6 and the pager
     * height becomes round(1080 × 0.6) = 648.
     */
    private void applyHeroAspect(float imageWidth, float imageHeight) {

        // Non-positive values fall back to a 5:3 aspect
        float width = imageWidth > 0 ? imageWidth : 5;
        float height = imageHeight > 0 ? imageHeight : 3;

        float ratio_w = width / height;
        float ratio_h = height / width;

        Logger.log("aspect: " + width + " / " + height);
        Logger.log("ratio: " + ratio_w + " / " + ratio_h);

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int screenHeight = metrics.heightPixels;
        int screenWidth = metrics.widthPixels;

        Logger.log("screen: " + screenWidth + " / " + screenHeight);

        ViewGroup.LayoutParams heroPagerLayoutParams = heroPager.getLayoutParams();

        // The height variable is reused here to hold the reference width: the pager's layout width
        // when it is positive, and otherwise the screen width.
        height = heroPagerLayoutParams.width > 0 ? heroPagerLayoutParams.width : screenWidth;

        heroPagerLayoutParams.height = Math.round(height * ratio_h);

        Logger.log("heroPagerLayoutParams: " + heroPagerLayoutParams.width + " x " + heroPagerLayoutParams.height);

        heroPager.setLayoutParams(heroPagerLayoutParams);
        heroPager.requestLayout();
    }

    View customListButton;

    ImageView facebookButton;
    ImageView instaButton;
    ImageView youtubeButton;
    ImageView tripadvisorButton;
    ImageView whatsappButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_list_all, container, false);
        // This header view holds the banner pager and its page indicator.
        View heroView = inflater.inflate(R.layout.fragment_list_all_hero, null);

        progressView = view.findViewById(R.id.content_progress);

        searchPanel = view.findViewById(R.id.list_search_panel);
        searchEditText = view.findViewById(R.id.list_search_edit_text);
        searchEditText.addTextChangedListener(this);
        searchButton = view.findViewById(R.id.list_search_button);
        searchClearButton = view.findViewById(R.id.list_search_clear);
        searchButton.setClickable(true);
        searchClearButton.setClickable(true);
        searchButton.setOnClickListener(this);
        searchClearButton.setOnClickListener(this);
        searchButton.bringToFront();
        searchClearButton.bringToFront();
        searchPanel.invalidate();
        // The search panel starts hidden. It appears through the nav bar search button or in a
        // search-enabled scope in applyScope.
        searchPanel.setVisibility(View.GONE);

        listView = view.findViewById(R.id.list_view);
        // The header is added before setAdapter. From then on, row positions count the header,
        // which onItemClick subtracts.
        listView.addHeaderView(heroView);
        listAdapter = new ListAllAdapter(getActivity());
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(this);

        heroPager = heroView.findViewById(R.id.list_hero_pager);
        heroAdapter = new HeroPagerAdapter(getActivity());
        heroAdapter.setOnItemClickListener(this);
        heroPager.setBackground(null);
        heroPager.setAdapter(heroAdapter);
        // The pager and indicator stay hidden until onHeroLoaded receives at least one banner.
        heroPager.setVisibility(View.GONE);
        heroIndicator = heroView.findViewById(R.id.list_hero_circle_indicator);
        heroIndicator.setVisibility(View.GONE);
        // Gives the pager a 5:3 height at once, since no banner image sizes are known yet.
        resetHeroAspect();

        // This fragment becomes the nav bar's listener, and only the back button is requested as
        // visible.
        if (getActivity() instanceof NavBarFragmentActivity) {
            NavBar navBar = ((NavBarFragmentActivity) getActivity()).navBar;
            navBar.listener = this;
            navBar.setVisibleButtons(R.id.nav_bar_back_btn);
        }


        // Further down, this button is hidden unless pendingScope or AppContext.scope is the shop
        // categories list. Those globals are checked because this fragment's own scope is not
        // resolved until applyScope runs later.
        customListButton = view.findViewById(R.id.custom_list_button);

        facebookButton = view.findViewById(R.id.facebook_button);
        facebookButton.setOnClickListener(this);

        instaButton = view.findViewById(R.id.insta_button);
        instaButton.setOnClickListener(this);

        youtubeButton = view.findViewById(R.id.youtube_button);
        youtubeButton.setOnClickListener(this);

        tripadvisorButton = view.findViewById(R.id.tripadvisor_button);
        tripadvisorButton.setOnClickListener(this);

        whatsappButton = view.findViewById(R.id.whatsapp_button);
        whatsappButton.setOnClickListener(this);


        // The custom list button is only kept for the shop categories list
        if (AppContext.pendingScope == AppContext.Scope.LIST_SHOW_SHOP_CATEGORIES

                || AppContext.scope == AppContext.Scope.LIST_SHOW_SHOP_CATEGORIES) {

        } else customListButton.setVisibility(View.GONE);


        return view;
    }

    /**
     * Reads the ListItem stored as the page view's tag. Its options must hold a content_type and
     * content_id of at least 1; a missing value reads as -1 and cancels the tap.
     */
    @Override
    public void onHeroItemClick(View view) {

        Logger.log("onHeroItemClick");

        ListItem item = (ListItem) view.getTag();
        if (item == null || item.options == null) return;

        int type = item.options.optInt("content_type", -1);
        int id = item.options.optInt("content_id", -1);

        if (id < 1 || type < 1) return;

        // Overwrites the banner item's own id and type with the target's, so the item passed on
        // describes the linked content.
        item.id = id;
        item.type = ListItem.ListItemType.fromInt(type);

        if (item.type == ListItem.ListItemType.GIFT_CARD) {

            openVoucher();
        } else if (item.type == ListItem.ListItemType.MOVIE) {

            // Movies go to the cinema screen with only their id.
            openCinema(item.id);
        } else {

            AppContext.extras.put("item", item);
            startActivity(new Intent(getActivity(), ListItemActivity.class));
        }
    }

    /**
     * Left empty, since filtering runs in onTextChanged on every edit.
     */
    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * progressView is the field from the base class that onCreateView assigns.
     */
    @Override
    public void showContent() {

        progressView.setVisibility(View.GONE);
    }

    @Override
    public void showProgress() {

        progressView.setVisibility(View.VISIBLE);
    }

    /**
     * The list loads from this hook, so nothing is fetched until the base class logs the screen
     * view.
     */
    @Override
    public void logScreenView() {

        super.logScreenView();
        applyScope();
    }

    /**
     * The social buttons each put a web address on one ACTION_VIEW intent, and the intent is
     * started only when one of them matched.
     */
    @Override
    public void onClick(View view) {

        Logger.log(view);
        Logger.log(view.getId());

        Intent browserIntent = new Intent(Intent.ACTION_VIEW);

        if (view.getId() == R.id.facebook_button) {

            Uri uri = Uri.parse("https://www.facebook.com/ExampleMall/");
            browserIntent.setData(uri);
        }
        if (view.getId() == R.id.insta_button) {

            Uri uri = Uri.parse("https://www.instagram.com/examplemall/");
            browserIntent.setData(uri);
        }
        if (view.getId() == R.id.youtube_button) {

            Uri uri = Uri.parse("https://www.youtube.com/user/ExampleMall");
            browserIntent.setData(uri);
        }
        if (view.getId() == R.id.tripadvisor_button) {

            Uri uri = Uri.parse("https://www.tripadvisor.com/Attraction_Review-ExampleMall.html");
            browserIntent.setData(uri);
        }
        if (view.getId() == R.id.whatsapp_button) {

            Uri uri = Uri.parse("https://wa.me/15550100000");
            browserIntent.setData(uri);
        }

        if(browserIntent.getData() != null) startActivity(browserIntent);

        // Any click other than the search button, including the clear button and the social
        // buttons, empties the search field and resets the adapter filter.
        if (view.getId() == R.id.list_search_button) {
            searchEditText.requestFocus();
            listAdapter.getFilter().filter(searchEditText.getText().toString());
        } else {
            searchEditText.clearComposingText();
            searchEditText.clearFocus();
            searchEditText.setText("");
            searchPanel.requestFocus();
            listAdapter.resetFilter();
        }
    }

    /**
     * The row's kind comes from the adapter's view type, and the item itself from the position
     * after the header rows are subtracted.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

        // Positions include the hero header row; a tap on the header itself opens nothing.
        position -= listView.getHeaderViewsCount();
        if (position < 0) return;

        int listItemTypeInt = listAdapter.getItemViewType(position);
        ListItem.ListItemType listItemType = ListItem.ListItemType.fromInt(listItemTypeInt);

        ListItem item = (ListItem) listAdapter.getItem(position);

        switch (listItemType) {
            case SEPARATOR:
            case NONE:
                break;
            case NOTIFICATION: {

                // Marks the notification as seen with a request that runs in the background; its
                // result and error are only logged and do not delay navigation.
                JSONObject seenNotificationReq = new JSONObject();
                JsonUtils.putValue(seenNotificationReq, "object_id", Preferences.getParseObjectId());
                JsonUtils.putValue(seenNotificationReq, "item_id", item.id);
                JsonUtils.putValue(seenNotificationReq, "notification_id", item.id);
                JsonUtils.putValue(seenNotificationReq, "item_type", item.type.getValue());
                Logger.log(seenNotificationReq);
                ApiClient.postJson("seen_notification", seenNotificationReq, result -> {
                    Logger.log(result);
                }, error -> {
                    Logger.log(error);
                });

                // The notification's options name the item it points to. A missing or zero
                // item_type opens nothing, while a missing item_id becomes 0.
                int id = item.options.optInt("item_id", 0);
                int type = item.options.optInt("item_type", 0);
                if (type > 0) {
                    ListItem targetItem = new ListItem();
                    targetItem.id = id;
                    targetItem.type = ListItem.ListItemType.fromInt(type);
                    openItem(targetItem);
                }

            }
            break;
            case BARCODE:

                // A one_time flag is accepted either as a boolean true or as the integer 1. Either
                // form asks for confirmation before the benefit is opened.
                if (item.options.optBoolean("one_time") || item.options.optInt("one_time", 0) == 1) {

                    new AlertDialog.Builder(requireActivity(), R.style.CustomAlertDialogStyle)
                            .setTitle(R.string.open_benefit)
                            .setMessage(R.string.open_benefit_one_time_warning)
                            .setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    // Cancel only closes the dialog. The positive button closes it
                                    // and then opens the item.
                                    dialog.cancel();
                                }
                            })
                            .setPositiveButton(R.string.open_benefit_one_time, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    dialog.cancel();
                                    openItem(item);
                                }
                            })
                      .show();

                } else {

                    openItem(item);
                }

                break;
            default:
                openItem(item);
                break;
        }
    }

    /**
     * Back acts like the system back press, location opens the navigation app, and search toggles
     * the search panel between visible and gone.
     */
    @Override
    public void onNavItemClicked(View view) {

        int navItemId = view.getId();
        if (navItemId == R.id.nav_bar_back_btn) {
            getActivity().onBackPressed();
        } else if (navItemId == R.id.nav_bar_location_btn) {
            NavigationLauncher.openNavigationApp(getActivity(), null);
        } else if (navItemId == R.id.nav_bar_search_btn) {
            searchPanel.setVisibility(searchPanel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        // Every change to the text is sent straight to the adapter's filter, so the list narrows
        // as the user types.
        listAdapter.getFilter().filter(s);
    }


    /**
     * Reads the bundled demodata.json asset, shuffles the entries, and returns all of them for ALL
     * or only the entries whose "type" matches. NONE returns an empty array without reading the
     * asset.
     */
    public JSONArray loadDemoData(ListItem.ListItemType listType) {

        if (listType == ListItem.ListItemType.NONE) return new JSONArray();

        String jsonStr = null;
        JSONArray jsonArray = null;

        try {

            InputStream is = getContext().getAssets().open("demodata.json");
            // available() is used as the full file size, and the whole asset is read with one read
            // call.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            jsonStr = new String(buffer, "utf-8");
            jsonArray = new JSONArray(jsonStr);
            JsonUtils.shuffle(jsonArray);

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (jsonArray != null) {

            if (listType == ListItem.ListItemType.ALL) return jsonArray;

            JSONObject jsonObject;
            JSONArray items = new JSONArray();
            for (int i = 0; i < jsonArray.length(); i++) {

                jsonObject = (JSONObject) JsonUtils.getItem(jsonArray, i);
                ListItem.ListItemType jsonTypeItem = ListItem.ListItemType.fromInt(JsonUtils.getInt(jsonObject, "type"));
                if (jsonTypeItem == listType) items.put(jsonObject);
            }

            return items;
        }

        // A null result means the asset could not be read or parsed, and loadDemoItems then leaves
        // the list unchanged.
        return null;
    }

    /**
     * The spinner is hidden before the result is checked, so it also goes away when showError
     * reports a failure and returns true.
     */
    private void onListLoaded(JSONObject result) {

        showContent();
        Logger.log(result);
        if (UiUtils.showError(result)) return;

        JSONArray items = JsonUtils.getJsonArray(result, "items");

        listAdapter.setItemsFromJson(items);
    }

    private void onListError(VolleyError error) {

        showContent();
        UiUtils.showError(error);
    }

    /**
     * The newsfeed list request starts first, so the list loads even when this banner result is an
     * error or empty.
     */
    private void onHeroLoaded(JSONObject result) {

        loadList("get_newsfeed");

        Logger.log(result);
        if (UiUtils.showError(result)) return;

        JSONArray items = JsonUtils.getJsonArray(result, "items");

        // The pager and indicator are shown only for a non-empty banner array. Otherwise they stay
        // hidden, as set in onCreateView.
        if (items != null && items.length() != 0) {

            heroAdapter.setItemsFromJson(items);
            heroPager.setVisibility(View.VISIBLE);

            heroIndicator.setVisibility(View.VISIBLE);
            heroIndicator.setViewPager(heroPager);
            heroPager.setCurrentItem(0);
            heroPager.setAdapter(heroAdapter);
        }
    }

    /**
     * A failed banner request still loads the newsfeed list before the error is shown.
     */
    private void onHeroError(VolleyError error) {

        loadList("get_newsfeed");

        UiUtils.showError(error);
    }

    /**
     * With the NONE type that applyScope's default case passes, loadDemoData returns an empty
     * array, so the adapter is given no items.
     */
    private void loadDemoItems(ListItem.ListItemType typeToAdd) {

        JSONArray jsonArray = loadDemoData(typeToAdd);
        if (jsonArray != null) listAdapter.setItemsFromJson(jsonArray);
    }

    /**
     * Resolves the scope in priority order. A scope already on this instance wins. If there is
     * none, the consumed pendingScope is used, and if that is empty too, the consumed
     * AppContext.scope is used. Each global is reset to NO_SCOPE once it is taken, so the next
     * list screen does not reuse it.
     */
    private void applyScope() {

        ListItem.ListItemType typeToAdd = ListItem.ListItemType.NONE;

        if (scope == AppContext.Scope.NO_SCOPE) {

            if (AppContext.pendingScope != AppContext.Scope.NO_SCOPE) {

                scope = AppContext.pendingScope;
                AppContext.pendingScope = AppContext.Scope.NO_SCOPE;
            }
        }

        // Only this path moves the "parent" extra into parentItem and removes it from the shared
        // map.
        if (scope == AppContext.Scope.NO_SCOPE) {

            scope = AppContext.scope;
            AppContext.scope = AppContext.Scope.NO_SCOPE;

            if (AppContext.extras.get("parent") != null) {

                parentItem = (ListItem) AppContext.extras.get("parent");
                AppContext.extras.remove("parent");
            }
        }

        // Each scope sets the title, logs a named screen view and loads its item type through the
        // matching endpoint.
        switch (scope) {

            case LIST_SHOW_NOTIFICATIONS:

                typeToAdd = ListItem.ListItemType.NOTIFICATION;

                getActivity().setTitle(R.string.messages);
                CoreApplication.logScreenView("Messages");

                loadListOfType(typeToAdd);

                break;

            case LIST_SHOW_POINTS:

                typeToAdd = ListItem.ListItemType.POINT;

                getActivity().setTitle(R.string.points_collected);
                CoreApplication.logScreenView("PointsCollected");

                loadListOfType(typeToAdd);

                break;

            case LIST_SHOW_GIFTS:

                typeToAdd = ListItem.ListItemType.GIFT;

                getActivity().setTitle(R.string.gifts);
                CoreApplication.logScreenView("ProfileGifts");

                loadListOfType(typeToAdd);

                break;

            case LIST_SHOW_BARCODES:

                typeToAdd = ListItem.ListItemType.BARCODE;

                getActivity().setTitle(R.string.benefits);
                CoreApplication.logScreenView("ProfileBenefits");

                loadListOfType(typeToAdd);

                break;

            case LIST_SHOW_SERVICES:

                typeToAdd = ListItem.ListItemType.SERVICE;

                getActivity().setTitle(R.string.services);
                CoreApplication.logScreenView("ProfileServices");

                loadListOfType(typeToAdd);

                break;


            case LIST_SHOW_PROMOTIONS:

                typeToAdd = ListItem.ListItemType.PROMOTION;

                getActivity().setTitle(R.string.promotions);
                CoreApplication.logScreenView("Promotions");

                loadListOfType(typeToAdd);

                break;

            case LIST_SHOW_BENEFITS_EVENTS:

                typeToAdd = ListItem.ListItemType.BENEFIT_EVENT;

                getActivity().setTitle(R.string.events);
                CoreApplication.logScreenView("ProfileEvents");

                loadListOfType(typeToAdd);

                break;

            case LIST_SHOW_EVENTS:

                typeToAdd = ListItem.ListItemType.EVENT;

                getActivity().setTitle(R.string.events);
                CoreApplication.logScreenView("Events");

                loadListOfType(typeToAdd);

                break;


            case LIST_SHOW_ARTICLES:

                typeToAdd = ListItem.ListItemType.ARTICLE;

                getActivity().setTitle(R.string.news);
                CoreApplication.logScreenView("Newsfeed");

                loadListOfType(typeToAdd);

                break;

            // The newsfeed scope loads the banners first, and their callbacks then request the
            // newsfeed list.
            case LIST_SHOW_NEWSFEED:

                getActivity().setTitle(R.string.news);
                CoreApplication.logScreenView("Newsfeed");

                loadHeroBanners();

                break;

            case LIST_SHOW_SHOP_CATEGORIES:

                typeToAdd = ListItem.ListItemType.SHOP_CATEGORY;

                getActivity().setTitle(R.string.shops);
                CoreApplication.logScreenView("ShopCategories");

                loadListOfType(typeToAdd);

                break;

            case LIST_SHOW_SHOPS:

                typeToAdd = ListItem.ListItemType.SHOP;

                getActivity().setTitle(R.string.shops);
                CoreApplication.logScreenView("Shops");

                loadListOfType(typeToAdd);

                break;

            // An unresolved scope falls back to the app name as title and to demo data of type
            // NONE.
            default:
                getActivity().setTitle(R.string.app_name);
                loadDemoItems(typeToAdd);
                break;
        }

        // Only these five scopes show the search panel straight away. In other scopes the nav bar
        // search button can still toggle it.
        List<AppContext.Scope> searchEnabledScopes = Arrays.asList(
                AppContext.Scope.LIST_SHOW_SHOPS,
                AppContext.Scope.LIST_SHOW_BARCODES,
                AppContext.Scope.LIST_SHOW_BENEFITS_EVENTS,
                AppContext.Scope.LIST_SHOW_GIFTS,
                AppContext.Scope.LIST_SHOW_SERVICES);

        if (searchEnabledScopes.contains(scope) && getActivity() instanceof NavBarFragmentActivity) {

            NavBarFragmentActivity activity = (NavBarFragmentActivity) getActivity();
            activity.navBar.listener = this;
            activity.navBar.setVisibleButtons(R.id.nav_bar_back_btn);

            if (parentItem != null) {
                // In a shop list opened from a category, this title replaces the one set in the
                // switch above.
                activity.setTitle(parentItem.title);
            }

            searchPanel.setVisibility(View.VISIBLE);
        }
    }
}
