/*
 * Installs the Office Tools pack (id 201) from its details page, then removes it, whole or in
 * part, through the installed packs list and the uninstall screen. It then checks each place the
 * content reached: deleted packages, provider rows, favorites, bookmarks, media, the launcher
 * desktop and the active pack. Each test starts from PackJobs.atHome and shuts the Device down
 * afterwards.
 */
package jp.norvemex.mobileid.installer;

import static jp.norvemex.mobileid.installer.mts.PackJobs.count;
import static jp.norvemex.mobileid.installer.mts.PackJobs.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import jp.norvemex.mobileid.installer.launcher.IDLauncherFacadeFactory;
import jp.norvemex.mobileid.installer.launcher.model.DesktopItem;
import jp.norvemex.mobileid.installer.mts.PackJobs;
import jp.norvemex.mobileid.installer.service.ServiceUninstaller;
import jp.norvemex.mobileid.installer.util.BookmarkUtil;
import jp.norvemex.mobileid.installer.util.DownloadCPHelper;
import jp.norvemex.mobileid.installer.util.Util;

/** A pack, or some of its items, removed from the installed packs list. */
@RunWith(RobolectricTestRunner.class)
public class PackUninstallJobTest {

    Device device;

    @Before
    public void start() throws Exception {
        device = PackJobs.atHome();
    }

    @After
    public void stop() {
        device.shutdown();
    }

    /** Installs Office Tools through its details, then opens the installed packs list. */
    private void installThenManage() {
        // Category "10", pack "201". The terms step follows Get, and installed waits for the
        // install to end and the installer service to stop.
        PackJobs.openDetails(device, "10", "201");
        device.tap("Get");
        PackJobs.agreeToTerms(device);
        PackSetup.installed(device);
        device.app.startActivity(new Intent(device.app, ManagePacksActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // "Remove content" on screen shows the list has loaded.
        until(device, "Remove content");
    }

    /**
     * Titles of the launcher's top-level desktop items, read from the facade on each call so the
     * state after removal is seen.
     */
    private List<String> desktop() {
        List<String> titles = new ArrayList<>();
        for (DesktopItem item : IDLauncherFacadeFactory.getFacadeInstance().getDesktop().getDesktopItems()) {
            titles.add(item.getTitle());
        }
        return titles;
    }

    @Test
    public void removingThePackDeletesItsContentAndMakesAnotherActive() {
        installThenManage();
        assertTrue(desktop().contains("Mail"));
        // Another pack's app, whose name begins with Mail's, keeps its favorite.
        String mailer = "com.example.packs.mailer";
        ContentValues favorite = new ContentValues();
        favorite.put("title", "Mailer");
        favorite.put("packId", "101");
        favorite.put("intent", new Intent(Intent.ACTION_MAIN).setClassName(mailer, mailer + ".Main").toUri(0));
        device.app.getContentResolver().insert(ContentProvider.URI_INSTALLER_FAVORITES, favorite);

        // Each ACTION_REMOVED_APP broadcast adds its percent, or -1 when the extra is missing.
        List<Integer> progress = new ArrayList<>();
        device.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progress.add(intent.getIntExtra(ServiceUninstaller.EXTRA_PERCENT_FINISHED, -1));
            }
        }, new IntentFilter(ServiceUninstaller.ACTION_REMOVED_APP), Context.RECEIVER_NOT_EXPORTED);
        device.tap("Office Tools");
        // Tapping the pack selects its items; waiting for the count makes sure the selection is
        // made before Remove is tapped.
        until(device, "1 of 1 selected");
        device.tap("Remove");
        until(device, "The selected items will be removed from this device.");
        device.tap("Remove");
        // runUntil returns true once the list is back without Office Tools, so listed is true only
        // on timeout, and the failure message is then the screen's content.
        boolean listed = !device.runUntil(() -> device.top() instanceof ManagePacksActivity
                && !device.texts().contains("Office Tools"));
        assertFalse(device.screen(), listed);

        assertTrue(shadowOf(device.app.getPackageManager()).getDeletedPackages().contains("com.example.packs.mail"));
        assertNull(Util.getPackageInfo("com.example.packs.mail"));
        assertEquals(0, count(device, ContentProvider.URI, "packId=?", "201"));
        assertEquals(0, count(device, ContentProvider.URI_PACKS, "id=?", "201"));
        assertEquals(1, count(device, ContentProvider.URI_INSTALLER_FAVORITES, "title=?", "Mailer"));
        assertEquals(0, count(device, BookmarkUtil.getBookmarksUri(), "url=?", "https://portal.example.com/"));
        assertFalse(desktop().contains("Mail"));
        assertTrue(desktop().contains("Notes"));
        // With Office Tools gone, the Starter pack (101) is the active pack again, and its Notes
        // item stays on the desktop.
        assertEquals("101", DownloadCPHelper.getActivePackInfo(device.app).id);
        // One app was removed, so exactly one progress broadcast arrives, and its percent is above
        // zero.
        assertEquals(1, progress.size());
        assertTrue(progress.toString(), progress.get(0) > 0);
    }

    /** The user keeps a bookmark: it stays, though a cancelled confirmation brought the list back in between. */
    @Test
    @Config(qualifiers = "h800dp") // the list shows all its categories
    public void keptItemStaysAndTheRestGoes() {
        installThenManage();
        // The install put the pack's chime into the media store; its count falling to 0 below
        // shows the items not kept were removed.
        assertEquals(1, count(device, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "title=?", "Office Chime"));

        device.tap("Office Tools");
        until(device, "Bookmarks");
        device.tap("Bookmarks");
        device.tap("Example News");
        until(device, "1 of 2 selected");
        device.tap("Remove");
        device.tap("Cancel");
        // Cancel returns to the list. After 300 ms of settling the count must still read 1 of 2,
        // so the cancelled confirmation kept the choice.
        until(device, "Example News");
        device.settle(300);
        assertTrue(device.screen(), device.texts().contains("1 of 2 selected"));
        // The first Remove opens the confirmation, and the second confirms it.
        device.tap("Remove");
        device.tap("Remove");
        boolean back = device.runUntil(() -> device.top() instanceof ManagePacksActivity);
        assertTrue(device.screen(), back);

        assertTrue(shadowOf(device.app.getPackageManager()).getDeletedPackages().contains("com.example.packs.mail"));
        // The pack's rows of the listed item types are gone, while its kept bookmark row and its
        // pack entry stay, since part of the pack remains.
        assertEquals(0, count(device, ContentProvider.URI, "packId=? AND itemType IN (0, 1, 3)", "201"));
        assertEquals(0, count(device, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "title=?", "Office Chime"));
        assertEquals(1, count(device, ContentProvider.URI, "packId=? AND itemType=6 AND title=?", "201", "Example News"));
        assertEquals(1, count(device, ContentProvider.URI_PACKS, "id=?", "201"));
    }
}
