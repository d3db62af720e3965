/*
 * Exercises the reminder that prompts the user to install a default pack that is downloaded but
 * not yet installed. Each test boots a device, has the pack downloaded to READY_TO_INSTALL through
 * the download broadcast, then sends a setup-completed or launcher loading-complete broadcast. It
 * then inspects the AlarmManager alarms aimed at MtsDefaultPackActivity. Firing an alarm sends its
 * PendingIntent and waits for that activity, after which the tests tap its buttons and check the
 * alarm count, the stored No thanks count, notifications and the final install. The device model
 * decides between an optional pack, with a daily reminder and No thanks, and a forced one, with a
 * one-shot reminder and Install only.
 */
package jp.norvemex.mobileid.installer.mts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowBuild;

import java.util.ArrayList;
import java.util.List;

import jp.norvemex.mobileid.installer.Device;
import jp.norvemex.mobileid.installer.MobileIdHomeActivity;
import jp.norvemex.mobileid.installer.PackSetup;
import jp.norvemex.mobileid.installer.pack.model.ServicePack;
import jp.norvemex.mobileid.installer.service.DownloadServicebySDK;
import jp.norvemex.mobileid.installer.util.DownloadCPHelper;

/**
 * The default-pack reminder. The setup wizard has the default pack downloaded (not installed); its
 * "setup completed" (or the HTC launcher's "loading complete") sets the reminder alarm; the alarm opens
 * MtsDefaultPackActivity, which offers Install / No thanks (and Retry after a failed download).
 */
@RunWith(RobolectricTestRunner.class)
public class DefaultPackReminderJobTest {
    /**
     * Set through ShadowBuild in the tests that need an optional default pack; tests that leave
     * the model unset see the forced install.
     */
    static final String OPTIONAL_INSTALL_MODEL = "test-optional-default-1";

    Device device;

    @Before
    public void boot() throws Exception {
        device = Device.boot();
    }

    @After
    public void shutdown() {
        device.shutdown();
    }

    /** The setup wizard asks for the default pack's download alone. */
    ServicePack downloadDefaultPack() {
        device.app.sendBroadcast(new Intent("jp.norvemex.mobileid.ACTION_DOWNLOAD"));
        // Waits on the stored download status rather than on a broadcast; settle then lets
        // remaining work finish before the pack is read back.
        assertTrue(device.runUntil(() -> "READY_TO_INSTALL".equals(status())));
        device.settle(200);
        return DownloadCPHelper.getDownloadingDefaultPack(device.app);
    }

    /** The default pack's install ends with its "installed" dialog, which the user closes. */
    void installFinishes() {
        // An install counts as over only once its dialog is closed and MtsPackInstallerService
        // reports no run in progress.
        assertTrue(device.runUntil(() -> device.texts().contains("The pack is installed.")));
        device.tap("OK");
        assertFalse(MtsPackInstallerService.isInstallationRun());
        assertEquals("101", DownloadCPHelper.getDefaultPackId());
    }

    String status() {
        // Gives null while no default pack download is recorded, so runUntil on status() keeps
        // polling until one exists.
        ServicePack pack = DownloadCPHelper.getDownloadingDefaultPack(device.app);
        return pack == null ? null : pack.getStatus();
    }

