/*
 * Checks that after a wallpaper-changed broadcast, WallpaperCaptureService saves the current
 * wallpaper as wp-<pack id>.png in the files dir, but only once a pack is active. The test first
 * broadcasts with no pack installed and expects no file. It then runs the setup wizard's download
 * and install of default pack 101, sets a 40x30 bitmap and expects wp-101.png decoded at width 40.
 * The Wallpapers shadow turns the bitmap stored for FLAG_SYSTEM back into a drawable, so the
 * service can read what setBitmap stored.
 */
package jp.norvemex.mobileid.installer.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWallpaperManager;

import java.io.File;

import jp.norvemex.mobileid.installer.Device;
import jp.norvemex.mobileid.installer.service.WallpaperCaptureService;
import jp.norvemex.mobileid.installer.util.Preferences;

/** When the wallpaper changes, the new one is saved for the active pack. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WallpaperCaptureJobTest.Wallpapers.class)
public class WallpaperCaptureJobTest {
    /** The device's wallpaper service hands out the wallpaper set last (Robolectric's shadow only stores it). */
    @Implements(WallpaperManager.class)
    public static class Wallpapers extends ShadowWallpaperManager {
        @Implementation
        protected Drawable getDrawable() {
            // Before any setBitmap there is no stored bitmap, and getDrawable returns null instead
            // of wrapping one.
            Bitmap current = getBitmap(WallpaperManager.FLAG_SYSTEM);
            return current == null ? null : new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), current);
        }
    }

    Device device;

    @Before
    public void setUp() throws Exception {
        device = Device.boot();
    }

    @After
    public void tearDown() {
        device.shutdown();
    }

    /**
     * Only delivers the broadcast; each caller waits for the service to finish with its own
     * condition.
     */
    void wallpaperChanged() {
        device.app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        device.step();
    }

    @Test
    public void newWallpaperIsSavedForTheActivePack() throws Exception {
        // The file name carries the active pack's id, 101 after the default install.
        File saved = new File(device.app.getFilesDir(), "wp-101.png");
        // No pack active yet: nothing to save.
        wallpaperChanged();
        assertTrue(device.runUntil(() -> device.service(WallpaperCaptureService.class) == null));
        assertFalse(saved.exists());

        // Reuses the setup wizard's download step, then the install broadcast makes 101 the active
        // pack.
        SetupWizardJobTest.wizardDownload(device);
        device.app.sendBroadcast(new Intent("jp.norvemex.mobileid.ACTION_INSTALL"));
        assertTrue(device.runUntil(Preferences::wasDefaultPackInstalled));
        // Lets work left from the install run out before the wallpaper is changed.
        device.settle(300);

        // A distinct 40 px width lets the decoded file be matched to this bitmap.
        Bitmap chosen = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        chosen.eraseColor(Color.BLUE);
        WallpaperManager.getInstance(device.app).setBitmap(chosen);
        wallpaperChanged();
        assertTrue(device.runUntil(() -> saved.exists() && device.service(WallpaperCaptureService.class) == null));
        Bitmap png = BitmapFactory.decodeFile(saved.getPath());
        assertNotNull(png);
        assertEquals(40, png.getWidth());
    }
}
