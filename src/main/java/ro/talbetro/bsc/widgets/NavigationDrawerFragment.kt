/*
 * Fills the side navigation drawer and forwards clicks to the host activity. The host activity
 * must implement NavigationDrawerClickListener: onAttach stores it and onDetach clears it. setUp
 * must run once the fragment's view is part of the activity. It links the DrawerLayout, drawer
 * view, list layout and logout button, and before it runs the open, close and state methods fail.
 * The menu is rebuilt on every openDrawer, so its entries follow the current login tokens. Menu
 * item selection goes through MenuAdapter, while the logout button comes back through onClick.
 */
package ro.talbetro.bsc.widgets

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.base.BaseActivity.Screen
import app.core.AppContext
import app.core.Preferences
import app.util2.Logger
import app.util2.UiUtils
import ro.talbetro.bsc.R
import ro.talbetro.bsc.apphelpers.CoreApplication
import ro.talbetro.bsc.widgets.adapters.MenuAdapter
import ro.talbetro.bsc.widgets.adapters.MenuAdapter.DrawerItem

class NavigationDrawerFragment : Fragment(), View.OnClickListener {
    private lateinit var drawerToggle: DrawerLayout.DrawerListener
    private lateinit var mDrawerLayout: DrawerLayout
    /**
     * This is set in setUp. closeDrawer and isDrawerOpen force it with !!, so they throw if the id
     * was not found.
     */
    private var drawerView: View? = null
    private var callbacks: NavigationDrawerClickListener? = null
    /**
     * These views are found through the activity on first access, so they must not be read before
     * the fragment's layout is attached.
     */
    private val menuListView: RecyclerView by bind(R.id.menu_list_view)
    private val buttonsPanel: View by bind(R.id.buttons_panel)
    private val logoutButton: Button by bind(R.id.logout_btn)
    private lateinit var adapter: MenuAdapter

    private fun onListClicked(view: View) {
        Logger.log("stop here")
    }

    /**
     * There are 14 fixed entries, or 17 when a session or Facebook token exists. Three fixed
     * entries share Screen.CONTACT and differ only in text and icons.
     */
    private fun populateMenu() {
        val items = ArrayList<DrawerItem>()

        items.add(DrawerItem(0, R.string.faq, R.drawable.ic_info, Screen.FAQ))
        items.add(DrawerItem(0, R.string.terms, R.drawable.ic_green_article, Screen.TERMS))
        items.add(DrawerItem(0, R.string.privacy, R.drawable.ic_user_secret_solid, Screen.PRIVACY))
        items.add(DrawerItem(0, R.string.contact, R.drawable.ic_phone, Screen.CONTACT))
        items.add(DrawerItem(0, R.string.program, R.drawable.ic_clock, Screen.SCHEDULE))
        items.add(DrawerItem(R.drawable.ic_menu_contact_location, R.string.location, R.drawable.ic_menu_contact_location, Screen.CONTACT))
        items.add(DrawerItem(R.drawable.ic_menu_contact_suggestions, R.string.drawer_contact_suggestions, R.drawable.ic_menu_contact_suggestions, Screen.CONTACT))
        items.add(DrawerItem(R.drawable.ic_menu_benefits, R.string.partners_and_benefits, R.drawable.ic_menu_benefits, Screen.PROFILE))
        items.add(DrawerItem(0, R.string.promotions, R.drawable.ic_green_article, Screen.PROMOTIONS))
        items.add(DrawerItem(0, R.string.events, R.drawable.ic_clock, Screen.EVENTS))
        items.add(DrawerItem(0, R.string.voucher_title, R.drawable.ic_info, Screen.VOUCHER))
        items.add(DrawerItem(0, R.string.drawer_map_3d, R.drawable.ic_info, Screen.MAP_3D))
        items.add(DrawerItem(0, R.string.ride_with_uber, R.drawable.ic_info, Screen.UBER))
        items.add(DrawerItem(R.drawable.ic_menu_facebook, R.string.social_facebook, R.drawable.ic_menu_facebook, Screen.WEBVIEW))

        // Either token is enough here. onResume checks only the session token, so a Facebook-only
        // login gets these items while the buttons panel stays hidden.
        if (Preferences.getSessionToken() != null || Preferences.getFbToken() != null) {
            items.add(DrawerItem(0, R.string.action_settings, R.drawable.ic_settings, Screen.SETTINGS))
            items.add(DrawerItem(0, R.string.settings_payment_details, R.drawable.ic_settings, Screen.PAYMENTS))
            items.add(DrawerItem(0, R.string.drawer_zen_reservation, R.drawable.ic_clock, Screen.ZEN_REZERVARE_ACTIVA))
        }

        // The adapter gets whatever callbacks holds at this moment, which is null if the fragment
        // is detached.
        adapter = MenuAdapter(items, callbacks)

        menuListView.adapter = adapter
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // A host that does not implement the interface fails attachment immediately, with a
            // clearer message than the raw cast gives.
            callbacks = activity as NavigationDrawerClickListener
        } catch (e: ClassCastException) {
            throw ClassCastException("Activity must implement NavigationDrawerCallbacks.")
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        // The layout root must be a RelativeLayout, or this cast throws.
        return inflater.inflate(
                R.layout.fragment_navigation_drawer, container, false) as RelativeLayout
    }

