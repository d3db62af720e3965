/*
 * Runs the app's home screen: a pack-management navigation drawer, a search action, and an options
 * menu with developer, terms and drawer entries. In onCreate, a locked UI sends the user to the
 * enterprise screen and ends here; otherwise it builds the layout, the action bar helper and the
 * drawer toggle, and starts a background pack update check. onStart may instead redirect to
 * default pack installation, or show a one-time dialog about automatic update checks. Drawer
 * events go through HomeDrawerListener to both the toggle and the helper. The helper hides the
 * search item and sets mIsDrawerOpened, which the search expand listener reads to refuse expansion
 * while the drawer is open.
 */
package jp.norvemex.mobileid.installer;

import android.app.ActionBar;
import android.app.FragmentManager;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.SearchView;

import jp.norvemex.mobileid.installer.dev.DeveloperLanding;
import jp.norvemex.mobileid.installer.dev.DeveloperPermissions;
import jp.norvemex.mobileid.installer.interfaces.DataServerFactory;
import jp.norvemex.mobileid.installer.mts.MtsDefaultPackActivity;
import jp.norvemex.mobileid.installer.mts.MtsPackUpdateService;
import jp.norvemex.mobileid.installer.pack.model.ServicePack;
import jp.norvemex.mobileid.installer.util.ConfigItems;
import jp.norvemex.mobileid.installer.util.CustomTextView;
import jp.norvemex.mobileid.installer.util.DownloadCPHelper;
import jp.norvemex.mobileid.installer.util.Preferences;
import jp.norvemex.mobileid.installer.util.Util;
import jp.norvemex.mobileid.installer.widget.AlertDialogFragment;
import jp.norvemex.mobileid.logging.Logger;

public class MobileIdHomeActivity extends ChameleonActivity {
    private static Logger log = Logger.forClass(MobileIdHomeActivity.class);
    protected ActionBarHelper mActionBar;
    ActionBarDrawerToggle mDrawerToggle;
    DrawerLayout mDrawerLayout;
    private boolean tosFlag;
    /**
     * Written only by ActionBarHelper when the drawer opens or closes; read by the search item's
     * expand listener to block expansion while the drawer is shown.
     */
    Boolean mIsDrawerOpened = false;
    /**
     * Kept from onCreate so onStart can tell a fresh launch (null) from a recreation with restored
     * state.
     */
    Bundle savedInstanceState;
    Resources res;
    /**
     * Stays null until onPrepareOptionsMenu runs, which is why the helper's drawer callbacks check
     * it before use.
     */
    MenuItem mSearchMenuItem;
    /**
     * When true, onStart skips the first-launch check once; onStart always resets it to false
     * afterwards.
     */
    boolean isSkipIDInfo = false;
    /**
     * One dialog instance is reused for every showSettings call and is removed from the fragment
     * manager before state is saved.
     */
    final AlertDialogFragment alertDialogFragment =
            new AlertDialogFragment();

    /**
     * Checks to see if a default pack needs to be installed.  If so, start an activity
     * that prompts user to do so, and then finishes.
     */
    private void checkFirstLaunch() {
        //determine if there is a default pack to download
        ServicePack defaultPack = DownloadCPHelper.getDownloadingDefaultPack(getApplicationContext());

        // A null result means nothing is pending and the home screen carries on; otherwise the
        // pack goes as an intent extra to the installation screen.
        if (defaultPack != null) {
            log.debug("checkFirstLaunch(): Default pack to install found; status = " + defaultPack.getStatus());
            Intent intent = new Intent(MobileIdHomeActivity.this, MtsDefaultPackActivity.class);
            intent.putExtra("EXTRA_HAS_DEFAULT", defaultPack);
            log.dumpIntent("CallStartActivity", intent);
            startActivity(intent);
            // Ends this activity so the default pack screen replaces the home screen rather than
            // stacking on it.
            finish();
        }
    }

    private ActionBarHelper createActionBarHelper() {
        // API 14 and later get the helper that drives the real ActionBar title and home button;
        // older levels get the base helper, whose title methods do nothing.
        if (Build.VERSION.SDK_INT >= 14) {
            return new ActionBarHelperICS();
        }
        return new ActionBarHelper();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggls
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Stored first because onStart, which runs after onCreate, decides on the first-launch
        // check from it.
        this.savedInstanceState = savedInstanceState;

        // Window features must be requested before any content view is set, so this precedes
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);

