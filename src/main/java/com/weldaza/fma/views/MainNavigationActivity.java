/*
 * Hosts the app's main screen: a navigation drawer, a custom action bar with a spinner of account
 * actions, and a content area whose root fragment is swapped by class name. The drawer menu is
 * rebuilt from the selected gym's settings and schedule tabs in getMenuItems, which also picks
 * defaultMBOTab that the default-screen logic later opens. Drawer clicks and spinner choices go to
 * switchFragment for root screens or to addFragmentToStack for pushed screens, and the home icon
 * switches between menu and back arrow as the back stack changes. Login, logout and gym switches
 * run a callback chain through the two view domains that ends in reload, which refreshes the menu,
 * the action bar and the shown screen.
 */
package com.weldaza.fma.views;

import android.app.Activity;
import android.app.EngageDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.text.TextUtilsCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.login.LoginManager;
import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.domain.view.ClientViewDomain;
import com.weldaza.fma.domain.view.LocationInfoViewDomain;
import com.weldaza.fma.geofence.EngageGeoFence;
import com.weldaza.fma.geofence.GeofenceRegistrationReceiver;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.Gym;
import com.weldaza.fma.model.GymInfo;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.MBOTab;
import com.weldaza.fma.model.PromosGroup;
import com.weldaza.fma.model.enums.DefaultScreenEnum;
import com.weldaza.fma.model.views.MenuDrawerItem;
import com.weldaza.fma.model.views.MenuDrawerItemClient;
import com.weldaza.fma.model.views.MenuDrawerItemMBOTab;
import com.weldaza.fma.model.views.MenuDrawerItemPromoGroup;
import com.weldaza.fma.server.api.json.helpers.GymLocationComparator;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.util.GCMHelper;
import com.weldaza.fma.util.NavigationActivityHelper;
import com.weldaza.fma.views.fragments.ActivateYourAccountFragment;
import com.weldaza.fma.views.fragments.BrowserFragment;
import com.weldaza.fma.views.fragments.BuyServicesFragment;
import com.weldaza.fma.views.fragments.ContactFragment;
import com.weldaza.fma.views.fragments.NotificationFragment;
import com.weldaza.fma.views.fragments.PerkvilleMainFragment;
import com.weldaza.fma.views.fragments.ProfileMemberCardFragment;
import com.weldaza.fma.views.fragments.ProfileMyAccountFragment;
import com.weldaza.fma.views.fragments.ProfileMyAppointmentsFragment;
import com.weldaza.fma.views.fragments.ProfileMyAttendanceFragment;
import com.weldaza.fma.views.fragments.ProfileMyClassesFragment;
import com.weldaza.fma.views.fragments.ProfileMyPurchasesFragment;
import com.weldaza.fma.views.fragments.ProfileMyWaitlistFragment;
import com.weldaza.fma.views.fragments.PromosPagerFragment;
import com.weldaza.fma.views.fragments.ScheduleAppointments;
import com.weldaza.fma.views.fragments.ScheduleClasses;
import com.weldaza.fma.views.fragments.ScheduleEnrollments;
import com.weldaza.fma.views.fragments.WebPaymentsFragment;
import com.weldaza.fma.views.fragments.adapters.ActionBarItemsAdapter;
import com.weldaza.fma.views.fragments.adapters.MenuDrawerExpandableArrayAdapter;
import com.weldaza.fma.views.interfaces.FMAActionBarCustomViewInterface;
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify.IconValue;
import com.galrelor.contracts.interfaces.TaskCallback;
import com.galrelor.data.services.MBAuth;
import com.galrelor.data.services.http.services.MbDataService;
import com.galrelor.domain.EngageUser;
import com.galrelor.domain.Token;
import com.galrelor.domain.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Implements the drawer's group and child click listeners and the listener interfaces of both view
 * domains, so their asynchronous results come back into this activity. It also exposes the action
 * bar's extra container to fragments through FMAActionBarCustomViewInterface.
 */
