/*
 * End-to-end tests of getting a pack on a device already past its first start, set up by
 * PackJobs.atHome. The first test goes from the details through the terms, the download and the
 * install, then checks what the install wrote: the installed app, provider rows, desktop items,
 * bookmark, preferred activity, edge panel rows, the server's status report and a content-only
 * pack's settings file. The error tests use getWhile to inject one fault after the terms page has
 * loaded and before Agree, then check the dialog and code that each fault reaches. Network,
 * storage and config changes persist across the steps of a test, so each one is undone before the
 * next attempt whenever it would stop that attempt.
 */
package jp.norvemex.mobileid.installer.mts;

import static jp.norvemex.mobileid.installer.mts.PackJobs.count;
import static jp.norvemex.mobileid.installer.mts.PackJobs.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import jp.norvemex.mobileid.installer.ContentProvider;
import jp.norvemex.mobileid.installer.Device;
import jp.norvemex.mobileid.installer.PackSetup;
import jp.norvemex.mobileid.installer.launcher.IDLauncherFacadeFactory;
import jp.norvemex.mobileid.installer.launcher.model.DesktopItem;
import jp.norvemex.mobileid.installer.util.BookmarkUtil;
import jp.norvemex.mobileid.installer.util.ConfigItems;

/** Download and install a pack, with the edge panel and business home screen content that the install sends. */
@RunWith(RobolectricTestRunner.class)
public class PackInstallJobTest {

    /**
     * Content URI of the edge panel's favorite-apps list, queried to count the entries the install
     * sent there.
     */
    static final Uri EDGE_PANEL = Uri.parse("content://com.sec.android.operatorpanel.id/FavoriteApps");

    Device device;

    @Before
    public void start() throws Exception {
        // The returned device has answered Cancel to Home's auto-update question.
        device = PackJobs.atHome();
    }

    @After
    public void stop() {
        device.shutdown();
    }

    /** Get → T&C (terms shown, app permissions reviewed, agreed) → download → install → finished dialog. */
    @Test
    public void getInstallsThePackAndItsContent() throws Exception {
        PackJobs.openDetails(device, "10", "201");
        device.tap("Get");
        until(device, "Show the terms and conditions");
        device.tap("Show the terms and conditions");
        device.tap("Show the app permissions");
        // The permissions text shows only after "Show the app permissions" has been tapped, so the
        // terms are agreed with that list on screen.
        until(device, "read your contacts");
        device.tap("Agree");
        until(device, "Install complete");
        assertTrue(device.screen(), device.texts().contains("Office Tools"));

        assertEquals("com.example.packs.mail",
                device.app.getPackageManager().getPackageInfo("com.example.packs.mail", 0).packageName);
        // The install records the app as an itemType 0 row for pack 201 in the app's provider,
        // next to the pack's own row in URI_PACKS.
        assertEquals(1, count(device, ContentProvider.URI, "packId=? AND itemType=0 AND package=?", "201",
                "com.example.packs.mail"));
        assertEquals(1, count(device, ContentProvider.URI_PACKS, "id=?", "201"));
        List<String> desktop = new ArrayList<>();
        for (DesktopItem item : IDLauncherFacadeFactory.getFacadeInstance().getDesktop().getDesktopItems()) {
            desktop.add(item.getTitle());
        }
        // containsAll is used rather than equality because the desktop may hold items from other
        // packs.
        assertTrue(desktop.toString(), desktop.containsAll(List.of("Mail", "Office Portal", "Work")));
        assertEquals(1, count(device, BookmarkUtil.getBookmarksUri(), "title=? AND url=?", "Office Portal",
                "https://portal.example.com/"));
        List<IntentFilter> filters = new ArrayList<>();
        List<ComponentName> activities = new ArrayList<>();
        // The install makes the mail app a preferred activity, and the first filter's first action
        // must be SENDTO.
        device.app.getPackageManager().getPreferredActivities(filters, activities, "com.example.packs.mail");
        assertEquals("android.intent.action.SENDTO", filters.get(0).getAction(0));
        // The edge panel must hold two rows for the Mail app and one for the Work item.
        assertEquals(2, count(device, EDGE_PANEL, "packagename=? AND title=?", "com.example.packs.mail", "Mail"));
        assertEquals(1, count(device, EDGE_PANEL, "title=?", "Work"));
        // Reports reach the server later than the dialog, so the test waits for any report naming
        // 201 before asserting its type and status code 100.
        device.runUntil(() -> device.server.reports().stream().anyMatch(r -> r.contains("\"201\"")));
        assertTrue(device.server.reports().toString(), device.server.reports().stream()
                .anyMatch(r -> r.contains("\"type\":\"PCK\",\"pckId\":\"201\"") && r.contains("\"statusCode\":100")));

        // The content-only pack's configuration file goes to the business home screen's sendToUri.
        device.tap("OK");
        // Pack 203 is the content-only pack from the comment above. Its install sends a settings
        // file instead of installing an app.
        PackJobs.openDetails(device, "10", "203");
        device.tap("Get");
        PackJobs.agreeToTerms(device);
        until(device, "Install complete");
        try (InputStream in = device.app.getContentResolver().openInputStream(
                Uri.parse("content://jp.norvemex.mobileid.bhs/bhs-settings.xml"))) {
            // The bytes read back from the business home screen's provider must equal the server
            // stub's file byte for byte.
            assertArrayEquals(Files.readAllBytes(new File("stubs/mts-server/data/files/fieldkit/bhs-settings.xml").toPath()),
                    in.readAllBytes());
        }
    }

