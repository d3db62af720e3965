/*
 * Installs pack 202 from its details and accepts the offer to use the pack's wallpaper and sounds.
 * The wallpaper bitmap and default ringtone are read before OK, so the test can show that OK
 * replaced the wallpaper and set the ringtone. It also checks that the same sound became the
 * notification sound and that the alarm sound stayed unset.
 */
package jp.norvemex.mobileid.installer.mts;

import static jp.norvemex.mobileid.installer.mts.PackJobs.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.norvemex.mobileid.installer.Device;

/** The content-overlay pack's install offers its defaults; OK sets the wallpaper and sounds. */
@RunWith(RobolectricTestRunner.class)
public class PackDefaultsJobTest {

    Device device;

    @Before
    public void start() throws Exception {
        device = PackJobs.atHome();
    }

    @After
    public void stop() {
        device.shutdown();
    }

    @Test
    public void okSetsThePackWallpaperAndSounds() {
        PackJobs.openDetails(device, "11", "202");
        device.tap("Get");
        PackJobs.agreeToTerms(device);
        until(device, "Use the pack's wallpaper and sounds?");
        WallpaperManager wallpapers = WallpaperManager.getInstance(device.app);
        // Captured before OK so that a different object afterwards shows the wallpaper was
        // replaced; assertNotSame compares references, not pixels.
        Bitmap starter = shadowOf(wallpapers).getBitmap(WallpaperManager.FLAG_SYSTEM); // the default pack's
        // No ringtone is set yet, so a non-null one after OK must come from the pack.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(device.app, RingtoneManager.TYPE_RINGTONE));

        device.tap("OK");

        assertNotSame(starter, shadowOf(wallpapers).getBitmap(WallpaperManager.FLAG_SYSTEM));
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(device.app, RingtoneManager.TYPE_RINGTONE);
        assertNotNull(ringtone);
        // The notification sound must be the very URI set as the ringtone.
        assertEquals(ringtone, RingtoneManager.getActualDefaultRingtoneUri(device.app, RingtoneManager.TYPE_NOTIFICATION));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(device.app, RingtoneManager.TYPE_ALARM));
    }
}
