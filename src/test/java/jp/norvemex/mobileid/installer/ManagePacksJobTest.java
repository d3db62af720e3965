/*
 * Drives the real app on a Robolectric Device through its first run to the home screen's
 * update-check question, then checks what each answer leaves behind. That covers the
 * autoPullCheckUpdatePack setting, the shown flag in Preferences, the open drawer and its switch,
 * and the installed-packs list. Each test boots a fresh Device and shuts it down afterwards.
 */
package jp.norvemex.mobileid.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.ListView;
import android.widget.Switch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import jp.norvemex.mobileid.installer.util.ConfigItems;
import jp.norvemex.mobileid.installer.util.PackCPHelper;
import jp.norvemex.mobileid.installer.util.Preferences;

/** Manage installed packs, auto-update switch. */
@RunWith(RobolectricTestRunner.class)
public class ManagePacksJobTest {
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
     * Home's first start asks about update checks; OK turns them on and opens the drawer: the installed
     * packs (an update badge from the server's newer version), "All content"; a row opens its uninstaller.
     */
    @Test
    public void okTurnsOnUpdatesAndShowsTheInstalledPacks() {
        PackSetup.firstRun(device);
        // Pack 201 (Office Tools) is installed next to the default pack, and the server then
        // reports version 2.0 for it; the list needs that before it can show an update badge.
        PackSetup.install(device, 201);
        device.server.setPackVersion("201", "2.0");
        toHome();
        assertFalse(ConfigItems.isTrue("autoPullCheckUpdatePack"));
        // Waiting here makes sure the pack details already hold the update flag before the drawer
        // list is read.
        assertTrue(device.runUntil(() -> PackCPHelper.loadPackDetails(device.app, "201").isUpdateAvailable()));

        device.tap("OK");
        // 600 ms of drawn frames let the drawer's opening animation finish before isDrawerOpen is
        // asked.
        PackSetup.frames(device, 600);
        assertTrue(ConfigItems.isTrue("autoPullCheckUpdatePack"));
        assertTrue(Preferences.getDefaultUpdateShown());
        assertTrue(drawer().isDrawerOpen(Gravity.LEFT));
        assertTrue(autoUpdate().isChecked());
        List<String> texts = device.texts();
        // lastIndexOf takes the last occurrence of each title among the screen's texts; the text
        // right after a title is its status line.
        int office = texts.lastIndexOf("Office Tools");
        int starter = texts.lastIndexOf("Starter");
        assertTrue(texts.toString(), texts.indexOf("All content") < office && office < starter);
        assertEquals("Update available", texts.get(office + 1));
        assertEquals("Installed", texts.get(starter + 1));

        autoUpdate().performClick();
        assertFalse(ConfigItems.isTrue("autoPullCheckUpdatePack"));

        // Starter, the default pack, has id 101, so the uninstaller must get that id and the
        // isDefaultPack flag.
        PackSetup.tapRow(device, (ListView) device.top().findViewById(R.id.apps_list), "Starter");
        device.step();
        assertTrue(device.top() instanceof PackUninstaller);
        assertEquals("101", device.top().getIntent().getStringExtra("jp.norvemex.mobileid.installer.EXTRA_PACK_ID"));
        assertTrue(device.top().getIntent().getBooleanExtra("isDefaultPack", false));
    }

    /** Cancel leaves update checks off, opens the drawer, and the question is not asked again; the switch turns them on. */
    @Test
    public void cancelLeavesUpdatesOff() {
        PackSetup.firstRun(device);
        toHome();
        device.tap(device.app.getString(android.R.string.cancel));
        PackSetup.frames(device, 600);
        assertFalse(ConfigItems.isTrue("autoPullCheckUpdatePack"));
        assertTrue(Preferences.getDefaultUpdateShown());
        assertTrue(drawer().isDrawerOpen(Gravity.LEFT));
        assertFalse(autoUpdate().isChecked());
        // With update checks off, the "All content" entry is not in the list.
        assertFalse(device.texts().contains("All content"));

        autoUpdate().performClick();
        assertTrue(ConfigItems.isTrue("autoPullCheckUpdatePack"));
        // Finishing home and launching again shows whether the question comes back; the shown flag
        // set by Cancel keeps it from being asked.
        device.top().finish();
        device.step();
        device.launch();
        device.runUntil(() -> device.top() instanceof MobileIdHomeActivity);
        device.settle(200);
        assertFalse(device.texts().contains(device.app.getString(R.string.for_setting_alert_check_update_disable_title)));
    }

    /** The user after the first run: the launcher's icon, the app's terms accepted, Welcome's Continue, Home's question. */
    private void toHome() {
        PackSetup.pastTerms(device);
        // Returns once the question's title is on screen; the tests then answer it.
        device.runUntil(() -> device.texts().contains(device.app.getString(R.string.for_setting_alert_check_update_disable_title)));
    }

    private DrawerLayout drawer() {
        return (DrawerLayout) device.top().findViewById(R.id.drawer_layout);
    }

    private Switch autoUpdate() {
        return (Switch) device.top().findViewById(R.id.autoPullCheckUpdatePack_Switch);
    }
}
