package jp.norvemex.mobileid.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import jp.norvemex.mobileid.installer.mts.MtsPackDetails;
import jp.norvemex.mobileid.installer.mts.MtsPackInstallerService;
import jp.norvemex.mobileid.installer.receiver.AutoUpdateReceiver;
import jp.norvemex.mobileid.installer.util.ConfigItems;
import jp.norvemex.mobileid.installer.util.Preferences;

/**
 * The enterprise (UI-locked) screen. With the UI locked the app opens EnterpriseActivity instead of
 * Home; its Update button runs the manual pack-update check against the pack server and shows the reply.
 * The enterprise's own app turns the automatic update check on and off with its broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class EnterpriseJobTest {
    Device device;

    @Before
    public void boot() throws Exception {
        device = Device.boot();
    }

    @After
    public void shutdown() {
        device.shutdown();
    }

    @Test
    public void lockedDeviceShowsTheEnterpriseScreenWhoseUpdateChecksThePackServer() throws Exception {
        // The setup wizard has the default pack downloaded and installed.
        PackSetup.wizardInstall(device);
        assertFalse(MtsPackInstallerService.isInstallationRun());
        // It locks the UI, as the installer records a pack with a UI-locking app.
        Preferences.setUILockedFlag(true);
        Preferences.setEnterprisePackid("101");

        PackSetup.pastTerms(device);
        assertTrue(device.runUntil(() -> device.top() instanceof EnterpriseActivity));
        assertTrue(device.screen(), device.texts().contains("Last update: -"));

        device.tap("Check for updates");
        assertTrue(device.texts().contains("Checking…"));
        assertTrue(device.runUntil(() -> device.texts().contains("Your packs are up to date.")));
        assertFalse(device.texts().contains("Last update: -"));
        assertTrue(device.texts().contains("Check for updates"));
        device.tap("OK");

        device.server.setPackVersion("101", "1.1");
        device.tap("Check for updates");
        assertTrue(device.runUntil(() -> device.texts().contains("An update for your pack is available. Update now?")));
        // The system ends the app in the background and brings the screen back with its dialog.
        device.restoreTop();
        assertTrue(device.texts().contains("An update for your pack is available. Update now?"));
        device.tap("Update");
        assertTrue(device.runUntil(() -> device.top() instanceof MtsPackDetails));

        // Later launches go straight to the enterprise screen.
        device.launch();
        assertTrue(device.runUntil(() -> device.top() instanceof EnterpriseActivity));
    }

    @Test
    public void enterpriseTurnsAutomaticUpdatesOnAndOff() {
        Intent on = new Intent(AutoUpdateReceiver.ACTION_AUTO_UPDATE_ON);
        List<ResolveInfo> receivers = device.app.getPackageManager().queryBroadcastReceivers(on, 0);
        assertEquals(1, receivers.size());
        ActivityInfo receiver = receivers.get(0).activityInfo;
        assertEquals(AutoUpdateReceiver.class.getName(), receiver.name);
        // Only senders holding the enterprise permission reach it (the platform enforces this).
        assertEquals(Manifest.permission.CHANGE_SETTINGS, receiver.permission);

        ConfigItems.setValue("autoPullCheckUpdatePack", false);
        device.app.sendBroadcast(on);
        device.step();
        assertTrue(ConfigItems.isTrue("autoPullCheckUpdatePack"));
        device.app.sendBroadcast(new Intent(AutoUpdateReceiver.ACTION_AUTO_UPDATE_OFF));
        device.step();
        assertFalse(ConfigItems.isTrue("autoPullCheckUpdatePack"));
    }
}
