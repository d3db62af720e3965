/*
 * Starts the updater's configuration screen explicitly in a new task on a booted device and
 * expects no screen on top after one step, so the activity has finished at once; the device is
 * shut down whether or not the checks pass.
 */
package jp.norvemex.mobileid.updater;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.norvemex.mobileid.installer.Device;

/** The updater's configuration screen, declared in the manifest, closes as soon as it opens. */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationJobTest {
    @Test
    public void configurationScreenFinishesAtOnce() throws Exception {
        Device device = Device.boot();
        try {
            ComponentName screen = new ComponentName(device.app, ConfigurationActivity.class);
            // getActivityInfo throws NameNotFoundException for an undeclared component, so a
            // missing manifest entry fails the test here.
            device.app.getPackageManager().getActivityInfo(screen, 0); // declared in the manifest
            device.app.startActivity(new Intent().setComponent(screen).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            assertTrue(device.step());
            assertNull(device.top());
        } finally {
            // Runs even when an assertion fails, so the booted device is always released.
            device.shutdown();
        }
    }
}
