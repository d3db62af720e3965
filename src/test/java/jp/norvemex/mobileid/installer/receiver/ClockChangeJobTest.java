/*
 * Finds each alarm in the shadow AlarmManager by the class of the service it starts. A
 * time-changed broadcast right after boot must leave the pack-update and report alarms where they
 * were. Both times are then stored 30 days ahead and rescheduled, so the alarms sit at exactly
 * those times. The next time-changed broadcast must move both alarms back into range and store the
 * new times in Preferences.
 */
package jp.norvemex.mobileid.installer.receiver;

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

import jp.norvemex.mobileid.installer.Device;
import jp.norvemex.mobileid.installer.mts.MtsPackUpdateService;
import jp.norvemex.mobileid.installer.service.ReportStatusConsumerService;
import jp.norvemex.mobileid.installer.util.AlarmUtil;
import jp.norvemex.mobileid.installer.util.Preferences;

/** After the clock is set, update and report alarms left too far ahead are set again. */
@RunWith(RobolectricTestRunner.class)
public class ClockChangeJobTest {
    /**
     * 24*60*60 = 86400 is computed as int and then multiplied by 1000L, giving 86,400,000 ms as a
     * long.
     */
    static final long DAY = 24 * 60 * 60 * 1000L;

    Device device;
    AlarmManager am;

    @Before
    public void setUp() throws Exception {
        device = Device.boot();
        am = (AlarmManager) device.app.getSystemService(Context.ALARM_SERVICE);
    }

    @After
    public void tearDown() {
        device.shutdown();
    }

    /**
     * Returns the trigger time of the first alarm whose saved intent targets the given service
     * class, or 0 when none does, so a missing alarm shows as 0 in the comparisons.
     */
    long alarmOf(Class<?> service) {
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            if (service.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName())) {
                return a.triggerAtTime;
            }
        }
        return 0;
    }

    void clockSet() {
        device.app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        // The broadcast is handled only when the device steps, so alarms are read after that.
        device.step();
    }

    @Test
    public void alarmsTooFarAheadAreResetAndNearOnesKept() {
        // One step after boot lets the boot-time alarms get scheduled before they are read.
        device.step();
        long update = alarmOf(MtsPackUpdateService.class);
        long report = alarmOf(ReportStatusConsumerService.class);
        clockSet();
        assertEquals(update, alarmOf(MtsPackUpdateService.class));
        assertEquals(report, alarmOf(ReportStatusConsumerService.class));

        // The alarms were set while the clock ran 30 days ahead; now it is put back.
        long now = System.currentTimeMillis();
        // With now + 30 * DAY = now + 2,592,000,000 ms stored first, the rescheduling calls place
        // both alarms exactly there, as the next two assertions check.
        Preferences.setNextPackUpdateTime(now + 30 * DAY);
        AlarmUtil.setUpdatePackSingle(device.app, AlarmUtil.REQUEST_ID_PACK_UPDATE, false);
        Preferences.setNextSendReportTime(now + 30 * DAY);
        ReportStatusConsumerService.setupAlarm(device.app, false);
        assertEquals(now + 30 * DAY, alarmOf(MtsPackUpdateService.class));
        assertEquals(now + 30 * DAY, alarmOf(ReportStatusConsumerService.class));

        clockSet();
        // Update: next start hour + window + 1 day interval, at most 2 days; report: within a day.
        update = alarmOf(MtsPackUpdateService.class);
        report = alarmOf(ReportStatusConsumerService.class);
        assertTrue(update > now && update <= now + 2 * DAY);
        assertTrue(report <= now + DAY);
        // The stored next times must follow the moved alarms; otherwise a later reschedule would
        // put them back 30 days ahead.
        assertEquals(update, (long) Preferences.getNextPackUpdateTime());
        assertEquals(report, (long) Preferences.getNextSendReportTime());
    }
}
