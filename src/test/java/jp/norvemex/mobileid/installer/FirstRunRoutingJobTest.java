/*
 * Drives the app's first launch end to end against the test pack server through Device: launch,
 * then step or poll until a given screen or text shows up. Unlike the other job tests, each test
 * boots its own device inside the test method, and tearDown shuts it down. One test has the core
 * and default packs fetched and installed, one meets a stopped server, one a failed default-pack
 * download with Cancel and Retry, and one a downloaded default pack that waits for Install or No
 * thanks. Tests steer the flow by changing ConfigItems values and connectivity, and they check the
 * result through DownloadCPHelper.
 */
package jp.norvemex.mobileid.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import jp.norvemex.mobileid.installer.mts.MtsDialogActivity;
import jp.norvemex.mobileid.installer.mts.MtsDefaultPackActivity;
import jp.norvemex.mobileid.installer.util.ConfigItems;
import jp.norvemex.mobileid.installer.util.DownloadCPHelper;
import jp.norvemex.mobileid.installer.util.Util;

/** The launcher's icon opens DefaultConfigurationActivtiy, which fetches the packs and routes on. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunRoutingJobTest {
    private Device device;

    @After
    public void tearDown() {
        device.shutdown();
    }

    private String text(int id) {
        // Fills the resource's format placeholder with Util.getCarrier(), so the contains checks
        // compare against the carrier-specific message rather than the raw template.
        return String.format(device.app.getString(id), Util.getCarrier());
    }

    private boolean installed(String packageName) {
        // A package counts as installed when Util.getPackageInfo returns anything non-null for it.
        return Util.getPackageInfo(packageName) != null;
    }

    @Test
    public void firstRunFetchesCoreThenDefaultPackAndRoutesToTerms() throws Exception {
        device = Device.boot();
        device.launch();
        // A single step is enough for the launched activity to show its in-progress state, before
        // the fetch completes.
        device.step();
        assertTrue(device.top() instanceof DefaultConfigurationActivtiy);
        assertTrue(device.texts().contains(text(R.string.set_up_mobile_id_msg_state_in_progress)));

        // device.screen() is the assertion message, so a timeout reports what was on screen
        // instead.
        assertTrue(device.screen(), device.runUntil(() -> device.texts().contains("Install complete")));
        // The core pack id is recorded as well as the default pack id, so both fetches finished.
        assertEquals("100", DownloadCPHelper.getCorePackId());
        assertEquals("101", DownloadCPHelper.getDefaultPackId());
        assertTrue(installed("com.example.packs.notes"));
        device.tap("OK");
        // Once the default pack is installed, a new launch opens TermsOfServices instead of
        // repeating the fetch.
        device.launch();
        device.step();
        assertTrue(device.top() instanceof TermsOfServices);
    }

    @Test
    public void unreachableServerShowsTheNetworkError() throws Exception {
        device = Device.boot();
        // The server is stopped before the first launch, so no pack id is ever recorded and the
        // core id stays null.
        device.server.stop();
        device.launch();
        assertTrue(device.runUntil(() -> device.top() instanceof MtsDialogActivity));
        assertTrue(device.texts().contains(text(R.string.title_nonetwork_default_pack)));
        assertNull(DownloadCPHelper.getCorePackId());
    }

    @Test
    public void failedDefaultPackDownloadOffersRetryAndCancel() throws Exception {
        device = Device.boot();
        device.launch();
        // Waiting for the core id first means the keep-alive change below breaks only the default
        // pack's download.
        assertTrue(device.runUntil(() -> DownloadCPHelper.getCorePackId() != null));
        // The server stops answering its keep-alive page: the default pack's download fails.
        ConfigItems.setValue("keepalivePage", "/gone.html");
        assertTrue(device.runUntil(() -> device.texts().contains(device.app.getString(R.string.dialog_title_sw_update))));
        device.tap("OK");
        // The failure is kept per pack: querying pack 101 gives FAILED_NETWORK.
        assertEquals("FAILED_NETWORK", DownloadCPHelper.queryDownloadStatus(device.app, "101"));
        // and the default-pack reminder is set to offer a retry
        AlarmManager am = (AlarmManager) device.app.getSystemService(Context.ALARM_SERVICE);
        // Matches any scheduled alarm whose saved PendingIntent targets MtsDefaultPackActivity.
        assertTrue(shadowOf(am).getScheduledAlarms().stream().anyMatch(a -> new ComponentName(device.app,
                MtsDefaultPackActivity.class).equals(shadowOf(a.operation).getSavedIntent().getComponent())));

        device.launch();
        device.step();
        assertTrue(device.texts().contains(text(R.string.set_up_mobile_id_msg_state_network_error)));
        device.tap("Cancel");
        // Cancel closes the screen without opening another, so no activity is left on top.
        assertNull(device.top());

        device.launch();
        device.step();
        ConnectivityManager cm = (ConnectivityManager) device.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is saved here so it can be put back after the offline Retry.
        NetworkInfo wifi = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // With no active network, Retry shows the network alert instead of starting a download.
        device.tap("Retry");
        assertTrue(device.texts().contains(device.app.getString(R.string.alert_network_error_msg_1)));
        device.tap(device.app.getString(R.string.alert_button_settings));
        shadowOf(cm).setActiveNetworkInfo(wifi);
        // The network and the keep-alive page are both restored, so the next Retry can download
        // and install the pack.
        ConfigItems.setValue("keepalivePage", "/keepalive.html");
        device.tap("Retry");
        assertTrue(device.screen(), device.runUntil(() -> device.texts().contains("Install complete")));
        assertTrue(installed("com.example.packs.notes"));
    }

    @Test
    public void downloadedDefaultPackWaitsForInstallOrNoThanks() throws Exception {
        ShadowBuild.setModel("test-optional-default-1"); // a model on which the default pack may be declined
        device = Device.boot();
        // The setup wizard has the default pack downloaded, not installed.
        device.app.sendBroadcast(new Intent("jp.norvemex.mobileid.ACTION_DOWNLOAD"));
        // The broadcast only downloads the pack; the test polls until pack 101 reports
        // READY_TO_INSTALL.
        assertTrue(device.runUntil(() -> "READY_TO_INSTALL".equals(DownloadCPHelper.queryDownloadStatus(device.app, "101"))));

        device.launch();
        device.step();
        assertTrue(device.texts().contains(text(R.string.set_up_mobile_id_msg_state_ready_to_install)));
        device.tap("No thanks");
        // No thanks closes the screen and leaves the pack uninstalled, yet the next launch still
        // offers Install.
        assertNull(device.top());
        assertFalse(installed("com.example.packs.notes"));

        device.launch();
        device.step();
        device.tap("Install");
        assertTrue(device.screen(), device.runUntil(() -> device.texts().contains("Install complete")));
        assertTrue(installed("com.example.packs.notes"));
    }
}
