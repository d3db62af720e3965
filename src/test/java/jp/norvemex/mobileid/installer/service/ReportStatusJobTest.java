/*
 * Runs the setup wizard's download and install broadcasts for pack 101 and checks the install
 * statuses that ReportStatusConsumerService posts to the stub server. When the server is up,
 * reports for packs 100 and 101 with statusCode 100 arrive and no status file remains. When the
 * server is stopped before the install, the statuses wait as ready files; the test backdates them,
 * starts a new stub server on the same port, fires the consumer's scheduled alarm and expects one
 * report per file and no file left. A restarted server is held in a field so tearDown can stop it.
 */
package jp.norvemex.mobileid.installer.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.util.List;

import jp.norvemex.mobileid.installer.Device;
import jp.norvemex.mobileid.installer.util.DownloadCPHelper;
import jp.norvemex.mobileid.installer.util.Preferences;
import stub.mts.MtsServer;

/** The statuses stored after installs are posted to the server and their files deleted, by the alarm if need be. */
@RunWith(RobolectricTestRunner.class)
public class ReportStatusJobTest {
    Device device;
    MtsServer restarted;

    @Before
    public void setUp() throws Exception {
        device = Device.boot();
    }

    @After
    public void tearDown() {
        device.shutdown();
        if (restarted != null) {
            restarted.stop();
        }
    }

    /** Stored status files: s<id>.r1 ready to send, .p1 while being sent, .t1 while being written. */
    String[] storedStatuses(String states) {
        // The states string is a character class; "pt" gives s\d+\.[pt]1, which matches s12.p1 and
        // s12.t1 but not s12.r1.
        return device.app.getFilesDir().list((dir, name) -> name.matches("s\\d+\\.[" + states + "]1"));
    }

    void wizard(String action) {
        device.app.sendBroadcast(new Intent("jp.norvemex.mobileid." + action));
    }

    @Test
    public void statusesOfAnInstallArePostedAndDeleted() {
        wizard("ACTION_DOWNLOAD");
        assertTrue(device.runUntil(() -> "READY_TO_INSTALL".equals(DownloadCPHelper.queryDownloadStatus(device.app, "101"))));
        wizard("ACTION_INSTALL");
        assertTrue(device.runUntil(() -> device.server.reports().stream().anyMatch(r -> r.contains("\"pckId\":\"101\""))));
        device.settle(300);
        List<String> reports = device.server.reports();
        assertTrue(reports.toString(), reports.stream().anyMatch(r -> r.contains("\"type\":\"PCK\",\"pckId\":\"100\"")
                && r.contains("\"statusCode\":100")));
        assertTrue(reports.toString(), reports.stream().anyMatch(r -> r.contains("\"type\":\"PCK\",\"pckId\":\"101\"")
                && r.contains("\"statusCode\":100")));
        // "rpt" covers all three states, so no status file remains in any of them.
        assertEquals(0, storedStatuses("rpt").length);
    }

    @Test
    public void statusesKeptWhileTheServerIsDownGoWithTheDailyAlarm() throws Exception {
        wizard("ACTION_DOWNLOAD");
        assertTrue(device.runUntil(() -> "READY_TO_INSTALL".equals(DownloadCPHelper.queryDownloadStatus(device.app, "101"))));
        device.settle(300);
        // The greedy .*: strips everything up to the last colon, so a base URL ending in :8080
        // gives port 8080.
        int port = Integer.parseInt(device.server.baseUrl().replaceAll(".*:", ""));
        device.server.stop();
        wizard("ACTION_INSTALL");
        // The install's report fails to go and waits as a ready file.
        assertTrue(device.runUntil(() -> Preferences.wasDefaultPackInstalled()
                && device.service(ReportStatusConsumerService.class) == null
                && storedStatuses("r").length > 0 && storedStatuses("pt").length == 0));
        // Each ready file is expected to reach the restarted server as one report, so this count
        // is what it must receive.
        int stored = storedStatuses("r").length;
        assertTrue(stored > 1);
        // Files saved within one tick of the file system's clock carry the same time.
        long saved = System.currentTimeMillis() / 1000 * 1000 - 1000;
        for (String name : storedStatuses("r")) {
            new File(device.app.getFilesDir(), name).setLastModified(saved);
        }

        // Same port and stub data, so the app's server address still reaches the new server.
        restarted = MtsServer.start(port, new File("stubs/mts-server/data"));
        AlarmManager am = (AlarmManager) device.app.getSystemService(Context.ALARM_SERVICE);
        // Sends every scheduled alarm aimed at ReportStatusConsumerService at once, without
        // waiting for its trigger time.
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            if (shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(ReportStatusConsumerService.class.getName())) {
                a.operation.send();
            }
        }
        // Exactly one report per stored file, counted on the new server only.
        assertTrue(device.runUntil(() -> restarted.reports().size() == stored));
        device.settle(300);
        assertTrue(restarted.reports().toString().contains("\"pckId\":\"101\""));
        assertEquals(0, storedStatuses("rpt").length);
    }
}
