/*
 * Sends ACTION_SET_WALLPAPER limited to the app's own package, as the platform's chooser would,
 * and checks how WallpaperChooser answers. With the setup wizard's default pack installed, the
 * gallery offers only files in files/wallpapers that have a same-named file under thumbs. Set
 * wallpaper then finishes with RESULT_OK and a changed system wallpaper id. With no pack
 * installed, the chooser closes at once with a toast.
 */
package jp.norvemex.mobileid.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.widget.Gallery;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;


/**
 * Choosing one of the installed packs' wallpapers, through the platform's "set wallpaper" chooser
 * intent that WallpaperChooser answers.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperChooserJobTest {
    Device device;

    @Before
    public void boot() throws Exception {
        device = Device.boot();
    }

    @After
    public void shutdown() {
        device.shutdown();
    }

    void chooseWallpaper() {
        // FLAG_ACTIVITY_NEW_TASK is required because the intent is started from the application
        // context rather than from an activity.
        device.app.startActivity(new Intent(Intent.ACTION_SET_WALLPAPER).setPackage(device.app.getPackageName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        device.step();
    }

    @Test
    public void packWallpapersWithThumbsAreOfferedAndSet() throws Exception {
        // The setup wizard has the default pack (a wallpaper and its thumbnail) installed.
        PackSetup.wizardInstall(device);
        File wallpapers = new File(device.app.getFilesDir(), "wallpapers");
        File packWallpaper = new File(wallpapers, "10105_wallpaper.png");
        // The wizard's pack leaves both the wallpaper and its thumbnail under the same file name.
        assertTrue(new File(wallpapers, "thumbs/" + packWallpaper.getName()).exists());
        // A wallpaper whose thumbnail is missing is not offered.
        try (FileOutputStream out = new FileOutputStream(new File(wallpapers, "unlisted.png"))) {
            // unlisted.png is a byte copy of the pack wallpaper with no thumbs counterpart, so a
            // gallery count of 1 shows it was skipped.
            out.write(Files.readAllBytes(packWallpaper.toPath()));
        }

        WallpaperManager wm = WallpaperManager.getInstance(device.app);
        // The id is taken before the choice, so the later comparison passes only if Set wallpaper
        // changed it.
        int before = wm.getWallpaperId(WallpaperManager.FLAG_SYSTEM);
        chooseWallpaper();
        WallpaperChooser chooser = (WallpaperChooser) device.top();
        assertEquals(1, ((Gallery) chooser.findViewById(R.id.gallery)).getAdapter().getCount());

        device.tap("Set wallpaper");
        // The chooser has finished, yet its shadow still holds the result code it set.
        assertNull(device.top());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        assertTrue(wm.getWallpaperId(WallpaperManager.FLAG_SYSTEM) > before);
    }

    @Test
    public void withoutPackWallpapersTheChooserCloses() {
        // No wizardInstall here, so no pack wallpapers exist when the intent is sent.
        chooseWallpaper();
        assertNull(device.top());
        // The chooser closes without showing a gallery, and the latest toast explains why.
        assertEquals("No wallpapers available", ShadowToast.getTextOfLatestToast());
    }
}
