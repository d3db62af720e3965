/*
 * Drives MobileIdHomeActivity on a fresh Device booted before each test, using the PackSetup
 * helpers to get past the first run and the terms. One test walks the catalog list from folders to
 * packs to a pack's detail screen. Another starts two DataServerFactory folder loads together and
 * checks each folder gets exactly one result of its own. A third flips the active pack with the
 * pager cards, reading the desktop back through LauncherFacade, and a fourth checks the
 * empty-catalog message when the server refuses the device or is stopped. The catalog, card and
 * desktop helpers find views or data on whatever device.top() is at that moment.
 */
package jp.norvemex.mobileid.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import jp.norvemex.internal.id.LauncherFacade;
import jp.norvemex.internal.id.model.DesktopItem;
import jp.norvemex.mobileid.installer.interfaces.DataServerFactory;
import jp.norvemex.mobileid.installer.interfaces.ILoadPacks;
import jp.norvemex.mobileid.installer.mts.MtsPackDetails;
import jp.norvemex.mobileid.installer.pack.model.Folder;
import jp.norvemex.mobileid.installer.pack.model.PackInfo;
import jp.norvemex.mobileid.installer.util.DownloadCPHelper;

/** Home: browse the catalog and switch the active pack. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobTest {
    private Device device;

    @Before
    public void boot() throws Exception {
        device = Device.boot();
    }

    @After
    public void shutdown() {
        device.shutdown();
    }

    /** After the first run, Home lists the server's categories, a tapped category's packs, and opens a tapped pack. */
    @Test
    public void browsesTheCatalogToAPack() {
        PackSetup.firstRun(device);
        PackSetup.pastTerms(device);
        // The result of runUntil is not asserted here, so a timeout shows up as a failure in the
        // checks below.
        device.runUntil(() -> catalog() != null && catalog().getCount() == 2);

        List<String> categories = new ArrayList<>();
        for (int i = 0; i < catalog().getCount(); i++) {
            // Each row's item is a Folder, and its title is read in list order, so the order the
            // server gives is checked too.
            categories.add(((Folder) catalog().getItemAtPosition(i)).title);
        }
        assertEquals(List.of("Business", "Themes"), categories);

        // Row 0 is Business; tapping it lists that folder's packs only, so Sunset Theme from
        // Themes must not appear.
        catalog().performItemClick(catalog().getChildAt(0), 0, 0);
        device.runUntil(() -> device.texts().contains("Office Tools"));
        assertTrue(device.texts().contains("Field Kit"));
        assertFalse(device.texts().contains("Sunset Theme"));

        PackSetup.tapRow(device, catalog(), "Office Tools");
        device.runUntil(() -> device.top() instanceof MtsPackDetails);
        // The pack detail screen shows the tapped pack's title in its action bar.
        assertEquals("Office Tools", device.top().getActionBar().getTitle());
    }

    /** Two folders loading at once each get their own result, once, and the packs in it are that folder's. */
    @Test
    public void foldersLoadingAtOnceEachGetTheirOwnResult() {
        PackSetup.firstRun(device);
        PackSetup.pastTerms(device);
        device.runUntil(() -> catalog() != null && catalog().getCount() == 2);
        List<String> folders = new CopyOnWriteArrayList<>();
        List<String> themes = new CopyOnWriteArrayList<>();
        // Every callback records its folder id; only for folder 11 are the pack titles also kept.
        ILoadPacks screen = (packs, folder, code) -> {
            folders.add(folder);
            if ("11".equals(folder)) {
                packs.getPacks().forEach(pack -> themes.add(pack.getTitle()));
            }
        };
        // Both loads start back to back without waiting, so the two requests are in flight at the
        // same time.
        DataServerFactory.getInstance(device.app).loadPacks(device.top(), screen, "10");
        DataServerFactory.getInstance(device.app).loadPacks(device.top(), screen, "11");
        device.runUntil(() -> folders.size() >= 2);
        // The extra settle gives a duplicate or late callback time to arrive, which would leave a
        // third entry.
        device.settle(300);
        // Completion order is not fixed, so the ids are sorted; exactly 10 and 11 means one
        // callback per folder.
        assertEquals(List.of("10", "11"), folders.stream().sorted().collect(Collectors.toList()));
        // Folder 11 getting only Sunset Theme shows it did not receive folder 10's packs.
        assertEquals(List.of("Sunset Theme"), themes);
    }

    /** The pager shows the installed packs; a tap on the other card restores that pack's desktop and makes it active. */
    @Test
    public void switchesTheActivePack() throws Exception {
        PackSetup.firstRun(device);
        // Installing 201 after the first run gives two installed packs, and 201 becomes the active
        // one with Mail on the desktop.
        PackSetup.install(device, 201);
        PackSetup.open(device, MobileIdHomeActivity.class);
        device.settle(300);
        assertTrue(device.texts().containsAll(List.of("Office Tools", "1 of 2", "Starter", "2 of 2")));
        assertEquals("201", DownloadCPHelper.getActivePackInfo(device.app).id);
        assertTrue(desktop().contains("Mail"));

        // Switching to 101 swaps the desktop to Notes and moves the active marker to 101's card
        // only.
        card("101").performClick();
        device.settle(300);
        assertEquals("101", DownloadCPHelper.getActivePackInfo(device.app).id);
        assertTrue(desktop().contains("Notes"));
        assertFalse(desktop().contains("Mail"));
        assertEquals(View.VISIBLE, card("101").findViewById(R.id.main_pack_view_card_active).getVisibility());
        assertEquals(View.GONE, card("201").findViewById(R.id.main_pack_view_card_active).getVisibility());

        // Switching back checks the round trip restores 201's desktop rather than keeping 101's.
        card("201").performClick();
        device.settle(300);
        assertEquals("201", DownloadCPHelper.getActivePackInfo(device.app).id);
        assertTrue(desktop().contains("Mail"));
        assertFalse(desktop().contains("Notes"));
    }

    /** The catalog says why it is empty: the server refuses the device, or can't be reached at all. */
    @Test
    public void catalogTellsWhyItIsEmpty() {
        // The server refuses this device id, so Home shows the cannot-connect message, not the
        // empty-list one.
        device.server.rejectDevice("358240051111110");
        PackSetup.open(device, MobileIdHomeActivity.class);
        assertTrue(device.runUntil(() -> device.texts().contains(device.app.getString(R.string.cant_connect_server_message))));

        device.server.stop();
        // Home is closed and reopened so the catalog loads again against the stopped server, which
        // gives the no-data message.
        device.top().finish();
        PackSetup.open(device, MobileIdHomeActivity.class);
        assertTrue(device.runUntil(() -> device.texts().contains(device.app.getString(R.string.m_search_nodata))));
    }

    private ListView catalog() {
        // Returns null until Home is on top, so the runUntil predicates can poll before Home has
        // opened.
        return device.top() instanceof MobileIdHomeActivity ? (ListView) device.top().findViewById(R.id.catalog_list) : null;
    }

    private View card(String packId) {
        // Only the pages the ViewPager has attached are children, so a card for a pack outside
        // them is not found.
        ViewPager pager = (ViewPager) device.top().findViewById(R.id.pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (packId.equals(((PackInfo) pager.getChildAt(i).getTag()).id)) {
                return pager.getChildAt(i);
            }
        }
        // Failing here names the pack whose card is missing instead of causing a
        // NullPointerException later.
        throw new AssertionError("no card for pack " + packId);
    }

    private List<String> desktop() throws Exception {
        List<String> titles = new ArrayList<>();
        // Reads the launcher's current desktop and keeps just the item titles, so tests can check
        // which pack's items are showing.
        for (DesktopItem item : new LauncherFacade(device.app).getDesktop().getDesktopItems()) {
            titles.add(item.getTitle());
        }
        return titles;
    }
}