    /**
     * Only alarms whose saved intent targets MtsDefaultPackActivity count, and each of them must
     * carry ACTION_ALARM; any other alarm is ignored.
     */
    List<ScheduledAlarm> reminders() {
        List<ScheduledAlarm> found = new ArrayList<>();
        for (ScheduledAlarm a : shadowOf((AlarmManager) device.app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            if (MtsDefaultPackActivity.class.getName().equals(i.getComponent().getClassName())) {
                assertEquals(MtsDefaultPackActivity.ACTION_ALARM, i.getAction());
                found.add(a);
            }
        }
        return found;
    }

    /**
     * Sends the alarm's PendingIntent directly instead of advancing the clock, then waits until
     * the activity is on top.
     */
    void fire(ScheduledAlarm alarm) throws Exception {
        alarm.operation.send();
        assertTrue(device.runUntil(() -> device.top() instanceof MtsDefaultPackActivity));
    }

    int noThanksCount() {
        // Reads the default shared preferences and treats a missing key as 0.
        return PreferenceManager.getDefaultSharedPreferences(device.app).getInt(MtsDefaultPackActivity.SP_DEFAULT_NO_THANKS_CNT, 0);
    }

    @Test
    public void setupCompletedRemindsDailyUntilInstalled() throws Exception {
        ShadowBuild.setModel(OPTIONAL_INSTALL_MODEL);
        downloadDefaultPack();
        // Downloading alone sets no reminder; only the completion broadcast below does.
        assertTrue(reminders().isEmpty());

        device.app.sendBroadcast(new Intent("jp.norvemex.android.ACTION_SETUP_COMPLETED"));
        device.step();
        assertEquals(1, reminders().size());
        // An optional pack repeats its reminder once a day.
        assertEquals(AlarmManager.INTERVAL_DAY, reminders().get(0).interval);

        fire(reminders().get(0));
        List<String> screen = device.texts();
        assertTrue(device.screen(), screen.contains("Tap Install to set up the MTS pack."));
        assertTrue(screen.contains("Install"));
        assertTrue(screen.contains("No thanks"));
        assertTrue(screen.contains("Remind me later"));

        // "Remind me later" ticked: No thanks is counted, and the daily reminder stays.
        device.tap("Remind me later");
        device.tap("No thanks");
        // No thanks closes the activity, leaving nothing on top.
        assertNull(device.top());
        assertEquals(1, noThanksCount());
        assertEquals(1, reminders().size());

        // The third launch by the alarm removes it.
        fire(reminders().get(0));
        // Back leaves the second launch unanswered, so it is the third launch that takes the alarm
        // away.
        device.back();
        fire(reminders().get(0));
        assertTrue(reminders().isEmpty());

        // Install is still offered on that third launch although its alarm is gone.
        device.tap("Install");
        installFinishes();
        assertTrue(reminders().isEmpty());
    }

    @Test
    public void noThanksWithoutTheBoxStopsReminding() throws Exception {
        ShadowBuild.setModel(OPTIONAL_INSTALL_MODEL);
        ServicePack pack = downloadDefaultPack();
        NotificationManager nm = (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The download notification's id comes from the pack id, so the same id finds it again
        // after No thanks.
        int downloadNotification = DownloadServicebySDK.getNotificationId(pack.getId());
        assertNotNull(shadowOf(nm).getNotification(downloadNotification));

        // The HTC launcher's signal sets the reminder as well, once.
        device.app.sendBroadcast(new Intent("com.htc.launcher.intent.LOADING_COMPLETE"));
        device.step();
        assertEquals(1, reminders().size());

        // Opened by that reminder; No thanks takes the default pack's notification away as well.
        fire(reminders().get(0));

        device.tap("No thanks");
        assertNull(shadowOf(nm).getNotification(downloadNotification));
        assertTrue(reminders().isEmpty());
        // One No thanks without the box leaves the stored count at 4, where each ticked tap in the
        // daily test added 1.
        assertEquals(4, noThanksCount());
        // Once No thanks has been chosen without the box, a further loading-complete broadcast
        // sets no alarm again.
        device.app.sendBroadcast(new Intent("com.htc.launcher.intent.LOADING_COMPLETE"));
        device.step();
        assertTrue(reminders().isEmpty());

        // Opened again from Home, it no longer offers the box.
        PackSetup.open(device, MobileIdHomeActivity.class);
        assertTrue(device.runUntil(() -> device.top() instanceof MtsDefaultPackActivity));
        assertTrue(device.texts().contains("No thanks"));
        assertFalse(device.texts().contains("Remind me later"));
    }

    @Test
    public void forcedInstallGetsOneReminderWithoutNoThanks() throws Exception {
        // This device's model is not among those whose default pack is optional.
        downloadDefaultPack();
        device.app.sendBroadcast(new Intent("jp.norvemex.android.ACTION_SETUP_COMPLETED"));
        device.step();
        assertEquals(1, reminders().size());
        // An interval of 0 marks a one-shot alarm that does not repeat.
        assertEquals(0, reminders().get(0).interval);

        fire(reminders().get(0));
        assertTrue(device.texts().contains("Install"));
        assertFalse(device.texts().contains("No thanks"));
    }

    @Test
    public void failedDownloadOffersRetry() throws Exception {
        ServicePack pack = downloadDefaultPack();
        // The download's network failure, as DownloadServicebySDK records it.
        DownloadCPHelper.updateDownloadStatus(device.app, "101", "FAILED_NETWORK");
        ConnectivityManager cm = (ConnectivityManager) device.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = cm.getActiveNetworkInfo();
        // Clearing the active network makes Retry see no connection; the saved network info
        // restores it later in the test.
        shadowOf(cm).setActiveNetworkInfo(null);

        // The one-shot reminder DownloadServicebySDK sets after a network failure of the default pack.
        MtsDefaultPackActivity.addAlarm(device.app, pack);
        // This alarm is the only one, so index 0 is it.
        fire(reminders().get(0));
        assertTrue(device.screen(), device.texts().contains("No network. The MTS pack could not be downloaded."));
        assertTrue(device.texts().contains("Retry"));
        assertTrue(device.texts().contains("Cancel"));

        device.tap("Retry");
        // Retry without a network leads to a screen offering Settings instead of a download.
        assertTrue(device.runUntil(() -> device.texts().contains("Settings")));
        device.tap("Settings");

        // A network failure is not retried on Cancel.
        device.tap("Cancel");
        device.settle(200);
        assertNull(device.top());
        // The status is still FAILED_NETWORK, so Cancel left this failure alone.
        assertEquals("FAILED_NETWORK", status());

        // With the network back, a fresh alarm and Retry download and install the pack through to
        // its installed dialog.
        shadowOf(cm).setActiveNetworkInfo(wifi);
        MtsDefaultPackActivity.addAlarm(device.app, pack);
        fire(reminders().get(0));
        device.tap("Retry");
        installFinishes();
    }

    @Test
    public void cancelRetriesAnotherFailureInTheBackground() throws Exception {
        ServicePack pack = downloadDefaultPack();
        // A server failure, unlike a network failure, is retried in the background on Cancel, so
        // the install still completes.
        DownloadCPHelper.updateDownloadStatus(device.app, "101", "FAILED_SERVER");
        MtsDefaultPackActivity.addAlarm(device.app, pack);
        fire(reminders().get(0));
        device.tap("Cancel");
        installFinishes();
    }
}