        // On the locked path none of the drawer, toggle or helper fields are built, because the
        // activity is handing over to the enterprise screen.
        if (Preferences.isUILocked()) {
            EnterpriseActivity.startEnterpriseActivity(this);
            finish();
        } else {
            // Hides the progress spinner that was enabled above until some work shows it.
            setProgressBarIndeterminateVisibility(false);
            setContentView(R.layout.activity_managepacks);

            final ActionBar actionBar = getActionBar();
            actionBar.setTitle(R.string.app_name);

            res = getResources();

            tosFlag = res.getBoolean(R.bool.config_terms_of_services);

            mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            // The activity's own listener is installed rather than the toggle, so it can forward
            // each event to the toggle and also update the helper and the drawer fragment.
            mDrawerLayout.setDrawerListener(new HomeDrawerListener());

            // set a custom shadow that overlays the main content when the drawer
            // opens
            mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

            // The helper must exist and be initialised before drawer callbacks or onPostCreate use
            // it.
            mActionBar = createActionBarHelper();

            mActionBar.init();

            // ActionBarDrawerToggle ties together the the proper interactions
            // between the sliding drawer and the action bar app icon
            mDrawerToggle = new ActionBarDrawerToggle(
                this, mDrawerLayout,
                R.drawable.ic_drawer,
                R.string.drawer_open,
                R.string.app_name);

            // perform remote pack check for update in a background service
            final Intent serviceIntent =
                    new Intent(MobileIdHomeActivity.this, MtsPackUpdateService.class);

            // Marks this check as manually requested; it runs each time onCreate reaches this
            // branch.
            serviceIntent.putExtra("manual_update_check", true);

            log.dumpIntent("CallStartService", serviceIntent);
            startService(serviceIntent);

            Util.setActionBarTitleToDefaultTypeface(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_managepacks, menu);
        // Connects the search action view to the searchable configuration of the component
        // supplied by DataServerFactory.
        SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setSearchableInfo(((SearchManager) getSystemService(Context.SEARCH_SERVICE))
                .getSearchableInfo(DataServerFactory.getInstance(this).getSearchComponemt()));

        try {
            final LayoutInflater layoutInflater = getLayoutInflater();
            // Installs a factory so each view this inflater creates passes through
            // CustomTextView.applyFonts. A LayoutInflater accepts only one factory and throws if
            // another is set, which the Throwable catch below absorbs when the menu is created
            // again.
            layoutInflater.setFactory(new LayoutInflater.Factory() {
                @Override
                public View onCreateView(String name, Context context, AttributeSet attrs) {
                    try {
                        LayoutInflater li = LayoutInflater.from(context);
                        // With a null prefix the tag name is loaded as written. A name the class
                        // loader cannot resolve raises ClassNotFoundException, which ends in null,
                        // and the inflater then builds that view in its default way without the
                        // font step.
                        View view = li.createView(name, null, attrs);
                        CustomTextView.applyFonts(view);
                        return view;
                    } catch (InflateException e) {
                        e.printStackTrace();
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }
                    return null;
                }
            });
        } catch (Throwable e) {
            log.warnWithThrowable("Error setting factory", e);
        }

        // if running within ADP env, and developer mode, show developer menu,
        // otherwise don't.
        try {
            // The developer entry is visible only when developer mode is enabled; any failure here
            // is logged and leaves the item as the menu resource defines it.
            DeveloperPermissions permissions = new DeveloperPermissions(this);
            MenuItem developerItem = menu.findItem(R.id.settings_developer);
            developerItem.setVisible(permissions.isDeveloperModeEnabled());
        } catch (Throwable e) {
            log.warnWithThrowable("Error loading ADP dev mode", e);
        }

        // With no terms text for the current locale the terms entry is removed entirely, so
        // onOptionsItemSelected never sees it.
        if (Util.getTerms(getApplication().getResources().getConfiguration().locale) == null) {
            MenuItem item = menu.findItem(R.id.menu_terms);
            if (item != null) {
                menu.removeItem(item.getItemId());
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        switch(item.getItemId()) {
            case R.id.settings_developer:
                Intent intent = new Intent(MobileIdHomeActivity.this,
                        DeveloperLanding.class);

                log.dumpIntent("CallStartActivity", intent);
                startActivity(intent);
            break;
            case R.id.menu_open_drawer:
                // Both this entry and manage packs only open the drawer; if it is already open
                // they do nothing.
                if (!mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
                    mDrawerLayout.openDrawer(Gravity.LEFT);
                }
            break;
            case R.id.menu_manage_packs:
                if (!mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
                    mDrawerLayout.openDrawer(Gravity.LEFT);
                }
            break;
            case R.id.menu_terms:
                Intent tracIntent = new Intent(this, TermsOfServices.class);
                // Tells the terms screen to show only the terms of service.
                tracIntent.putExtra("JUST_TOS", true);
                log.dumpIntent("CallStartActivity", tracIntent);
                startActivity(tracIntent);
            break;
            default:
            break;
        }

        // Returns true for every item, including unknown ids, so no selection is passed on to
        // super.
        return true;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();

        // The drawer listener does not fire for a drawer restored already open, so the helper's
        // open state (search hidden, flag set) is applied here by hand.
        if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
            mActionBar.onDrawerOpened();
        }
    } //onPostCreate()

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (menu != null) {
            try {
                DeveloperPermissions permissions = new DeveloperPermissions(this);
                MenuItem developerItem = menu.findItem(R.id.settings_developer);

                // This null check guards only the developer item; the search lookup below relies
                // on the Throwable catch if the item is absent.
                if (developerItem != null) {
                    developerItem.setVisible(permissions.isDeveloperModeEnabled());
                }

                mSearchMenuItem = menu.findItem(R.id.menu_search);
                // Collapse is always allowed. Expansion is refused whenever mIsDrawerOpened is
                // true, so search cannot open over the drawer.
                mSearchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionExpand(MenuItem menuItem) {
                        // if drawer is opened, don't allow expand
                        return !mIsDrawerOpened;
                    }
                });
            } catch (Throwable e) {
                log.warnWithThrowable("onPrepareOptionsMenu(): Error loading ADP dev mode", e);
            }
        }

        return true;
    } //onPrepareOptionsMenu

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The dialog is removed and committed before super saves state, because committing a
        // transaction after state is saved throws, and removing it keeps it from being restored
        // with stale listeners.
        FragmentManager fm = getFragmentManager();
        fm.beginTransaction()
                .remove(alertDialogFragment)
                .commit();
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        // The default pack check runs only on a fresh launch. For example, onCreate with null
        // state and isSkipIDInfo false calls checkFirstLaunch; after a rotation the restored
        // bundle skips it.
        if ((savedInstanceState == null) && (!isSkipIDInfo)) {
            checkFirstLaunch();
        }

        isSkipIDInfo = false;
        //Add dialog for confirm auto check-update user history.
        if (!ConfigItems.isTrue("autoPullCheckUpdatePack")
                && !Preferences.getDefaultUpdateShown())
        {
            // Shown when automatic update checks are off and the dialog has not been answered.
            // After OK both conditions turn false, so later onStart calls skip it.
            showSettings();
        }
        // Runs after the possible redirect and dialog, so checkFirstLaunch may already have called
        // finish before the base onStart.
        super.onStart();
    }

    private void showSettings() {
        alertDialogFragment.setTitle(getString(R.string.for_setting_alert_check_update_disable_title));
        alertDialogFragment.setMessage(getString(R.string.for_setting_alert_check_update_disable_message));
        alertDialogFragment.setPositiveButtonText(getString(android.R.string.ok));
        // OK always turns on automatic update checks and marks the dialog shown. Only if the
        // drawer was closed does it also open the drawer and refresh the fragment's update-check
        // switch.
        alertDialogFragment.setPositiveListener(new AlertDialogFragment.IAlertDialogFragment() {
            @Override
            public void onClickDone() {
                ConfigItems.setValue("autoPullCheckUpdatePack", true);
                if (!mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
                    mDrawerLayout.openDrawer(Gravity.LEFT);
                    ManagePacksActivity.ManagePacksFragment.updateCheckSwitchRefresh();
                }
                Preferences.setDefaultUpdateShown(true);
            }
        });
        // Cancel marks the dialog shown only when the drawer was closed. With the drawer already
        // open the flag stays false, and the dialog appears again on the next onStart.
        alertDialogFragment.setNegativeListener(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
                    mDrawerLayout.openDrawer(Gravity.LEFT);
                    Preferences.setDefaultUpdateShown(true);
                }
            }
        });
        // The tag names this dialog in the fragment manager.
        alertDialogFragment.show(getFragmentManager(), "check update disable dialog");
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    protected class HomeDrawerListener implements DrawerLayout.DrawerListener {
        @Override
        public void onDrawerClosed(View view) {
            // Every event is forwarded to the toggle so its icon and state stay in step with the
            // drawer.
            mDrawerToggle.onDrawerClosed(view);
            mActionBar.onDrawerClosed();
        }

        @Override
        public void onDrawerOpened(View drawerView) {
            mDrawerToggle.onDrawerOpened(drawerView);
            // The fragment in the drawer container is cast to ManagePacksFragment and refreshed
            // each time the drawer finishes opening.
            mActionBar.onDrawerOpened();

            ((ManagePacksActivity.ManagePacksFragment) getFragmentManager().findFragmentById(R.id.navigation_drawer_container)).refresh();
        }

        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {
            mDrawerToggle.onDrawerSlide(drawerView, slideOffset);
        }

        @Override
        public void onDrawerStateChanged(int newState) {
            mDrawerToggle.onDrawerStateChanged(newState);
        }
    }

    /**
     * Helper class for ActionBar interaction before API-14.
     * Title changes are ignored here.
     *
     * For API-14 and above, use ActionBarHelperICS class.
     */
    protected class ActionBarHelper {

        /**
         * No setup is needed when titles are not managed.
         */
        public void init() {
        }

        /**
         * Pre-API-14 implementation of setTile(). Does not update the action bar title.
         * @param title CharSequence
         */
        public void setTitle(CharSequence title) {
            // nop
        }

        public void setDrawerTitle(CharSequence title) {
            //nop
        }

        /**
         * Makes search available again and clears the flag the expand listener reads.
         */
        public void onDrawerClosed() {
            if (mSearchMenuItem != null) {
                mSearchMenuItem.setVisible(true);
            }

            mIsDrawerOpened = false;
        }

        public void onDrawerOpened() {
            if (mSearchMenuItem != null) {
                // Collapses before hiding, so an expanded search view is not left open behind a
                // hidden item; the flag set below then blocks re-expansion.
                mSearchMenuItem.collapseActionView();
                mSearchMenuItem.setVisible(false);
            }

            mIsDrawerOpened = true;
        }
    }

    /**
     * A helper class that keeps track of action bar title changes on API-14 and above.
     *
     * This is called when drawer opens or closes.
     */
    protected class ActionBarHelperICS extends ActionBarHelper {
        /**
         * This field shadows the outer mActionBar, which holds the helper; inside this class the
         * name means the platform ActionBar.
         */
        private final ActionBar mActionBar;
        private CharSequence mTitle;
        private CharSequence mDrawerTitle;

        /**
         * getActionBar needs the window set up, which holds because onCreate builds this helper
         * after setContentView.
         */
        ActionBarHelperICS() {
            // We'll use ActionBar in this
            // activity class.

            mActionBar = getActionBar();
        }

        @Override
        public void init() {
            // Makes the app icon act as a home button, so taps on it reach onOptionsItemSelected
            // and then the drawer toggle.
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setHomeButtonEnabled(true);
            mTitle = getTitle();
            mDrawerTitle = getString(R.string.drawer_open);
        }

        /**
         * When the drawer is closed, we can allow the ActionBar to reset the content
         * title.
         */
        @Override
        public void onDrawerClosed() {
            super.onDrawerClosed();

            // The closed title is always reset to app_name, replacing whatever setTitle stored.
            // For example, setTitle("X") followed by closing the drawer shows app_name.
            mTitle = getString(R.string.app_name);
            mActionBar.setTitle(mTitle);
        }

        /**
         * When the drawer opens, the drawer title is shown.
         */
        @Override
        public void onDrawerOpened() {
            super.onDrawerOpened();
            // Shows the drawer title, which is drawer_open unless setDrawerTitle changed it.
            mActionBar.setTitle(mDrawerTitle);
        }

        @Override
        public void setTitle(CharSequence title) {
            // Stores the title only; the action bar is not changed here.
            mTitle = title;
        }

        @Override
        public void setDrawerTitle(CharSequence drawerTitle) {
            // Takes effect the next time the drawer opens.
            mDrawerTitle = drawerTitle;
        }
    }
}