    override fun onDetach() {
        super.onDetach()
        callbacks = null
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, so the panel follows logins and logouts made elsewhere.
        if (Preferences.getSessionToken() == null) {
            buttonsPanel.visibility = View.GONE
        } else {
            buttonsPanel.visibility = View.VISIBLE
        }
    }

    fun closeDrawer() {
        mDrawerLayout.closeDrawer(drawerView!!)
    }

    val isDrawerOpen: Boolean
        get() = mDrawerLayout.isDrawerOpen(drawerView!!)

    fun openDefaultDrawer() {
        openDrawer()
    }

    /**
     * -1 stands for "no gravity given": openDrawer() opens Gravity.START, while
     * openDrawer(Gravity.END) opens the end drawer.
     */
    fun openDrawer(gravity: Int = -1) {
        if (gravity == -1) {
            mDrawerLayout.openDrawer(Gravity.START)
        } else {
            mDrawerLayout.openDrawer(gravity)
        }
        CoreApplication.logScreenView("Drawer")
        UiUtils.hideKeyboard(AppContext.getMainActivity())
        // The menu is rebuilt on each open to pick up token changes since setUp.
        populateMenu()
    }

    /**
     * Only the logout button registers this listener. The drawer closes first, and the click is
     * dropped silently if the fragment is detached.
     */
    override fun onClick(v: View) {
        closeDrawer()
        callbacks?.onNavigationDrawerButtonClicked(v)
    }

    fun setUp(containerId: Int, drawerLayout: DrawerLayout) {
        this.drawerView = activity?.findViewById(containerId)
        this.mDrawerLayout = drawerLayout
        this.mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START)
        this.drawerToggle = DrawerToggleListener()
        this.mDrawerLayout.addDrawerListener(this.drawerToggle)
        // The layout manager is set before populateMenu assigns the adapter.
        menuListView.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        populateMenu()
        // This listener only writes a log line.
        menuListView.setOnClickListener { v: View -> onListClicked(v) }
        logoutButton.setOnClickListener(this)
    }

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    interface NavigationDrawerClickListener {
        fun onMenuItemSelected(position: Int, menuItem: DrawerItem)

        fun onNavigationDrawerButtonClicked(view: View)
    }

    /**
     * It has no overrides, so every drawer event is ignored.
     */
    class DrawerToggleListener : DrawerLayout.SimpleDrawerListener()

    // Looks the view up in the host activity on first access.
    private fun <T : View> bind(id: Int): Lazy<T> = lazyView {
        activity?.findViewById<View>(id) as T
    }

    /**
     * The lazy value is unsynchronised, so it should only be accessed from the main thread.
     */
    private fun <T : Any?> lazyView(initializer: () -> T): Lazy<T> =
        lazy(LazyThreadSafetyMode.NONE, initializer)
}
