/*
 * Drives the test receiver by broadcasting its run-test intent with a secret and an action, then
 * waits until no TestService instance is left. Each test boots a fresh Device in setUp and shuts
 * it down in tearDown. The DataPartition shadow makes Environment.getDataDirectory return the
 * folder above the app's data dir, with a data/<package> symbolic link back to that data dir, so
 * paths built as /data/data/<package> reach the app's own files. The checks read the MobileIdHome
 * component's enabled setting, the dumped preferences file on external storage, ConfigItems values
 * and the installed default pack.
 */
package jp.norvemex.mobileid.installer.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import jp.norvemex.mobileid.installer.Device;
import jp.norvemex.mobileid.installer.service.TestService;
import jp.norvemex.mobileid.installer.util.ConfigItems;
import jp.norvemex.mobileid.installer.util.PackCPHelper;
import jp.norvemex.mobileid.installer.util.Preferences;

/** With its secret, TestReceiver has TestService dump the data, toggle the app, refresh config, get the default pack. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestHooksJobTest.DataPartition.class)
public class TestHooksJobTest {
    /** The device's /data: /data/data/<package> is the app's data folder. */
    @Implements(Environment.class)
    public static class DataPartition extends ShadowEnvironment {
        @Implementation
        protected static File getDataDirectory() {
            // The parent of the app's dataDir stands in for /data; for a dataDir of /tmp/x/app
            // this is /tmp/x, and the link made below is /tmp/x/data/<package>.
            File data = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir).getParentFile();
            File apps = new File(data, "data");
            File own = new File(apps, RuntimeEnvironment.getApplication().getPackageName());
            try {
                // The link is made only on the first call, because createSymbolicLink fails when
                // the path already exists; later calls just return the folder.
                if (!own.exists()) {
                    apps.mkdirs();
                    Files.createSymbolicLink(own.toPath(), new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir).toPath());
                }
            } catch (Exception e) {
                // getDataDirectory cannot throw checked exceptions, so a failed mkdirs or link
                // becomes an unchecked one and fails the test.
                throw new IllegalStateException(e);
            }
            return data;
        }
    }

    static final String SECRET = "<TEST_SECRET>";

    Device device;

    @Before
    public void setUp() throws Exception {
        device = Device.boot();
    }

    @After
    public void tearDown() {
        device.shutdown();
    }

    /**
     * The broadcast carries the secret and the action; step delivers it, and runUntil must see the
     * service gone. With a wrong secret no service starts, so the condition already holds.
     */
    void runTest(String secret, String action) {
        device.app.sendBroadcast(new Intent(TestReceiver.INTENT_RUN_TEST).putExtra("secret", secret)
                .putExtra(TestReceiver.EXTRA_TEST_ACTION, action));
        device.step();
        assertTrue(device.runUntil(() -> device.service(TestService.class) == null));
    }

    /**
     * Enabled setting of the MobileIdHome component, which the enable and disable actions toggle.
     */
    int idState() {
        return device.app.getPackageManager().getComponentEnabledSetting(
                new ComponentName(device.app.getPackageName(), device.app.getPackageName() + ".MobileIdHome"));
    }

    @Test
    public void actionsRunOnlyWithTheSecret() throws Exception {
        // The receiver is declared with this permission, so only senders holding it can reach the
        // receiver at all.
        assertEquals("jp.norvemex.mobileid.permission.START_TEST_RECEIVER", device.app.getPackageManager()
                .getReceiverInfo(new ComponentName(device.app, TestReceiver.class), 0).permission);
        int enabled = idState();
        runTest("wrong", TestService.ACTION_DISABLE_ID);
        // A wrong secret leaves the component unchanged and starts no service.
        assertEquals(enabled, idState());
        assertNull(device.service(TestService.class));

        runTest(SECRET, TestService.ACTION_DISABLE_ID);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, idState());
        // The secret is also accepted after toUpperCase.
        runTest(SECRET.toUpperCase(), TestService.ACTION_ENABLE_ID);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, idState());

        runTest(SECRET, TestService.ACTION_DUMP_DATA);
        // The dump is a copy of the app's data under a package-named folder on external storage; a
        // non-empty preferences XML shows the copy ran.
        File dump = new File(Environment.getExternalStorageDirectory(), device.app.getPackageName());
        assertTrue(new File(dump, "shared_prefs/" + device.app.getPackageName() + "_preferences.xml").length() > 0);

        // The local override (external files/config.json) is read again on request.
        File override = new File(device.app.getExternalFilesDir(null), "config.json");
        String before = new String(Files.readAllBytes(override.toPath()));
        try (FileWriter w = new FileWriter(override)) {
            // The new item goes in before the closing "]}" of the items array, so text ending in
            // ...}]} becomes ...},{"name":"maxMobileNetworkPackSize","value":"5"}]}.
            w.write(before.replace("]}", ",{\"name\":\"maxMobileNetworkPackSize\",\"value\":\"5\"}]}"));
        }
        // Writing the file alone changes nothing: the value read earlier is kept until the refresh
        // action reads the file again.
        assertEquals("20", ConfigItems.getValue("maxMobileNetworkPackSize"));
        runTest(SECRET, TestService.ACTION_REFRESH_CONFIG_LOCALOVERRIDE_ITEMS);
        assertEquals("5", ConfigItems.getValue("maxMobileNetworkPackSize"));
    }

    @Test
    public void defaultPackActionDownloadsAndInstallsIt() {
        runTest(SECRET, TestService.ACTION_DEFAULT_PACK);
        // When the service has stopped, the pack is not yet marked installed; the download and
        // install go on afterwards, so the test waits for both the flag and pack 101's stored
        // details.
        assertFalse(Preferences.wasDefaultPackInstalled());
        assertTrue(device.runUntil(() -> Preferences.wasDefaultPackInstalled()
                && PackCPHelper.loadPackDetails(device.app, "101") != null));
    }
}
