package jp.norvemex.mobileid.installer.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowUsageStatsManager;

import jp.norvemex.mobileid.installer.Device;
import jp.norvemex.mobileid.installer.mts.MtsDownloadActivity;
import jp.norvemex.mobileid.installer.mts.MtsPackUpdateService;
import jp.norvemex.mobileid.installer.pack.model.ServicePackMts;
import jp.norvemex.mobileid.installer.util.DownloadCPHelper;
import jp.norvemex.mobileid.installer.util.Preferences;
import jp.norvemex.mobileid.jv.hubble.tasks.reportstatus.ReportStatusHelper;

/**
 * A download stopped by a network that intercepts the keep-alive page is retried by alarm (deferred to the
 * power connection while the app is in standby, as the report and update alarms are) until the keep-alive answers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EnterpriseRetryJobTest.Standby.class)
public class EnterpriseRetryJobTest {
    /** App standby as the device's usage stats service reports it (Robolectric's shadow has no such state). */
    @Implements(UsageStatsManager.class)
    public static class Standby extends ShadowUsageStatsManager {
        static volatile boolean inactive;

        @Implementation
        protected boolean isAppInactive(String packageName) {
            return inactive;
        }
    }

    static final String KEEP_ALIVE = "GET /keepalive.html";

    Device device;
    AlarmManager am;

    @Before
    public void setUp() throws Exception {
        Standby.inactive = false;
        device = Device.boot();
        am = (AlarmManager) device.app.getSystemService(Context.ALARM_SERVICE);
    }

    @After
    public void tearDown() {
        Standby.inactive = false;
        device.shutdown();
    }

    /** The user gets "Sunset Theme" on a network that answers the keep-alive page itself: "No network connection". */
    void downloadBehindInterceptingNetwork() {
        device.server.interceptKeepAlive(true);
        ServicePackMts sp = new ServicePackMts();
        sp.setId("202");
        device.app.startActivity(new Intent(device.app, MtsDownloadActivity.class).putExtra("sp", sp)
                .putExtra(MtsDownloadActivity.EXTRA_SKIP_TC, true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        assertTrue(device.runUntil(() -> retryAlarm() != null));
        assertEquals("FAILED_NETWORK", DownloadCPHelper.queryDownloadStatus(device.app, "202"));
    }

    ShadowAlarmManager.ScheduledAlarm alarmOf(Class<?> service) {
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            if (service.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName())) {
                return a;
            }
        }
        return null;
    }

    ShadowAlarmManager.ScheduledAlarm retryAlarm() {
        return alarmOf(MtsResumeDownloadEnterpriseConnectionService.class);
    }

    /** The alarm goes off: a one-shot alarm leaves the schedule and its intent is sent. */
    void fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
        am.cancel(alarm.operation);
        alarm.operation.send();
        device.step();
    }

    /** The retry service's keep-alive check has been answered: re-armed or given up. */
    void retried(long keepAlives, boolean rearmed) {
        assertTrue(device.runUntil(() -> count(KEEP_ALIVE) == keepAlives + 1));
        device.settle(200);
        assertEquals(rearmed, retryAlarm() != null);
    }

    long count(String request) {
        return device.server.requests().stream().filter(request::equals).count();
    }

    @Test
    public void retryDeferredInStandbyRunsOnPowerAndResumesTheDownloadOnceTheKeepAliveAnswers() throws Exception {
        // The details screen's Get marks the pack's report as a first install; the failure is reported.
        ReportStatusHelper.getInstance("202").setStateOnlyOnce(ReportStatusHelper.State.INITIAL_INSTALL);
        Standby.inactive = true;
        downloadBehindInterceptingNetwork();
        ShadowAlarmManager.ScheduledAlarm retry = retryAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, retry.type);
        assertEquals(SystemClock.elapsedRealtime() + 15 * 60 * 1000, retry.triggerAtTime, 1000);
        int reportsBefore = device.server.reports().size();

        // The alarms go off while the app is in standby: each job waits for the power connection.
        long keepAlives = count(KEEP_ALIVE);
        fire(retry);
        fire(alarmOf(ReportStatusConsumerService.class));
        fire(alarmOf(MtsPackUpdateService.class));
        device.settle(300);
        assertEquals(keepAlives, count(KEEP_ALIVE));
        assertEquals(reportsBefore, device.server.reports().size());
        assertTrue(Preferences.isRetryConnectVerifyByPowConnect() && Preferences.isSendReportByPowConnect()
                && Preferences.isPackUpdateByPowConnect());

        // Charging: out of standby, the deferred jobs run; the network still intercepts the keep-alive.
        Standby.inactive = false;
        device.app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        assertTrue(device.runUntil(() -> count(KEEP_ALIVE) > keepAlives && retryAlarm() != null
                && device.server.reports().size() > reportsBefore && !Preferences.isPackUpdateByPowConnect()));
        assertTrue(device.server.reports().get(reportsBefore).contains("\"pckId\":\"202\""));
        assertEquals("FAILED_NETWORK", DownloadCPHelper.queryDownloadStatus(device.app, "202"));

        device.server.interceptKeepAlive(false);
        long answered = count(KEEP_ALIVE);
        fire(retryAlarm());
        retried(answered, false);
        assertTrue(device.runUntil(() -> "READY_TO_INSTALL".equals(DownloadCPHelper.queryDownloadStatus(device.app, "202"))));
    }

    @Test
    public void keepAliveStillInterceptedGivesUpAfterTheConfiguredRetries() throws Exception {
        downloadBehindInterceptingNetwork();
        for (boolean rearmed : new boolean[] {true, true, false}) {
            long keepAlives = count(KEEP_ALIVE);
            fire(retryAlarm());
            retried(keepAlives, rearmed);
        }
        assertEquals("FAILED_NETWORK", DownloadCPHelper.queryDownloadStatus(device.app, "202"));
    }
}
