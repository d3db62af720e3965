/*
 * setUp registers a receiver, guarded by the pack-activity permission, for every STATUS_* action;
 * each broadcast is recorded in heard as its action suffix and status extra. send() clears heard
 * before broadcasting, so checks see only the answers to that step. The main test goes download,
 * install, then install again and checks the statuses heard at each step; the other makes the
 * server reject the device. wizardDownload is static so other tests can use it to reach a
 * downloaded default pack "101".
 */
package jp.norvemex.mobileid.installer.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.norvemex.mobileid.installer.Device;
import jp.norvemex.mobileid.installer.util.DownloadCPHelper;
import jp.norvemex.mobileid.installer.util.PackCPHelper;
import jp.norvemex.mobileid.installer.util.Preferences;

/** The setup wizard has the default pack downloaded, then installed, and follows the STATUS_* broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class SetupWizardJobTest {
    /**
     * The prefix is cut off when recording, so "jp.norvemex.mobileid.STATUS_DOWNLOADING" is heard
     * as "DOWNLOADING".
     */
    static final String STATUS = "jp.norvemex.mobileid.STATUS_";

    Device device;
    /** What the wizard hears: "ACTION extra-status". */
    final List<String> heard = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        device = Device.boot();
        IntentFilter filter = new IntentFilter();
        for (String s : new String[] {"DOWNLOADING", "DOWNLOAD_SUCCESS", "DOWNLOAD_FAILED", "DOWNLOAD_NO_ACTION",
                "INSTALLING", "INSTALL_SUCCESS", "INSTALL_FAILED"}) {
            filter.addAction(STATUS + s);
        }
        device.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // getStringExtra gives null when the extra is absent, which is why success lines
                // read "DOWNLOAD_SUCCESS null".
                heard.add(intent.getAction().substring(STATUS.length()) + " "
                        + intent.getStringExtra("jp.norvemex.mobileid.EXTRA_STATUS"));
            }
        }, filter, "jp.norvemex.mobileid.permission.PACK_ACTIVITY", null, Context.RECEIVER_EXPORTED);
    }

    @After
    public void tearDown() {
        device.shutdown();
    }

    /** The wizard asks for the default pack and waits for the answer. */
    static void wizardDownload(Device device) {
        device.app.sendBroadcast(new Intent("jp.norvemex.mobileid.ACTION_DOWNLOAD"));
        // Waits until the download provider reports pack 101 ready; settle then lets the remaining
        // work after that status finish.
        assertTrue(device.runUntil(() -> "READY_TO_INSTALL".equals(DownloadCPHelper.queryDownloadStatus(device.app, "101"))));
        device.settle(200);
    }

    boolean heard(String status) {
        // Prefix match, so a progress line such as "DOWNLOADING 40" counts as
        // heard("DOWNLOADING").
        return heard.stream().anyMatch(h -> h.startsWith(status));
    }

    void send(String action) {
        heard.clear();
        device.app.sendBroadcast(new Intent("jp.norvemex.mobileid." + action));
    }

    @Test
    public void defaultPackDownloadedThenInstalledThenNothingLeftToDo() throws Exception {
        send("ACTION_DOWNLOAD");
        assertTrue(device.runUntil(() -> heard("DOWNLOAD_SUCCESS")));
        // Every line heard during the download must be a DOWNLOADING line with a number or a
        // success line with no extra.
        assertTrue(heard.toString(), heard.stream().allMatch(h -> h.matches("DOWNLOADING \\d+|DOWNLOAD_SUCCESS null")));
        assertEquals("READY_TO_INSTALL", DownloadCPHelper.queryDownloadStatus(device.app, "101"));
        assertFalse(installed("com.example.packs.notes"));

        send("ACTION_INSTALL");
        assertTrue(device.runUntil(() -> heard("INSTALL_SUCCESS") && Preferences.wasDefaultPackInstalled()));
        // At least one INSTALLING progress line must come before the success line.
        assertTrue(heard.toString(), heard.subList(0, heard.indexOf("INSTALL_SUCCESS null")).stream()
                .anyMatch(h -> h.matches("INSTALLING \\d+")));
        assertTrue(installed("com.example.packs.notes"));
        assertTrue(PackCPHelper.loadPackDetails(device.app, "101") != null);

        send("ACTION_INSTALL");
        // With the pack already installed, a second install request must be answered with
        // DOWNLOAD_NO_ACTION.
        assertTrue(device.runUntil(() -> heard("DOWNLOAD_NO_ACTION")));
    }

    @Test
    public void rejectedDeviceIsToldToRetry() {
        device.server.rejectDevice("358240051111110");
        send("ACTION_DOWNLOAD");
        assertTrue(device.runUntil(() -> heard("DOWNLOAD_FAILED")));
        // The rejection must produce exactly one status, a failure carrying "Retry", and no
        // progress before it.
        assertEquals("[DOWNLOAD_FAILED Retry]", heard.toString());
    }

    boolean installed(String pkg) {
        // A NameNotFoundException from the package manager means the package is not installed.
        try {
            device.app.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
