/*
 * Each test drives pack "202" into a download that the stub server cuts off at 1000 bytes while
 * the network is reported lost, which leaves a 1000-byte partial file. It then brings Wi-Fi back
 * and expects the download to finish with one ranged request from byte 1000 and no full-file
 * request. The first test resumes inside the running process, with the server down at the first
 * network change. The second reboots and sends boot-completed, which must clear dev mode and
 * enable the connectivity receiver before the network returns. tearDown stops the second server
 * only when a test started one.
 */
package jp.norvemex.mobileid.installer.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import jp.norvemex.mobileid.installer.Device;
import jp.norvemex.mobileid.installer.mts.MtsDownloadActivity;
import jp.norvemex.mobileid.installer.pack.model.ServicePackMts;
import jp.norvemex.mobileid.installer.util.DownloadCPHelper;
import jp.norvemex.mobileid.installer.util.Preferences;
import stub.mts.MtsServer;

/** A pack download cut off mid-file resumes from where it stopped, in the process and after a reboot. */
@RunWith(RobolectricTestRunner.class)
public class BootResumeJobTest {
    /**
     * The stub server logs a request line like this one; a resumed fetch adds " Range: bytes=N-",
     * so an exact match on this bare line counts only full-file fetches.
     */
    static final String CLOCK = "GET /files/apps/clock.apk";

    Device device;
    /**
     * Stays null unless a test starts a second server on the old port.
     */
    MtsServer restarted;
    ConnectivityManager cm;

    @Before
    public void setUp() throws Exception {
        device = Device.boot();
        cm = (ConnectivityManager) device.app.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @After
    public void tearDown() {
        device.shutdown();
        if (restarted != null) {
            restarted.stop();
        }
    }

    /** The user gets "Sunset Theme" (T&C agreed); Wi-Fi drops and the server's answer breaks off at byte 1000. */
    void startDownloadThatBreaksOff() {
        // The server cuts every file answer after 1000 bytes; the -1 at the end turns the cut off
        // again so that the resume can finish.
        device.server.cutFilesAfter(1000);
        ServicePackMts sp = new ServicePackMts();
        sp.setId("202");
        device.app.startActivity(new Intent(device.app, MtsDownloadActivity.class).putExtra("sp", sp)
                .putExtra(MtsDownloadActivity.EXTRA_SKIP_TC, true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        assertTrue(device.runUntil(() -> device.texts().contains("Download paused")));
        // A null active network makes the device look offline, so nothing resumes until
        // networkBack is called.
        shadowOf(cm).setActiveNetworkInfo(null);
        // Only the temp files for this download match the prefix; a length of exactly 1000 shows
        // the partial bytes were kept, which is what a range request from byte 1000 needs.
        File[] temps = new File(device.app.getFilesDir(), "downloads").listFiles((d, n) -> n.startsWith("content_20206_"));
        assertEquals(1000, temps[0].length());
        device.server.cutFilesAfter(-1);
    }

    void networkBack() {
        // A connected Wi-Fi network has to be in place before the broadcast, because receivers
        // that read the active network would otherwise still see it as null.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        device.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, ConnectivityManager.TYPE_WIFI));
    }

    /**
     * Any status from READY_TO_INSTALL onward counts as finished, since an install may start as
     * soon as the download ends.
     */
    boolean downloaded() {
        return Arrays.asList("READY_TO_INSTALL", "INSTALLING", "INSTALLED")
                .contains(DownloadCPHelper.queryDownloadStatus(device.app, "202"));
    }

    /**
     * Counts exact matches only, so the ranged line and the bare CLOCK line are counted apart.
     */
    long count(List<String> requests, String request) {
        return requests.stream().filter(request::equals).count();
    }

    @Test
    public void networkChangeReceiverResumesWithARangeRequestOnceTheServerAnswers() throws Exception {
        startDownloadThatBreaksOff();
        // On the device the disabled ConnectivityChangeReceiver gets nothing; Robolectric delivers to it anyway.
        for (ShadowApplication.Wrapper w : shadowOf(device.app).getRegisteredReceivers()) {
            if (w.broadcastReceiver instanceof ConnectivityChangeReceiver) {
                device.app.unregisterReceiver(w.broadcastReceiver);
            }
        }

        // Wi-Fi is back but the server is not: the resume waits for the next change.
        int port = Integer.parseInt(device.server.baseUrl().replaceAll(".*:", ""));
        // The port comes from the base URL, so the restarted server listens where the app already
        // points. Stopping it makes the first resume attempt fail.
        device.server.stop();
        networkBack();
        device.settle(500);
        // After the failed attempt the status must stay DOWNLOADING, not failed or done, so that
        // the next network change can retry.
        assertEquals("DOWNLOADING", DownloadCPHelper.queryDownloadStatus(device.app, "202"));

        // A new server has an empty request log, so the counts below cover only the resume.
        restarted = MtsServer.start(port, new File("stubs/mts-server/data"));
        networkBack();
        assertTrue(device.runUntil(this::downloaded));
        // Waiting after completion lets any extra or duplicate request reach the log before
        // counting.
        device.settle(300);
        List<String> requests = restarted.requests();
        assertEquals(requests.toString(), 1, count(requests, CLOCK + " Range: bytes=1000-"));
        assertEquals(requests.toString(), 0, count(requests, CLOCK));
    }

    @Test
    public void rebootOfflineResumesThroughTheConnectivityReceiverWithARangeRequest() throws Exception {
        // Set beforehand so the test can see the boot path turn dev mode off.
        Preferences.setDevModeEnabled(true);
        startDownloadThatBreaksOff();
        ComponentName receiver = new ComponentName(device.app, ConnectivityChangeReceiver.class);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                device.app.getPackageManager().getComponentEnabledSetting(receiver));

        // The reboot alone does nothing here; the explicit boot-completed broadcast runs the boot
        // handling.
        device.reboot();
        device.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        device.settle(300);
        assertFalse(Preferences.getDevModeEnabled());
        // After boot handling the receiver is explicitly enabled, no longer in its manifest
        // default state.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                device.app.getPackageManager().getComponentEnabledSetting(receiver));
        // The same server kept running, so only requests logged after this index belong to the
        // resume.
        int before = device.server.requests().size();

        networkBack();
        assertTrue(device.runUntil(this::downloaded));
        // Here the status must stop at READY_TO_INSTALL, so nothing starts an install on its own
        // after a boot resume.
        assertEquals("READY_TO_INSTALL", DownloadCPHelper.queryDownloadStatus(device.app, "202"));
        List<String> requests = device.server.requests().subList(before, device.server.requests().size());
        assertEquals(requests.toString(), 1, count(requests, CLOCK + " Range: bytes=1000-"));
        assertEquals(requests.toString(), 0, count(requests, CLOCK));
    }
}
