/*
 * Checks what the application's start leaves behind on a freshly booted device. That covers the
 * logger tag, a value from the default config asset, the Home component being enabled, two
 * scheduled alarms and a started service. Every check reads state left on the device, which
 * tearDown shuts down after each test.
 */
package jp.norvemex.mobileid.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.HashMap;
import java.util.Map;

import jp.norvemex.mobileid.installer.mts.MtsPackUpdateService;
import jp.norvemex.mobileid.installer.service.ReportStatusConsumerService;
import jp.norvemex.mobileid.installer.util.ConfigItems;
import jp.norvemex.mobileid.logging.Logger;

/** The process start, WInstallerApp.onCreate (run by Robolectric before the test). */
@RunWith(RobolectricTestRunner.class)
public class AppStartJobTest {
    private Device device;

    @After
    public void tearDown() {
        device.shutdown();
    }

    @Test
    public void processStartSetsUpLoggerConfigAlarmsAndReports() throws Exception {
        device = Device.boot();
        assertEquals(device.app.getString(R.string.logger_tag), Logger.getTag());
        assertEquals("server-up", ConfigItems.getValue("keepAliveResponse")); // assets/default_config.json
        // The component name is the application id followed by .MobileIdHome.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, device.app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(device.app, BuildConfig.APPLICATION_ID + ".MobileIdHome")));

        // The pack-update and report alarms, as PendingIntents the platform accepts on the target SDK.
        Map<String, PendingIntent> alarms = new HashMap<>();
        // The map is keyed by the class name of each alarm's target service, so a later alarm for
        // the same service replaces an earlier one.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) device.app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            alarms.put(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName(), alarm.operation);
        }
        for (Class<?> service : new Class<?>[] {MtsPackUpdateService.class, ReportStatusConsumerService.class}) {
            assertTrue(service.getSimpleName(), alarms.containsKey(service.getName()));
            // Each of the two services must have an alarm, and its PendingIntent must be
            // immutable.
            assertTrue(service.getSimpleName(), shadowOf(alarms.get(service.getName())).isImmutable());
        }
        // peekNextStartedService returns the oldest started-service intent without removing it.
        // The first service started must therefore be ReportStatusConsumerService.
        assertEquals(ReportStatusConsumerService.class.getName(),
                shadowOf(device.app).peekNextStartedService().getComponent().getClassName());
    }
}
