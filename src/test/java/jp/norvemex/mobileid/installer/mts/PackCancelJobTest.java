/*
 * Walks one path from the home screen: open pack 201's details, start a download the server holds
 * open, cancel it, then get and install the pack and reinstall it. After the cancel it checks that
 * the notification and the download row in the content provider are gone. After the reinstall it
 * checks the installed dialog, the wallpaper file and that exactly one provider row points at it.
 */
package jp.norvemex.mobileid.installer.mts;

import static jp.norvemex.mobileid.installer.mts.PackJobs.count;
import static jp.norvemex.mobileid.installer.mts.PackJobs.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.norvemex.mobileid.installer.ContentProvider;
import jp.norvemex.mobileid.installer.Device;
import jp.norvemex.mobileid.installer.PackSetup;

/** Cancel a download from the pack's details; reinstall an installed pack. */
@RunWith(RobolectricTestRunner.class)
public class PackCancelJobTest {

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
    public void cancelDownloadThenGetAndReinstall() throws Exception {
        NotificationManager nm = (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);
        PackJobs.openDetails(device, "10", "201");
        device.tap("Get");
        // Holding the file keeps the download running long enough to go back and cancel it;
        // passing null later releases the hold.
        device.server.holdFile("apps/mail.apk");
        PackJobs.agreeToTerms(device);
        until(device, "Downloading Office Tools…");
        // Back leaves the progress screen for the details, which now offer Cancel download.
        device.back();
        until(device, "Cancel download");
        // While the download runs, exactly one notification is posted.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());

        device.tap("Cancel download");
        until(device, "Get");
        device.server.holdFile(null);
        // Settle gives the cancelled download time to wind down once the file is released, so the
        // checks below see the final state.
        device.settle(500);
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
        assertEquals(0, count(device, ContentProvider.URI_DOWNLOADS, "packId=?", "201"));
        assertFalse(device.texts().contains("Install complete"));

        device.tap("Get");
        PackJobs.agreeToTerms(device);
        PackSetup.installed(device);

        device.tap("Reinstall");
        device.tap("Reinstall"); // the confirmation
        PackJobs.agreeToTerms(device);
        until(device, "Install complete");
        assertTrue(device.screen(), device.texts().contains("The pack is installed."));
        File wallpaper = new File(device.app.getFilesDir(), "wallpapers/20111_wallpaper.png");
        assertTrue(wallpaper.exists());
        // The reinstall must not duplicate the wallpaper's row: exactly one itemType 3 row for
        // pack 201 carries this path.
        assertEquals(1, count(device, ContentProvider.URI, "packId=? AND itemType=3 AND path=?", "201", wallpaper.getPath()));
    }
}