public class MainNavigationActivity extends FMAActionBarActivity implements
        ClientViewDomain.ClientViewDomainListener,
        ExpandableListView.OnGroupClickListener,
        ExpandableListView.OnChildClickListener,
        LocationInfoViewDomain.LocationInfoViewDomainListener,
        FMAActionBarCustomViewInterface {

    /**
     * Result codes a pushed fragment can hand to popFragmentStack(int); the value is kept in
     * fragmentResult and read back through getFragmentResult.
     */
    public static final int FRAGMENT_SUCCESS = 4095;
    public static final int FRAGMENT_CANCEL = 15;
    /**
     * Serves two purposes: as an intent extra it names the fragment class onCreate opens first,
     * and as a saved-state key it stores selectedItemTag across recreation.
     */
    public static final String SELECTED_MENU_ITEM = "tabIndex";
    /**
     * Saved-state key for defaultMBOTab, so a recreated activity keeps the tab chosen by the last
     * menu build.
     */
    public static final String SAVED_DEFAULT_TAB = "defaultMBOTab";
    /**
     * Request code for the authentication activity; onActivityResult reacts only to this code
     * combined with RESULT_OK.
     */
    private static final int LOGIN_CODE_MAIN_NAVIGATION = 3071;
    private CredentialsManager credentialsManager;
    private DrawerLayout mDrawerLayout;
    /**
     * Root fragment most recently added or reattached by switchFragment; used as a fallback to
     * detach when no fragment is found under selectedItemTag.
     */
    private Fragment mFragment;
    private ExpandableListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Fragment tag of the current root screen, which is the fragment's class name as passed to
     * switchFragment; null until the first switch and after a gym change.
     */
    private String selectedItemTag;
    /**
     * Container inside the custom action bar view where fragments place their own view; assigned
     * by configureNavigationItems and holding at most one child.
     */
    private FrameLayout actionBarCustomExtra;
    /**
     * Booking tab opened by the schedule default screen; set as a side effect of getMenuItems,
     * cleared by reload(true) and by studio switching, and chosen afresh in
     * switchToScheduleFragment when null.
     */
    private MBOTab defaultMBOTab;
    private Toolbar mToolbar;
    /**
     * Icon currently shown as the home indicator; onOptionsItemSelected compares it against the
     * two chevrons to decide between going back and opening the drawer.
     */
    private IconValue menuIndicatorAwesome;
    /**
     * Set for five seconds after a back press on the root screen; a second press in that window
     * lets the activity close.
     */
    private boolean exitFlag;
    private Toast exitToast;
    /**
     * Result passed from a pushed fragment; reset to 0 whenever a new root or stacked fragment is
     * shown.
     */
    private int fragmentResult;
    private CoordinatorLayout coordinator;
    private AppBarLayout appbar;
    /**
     * Scroll behavior of the app bar, looked up lazily by checkBehavior and used to expand or
     * collapse the bar programmatically.
     */
    private AppBarLayout.Behavior behavior;
    /**
     * Dialog helper
     */
    private DialogHelper dialogHelper;
    /**
     * Fetches studio and location data; its completion callbacks
     * locationEngageInfoRequestFinished, locationMBOInfoRequestFinished and
     * locationInfoRequestFinishedWithErrors continue the refresh chain in this class.
     */
    private LocationInfoViewDomain mLocationInfoDomain;
    /**
     * View Domain
     */
    private ClientViewDomain mValidateDomain;

    /**
     * Builds the toolbar, view domains and drawer, then either opens the first screen or, on
     * recreation, restores only the selected tag and default tab while the fragment manager
     * restores the fragments themselves.
     */
    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // The screen layout is inflated into the container provided by FMAActionBarActivity rather
        // than set with setContentView.
        getLayoutInflater().inflate(R.layout.activity_main_navigation, container);
        credentialsManager = getFMAApplication().getCredentialsManager();

        // Set up actionbar
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        // Title display is turned off and custom display on, so the action bar shows only the
        // custom view that configureNavigationItems installs.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayShowCustomEnabled(true);

        // Validate data
        mValidateDomain = new ClientViewDomain(credentialsManager, this, this);
        // Both domains receive the saved state so they can resume their own work, and this
        // activity is passed as their listener.
        mValidateDomain.onCreate(savedInstance);

        // Validate location info
        mLocationInfoDomain = new LocationInfoViewDomain(credentialsManager, this);
        mLocationInfoDomain.onCreate(savedInstance);

        // Set up drawer
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ExpandableListView) findViewById(R.id.menu_drawer);
        // A null group indicator hides the default expand arrows; both click listeners are this
        // activity, which decides per item whether a click is consumed.
        mDrawerList.setGroupIndicator(null);
        mDrawerList.setOnGroupClickListener(this);
        mDrawerList.setOnChildClickListener(this);
        coordinator = (CoordinatorLayout) findViewById(R.id.coordinator);
        appbar = (AppBarLayout) findViewById(R.id.app_bar);

        // Every drawer access in this class checks mDrawerLayout for null, so the activity still
        // runs with a layout that has no drawer.
        if (mDrawerLayout != null) {
            // set a custom shadow that overlays the main content when the drawer opens
            mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
            // ActionBarDrawerToggle ties together the the proper interactions
            // between the sliding drawer and the action bar app icon
            mDrawerToggle = new MenuDrawerToggle(this, mDrawerLayout, R.string.app_name, R.string.app_name);
            // The toggle receives slide, open and close events, which MenuDrawerToggle uses to
            // hide the app bar and refresh the options menu.
            mDrawerLayout.setDrawerListener(mDrawerToggle);
        }
        // The menu is built before any screen is chosen because getMenuItems sets defaultMBOTab,
        // which switchToDefaultScreen relies on for the schedule screen.
        updateMenuTabs();
        dialogHelper = new DialogHelper(this);
        // Only a fresh start chooses a screen; after recreation the fragment manager has already
        // restored the fragments.
        if (savedInstance == null) {
            Bundle extras = getIntent().getExtras();
            String selectedTab = null;
            Bundle extrasForFragments = new Bundle();
            if (extras != null) {
                selectedTab = extras.getString(SELECTED_MENU_ITEM);
                // Every extra other than the tab key is forwarded to the first fragment as a
                // serializable argument; for example extras {tabIndex: X, id: 7} open fragment X
                // with arguments {id: 7}.
                if (extras.size() > 1) {
                    for (String key : extras.keySet()) {
                        if (!SELECTED_MENU_ITEM.equals(key)) {
                            extrasForFragments.putSerializable(key, extras.getSerializable(key));
                        }
                    }
                }
            }
            // An explicit tab from the intent wins over the settings-driven default screen.
            if (selectedTab != null) {
                switchFragment(selectedTab, extrasForFragments);
            } else {
                switchToDefaultScreen();
            }
            // A fresh root screen has no back stack, so the menu icon rather than a back arrow is
            // shown.
            setupMenuIndicator(false);
            getFMAApplication().showTutorialScreen();
        } else {
            defaultMBOTab = (MBOTab) savedInstance.getSerializable(SAVED_DEFAULT_TAB);
            selectedItemTag = savedInstance.getString(SELECTED_MENU_ITEM);
        }
    }

    /**
     * Shows the back arrow exactly when the back stack holds at least one entry, and the menu icon
     * otherwise.
     */
    public void setupMenuIndicator() {
        setupMenuIndicator(getSupportFragmentManager().getBackStackEntryCount() > 0);
    }

    /**
     * Any pending exit toast is cancelled first because the screen has changed. In a right-to-left
     * locale the back arrow points right, otherwise left; the chosen icon is stored in
     * menuIndicatorAwesome for onOptionsItemSelected.
     */
    public void setupMenuIndicator(boolean showBackIcon) {
        cancelExitToast();
        menuIndicatorAwesome = IconValue.fa_bars;
        if (showBackIcon) {
            boolean isRTL = TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) ==
                    ViewCompat.LAYOUT_DIRECTION_RTL;
            menuIndicatorAwesome = isRTL ? IconValue.fa_chevron_right : IconValue.fa_chevron_left;
        }
        getSupportActionBar().setHomeAsUpIndicator(new IconDrawable(this, menuIndicatorAwesome)
                .colorRes(R.color.navigationBarItems)
                .actionBarSize());
    }

    /**
     * Rebuilds the drawer contents from getMenuItems, creating the adapter on the first call and
     * clearing and refilling it afterwards, so the list keeps one adapter instance.
     */
    public void updateMenuTabs() {
        ArrayList<MenuDrawerItem> menuItems = getMenuItems();
        MenuDrawerExpandableArrayAdapter expandableAdapter =
                (MenuDrawerExpandableArrayAdapter) mDrawerList.getExpandableListAdapter();
        if (expandableAdapter == null) {
            expandableAdapter = new MenuDrawerExpandableArrayAdapter(this, new ArrayList<MenuDrawerItem>());
            mDrawerList.setAdapter(expandableAdapter);
        } else {
            expandableAdapter.clearAll();
        }
        expandableAdapter.addAllItems(menuItems);
        // Expand every section
        int menuItemCount = expandableAdapter.getGroupCount();
        // Every group is expanded so submenus such as booking tabs and My Info entries are visible
        // without a tap.
        for (int i = 0; i < menuItemCount; i++) {
            mDrawerList.expandGroup(i);
        }
    }

    /**
     * Generates all menu items.
     *
     * @return Generate menu items.
     */
    private ArrayList<MenuDrawerItem> getMenuItems() {
        // Builds the drawer in a fixed order: logo, login or client header, booking header with
        // its tabs, untyped schedule tabs as top-level sections, My Info header, buy services, one
        // item per promo group, then contact, notifications and settings. With no settings every
        // feature flag is off and every hide flag is false, so the booking header stays empty and
        // only the fixed items plus, for signed-in users, the profile section remain. It also sets
        // defaultMBOTab as a side effect.
        GymSettings settings = credentialsManager.getGymInfo() != null ? credentialsManager.getGymInfo().getSettings() : null;

        // Get settings
        // Booking
        boolean enableClasses = settings != null ? settings.getEnableClasses() : false;
        boolean enableAppointments = settings != null ? settings.getEnableAppointments() : false;
        boolean enableWorkshops = settings != null ? settings.getEnableWorkshops() : false;
        boolean enableWorkshopsAsClasses = settings != null ? settings.getShowWorkshopsInClassesTab() : false;
        boolean buyServicesTabEnabled = settings != null ? settings.getEnableBuyServicesTab() : false;
        // Promotions
        boolean whatsHotTabEnabled = settings != null ? settings.getEnableWhatshotTab() : false;
        // Profile
        boolean profileTabEnabled = (settings == null || !settings.getHideMyProfile()) ? true : false;
        boolean showAppointmentsInMyInfo = settings != null ? settings.getEnableMyInfoAppointments() : false;
        // This hide flag is read through an extra null check, so a missing value counts as not
        // hidden.
        boolean hideMyWaitlists = (settings != null && settings.getHideMyWaitlists() != null)
                ? settings.getHideMyWaitlists() : false;
        boolean hideMyPurchases = settings != null ? settings.getHideMyPurchases() : false;
        boolean hideMyAccount = settings != null ? settings.getHideMyAccount() : false;
        boolean hideMyAttendance = settings != null ? settings.getHideMyAttendance() : false;
        // Common
        boolean hideLogin = settings != null ? settings.getHideLogin() : false;
        boolean hideUserPhoto = settings != null ? settings.getHideUserPhoto() : false;
        // MBO settings
        boolean disableMBOTabsClasses = settings != null ? settings.getDisableMBOTabsClasses() : false;
        boolean disableMBOTabsAppointments = settings != null ? settings.getDisableMBOTabsAppointments() : false;
        boolean disableMBOTabsWorkshops = settings != null ? settings.getDisableMBOTabsWorkshops() : false;
        boolean disableMBOTabsManagement = settings != null ? settings.getDisableMBOTabsManagement() : false;
        // IDs of schedule tabs that are never shown in the menu; with no settings the list is
        // empty and nothing is excluded.
        List<Integer> tabIDsBlacklist = settings != null ? settings.getMboTabsBlacklist() : new ArrayList<Integer>();
        // Generate menu items
        boolean showMyClasses = false;
        ArrayList<MenuDrawerItem> menuItems = new ArrayList<>();
        MenuDrawerItem item;
        // Logo
        item = new MenuDrawerItem();
        item.setType(MenuDrawerItem.MenuDrawerItemType.logo);
        menuItems.add(item);

        // Header
        if (!hideLogin) {
            // Anonymous users get a login header, which onGroupClick sends to the authentication
            // activity; signed-in users get a client header showing the current user.
            if (credentialsManager.isAnonymousUser()) {
                MenuDrawerItem itemHeader = new MenuDrawerItem();
                itemHeader.setType(MenuDrawerItem.MenuDrawerItemType.header);
                itemHeader.setMenuID(R.string.menu_login);
                itemHeader.setTitle(getString(R.string.menu_login));
                itemHeader.setIconResource(R.drawable.ic_login_alert);
                menuItems.add(itemHeader);
            } else {
                MenuDrawerItemClient clientItem = new MenuDrawerItemClient();
                clientItem.setMenuID(R.string.menu_my_account);
                clientItem.setMboClient(MBAuth.getUser());
                clientItem.setHideUserPhoto(hideUserPhoto);
                // Only subscriber users get a card button on the header; it closes the drawer and
                // pushes the member card fragment onto the back stack.
                if (credentialsManager.isSubscriberUser()) {
                    clientItem.setMembershipCardOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                                mDrawerLayout.closeDrawer(GravityCompat.START);
                            }
                            addFragmentToStack(NavigationActivityHelper.getProfileMemberCardFragment());
                        }
                    });
                }
                menuItems.add(clientItem);
            }
        }

        // Booking section
        item = new MenuDrawerItem();
        // The booking header is always added, even when no tab ends up in its submenu;
        // menuTabsItems is filled below through the shared list reference.
        item.setIconResource(0);
        item.setTitle(getString(R.string.menu_booking));
        item.setMenuID(R.string.menu_booking);
        item.setType(MenuDrawerItem.MenuDrawerItemType.header);
        ArrayList<MenuDrawerItem> menuTabsItems = new ArrayList<>();
        item.setSubmenu(menuTabsItems);
        menuItems.add(item);

        // Real schedule tabs are used unless tab management is disabled or no tabs are loaded;
        // otherwise generic tabs are built from the settings alone.
        if (!disableMBOTabsManagement && credentialsManager.getScheduleTabs() != null) {
            for (MBOTab tab : credentialsManager.getScheduleTabs()) {
                if (tabIDsBlacklist.contains(tab.getTabID())) {
                    // Skip this mbo tab entry. It's blacklisted from being displayed in
                    // navigation menu.
                    continue;
                }
                // With workshops shown as classes, an enrollment tab is copied and flagged as a
                // reservation, so it is listed and merged as a class; the original tab is left
                // unchanged and is still added by the next check if workshops are enabled.
                if (tab.getIsEnrollment() && enableWorkshopsAsClasses) {
                    MenuDrawerItemMBOTab tabItem = new MenuDrawerItemMBOTab();
                    MBOTab newTab = new MBOTab(tab);
                    newTab.setIsEnrollment(false);
                    newTab.setIsReservation(true);
                    tabItem.setScheduleTabInfo(newTab);
                    menuTabsItems.add(tabItem);
                }
                // A tab is listed when any of its flags matches an enabled booking type; a tab
                // carrying several matching flags is still added only once here.
                if ((tab.getIsAppointment() && enableAppointments) || (tab.getIsEnrollment() && enableWorkshops) || (tab.getIsReservation() && enableClasses)) {
                    MenuDrawerItemMBOTab tabItem = new MenuDrawerItemMBOTab();
                    tabItem.setScheduleTabInfo(tab);
                    menuTabsItems.add(tabItem);
                }
                // Tabs with no booking flag become top-level sections with a globe icon rather
                // than booking entries; onGroupClick opens their data string in a browser
                // fragment.
                if (!tab.getIsAppointment() && !tab.getIsEnrollment() && !tab.getIsReservation()) {
                    MenuDrawerItemMBOTab tabItem = new MenuDrawerItemMBOTab();
                    tabItem.setScheduleTabInfo(tab);
                    tabItem.setAwesomeIcon(IconValue.fa_globe);
                    tabItem.setType(MenuDrawerItem.MenuDrawerItemType.section);
                    menuItems.add(tabItem);
                }
                // The My Classes entry in My Info appears only if at least one tab seen here is an
                // enabled workshop or class tab.
                if ((tab.getIsEnrollment() && enableWorkshops) || (tab.getIsReservation() && enableClasses)) {
                    showMyClasses = true;
                }
            }
            /*If at lease one option of the three belows is true,
            we shoud review each option and combine tabs of every gropu together,
            if is the case*/
            if ((disableMBOTabsClasses || disableMBOTabsAppointments || disableMBOTabsWorkshops)) {
                // Merging runs only for types that are both enabled and marked for merging; each
                // such type gets an empty placeholder item that the first matching tab fills.
                Iterator<MenuDrawerItem> menuTabsItemsIterator = menuTabsItems.iterator();
                MenuDrawerItemMBOTab tabClassItem = null, tabApptItem = null, tabWorkshopItem = null;
                if (enableClasses && disableMBOTabsClasses) {
                    tabClassItem = new MenuDrawerItemMBOTab();
                }
                if (enableAppointments && disableMBOTabsAppointments) {
                    tabApptItem = new MenuDrawerItemMBOTab();
                }
                if (enableWorkshops && disableMBOTabsWorkshops) {
                    tabWorkshopItem = new MenuDrawerItemMBOTab();
                }
                // Tabs are removed through the iterator while walking the list, which avoids a
                // ConcurrentModificationException. Because of the else-if chain, a tab with
                // several flags joins the appointment group first, then workshops, then classes.
                while (menuTabsItemsIterator.hasNext()) {
                    MBOTab tab = ((MenuDrawerItemMBOTab) menuTabsItemsIterator.next()).getScheduleTabInfo();
                    // Use else-if blocks to enforce mutual exclusivity, since tabs can be
                    // mixed/mulitple types.
                    String programIds;
                    // Group and remove appointments tabs into one tab.
                    if (tab.getIsAppointment() && tabApptItem != null) {
                        // The first appointment tab is copied and renamed, taking a string
                        // resource ID as its tab ID; later ones only append their program IDs, so
                        // tabs with IDs "3" and "8" merge into one tab with "3, 8".
                        if (tabApptItem.getScheduleTabInfo() == null) {
                            MBOTab newTab = new MBOTab(tab);
                            newTab.setName(getString(R.string.menu_appointments));
                            newTab.setTabID(R.string.menu_appointments);
                            tabApptItem.setScheduleTabInfo(newTab);
                        } else {
                            MBOTab newTab = tabApptItem.getScheduleTabInfo();
                            programIds = newTab.getProgramIDs();
                            newTab.setProgramIDs(programIds + ", " + tab.getProgramIDs());
                        }
                        menuTabsItemsIterator.remove();
                        // Group and remove workshops tabs into one tab.
                    } else if (tab.getIsEnrollment() && tabWorkshopItem != null) {
                        // Workshop tabs merge the same way, into a tab named and identified by the
                        // workshops string.
                        if (tabWorkshopItem.getScheduleTabInfo() == null) {
                            MBOTab newTab = new MBOTab(tab);
                            newTab.setName(getString(R.string.menu_workshops));
                            newTab.setTabID(R.string.menu_workshops);
                            tabWorkshopItem.setScheduleTabInfo(newTab);
                        } else {
                            MBOTab newTab = tabWorkshopItem.getScheduleTabInfo();
                            programIds = newTab.getProgramIDs();
                            newTab.setProgramIDs(programIds + ", " + tab.getProgramIDs());
                        }
                        menuTabsItemsIterator.remove();
                        // Group and remove classes tabs into one tab.
                    } else if (tab.getIsReservation() && tabClassItem != null) {
                        // Class tabs, including enrollment copies turned into classes above, merge
                        // into one tab named and identified by the classes string.
                        if (tabClassItem.getScheduleTabInfo() == null) {
                            MBOTab newTab = new MBOTab(tab);
                            newTab.setName(getString(R.string.menu_classes));
                            newTab.setTabID(R.string.menu_classes);
                            tabClassItem.setScheduleTabInfo(newTab);
                        } else {
                            MBOTab newTab = tabClassItem.getScheduleTabInfo();
                            programIds = newTab.getProgramIDs();
                            newTab.setProgramIDs(programIds + ", " + tab.getProgramIDs());
                        }
                        menuTabsItemsIterator.remove();
                    }
                }
                // Each insert goes to index 0, so the merged items end up in the order classes,
                // appointments, workshops, ahead of any tabs that were not merged. Placeholders
                // that matched no tab are left out.
                if (tabWorkshopItem != null && tabWorkshopItem.getScheduleTabInfo() != null) {
                    menuTabsItems.add(0, tabWorkshopItem);
                }
                if (tabApptItem != null && tabApptItem.getScheduleTabInfo() != null) {
                    menuTabsItems.add(0, tabApptItem);
                }
                if (tabClassItem != null && tabClassItem.getScheduleTabInfo() != null) {
                    menuTabsItems.add(0, tabClassItem);
                }
            }
            // The first booking entry after merging becomes the default tab; an empty booking list
            // leaves it null.
            defaultMBOTab = menuTabsItems.size() > 0 ? ((MenuDrawerItemMBOTab) menuTabsItems.get(0)).getScheduleTabInfo() : null;
        } else {
            // Just show generic fake tabs.
            if (enableClasses) {
                // Without real tabs, one generic tab per enabled type is shown. Classes always
                // assigns the default tab, while appointments and workshops assign it only while
                // it is still null.
                showMyClasses = true;
                MenuDrawerItemMBOTab tabItem = new MenuDrawerItemMBOTab();
                MBOTab newTab = new MBOTab();
                newTab.setName(getString(R.string.menu_classes));
                newTab.setTabID(R.string.menu_classes);
                newTab.setIsReservation(true);
                tabItem.setScheduleTabInfo(newTab);
                menuTabsItems.add(tabItem);
                defaultMBOTab = newTab;
            }
            if (enableAppointments) {
                MenuDrawerItemMBOTab tabItem = new MenuDrawerItemMBOTab();
                MBOTab newTab = new MBOTab();
                newTab.setName(getString(R.string.menu_appointments));
                newTab.setTabID(R.string.menu_appointments);
                newTab.setIsAppointment(true);
                tabItem.setScheduleTabInfo(newTab);
                menuTabsItems.add(tabItem);
                if (defaultMBOTab == null) {
                    defaultMBOTab = newTab;
                }
            }
            if (enableWorkshops) {
                showMyClasses = true;
                MenuDrawerItemMBOTab tabItem = new MenuDrawerItemMBOTab();
                MBOTab newTab = new MBOTab();
                newTab.setName(getString(R.string.menu_workshops));
                newTab.setTabID(R.string.menu_workshops);
                newTab.setIsEnrollment(true);
                tabItem.setScheduleTabInfo(newTab);
                menuTabsItems.add(tabItem);
                if (defaultMBOTab == null) {
                    defaultMBOTab = newTab;
                }
            }
        }
        // My Info is shown only to signed-in users when the profile is not hidden. It is marked
        // collapsible, so onGroupClick lets a tap collapse it instead of consuming the click.
        if (!credentialsManager.isAnonymousUser() && profileTabEnabled) {
            item = new MenuDrawerItem();
            item.setIconResource(0);
            item.setTitle(getString(R.string.menu_my_info));
            item.setMenuID(R.string.menu_my_info);
            item.setType(MenuDrawerItem.MenuDrawerItemType.header);
            ArrayList<MenuDrawerItem> menuMyInfoItems = new ArrayList<>();
            item.setSubmenu(menuMyInfoItems);
            menuItems.add(item);
            item.setCanCollapse(true);
            // Class and waitlist entries need classes or workshops enabled; My Classes
            // additionally needs a matching tab found above.
            if (enableClasses || enableWorkshops) {
                if (showMyClasses) {
                    item = new MenuDrawerItem();
                    item.setType(MenuDrawerItem.MenuDrawerItemType.primary);
                    item.setTitle(getString(R.string.menu_my_classes));
                    item.setMenuID(R.string.menu_my_classes);
                    item.setIconResource(R.drawable.ic_my_classes);
                    menuMyInfoItems.add(item);
                }
                if (!hideMyWaitlists) {
                    item = new MenuDrawerItem();
                    item.setType(MenuDrawerItem.MenuDrawerItemType.primary);
                    item.setTitle(getString(R.string.menu_my_waitlist));
                    item.setMenuID(R.string.menu_my_waitlist);
                    item.setIconResource(R.drawable.ic_my_waitlists);
                    menuMyInfoItems.add(item);
                }
            }

            if (showAppointmentsInMyInfo) {
                item = new MenuDrawerItem();
                item.setType(MenuDrawerItem.MenuDrawerItemType.primary);
                item.setTitle(getString(R.string.menu_my_appointments));
                item.setMenuID(R.string.menu_my_appointments);
                item.setIconResource(R.drawable.ic_my_appts);
                menuMyInfoItems.add(item);
            }
            if (!hideMyAttendance) {
                item = new MenuDrawerItem();
                item.setType(MenuDrawerItem.MenuDrawerItemType.primary);
                item.setTitle(getString(R.string.menu_my_attendance));
                item.setMenuID(R.string.menu_my_attendance);
                item.setIconResource(R.drawable.ic_attendance);
                menuMyInfoItems.add(item);
            }
            if (!hideMyPurchases) {
                item = new MenuDrawerItem();
                item.setType(MenuDrawerItem.MenuDrawerItemType.primary);
                item.setTitle(getString(R.string.menu_my_purchases));
                item.setMenuID(R.string.menu_my_purchases);
                item.setIconResource(R.drawable.ic_my_purchases);
                menuMyInfoItems.add(item);
            }
            if (!hideMyAccount) {
                item = new MenuDrawerItem();
                item.setType(MenuDrawerItem.MenuDrawerItemType.primary);
                item.setTitle(getString(R.string.menu_my_account));
                item.setMenuID(R.string.menu_my_account);
                item.setIconResource(R.drawable.ic_my_account);
                menuMyInfoItems.add(item);
            }
            // This entry appears only when the settings carry a business ID greater than zero; a
            // null or 0 ID leaves it out.
            if (settings != null && settings.getPerkvilleBusinessID() != null && settings.getPerkvilleBusinessID() > 0) {
                item = new MenuDrawerItem();
                item.setType(MenuDrawerItem.MenuDrawerItemType.primary);
                item.setTitle(getString(R.string.menu_perkville));
                item.setMenuID(R.string.menu_perkville);
                item.setIconResource(R.drawable.ic_perkville);
                menuMyInfoItems.add(item);
            }
        }
        // Buy services
        if (buyServicesTabEnabled) {
            item = new MenuDrawerItem();
            item.setIconResource(R.drawable.ic_buy_services);
            item.setTitle(getString(R.string.menu_buy_services));
            item.setMenuID(R.string.menu_buy_services);
            item.setType(MenuDrawerItem.MenuDrawerItemType.section);
            menuItems.add(item);
        }

        // Promos
        if (whatsHotTabEnabled) {
            // One top-level item is added per promo group; a null or empty group list adds none.
            List<PromosGroup> promosGroups = credentialsManager.getGymInfo() != null ? credentialsManager.getGymInfo().getPromosGroups() : null;
            if (promosGroups != null && promosGroups.size() > 0) {
                MenuDrawerItemPromoGroup promoItem;
                for (PromosGroup promosGroup : promosGroups) {
                    promoItem = new MenuDrawerItemPromoGroup();
                    promoItem.setPromosGroup(promosGroup);
                    menuItems.add(promoItem);
                }
            }
        }

        // Contact
        item = new MenuDrawerItem();
        // Contact, notifications and settings are always present, whatever the settings say.
        item.setMenuItemDescription("Contact");
        item.setIconResource(R.drawable.ic_contact);
        item.setTitle(getString(R.string.menu_contact));
        item.setMenuID(R.string.menu_contact);
        item.setType(MenuDrawerItem.MenuDrawerItemType.section);
        menuItems.add(item);
        // Notifications
        item = new MenuDrawerItem();
        item.setIconResource(R.drawable.ic_notifications);
        item.setTitle(getString(R.string.menu_notifications));
        item.setMenuID(R.string.menu_notifications);
        item.setType(MenuDrawerItem.MenuDrawerItemType.section);
        menuItems.add(item);
        // Settings
        item = new MenuDrawerItem();
        item.setMenuItemDescription("Settings");
        item.setIconResource(R.drawable.ic_settings);
        item.setTitle(getString(R.string.menu_settings));
        item.setMenuID(R.string.menu_settings);
        item.setType(MenuDrawerItem.MenuDrawerItemType.section);
        menuItems.add(item);

        return menuItems;
    }

    /**
     * Refreshes the credentials manager reference and the action bar on every resume, and
     * registers the logout handler only while the activity is in the foreground. After a logout
     * the handler clears the client, fetches a new access token behind a progress dialog, and
     * calls reload(true) whether the token request succeeds or fails; only a success stores the
     * token.
     */
    @Override
    protected void onResume() {
        super.onResume();
        credentialsManager = getFMAApplication().getCredentialsManager();
        configureNavigationItems();
        setupMenuIndicator();
        MBAuth.setLogoutListener(new TaskCallback<Void>() {

            @Override
            public void onTaskComplete(Void result) {
                credentialsManager.setClient(null);
                dialogHelper.showModalProgressDialog();
                MbDataService.getServiceInstance().loadTokenService().getAccessToken(new Response.Listener<Token>() {

                    @Override
                    public void onResponse(Token response) {
                        dialogHelper.hideModalProgressDialog();
                        MBAuth.setAccessToken(response);
                        reload(true);
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        dialogHelper.hideModalProgressDialog();
                        reload(true);
                    }
                });
            }
        });
        // Returning to the activity always starts with a disarmed exit flag.
        exitFlag = false;

    }

    /**
     * Stops the exit toast, pauses the location domain and drops the logout handler set in
     * onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        cancelExitToast();
        mLocationInfoDomain.onPause();
        MBAuth.setLogoutListener(null);
    }

    /**
     * Cancels and forgets the exit toast; does nothing when no toast is showing, since the field
     * is null then.
     */
    private void cancelExitToast() {
        if (exitToast != null) {
            exitToast.cancel();
            exitToast = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the login started with LOGIN_CODE_MAIN_NAVIGATION reacts:
        // it broadcasts a geofence registration request and reloads while keeping the current
        // default tab.
        if (requestCode == LOGIN_CODE_MAIN_NAVIGATION && resultCode == RESULT_OK) {
            // request geofence registration
            Intent registerGeofence = new Intent(GeofenceRegistrationReceiver.ACTION_GEOFENCE_REGISTER);
            sendBroadcast(registerGeofence);

            reload(false);
        }
    }

    /**
     * syncState runs after onRestoreInstanceState, so the toggle matches whether the drawer was
     * restored open or closed.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (mDrawerToggle != null) {
            // Sync the toggle state after onRestoreInstanceState has occurred.
            mDrawerToggle.syncState();
        }
    }

    /**
     * Forwarded so the toggle can adapt its state to the new configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mDrawerToggle != null) {
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    /**
     * Builds the action bar's custom view: the title is the selected studio's name, or the app
     * name when none is set, and the spinner lists the entries from getActionBarItems. The custom
     * layout is inflated only on the first call and reused later, but the adapter and listener are
     * replaced each time.
     */
    private void configureNavigationItems() {
        Gym selectedGym = getFMAApplication().getSelectedGym();
        String title = selectedGym != null && selectedGym.getStudio() != null && !"".equals(selectedGym.getStudio()) ? selectedGym.getStudio()
                : getString(R.string.app_name);
        User sAuthUser = MBAuth.getUser();
        ActionBar actionBar = getSupportActionBar();
        Context context = actionBar.getThemedContext();
        List<Integer> actionBarItems = getActionBarItems();
        ActionBarItemsAdapter navigationListAdapter = new ActionBarItemsAdapter(context, sAuthUser, title, actionBarItems);

        View customActionBarView = actionBar.getCustomView();
        if (customActionBarView == null) {
            actionBar.setCustomView(R.layout.actionbar_custom_layout);
            customActionBarView = actionBar.getCustomView();
        }

        Spinner actionBarNavigationSpinner = (Spinner) customActionBarView.findViewById(R.id.actionbar_navigation);
        actionBarCustomExtra = (FrameLayout) customActionBarView.findViewById(R.id.actionbar_extra);
        actionBarNavigationSpinner.setAdapter(navigationListAdapter);
        actionBarNavigationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            // Spinner reports its initial selection when the adapter is set; this flag swallows
            // that first callback so only later user choices reach itemSelected. Each call to
            // configureNavigationItems installs a new listener with the flag reset.
            private boolean adapterSet = false;

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (!adapterSet) {
                    adapterSet = true;
                    return;
                }

                Integer selectedItem = (Integer) parent.getItemAtPosition(position);
                itemSelected(selectedItem);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Returns null until configureNavigationItems has run.
     */
    @Override
    public View getActionBarCustomView() {
        return actionBarCustomExtra;
    }

    /**
     * Builds the action bar view first when needed, then replaces whatever custom view was there,
     * so the container holds at most one child; passing null just clears it.
     */
    @Override
    public void setActionBarCustomView(View customView) {
        if (actionBarCustomExtra == null) {
            configureNavigationItems();
        }
        actionBarCustomExtra.removeAllViews();
        if (customView != null) {
            actionBarCustomExtra
                    .addView(customView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * A resource ID of 0 clears the custom view; otherwise the layout is inflated against the
     * container for its layout params without attaching it, and then added by the View overload.
     */
    @Override
    public void setActionBarCustomView(int customViewResource) {
        if (customViewResource != 0) {
            View customActionBarView = getLayoutInflater().inflate(customViewResource, actionBarCustomExtra, false);
            setActionBarCustomView(customActionBarView);
        } else {
            setActionBarCustomView(null);
        }
    }

    /**
     * Only the first child is toggled, which is the single view kept by setActionBarCustomView; an
     * empty container is ignored.
     */
    @Override
    public void showActionBarCustomView() {
        if (actionBarCustomExtra.getChildCount() > 0) {
            actionBarCustomExtra.getChildAt(0).setVisibility(View.VISIBLE);
        }
    }

    /**
     * GONE is used rather than INVISIBLE, so the hidden view frees its space in the action bar.
     */
    @Override
    public void hideActionBarCustomView() {
        if (actionBarCustomExtra.getChildCount() > 0) {
            actionBarCustomExtra.getChildAt(0).setVisibility(View.GONE);
        }
    }

    /**
     * Builds the spinner's entries: logout for signed-in users, otherwise login unless settings
     * hide it, plus switch studio whenever more than one gym exists. For example, an anonymous
     * user with login hidden and a single gym gets an empty list.
     */
    private List<Integer> getActionBarItems() {
        GymSettings settings = credentialsManager.getGymInfo() != null ? credentialsManager.getGymInfo().getSettings() : null;
        List<Integer> items = new ArrayList<>();
        boolean hasOneGym = getFMAApplication().hasOneGym();
        // Without settings the login entry is shown.
        boolean loginEnabled = settings != null ? !settings.getHideLogin() : true;

        if (credentialsManager != null && !credentialsManager.isAnonymousUser()) {
            items.add(R.string.logout);
        } else if (loginEnabled) {
            items.add(R.string.login);
        }
        if (!hasOneGym) {
            items.add(R.string.switch_studio);
        }
        return items;
    }

    /**
     * Reselecting the current root screen only pops back to it, keeping its state, instead of
     * rebuilding it with empty arguments.
     */
    public void switchFragment(String tag) {
        if (tag.equals(selectedItemTag)) {
            popFragmentStackToRoot();
        } else {
            switchFragment(tag, new Bundle());
        }
    }

    /**
     * The tag must be a fragment class name, since it is used both to instantiate the fragment and
     * to find an existing instance. The current root is detached and the target is either created
     * and added, or reattached with its arguments replaced, all in one committed transaction.
     */
    public void switchFragment(String tag, Bundle args) {
        /*
          Just replace existing root fragment with new, preserving and
          reusing fragment state where appropriate.
         */
        popFragmentStackToRoot();
        // Reset the result, as we are active on a root page and
        // any result from a back stack fragment has already been handled.
        fragmentResult = 0;
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        // The outgoing root is looked up by the old tag; if it cannot be found, the last fragment
        // this activity created is detached instead.
        Fragment preInitializedFragment = getSupportFragmentManager().findFragmentByTag
                (selectedItemTag);
        /*
        If the prior fragment exists, it is maintaining its state and we want to detach, if not,
        then just detach the member variable reference.
         */
        if (preInitializedFragment != null) {
            ft.detach(preInitializedFragment);
        } else if (mFragment != null) {
            ft.detach(mFragment);
        }
        // The tag is recorded before the transaction commits, so selectedItemTag already names the
        // new screen.
        preInitializedFragment = getSupportFragmentManager().findFragmentByTag(tag);
        selectedItemTag = tag;
        // A new instance is required, create and add.
        if (preInitializedFragment == null) {
            // Fragment.instantiate creates the fragment by class name through its no-argument
            // constructor.
            mFragment = Fragment.instantiate(this, tag);
            if (args != null) {
                mFragment.setArguments(args);
            }

            ft.add(R.id.fragment_content, mFragment, tag);
        }

        /*Existing instance being reused, replace contents of existing arguments to
        allow for dynamic changes*/
        else {
            // The reused fragment is detached and reattached in the same transaction, so its view
            // is rebuilt and it reads the replaced arguments.
            mFragment = preInitializedFragment;
            ft.detach(mFragment);
            // Clearing and refilling the existing bundle keeps the same Bundle object the fragment
            // already holds, so it sees only the new arguments.
            Bundle existingArgs = preInitializedFragment.getArguments();
            if (existingArgs != null) {
                existingArgs.clear();
                if (args != null) {
                    existingArgs.putAll(args);
                }
            }
            /**
             * Some fragments are created with null as arguments.
             * If you pass a new bundle with arguments, it is lost until you do fragment.setArguments() again
             */
            else if (args != null) {
                preInitializedFragment.setArguments(args);
            }

            ft.attach(preInitializedFragment);
        }
        // commit is asynchronous; the change takes effect when the fragment manager next executes
        // pending transactions.
        ft.commit();
    }

    /**
     * Pushes a fragment over the current screen: closes the drawer, expands the app bar, replaces
     * the content and records a back stack entry. The first entry is named ROOT so
     * popFragmentStackToRoot can pop back to it inclusively; later ones are named by the current
     * depth, so with two entries the next is fragment2.
     */
    public void addFragmentToStack(Fragment fragment) {
        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        }

        resetActionbarPosition();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        String fragmentTag = "ROOT";
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            fragmentTag = "fragment" + getSupportFragmentManager().getBackStackEntryCount();
        }

        ft.replace(R.id.fragment_content, fragment, selectedItemTag);

        ft.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right, android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        ft.addToBackStack(fragmentTag);
        // The back arrow is shown immediately and fragmentResult reset, before the transaction is
        // committed.
        setupMenuIndicator(true);
        fragmentResult = 0;
        ft.commit();
    }

    public void popFragmentStackToRoot(int fragmentResult) {
        this.fragmentResult = fragmentResult;
    }

    /**
     * Pops every back stack entry up to and including the one named ROOT, the first pushed by
     * addFragmentToStack, so the root screen shows again; popBackStackImmediate runs the pop at
     * once, so a transaction started right after sees the root state.
     */
    public void popFragmentStackToRoot() {
        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        }

        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStackImmediate("ROOT", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        setupMenuIndicator(false);
    }

    /**
     * Stores the result first so the fragment revealed by the pop can read it through
     * getFragmentResult.
     */
    public void popFragmentStack(int fragmentResult) {
        this.fragmentResult = fragmentResult;
        popFragmentStack();
    }

    /**
     * Pops one entry right away and then updates the home icon from the remaining back stack
     * depth.
     */
    public void popFragmentStack() {
        getSupportFragmentManager().popBackStackImmediate();
        setupMenuIndicator();
    }

    /**
     * Saves the two fields onCreate restores on recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(SELECTED_MENU_ITEM, selectedItemTag);
        outState.putSerializable(SAVED_DEFAULT_TAB, defaultMBOTab);
    }

    /**
     * Back first closes an open drawer. On the root screen the first press only shows the exit
     * toast; a second press within five seconds falls through to the default handling, which
     * closes the activity. With pushed screens, back pops one entry and refreshes the icon.
     */
    @Override
    public void onBackPressed() {
        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else if (getSupportFragmentManager().getBackStackEntryCount() == 0 && !exitFlag) {
            startExitFlagCount();
        } else {
            super.onBackPressed();
            setupMenuIndicator();
        }
    }

    /**
     * Arms the exit window: a background thread sleeps 5000 ms and then clears the flag and
     * cancels the toast, so a back press after that starts over.
     */
    private void startExitFlagCount() {
        exitFlag = true;
        exitToast = Toast.makeText(this, R.string.back_pressed_for_exit, Toast.LENGTH_LONG);
        exitToast.show();
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                exitFlag = false;
                cancelExitToast();
            }
        }).start();
    }

    /**
     * The home item goes back while a chevron is shown, because that means the back stack is not
     * empty; otherwise it opens the drawer. MenuDrawerToggle disables its drawer indicator, so the
     * toggle leaves the home item unhandled and the drawer is opened here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean consumed = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Back icon goes back; otherwise programmatically open
                // drawer.
                if (menuIndicatorAwesome == IconValue.fa_chevron_left || menuIndicatorAwesome == IconValue.fa_chevron_right) {
                    onBackPressed();
                } else if ((mDrawerToggle == null || !mDrawerToggle.onOptionsItemSelected(item)) && mDrawerLayout != null) {
                    mDrawerLayout.openDrawer(GravityCompat.START);
                }

                break;
            default:
                consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    /**
     * The hardware menu key toggles the drawer and is always consumed, even without a drawer
     * layout; other keys go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consume;
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                mDrawerLayout.closeDrawer(GravityCompat.START);
            } else if (mDrawerLayout != null) {
                mDrawerLayout.openDrawer(GravityCompat.START);
            }
            consume = true;
        } else {
            consume = super.onKeyDown(keyCode, event);
        }

        return consume;
    }

    /**
     * Opens the screen named by the settings' default screen, falling back to the schedule when
     * that screen is unavailable; without settings the schedule is used. For example, a promos
     * default with no promo groups, a member card default for an anonymous user, or a buy services
     * default with the tab disabled all open the schedule.
     */
    public void switchToDefaultScreen() {
        GymSettings settings = credentialsManager.getGymInfo() != null ? credentialsManager.getGymInfo().getSettings() : null;
        boolean buyServicesTabEnabled = settings != null ? settings.getEnableBuyServicesTab() : false;
        boolean whatsHotTabEnabled = settings != null ? settings.getEnableWhatshotTab() : false;
        DefaultScreenEnum defaultScreenEnum = settings != null ? settings.getDefaultScreen() : DefaultScreenEnum.schedule;
        List<com.weldaza.fma.model.PromosGroup> promosGroups;
        switch (defaultScreenEnum) {
            case contact:
                switchFragment(ContactFragment.class.getName());
                break;
            case promos:
                promosGroups = credentialsManager.getGymInfo() != null ? credentialsManager.getGymInfo().getPromosGroups()
                        : null;
                if (whatsHotTabEnabled && promosGroups != null && promosGroups.size() > 0) {
                    Bundle args = new Bundle();
                    // The first promo group opens, using the same argument key as a promo group
                    // picked from the drawer.
                    args.putSerializable("PromosFragment.ARG_PROMOS_GROUP", promosGroups.get(0));
                    switchFragment(PromosPagerFragment.class.getName(), args);
                } else {
                    switchToScheduleFragment();
                }
                break;
            case member_card:
                if (!credentialsManager.isAnonymousUser()) {
                    switchFragment(ProfileMemberCardFragment.class.getName());
                } else {
                    switchToScheduleFragment();
                }
                break;
            case buy_services:
                if (buyServicesTabEnabled && !credentialsManager.isAnonymousUser()) {
                    switchToGetClassesFragment();
                } else {
                    switchToScheduleFragment();
                }
                break;
            case schedule:
            default:
                switchToScheduleFragment();
                break;
        }

    }

    /**
     * When no default tab is known, schedule tabs are scanned in order for one whose type is
     * enabled; if none qualifies, the contact screen opens instead. For example, with tabs [A:
     * appointment, appointments off; B: class, classes on], A fails the check, B is taken as the
     * candidate, the loop ends at the last tab, and the check after the loop keeps B.
     */
    public void switchToScheduleFragment() {
        GymSettings settings;
        if (defaultMBOTab == null && credentialsManager.getScheduleTabs() != null && !credentialsManager.getScheduleTabs().isEmpty()) {
            settings = credentialsManager.getGymInfo() != null ? credentialsManager.getGymInfo().getSettings() : null;
            boolean enableClasses = settings != null ? settings.getEnableClasses() : false;
            boolean enableAppointments = settings != null ? settings.getEnableAppointments() : false;
            boolean enableWorkshops = settings != null ? settings.getEnableWorkshops() : false;
            int tabIndex = 1;
            defaultMBOTab = credentialsManager.getScheduleTabs().get(0);
            do {
                if ((defaultMBOTab.getIsAppointment() && enableAppointments)
                        || (defaultMBOTab.getIsEnrollment() && enableWorkshops)
                        || (defaultMBOTab.getIsReservation() && enableClasses)) {
                    break;
                }
                if (tabIndex < credentialsManager.getScheduleTabs().size()) {
                    defaultMBOTab = credentialsManager.getScheduleTabs().get(tabIndex++);
                }
            }

            while (tabIndex < credentialsManager.getScheduleTabs().size());
            // The candidate left by the loop is tested once more; it is kept only if one of its
            // flags matches an enabled type.
            if ((!defaultMBOTab.getIsAppointment() || !enableAppointments) && (!defaultMBOTab.getIsEnrollment() || !enableWorkshops)
                    && (!defaultMBOTab.getIsReservation() || !enableClasses)) {
                defaultMBOTab = null;
            }
        }
        if (defaultMBOTab == null) {
            switchFragment(ContactFragment.class.getName());
        } else {
            switchToScheduleFragment(defaultMBOTab);
        }
    }

    /**
     * The fragment follows the tab's flags: enrollment first, then appointment, and classes for
     * anything else. The tab and a reload flag go in as arguments.
     */
    public void switchToScheduleFragment(MBOTab tab) {
        Bundle args = new Bundle();
        args.putSerializable("ScheduleMainAbstract.ARG_TAB_DATA", tab);
        args.putBoolean("ScheduleMainAbstract.ARG_RELOAD_DATA", true);
        String fragmentName;
        if (tab.getIsEnrollment()) {
            fragmentName = ScheduleEnrollments.class.getName();
        } else if (tab.getIsAppointment()) {
            fragmentName = ScheduleAppointments.class.getName();
        } else {
            fragmentName = ScheduleClasses.class.getName();
        }
        switchFragment(fragmentName, args);
    }

    public void switchToGetClassesFragment() {
        switchToGetClassesFragment(new Bundle());
    }

    /**
     * Signed-in users whose account is not verified are sent to account activation first;
     * otherwise web payments replace the buy services screen when the selected gym has them
     * enabled, and only the buy services screen receives the arguments.
     */
    public void switchToGetClassesFragment(Bundle args) {
        if (!getFMAApplication().getCredentialsManager().isAnonymousUser() && MBAuth.getUser() != null && !MBAuth.getUser().isVerified()) {
            switchFragment(ActivateYourAccountFragment.class.getName());
        } else if (getFMAApplication().isWebPaymentsEnabledForSelectedGym()) {
            switchFragment(WebPaymentsFragment.class.getName());
        } else {
            switchFragment(BuyServicesFragment.class.getName(), args);
        }
    }

    /**
     * Lists all gyms sorted by the state comparator, each labelled as studio name followed by
     * state. The click index maps into the same sorted copy, so the label and the selected gym
     * match.
     */
    private void showChangeLocationQuickPicker() {
        final List<Gym> gyms = new ArrayList<>(CredentialsManager.getInstance(this)
                .getGyms());

        Collections.sort(gyms, GymLocationComparator.getComparatorByState());

        String[] gymNames = new String[gyms.size()];

        for (int i = 0; i < gyms.size(); i++) {
            gymNames[i] = String.format("%1$s, %2$s", gyms.get(i).getStudio(), gyms.get(i)
                    .getState());
        }

        EngageDialog.Builder builder = DialogHelper.getDialogBuilder(this);

        builder.setTitle(R.string.switch_studio)
                .setItems(gymNames, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The current gym's site ID, or an empty string when none is known, is
                        // passed along with the new gym's ID.
                        GymInfo actualGymInfo = credentialsManager.getGymInfo();
                        String siteId;
                        if (actualGymInfo != null &&
                                actualGymInfo.getContact() != null &&
                                actualGymInfo.getContact().getSiteid() != null) {
                            siteId = actualGymInfo.getContact().getSiteid();
                        } else {
                            siteId = "";
                        }

                        Gym selectedGym = gyms.get(which);
                        onSaveGymSelected(siteId, selectedGym.getId());
                    }


                });
        builder.show();
    }

    /**
     * Ends the Facebook login session and the MBAuth session, then removes the registered
     * geofences.
     */
    private void doLogoutClient() {
        LoginManager.getInstance().logOut();
        MBAuth.logout();
        // remove the registered geofences
        EngageGeoFence.getInstance(this).removeGeofence();
    }

    /**
     * Drops the current gym's data and stores the new gym ID, then registers the device with the
     * current user's ID and starts fetching the studio. The progress dialog shown here is hidden
     * by whichever callback ends the chain: locationEngageInfoRequestFinished leads to client
     * validation and finally to locationMBOInfoRequestFinished, while errors end in
     * locationInfoRequestFinishedWithErrors.
     */
    protected void onSaveGymSelected(String lastSelectedGymSiteID, String gymId) {
        credentialsManager.clearGym();
        credentialsManager.setGymId(gymId);
        // If user selected another gym id, then will don't maintain the old selected fragment
        selectedItemTag = null;
        // selectedItemTag was cleared above so the next switchFragment call builds the new gym's
        // screen instead of treating it as a reselection; the client ID stays empty for anonymous
        // users.
        String clientID = "";
        User oAuthUser = MBAuth.getUser();
        if (oAuthUser != null) {
            clientID = String.valueOf(oAuthUser.getId());
        }
        GCMHelper.registerDevice(this, clientID, false);
        dialogHelper.showModalProgressDialog();
        mLocationInfoDomain.fetchEngageStudioInformation(gymId);
    }

    /**
     * Handles spinner choices. Switching studio clears the default tab and shows the quick picker
     * unless settings explicitly disable it; missing settings or a null flag count as enabled,
     * otherwise the location selection activity starts.
     */
    public void itemSelected(Integer itemSelected) {
        switch (itemSelected) {
            case R.string.login:
                NavigationActivityHelper.startAuthenticationActivityForResult(this, LOGIN_CODE_MAIN_NAVIGATION);
                break;
            case R.string.logout:
                doLogoutClient();
                break;
            case R.string.switch_studio:
                GymSettings settings = credentialsManager.getGymInfo() != null ? credentialsManager.getGymInfo().getSettings() : null;
                defaultMBOTab = null;
                boolean showQuickPicker = settings == null || settings.getShowQuickPicker() == null || settings.getShowQuickPicker();

                if (showQuickPicker) {
                    showChangeLocationQuickPicker();
                } else {
                    NavigationActivityHelper.startInitLocationActivity(this);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Rebuilds the drawer and action bar and reopens the default screen for the current data. With
     * resetDefaultTAB the default tab is cleared first, so it is chosen again from the new tabs
     * rather than carried over.
     */
    private void reload(boolean resetDefaultTAB) {
        if (resetDefaultTAB) {
            defaultMBOTab = null;
        }
        updateMenuTabs();
        configureNavigationItems();
        switchToDefaultScreen();
    }

    /**
     * Last result stored by one of the result setters; 0 after any new root or pushed screen is
     * shown.
     */
    public int getFragmentResult() {
        return fragmentResult;
    }

    @SuppressWarnings("unused")
    public void setFragmentResult(int fragmentResult) {
        this.fragmentResult = fragmentResult;
    }

    /**
     * Expand the app bar back into view.
     */
    private void resetActionbarPosition() {
        // A simulated fling with negative velocity on the app bar's behavior expands the bar;
        // without a behavior nothing happens.
        checkBehavior();
        if (behavior != null) {
            behavior.onNestedFling(coordinator, appbar, null, 0, -1000, true);
        }
    }

    /**
     * The behavior is read once from the app bar's CoordinatorLayout params and cached; it stays
     * null when the app bar is missing or has no behavior.
     */
    private void checkBehavior() {
        if (behavior == null && appbar != null) {
            final CoordinatorLayout.LayoutParams params =
                    (CoordinatorLayout.LayoutParams) appbar.getLayoutParams();
            behavior = (AppBarLayout.Behavior) params.getBehavior();
        }
    }

    /**
     * Collapse the app bar out of view.
     */
    private void hideActionbar() {
        // The same fling with positive velocity collapses the bar.
        checkBehavior();
        if (behavior != null) {
            behavior.onNestedFling(coordinator, appbar, null, 0, 1000, true);
        }
    }

    /**
     * Switch fragment on Sub-Menu tab selection.
     */
    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                int childPosition, long id) {
        // Schedule tab children open their schedule screen; other children are matched by menu ID,
        // and the account screen opens only while the account is not hidden. Returning false
        // leaves the click to the list's default handling.
        GymSettings settings = credentialsManager.getGymInfo() != null ?
                credentialsManager.getGymInfo().getSettings() : null;
        boolean hideMyAccount = settings != null ? settings.getHideMyAccount() : false;

        MenuDrawerExpandableArrayAdapter adapter = (MenuDrawerExpandableArrayAdapter) parent.getExpandableListAdapter();
        MenuDrawerItem item = (MenuDrawerItem) adapter.getChild(groupPosition, childPosition);
        if (item instanceof MenuDrawerItemMBOTab) {
            MenuDrawerItemMBOTab mboTabItem = (MenuDrawerItemMBOTab) item;
            switchToScheduleFragment(mboTabItem.getScheduleTabInfo());
        } else {
            switch (item.getMenuID()) {
                case R.string.menu_my_account:
                    if (!hideMyAccount) {
                        switchFragment(ProfileMyAccountFragment.class.getName());
                    }
                    break;
                case R.string.menu_my_appointments:
                    switchFragment(ProfileMyAppointmentsFragment.class.getName());
                    break;
                case R.string.menu_my_attendance:
                    switchFragment(ProfileMyAttendanceFragment.class.getName());
                    break;
                case R.string.menu_my_classes:
                    switchFragment(ProfileMyClassesFragment.class.getName());
                    break;
                case R.string.menu_my_purchases:
                    switchFragment(ProfileMyPurchasesFragment.class.getName());
                    break;
                case R.string.menu_my_waitlist:
                    switchFragment(ProfileMyWaitlistFragment.class.getName());
                    break;
                case R.string.menu_perkville:
                    switchFragment(PerkvilleMainFragment.class.getName());
                    break;
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Switch fragment on Parent Menu tab selection.
     */
    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition,
                                long id) {
        // Promo groups open the promo pager, untyped schedule tabs push a browser screen for their
        // data string, and other items are matched by menu ID. Known items return true, consuming
        // the click so the group does not toggle.
        GymSettings settings = credentialsManager.getGymInfo() != null
                ? credentialsManager.getGymInfo().getSettings() : null;
        boolean hideMyAccount = settings != null ? settings.getHideMyAccount() : false;

        MenuDrawerExpandableArrayAdapter adapter = (MenuDrawerExpandableArrayAdapter) parent.getExpandableListAdapter();
        MenuDrawerItem item = (MenuDrawerItem) adapter.getGroup(groupPosition);
        String data;
        if (item instanceof MenuDrawerItemPromoGroup) {
            Bundle args = new Bundle();
            args.putSerializable("PromosFragment.ARG_PROMOS_GROUP", ((MenuDrawerItemPromoGroup) item).getPromosGroup());
            switchFragment(PromosPagerFragment.class.getName(), args);
        } else if (item instanceof MenuDrawerItemMBOTab) {
            MenuDrawerItemMBOTab mboTabItem = (MenuDrawerItemMBOTab) item;
            data = mboTabItem.getScheduleTabInfo().getData();
            // A tab with null or empty data does nothing, but the click is still consumed.
            if (data != null && !data.isEmpty())
                addFragmentToStack(BrowserFragment.getFragment(data));
        } else {
            switch (item.getMenuID()) {
                case R.string.menu_buy_services:
                    switchToGetClassesFragment();
                    break;
                case R.string.menu_contact:
                    switchFragment(ContactFragment.class.getName());
                    break;
                case R.string.menu_login:
                    if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                        mDrawerLayout.closeDrawer(GravityCompat.START);
                    }
                    NavigationActivityHelper.startAuthenticationActivityForResult(this, LOGIN_CODE_MAIN_NAVIGATION);
                    break;
                case R.string.menu_my_account:
                    if (!hideMyAccount) {
                        switchFragment(ProfileMyAccountFragment.class.getName());
                    }
                    break;
                case R.string.menu_notifications:
                    switchFragment(NotificationFragment.class.getName());
                    break;
                case R.string.menu_settings:
                    if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                        mDrawerLayout.closeDrawer(GravityCompat.START);
                    }
                    NavigationActivityHelper.startSettingsActivity(this);
                    break;
                default:
                    // Unknown headers return the inverse of canCollapse: My Info, marked
                    // collapsible, returns false and collapses on tap, while headers not marked
                    // collapsible return true and stay expanded.
                    return !item.canCollapse();
            }
        }
        return true;
    }

    @Override
    public void validationWillStart() {
    }

    /**
     * A finished client validation, with or without an error, continues with fetching location
     * info; that request ends in locationMBOInfoRequestFinished or its error callback.
     */
    @Override
    public void validationSubscriberFinished(Client mboClient, Exception exception) {
        mLocationInfoDomain.fetchLocationInfoFromCoreSoftware();
    }

    /**
     * Ends the chain: hides the progress dialog and reloads with a freshly chosen default tab.
     */
    @Override
    public void validationUsernameChangeRequest(User user, String password) {
        dialogHelper.hideModalProgressDialog();
        reload(true);
    }

    /**
     * Both account problems fall back to anonymous access through validationAnonymous.
     */
    @Override
    public void validationEmailDoesntExist(String username, String password) {
        validationAnonymous();
    }

    @Override
    public void validationAccountAlreadyExists(String email) {
        validationAnonymous();
    }

    /**
     * Switches to anonymous access: on a new token the user is cleared and location info is
     * fetched; if the token request fails, the dialog is hidden and the screen reloads with what
     * is stored.
     */
    @Override
    public void validationAnonymous() {
        MbDataService.getServiceInstance().loadTokenService().getAccessToken(new Response.Listener<Token>() {

            @Override
            public void onResponse(Token response) {
                MBAuth.setUser(null);
                MBAuth.setAccessToken(response);
                mLocationInfoDomain.fetchLocationInfoFromCoreSoftware();
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                dialogHelper.hideModalProgressDialog();
                reload(true);
            }
        });
    }

    /**
     * A failed connect takes the same anonymous path as validationAnonymous; a successful one
     * continues with fetching the subscriber client.
     */
    @Override
    public void validationConnectFinished(User user, Exception exception) {
        if (exception != null) {
            MbDataService.getServiceInstance().loadTokenService().getAccessToken(new Response.Listener<Token>() {

                @Override
                public void onResponse(Token response) {
                    MBAuth.setUser(null);
                    MBAuth.setAccessToken(response);
                    mLocationInfoDomain.fetchLocationInfoFromCoreSoftware();
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    dialogHelper.hideModalProgressDialog();
                    reload(true);
                }
            });
        } else {
            mValidateDomain.fetchSubscriberClient();
        }
    }

    /**
     * True only when a drawer exists and is open at the start edge.
     */
    public boolean isMenuOpen() {
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(GravityCompat.START);
    }

    @Override
    public void facebookLoginFinishedWithNotLinkedResult(String facebookToken) {
    }

    @Override
    public void facebookSignUpFinishedWithError(Exception exception) {
    }

    /**
     * Studio info for a new gym has arrived; validating the user's client is the next step of the
     * chain started by onSaveGymSelected.
     */
    @Override
    public void locationEngageInfoRequestFinished(CredentialsManager credentialsManager) {
        // Start here the fetch users
        mValidateDomain.fetchSubscriberClient();
    }

    /**
     * Location info could not be loaded, so the progress dialog is closed and the user is sent to
     * pick a location again.
     */
    @Override
    public void locationInfoRequestFinishedWithErrors(Exception exception) {
        dialogHelper.hideModalProgressDialog();
        NavigationActivityHelper.startInitLocationActivity(this);
    }

    /**
     * Last step of the refresh chain: hides the progress dialog and rebuilds the screen for the
     * fetched data.
     */
    @Override
    public void locationMBOInfoRequestFinished(CredentialsManager credentialsManager) {
        dialogHelper.hideModalProgressDialog();
        reload(true);
    }

    /**
     * Ends the chain the same way as a finished location fetch, without further validation.
     */
    @Override
    public void prepareForConversion(String username, String password, EngageUser model) {
        dialogHelper.hideModalProgressDialog();
        reload(true);
    }

    /**
     * Custom ActionBarDrawerToggle that will invalidate option menu and hide actionbar when drawer
     * slid in.
     */
    private class MenuDrawerToggle extends ActionBarDrawerToggle {

        /**
         * Tracks whether the app bar is shown, so hiding and restoring each happen once per
         * crossing of the slide threshold.
         */
        private boolean actionbarShowing = true;

        /**
         * The drawer indicator is disabled so the home icon set by setupMenuIndicator stays in
         * place.
         */
        public MenuDrawerToggle(Activity activity, DrawerLayout drawerLayout, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
            super(activity, drawerLayout, openDrawerContentDescRes, closeDrawerContentDescRes);
            setDrawerIndicatorEnabled(false);
        }

        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {
            super.onDrawerSlide(drawerView, slideOffset);
            if (slideOffset > 0.25f && actionbarShowing) {
                hideActionbar();
                actionbarShowing = false;
                supportInvalidateOptionsMenu();
                if (mToolbar.getTag() != null) {
                    final ActionMode mode = (ActionMode) mToolbar.getTag();
                    mode.finish();
                    mToolbar.setTag(null);
                }
            }
            else if (slideOffset <= 0.25f && !actionbarShowing) {
                actionbarShowing = true;
                resetActionbarPosition();
                supportInvalidateOptionsMenu();
            }
        }

        /**
         * Opening and closing both refresh the options menu, so its items can follow the drawer
         * state.
         */
        @Override
        public void onDrawerClosed(View view) {
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onDrawerOpened(View drawerView) {
            supportInvalidateOptionsMenu();
        }
    }
}
