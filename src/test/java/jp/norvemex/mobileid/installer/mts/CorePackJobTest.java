/*
 * Drives the core-pack flow on a booted device: it starts MtsCorePackService with the launch
 * action, then polls with runUntil until the expected pack id or error text appears. The first
 * test checks that a successful run copies the server's config.json byte for byte, records content
 * ids by type and writes two terms files. It also checks that the terms are marked updated and
 * that the run goes on to fetch the default pack. The second test checks that an unreadable device
 * id, replaced by a configured id the server rejects, shows error code 10 without a SIM and 30
 * once the SIM is ready, and that no core pack id is recorded.
 */
package jp.norvemex.mobileid.installer.mts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import jp.norvemex.mobileid.installer.Device;
import jp.norvemex.mobileid.installer.util.ConfigItems;
import jp.norvemex.mobileid.installer.util.DownloadCPHelper;
import jp.norvemex.mobileid.installer.util.InstallerUtil;
import jp.norvemex.mobileid.installer.util.Preferences;

/** MtsCorePackService fetches the core pack, CorePackInstallerService installs it, then the default pack. */
@RunWith(RobolectricTestRunner.class)
public class CorePackJobTest {
    /**
     * Set by Device.boot in each test and shut down after every test, so each test starts from a
     * newly booted device.
     */
    private Device device;

    @After
    public void tearDown() {
        device.shutdown();
    }

    private void startCorePack() {
        device.app.startService(new Intent(device.app, MtsCorePackService.class).setAction("action.install.when.launching"));
    }

    /**
     * Matches on the end of any visible text, so a message with any wording before "Error code:
     * 10" still counts.
     */
    private boolean showsErrorCode(String code) {
        return device.texts().stream().anyMatch(t -> t.endsWith("Error code: " + code));
    }

    @Test
    public void corePackInstallsConfigAndTermsThenTheDefaultPackIsFetched() throws Exception {
        device = Device.boot();
        startCorePack();
        // Reaching core pack id 100 is the signal that the core install has finished, so the
        // config, content ids and terms files can be asserted right after.
        assertTrue(device.runUntil(() -> "100".equals(DownloadCPHelper.getCorePackId())));

        assertEquals(new String(Files.readAllBytes(new File("stubs/mts-server/data/files/core/config.json").toPath())),
                new String(Files.readAllBytes(ConfigItems.getConfigItemsFile().toPath())));
        assertEquals(Arrays.asList("10003"), InstallerUtil.getContentIdByType(8, device.app));
        // Compared as sets, because the order of the two ids for type 9 is not asserted.
        assertEquals(new HashSet<>(Arrays.asList("10001", "10002")), new HashSet<>(InstallerUtil.getContentIdByType(9, device.app)));
        assertTrue(new File(MtsCorePackService.getTosDir(), "10001_tos_ja_JP.html").isFile());
        assertTrue(new File(MtsCorePackService.getTosDir(), "10002_tos_en_US.html").isFile());
        assertTrue(Preferences.isTosUpdated());

        // The default pack follows the core pack without another start call, so this waits again
        // instead of asserting at once.
        assertTrue(device.runUntil(() -> "101".equals(DownloadCPHelper.getDefaultPackId())));
    }

    @Test
    public void unprovisionedThenRejectedDeviceGetsItsDialog() throws Exception {
        device = Device.boot();
        TelephonyManager tm = device.app.getSystemService(TelephonyManager.class);
        // A phone whose id the app cannot read, the id configured instead, and the server turns it
        // away; no SIM yet.
        shadowOf(tm).setDeviceId(null);
        ConfigItems.setValue("MEID", "358240059999999");
        device.server.rejectDevice("358240059999999");
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        startCorePack();
        assertTrue(device.runUntil(() -> showsErrorCode("10")));
        // The first error dialog is closed before the service is started a second time.
        device.tap("OK");

        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        startCorePack();
        // device.screen() is the failure message, so a failing run reports what was on screen.
        assertTrue(device.screen(), device.runUntil(() -> showsErrorCode("30")));
        assertEquals(null, DownloadCPHelper.getCorePackId());
    }
}
