/*
 * Tests pack search from Home's search box and from ACTION_SEARCH intents sent to
 * MtsSearchActivity. They check the results list, where a tapped row leads (the details, or the
 * update screen for a pack with an update), the messages for no match and for no network, the
 * developer passphrase, and the recent queries SuggestProvider offers back. @Config puts
 * DeviceSearchManager in place of SearchManager.getSearchableInfo, so the SearchView receives a
 * searchable configuration parsed from the activity's manifest meta-data. Each test gets its own
 * booted Device.
 */
package jp.norvemex.mobileid.installer.mts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.Menu;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Method;

import java.util.ArrayList;
import java.util.List;

import jp.norvemex.mobileid.installer.Device;
import jp.norvemex.mobileid.installer.MobileIdHomeActivity;
import jp.norvemex.mobileid.installer.PackSetup;
import jp.norvemex.mobileid.installer.R;
import jp.norvemex.mobileid.installer.dev.DeveloperLanding;
import jp.norvemex.mobileid.installer.util.ConfigItems;
import jp.norvemex.mobileid.installer.util.DownloadCPHelper;
import jp.norvemex.mobileid.installer.util.Preferences;
import jp.norvemex.mobileid.installer.util.Util;

/** Search packs. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SearchJobTest.DeviceSearchManager.class)
public class SearchJobTest {
    /** The device's search service: an activity's searchable configuration read from its android.app.searchable meta-data. */
    @Implements(SearchManager.class)
    public static class DeviceSearchManager {
        @Implementation
        protected SearchableInfo getSearchableInfo(ComponentName component) throws ReflectiveOperationException {
            Context context = RuntimeEnvironment.getApplication();
            ActivityInfo activity;
            try {
                activity = context.getPackageManager().getActivityInfo(component, PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
                return null;
            }
            Method parse = SearchableInfo.class.getDeclaredMethod("getActivityMetaData", Context.class, ActivityInfo.class, int.class);
            parse.setAccessible(true);
            return (SearchableInfo) parse.invoke(null, context, activity, 0);
        }
    }

    /**
     * The simulated device, created fresh by boot() before each test.
     */
    private Device device;

    @Before
    public void boot() throws Exception {
        device = Device.boot();
    }

    @After
    public void shutdown() {
        device.shutdown();
    }

    /**
     * A query typed in Home's search box lists the server's matches and is remembered; a match opens its
     * details, an installed one with an update its update; no match says so.
     */
    @Test
    public void searchListsThePacksFound() {
        PackSetup.firstRun(device);
        PackSetup.open(device, MobileIdHomeActivity.class);
        // The PopupMenu only provides a Menu instance; running the activity's own create and
        // prepare callbacks on it creates the search item and its SearchView.
        Menu menu = new PopupMenu(device.top(), device.top().getWindow().getDecorView()).getMenu();
        device.top().onCreateOptionsMenu(menu);
        device.top().onPrepareOptionsMenu(menu);
        menu.findItem(R.id.menu_search).expandActionView();
        ((SearchView) menu.findItem(R.id.menu_search).getActionView()).setQuery("office", true);
        device.step();
        assertTrue(device.runUntil(() -> device.texts().contains("Packs found for \"office\"")));
        assertTrue(device.texts().contains("Office Tools"));
        assertFalse(device.texts().contains("Starter"));
        // The submitted query is remembered, so typing "off" offers "office".
        assertEquals(List.of("office"), suggestions("off"));

        PackSetup.tapRow(device, results(), "Office Tools");
        device.step();
        assertTrue(device.top() instanceof MtsPackDetails);
        assertEquals("Office Tools", device.top().getActionBar().getTitle());

        // Marks pack 101 as having an update. Its row then starts MtsUpdatePackDetailActivity with
        // UpdatePackId 101 and the update-process flag instead of the details screen.
        DownloadCPHelper.setUpdateAvaiable("101", true);
        search("notes");
        device.runUntil(() -> device.texts().contains("Starter"));
        PackSetup.tapRow(device, results(), "Starter");
        Intent update = shadowOf(device.app).getNextStartedActivity();
        assertEquals(MtsUpdatePackDetailActivity.class.getName(), update.getComponent().getClassName());
        assertEquals("101", update.getStringExtra("UpdatePackId"));
        assertTrue(update.getBooleanExtra("jp.norvemex.mobileid.installer.IS_UPDATE_PROCESS", false));

        search("weather");
        assertTrue(device.runUntil(() -> device.texts().contains("No packs found for \"weather\"")));
    }

    /** Offline the search says so; the developer passphrase opens the developer tools; neither is remembered. */
    @Test
    public void offlineAndDeveloperPassphrase() {
        ConnectivityManager cm = (ConnectivityManager) device.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Removing the active network makes the search show the no-data message.
        shadowOf(cm).setActiveNetworkInfo(null);
        search("office");
        assertTrue(device.texts().contains(device.app.getString(R.string.m_search_nodata)));

        // The passphrase is the base64-decoded first entry of the devModePassPhrase config value.
        String passphrase = Util.base64Decode(ConfigItems.getValueAsList("devModePassPhrase").get(0));
        search(passphrase);
        assertTrue(device.top() instanceof DeveloperLanding);
        assertTrue(Preferences.getDevModeEnabled());
        // With an empty filter no suggestion comes back, so neither the offline query nor the
        // passphrase was saved.
        assertEquals(List.of(), suggestions(""));
    }

    private void search(String query) {
        // An ACTION_SEARCH intent aimed at MtsSearchActivity, with the query in
        // SearchManager.QUERY. The new-task flag is needed because it is started from the
        // application context.
        device.app.startActivity(new Intent(Intent.ACTION_SEARCH).setClass(device.app, MtsSearchActivity.class)
                .putExtra(SearchManager.QUERY, query).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        device.step();
    }

    private ListView results() {
        return device.top().findViewById(R.id.websites_list);
    }

    /** What the search box offers under what is typed: the provider's recent queries. */
    private List<String> suggestions(String typed) {
        List<String> out = new ArrayList<>();
        // Queries the provider's suggestion path with the selection " ?" and the typed text as its
        // one argument, then collects SUGGEST_COLUMN_TEXT_1 from each row in cursor order.
        try (Cursor c = device.app.getContentResolver().query(
                Uri.parse("content://jp.norvemex.mobileid.installer.SuggestProvider/" + SearchManager.SUGGEST_URI_PATH_QUERY),
                null, " ?", new String[] {typed}, null)) {
            while (c.moveToNext()) {
                out.add(c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
            }
        }
        return out;
    }
}