    /** The user taps {@code button} on the details screen and agrees to the terms; then {@code fault} strikes. */
    private void getWhile(String button, Runnable fault) {
        until(device, button);
        device.tap(button);
        // Reinstall asks first, so it is tapped twice: once on the details screen and once to
        // confirm.
        if (button.equals("Reinstall")) {
            until(device, "Reinstall");
            device.tap("Reinstall");
        }
        until(device, "Show the terms and conditions");
        device.tap("Show the terms and conditions");
        // Waiting for a text that starts with "[web]" makes the fault strike after the terms
        // content is on screen and before Agree starts the download.
        device.runUntil(() -> device.texts().stream().anyMatch(t -> t.startsWith("[web]")));
        fault.run();
        device.tap("Agree");
    }

    /**
     * A negative type removes the active network (null info); any other value installs a connected
     * network of that ConnectivityManager type. For example, -1 leaves the device offline and
     * TYPE_WIFI puts it on Wi-Fi.
     */
    private void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) device.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Each download error reaches its dialog and code; after no network, Retry on Wi-Fi completes the install. */
    @Test
    public void downloadErrorsReachTheirDialogs() {
        PackJobs.openDetails(device, "10", "201");

        // The data directory reports 1<<20 blocks with 0 free and 0 available, so the space check
        // fails.
        getWhile("Get", () -> ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 0, 0));
        until(device, "There is not enough space to install the pack. Remove some apps and try again.");
        // The same dialog must appear again after the screen is restored.
        device.restoreTop(); // the system ends the app in the background and brings the screen back
        until(device, "There is not enough space to install the pack. Remove some apps and try again.");
        device.tap("Cancel");
        // Half of the blocks (1<<19 of 1<<20) are made free and available, so later attempts pass
        // the space check.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 19, 1 << 19);

        getWhile("Get", () -> {
            // A limit of 0 on a mobile network makes every pack too large, which is why the dialog
            // quotes 0 MB.
            ConfigItems.setValue("maxMobileNetworkPackSize", "0");
            network(ConnectivityManager.TYPE_MOBILE);
        });
        until(device, "This pack is larger than 0 MB. Connect to Wi-Fi to download it.");
        device.tap("Cancel");
        device.back(); // the download screen still says "Preparing"
        // Going back to Wi-Fi stops the size limit from blocking the next attempt.
        network(ConnectivityManager.TYPE_WIFI);

        // A damaged layout file on the server makes the download fail with code 210.
        getWhile("Get", () -> device.server.damageFile("office/layout.xml"));
        until(device, "Office Tools could not be downloaded. Error code: 210");
        device.tap("Cancel");

        // Going offline after the terms gives 20(C). Retry, once Wi-Fi is back, carries the same
        // install through to completion.
        getWhile("Get", () -> network(-1));
        until(device, "No network connection. Error code: 20(C)");
        network(ConnectivityManager.TYPE_WIFI);
        device.tap("Retry");
        until(device, "Install complete");

        List<String> reports = device.server.reports();
        // Among all reports, one for content 20107 must carry status code 170.
        assertTrue(reports.toString(), reports.stream().anyMatch(r -> r.contains("\"cntId\":\"20107\"")
                && r.contains("\"statusCode\":170")));
    }

    /** An app the package installer refuses: the install-error dialog (310), or the no-space one (311); a server that is down: 20(A). */
    @Test
    public void installAndServerErrorsReachTheirDialogs() {
        PackJobs.openDetails(device, "10", "201");

        // The package installer refuses the mail app with STATUS_FAILURE. The pack is reported as
        // installed with errors, and the dialog shows 310P1.
        getWhile("Get", () -> device.failInstall("com.example.packs.mail", PackageInstaller.STATUS_FAILURE));
        until(device, "The install failed. Please try again. Error code: 310P1");
        assertTrue(device.screen(), device.texts().contains("Office Tools was installed with errors"));
        device.tap("Cancel");
        // Called after each refused install, before the pack is tried again.
        PackSetup.installerDone(device);

        // The pack now counts as installed, so the button reads Reinstall. STATUS_FAILURE_STORAGE
        // leads to the no-space dialog.
        getWhile("Reinstall", () -> device.failInstall("com.example.packs.mail", PackageInstaller.STATUS_FAILURE_STORAGE));
        until(device, "There is not enough space to install the pack.");
        device.tap("Cancel");
        PackSetup.installerDone(device);

        // With the stub server stopped, preparing the download fails with 20(A).
        getWhile("Reinstall", () -> device.server.stop());
        until(device, "The pack could not be prepared for download. Error code: 20(A)");
    }
}
