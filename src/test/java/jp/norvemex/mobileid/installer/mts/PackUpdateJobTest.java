/*
 * Installs pack 201 on a device whose automatic update checks were turned on at Home, then raises
 * the pack's version on the server. The test fires the scheduled update-check alarm directly,
 * opens the notification it posts, and runs the update through the terms to Install complete. It
 * then checks the new version row, a wallpaper file the new version brings, and the server report
 * with status 120.
 */
package jp.norvemex.mobileid.installer.mts;

import static jp.norvemex.mobileid.installer.mts.PackJobs.count;
import static jp.norvemex.mobileid.installer.mts.PackJobs.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import jp.norvemex.mobileid.installer.ContentProvider;
import jp.norvemex.mobileid.installer.Device;
import jp.norvemex.mobileid.installer.PackSetup;

/** The update check finds a newer version on the server; its notification leads to the update, which installs the pack again. */
@RunWith(RobolectricTestRunner.class)
public class PackUpdateJobTest {

    Device device;

    @Before
    public void start() throws Exception {
        // Answering OK to Home's question turns the automatic checks on, which is what schedules
        // the alarm this test looks for.
        device = PackJobs.atHome("OK");
    }

    @After
    public void stop() {
        device.shutdown();
    }

    @Test
    public void alarmCheckNotifiesAndTheUpdateInstallsTheNewVersion() throws Exception {
        PackJobs.openDetails(device, "10", "201");
        device.tap("Get");
        PackJobs.agreeToTerms(device);
        PackSetup.installed(device);
        // The server now offers 1.1, so the check has a newer version to find.
        device.server.setPackVersion("201", "1.1");

        AlarmManager alarms = (AlarmManager) device.app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm check = null;
        // Scans every scheduled alarm and keeps the one whose saved intent targets
        // MtsPackUpdateService. Alarms without an operation or without a component are skipped,
        // and if several match, the last one is kept.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (alarm.operation != null && shadowOf(alarm.operation).getSavedIntent().getComponent() != null
                    && MtsPackUpdateService.class.getName().equals(
                            shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                check = alarm;
            }
        }
        assertNotNull(check);
        // Sending the alarm's PendingIntent runs the check at once instead of waiting for the
        // alarm time.
        check.operation.send();
        NotificationManager nm = (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(device.runUntil(() -> !shadowOf(nm).getAllNotifications().isEmpty()));
        // The first posted notification is taken as the update notice; its title must begin with
        // the pack's title.
        Notification update = shadowOf(nm).getAllNotifications().get(0);
        assertTrue(String.valueOf(shadowOf(update).getContentTitle()).startsWith("Office Tools"));

        update.contentIntent.send();
        until(device, "Update");
        device.tap("Update");
        PackJobs.agreeToTerms(device);
        until(device, "Install complete");

        // Exactly one row for pack 201 has verName 1.1, so the update leaves one row with the new
        // version rather than adding another.
        assertEquals(1, count(device, ContentProvider.URI_PACKS, "id=? AND verName=?", "201", "1.1"));
        assertTrue(new File(device.app.getFilesDir(), "wallpapers/20111_wallpaper.png").exists());
        // Waits for a status-120 report, then requires one report with exactly these fields: pack
        // 201, a null content id and version 1.1.
        device.runUntil(() -> device.server.reports().stream().anyMatch(r -> r.contains("\"statusCode\":120")));
        assertTrue(device.server.reports().toString(), device.server.reports().stream()
                .anyMatch(r -> r.contains("\"type\":\"PCK\",\"pckId\":\"201\",\"cntId\":null,\"ver\":\"1.1\",\"statusCode\":120")));
    }
}
