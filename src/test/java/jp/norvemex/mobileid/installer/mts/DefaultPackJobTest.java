/*
 * Starts MtsDefaultService twice, first with EXTRA_DOWNLOAD_ONLY set and then without it, and
 * reads progress from the status broadcasts the app sent. The first run must reach download
 * success, leave pack 101 at READY_TO_INSTALL with the notes package absent, and post
 * notifications whose channels exist. The second run must reach install success, install the notes
 * package and record 101 as the default pack id.
 */
package jp.norvemex.mobileid.installer.mts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import jp.norvemex.mobileid.installer.Device;
import jp.norvemex.mobileid.installer.util.DownloadCPHelper;
import jp.norvemex.mobileid.installer.util.Util;

/** MtsDefaultService downloads the default pack, and installs it unless asked for the download only. */
@RunWith(RobolectricTestRunner.class)
public class DefaultPackJobTest {
    private Device device;

    @After
    public void tearDown() {
        device.shutdown();
    }

    /**
     * Collects every broadcast sent so far whose action carries the status prefix, trimmed after
     * the package prefix; an action ending in STATUS_DOWNLOAD_SUCCESS yields
     * "STATUS_DOWNLOAD_SUCCESS". The list covers both runs, so the second run's check also sees
     * the first run's statuses.
     */
    private List<String> statuses() {
        List<String> out = new ArrayList<>();
        for (Intent i : shadowOf(device.app).getBroadcastIntents()) {
            // The null check skips broadcasts sent without an action.
            if (i.getAction() != null && i.getAction().startsWith("jp.norvemex.mobileid.STATUS_")) {
                out.add(i.getAction().substring("jp.norvemex.mobileid.".length()));
            }
        }
        return out;
    }

    @Test
    public void defaultPackDownloadOnlyThenDownloadAndInstall() throws Exception {
        device = Device.boot();
        device.app.startService(new Intent(device.app, MtsDefaultService.class).putExtra(MtsDefaultService.EXTRA_DOWNLOAD_ONLY, true));
        assertTrue(device.runUntil(() -> statuses().contains("STATUS_DOWNLOAD_SUCCESS")));
        assertEquals("READY_TO_INSTALL", DownloadCPHelper.queryDownloadStatus(device.app, "101"));
        // The download-only run must not have installed anything, even though its download
        // succeeded.
        assertFalse(statuses().contains("STATUS_INSTALL_SUCCESS"));
        assertNull(Util.getPackageInfo("com.example.packs.notes"));
        NotificationManager nm = device.app.getSystemService(NotificationManager.class);
        assertFalse(shadowOf(nm).getAllNotifications().isEmpty());
        // Each posted notification must name a registered channel, or getNotificationChannel
        // returns null and the assertion fails.
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            assertNotNull(nm.getNotificationChannel(n.getChannelId()));
        }

        device.app.startService(new Intent(device.app, MtsDefaultService.class));
        assertTrue(device.runUntil(() -> statuses().contains("STATUS_INSTALL_SUCCESS")));
        assertNotNull(Util.getPackageInfo("com.example.packs.notes"));
        assertEquals("101", DownloadCPHelper.getDefaultPackId());
    }
}
