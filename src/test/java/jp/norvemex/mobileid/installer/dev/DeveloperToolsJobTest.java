/*
 * Exercises the developer tools on a booted device whose external storage is reported mounted.
 * searchPassphrase sends ACTION_SEARCH with the configured passphrase and waits for
 * DeveloperLanding. menu clicks an options item by id and steps. optionsMenu rebuilds the current
 * activity's menu so titles and visibility reflect the state at that moment. spk and
 * localConfigDevModeHours write into the external files directory, where the layout export also
 * lands and where the pack installer looks. The tests cover each tool, Home's menu entry, and how
 * long developer mode lasts.
 */
package jp.norvemex.mobileid.installer.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Environment;
import android.view.Menu;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import jp.norvemex.mobileid.installer.Device;
import jp.norvemex.mobileid.installer.MobileIdHomeActivity;
import jp.norvemex.mobileid.installer.PackSetup;
import jp.norvemex.mobileid.installer.R;
import jp.norvemex.mobileid.installer.util.ConfigItems;
import jp.norvemex.mobileid.installer.util.DownloadCPHelper;
import jp.norvemex.mobileid.installer.util.InstallerUtil;
import jp.norvemex.mobileid.installer.util.PackCPHelper;
import jp.norvemex.mobileid.installer.util.Preferences;
import jp.norvemex.mobileid.installer.util.Util;

/**
 * The developer tools. Developer mode comes from the search passphrase; the tools are then reached
 * from the search or from Home's menu, and they remove the default pack, install a pack file (.spk)
 * from the app's storage, export the desktop as layout.xml, lock the UI, set the ToS flags and show the
 * device values against the configured ones.
 */
@RunWith(RobolectricTestRunner.class)
public class DeveloperToolsJobTest {
    Device device;

    @Before
    public void boot() throws Exception {
        device = Device.boot();
        // Mounted state is set before each test, since the export, the .spk list and config.json
        // all live under getExternalFilesDir.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void shutdown() {
        device.shutdown();
    }

    /** The developer types the passphrase (the configured one) into the pack search. */
    void searchPassphrase() {
        // The passphrase is kept base64-encoded as the first value of the devModePassPhrase list
        // and decoded before it is sent as the search query.
        String passphrase = Util.base64Decode(ConfigItems.getValueAsList("devModePassPhrase").get(0));
        device.app.startActivity(new Intent(Intent.ACTION_SEARCH).setPackage(device.app.getPackageName())
                .putExtra(SearchManager.QUERY, passphrase).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // The assert fails the test if the search never reaches DeveloperLanding.
        assertTrue(device.runUntil(() -> device.top() instanceof DeveloperLanding));
    }

    void menu(int item) {
        shadowOf(device.top()).clickMenuItem(item);
        device.step();
    }

    Menu optionsMenu() {
        // Each call builds a fresh RoboMenu and runs both create and prepare. As a result, a title
        // that changes with state, such as item 400's Lock/Unlock, shows its current value.
        Menu menu = new RoboMenu(device.top());
        device.top().onCreateOptionsMenu(menu);
        device.top().onPrepareOptionsMenu(menu);
        return menu;
    }

    List<File> tosFiles() {
        File[] files = new File(device.app.getFilesDir(), "tos").listFiles();
        // listFiles gives null when the tos directory does not exist, which is counted as no
        // files.
        return files == null ? new ArrayList<>() : List.of(files);
    }

    /**
     * Builds a zip pack under name in the external files directory. Its manifest lists one pack
     * whose packId and pack_id are both packId and whose layout content id is packId with "01"
     * appended, so "301" gives "30101". The layout is copied from the stub server's starter
     * layout.xml, a path relative to the working directory.
     */
    File spk(String name, String packId) throws Exception {
        File spk = new File(device.app.getExternalFilesDir(null), name);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(spk))) {
            zip.putNextEntry(new ZipEntry("manifest.json"));
            zip.write(("{\"packList\":[{\"packInfo\":{\"packId\":\"" + packId + "\",\"name\":\"Sideload\",\"ver\":\"1.0\","
                    + "\"attributes\":{\"pack_id\":\"" + packId + "\",\"pack_type\":\"switchable\",\"isDefault\":\"false\","
                    + "\"lockAppUi\":\"false\"}},"
                    + "\"content\":[{\"id\":\"" + packId + "01\",\"type\":\"layout\",\"filename\":\"layout.xml\"}]}]}").getBytes());
            zip.putNextEntry(new ZipEntry("layout.xml"));
            zip.write(Files.readAllBytes(new File("stubs/mts-server/data/files/starter/layout.xml").toPath()));
        }
        return spk;
    }

    @Test
    public void developerToolsWorkInDeveloperMode() throws Exception {
        PackSetup.wizardInstall(device);
        searchPassphrase();
        assertTrue(device.texts().contains("Remove default pack"));
        assertFalse(device.texts().contains("Developer mode is off."));

        // The desktop, exported as a layout: the hotseat's item once, under the hotseat's comment.
        menu(100);
        // The export runs asynchronously. Its toast ends with the written file's path, which is
        // recovered by stripping the fixed prefix.
        assertTrue(device.runUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Created file at ")));
        File layout = new File(ShadowToast.getTextOfLatestToast().substring("Created file at ".length()));
        File exports = device.app.getExternalFilesDir(null);
        assertEquals(exports, layout.getParentFile());
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(layout).getDocumentElement();
        List<String> top = new ArrayList<>();
        // Only the root's direct children are walked. Comments become "#" plus their text, and
        // elements become name:title, where a missing title reads as "" (hence "widget:"). Other
        // nodes, such as whitespace text, become null and are removed below.
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            top.add(n.getNodeType() == Node.COMMENT_NODE ? "#" + n.getNodeValue()
                    : n instanceof Element ? n.getNodeName() + ":" + ((Element) n).getAttribute("title") : null);
        }
        top.removeIf(s -> s == null);
        // The hotseat's item appears once, after the #HotseatItems comment, and the desktop items
        // follow #DesktopItems and #ScreenPriority 0.
        assertEquals(List.of("#DesktopItems", "#ScreenPriority 0", "application:Notes", "shortcut:Example News", "widget:",
                "folder:Tools", "#HotseatItems", "application:Settings"), top);

        // A pack file from storage: none yet, then one.
        device.tap("Install pack from storage");
        // Before any .spk exists, the dialog names the directory it searched, which is the export
        // directory.
        assertTrue(device.screen(), device.texts().contains("No packs found in " + exports.getAbsolutePath()));
        device.tap("OK");
        spk("sideload.spk", "301");
        device.tap("Install pack from storage");
        assertTrue(device.texts().contains("sideload.spk"));
        // Item 0 of the latest alert dialog is sideload.spk, the only file listed.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertTrue(device.runUntil(() -> device.texts().contains("The pack is installed.")));
        assertTrue(device.texts().contains("Sideload"));
        device.tap("OK");
        // The installed pack's version comes from the manifest's ver field.
        assertEquals("1.0", PackCPHelper.loadPackDetails(device.app, "301").version);

        searchPassphrase();
        device.tap("Remove default pack");
        assertEquals("Default pack removed", ShadowToast.getTextOfLatestToast());
        // Clearing the default pack id happens asynchronously, so it is polled for.
        assertTrue(device.runUntil(() -> DownloadCPHelper.getDefaultPackId() == null));
        assertFalse(Preferences.wasDefaultPackInstalled());

        assertEquals("Lock UI", optionsMenu().findItem(400).getTitle().toString());
        // Item 400 toggles the lock. Its title, re-read through optionsMenu, follows the new
        // state.
        menu(400);
        assertTrue(Preferences.isUILocked());
        assertEquals("Unlock UI", optionsMenu().findItem(400).getTitle().toString());
        menu(400);
        assertFalse(Preferences.isUILocked());

        // After item 300 the ToS flag is set and two ToS files exist.
        menu(300);
        assertTrue(Preferences.isTosUpdated());
        assertEquals(2, tosFiles().size());
        menu(502); // the ToS files go, their records and the flag stay
        assertEquals(0, tosFiles().size());
        // Two ids still come back for content type 9 after item 502.
        assertEquals(2, InstallerUtil.getContentIdByType(9, device.app).size());
        assertTrue(Preferences.isTosUpdated());
        menu(501); // the records go too, and the flag
        assertTrue(InstallerUtil.getContentIdByType(9, device.app).isEmpty());
        assertFalse(Preferences.isTosUpdated());

        // The emulator screen lists configured values next to device values, and the host name is
        // the stub server's base URL.
        menu(600);
        assertTrue(device.top() instanceof DevDeviceEmulatorActivity);
        String screen = device.screen();
        assertTrue(screen, screen.contains("Config [nonChargeHostName] = " + device.server.baseUrl()));
        assertTrue(screen.contains("[ro.home.operator.carrierid] = SampleCarrier"));
        assertTrue(screen.contains("system MEID = 358240051111110"));
        assertTrue(screen.contains("system MDN = 09012345678"));
    }

    @Test
    public void homeMenuOffersTheToolsInDeveloperModeOnly() throws Exception {
        PackSetup.wizardInstall(device);
        PackSetup.pastTerms(device);
        // Past the terms, the "Automatic update checks" prompt is waited for and cancelled to
        // reach Home.
        assertTrue(device.runUntil(() -> device.texts().contains("Automatic update checks")));
        device.tap("Cancel");
        assertTrue(device.top() instanceof MobileIdHomeActivity);
        // Before developer mode is on, the developer item is hidden.
        assertFalse(optionsMenu().findItem(R.id.settings_developer).isVisible());

        searchPassphrase();
        // Back from the landing returns to Home, whose menu is rebuilt with the item now visible.
        device.back();
        assertTrue(device.top() instanceof MobileIdHomeActivity);
        assertTrue(optionsMenu().findItem(R.id.settings_developer).isVisible());
        menu(R.id.settings_developer);
        assertTrue(device.top() instanceof DeveloperLanding);
        assertTrue(device.texts().contains("Install pack from storage"));
    }

    @Test
    public void developerModeIsRequiredAndLastsItsConfiguredHours() throws Exception {
        // Opened as Home's menu item opens it, without developer mode: no tools.
        Intent landing = new Intent(device.app, DeveloperLanding.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The landing is started directly, as Home's menu item starts it, without the search that
        // turns developer mode on.
        device.app.startActivity(landing);
        device.step();
        assertTrue(device.texts().contains("Developer mode is off."));
        assertFalse(device.texts().contains("Remove default pack"));
        assertFalse(device.texts().contains("Install pack from storage"));
        device.back();

        // A 30-day developer mode, from the device's local config.
        localConfigDevModeHours(720);
        // The passphrase search is what turns developer mode on with the 720-hour duration.
        searchPassphrase();
        assertTrue(device.texts().contains("Remove default pack"));
        device.back();

        // Once its hours have passed, developer mode is off again.
        localConfigDevModeHours(0);
        // With a duration of 0 hours, the same landing intent finds developer mode off, and the
        // preference is cleared.
        device.app.startActivity(landing);
        device.step();
        assertTrue(device.texts().contains("Developer mode is off."));
        assertFalse(Preferences.getDevModeEnabled());
    }

    void localConfigDevModeHours(int hours) throws Exception {
        // Writes config.json to the external files directory. Both host names point at the stub
        // server and devModeDuration is written as a string.
        try (FileWriter w = new FileWriter(new File(device.app.getExternalFilesDir(null), "config.json"))) {
            w.write("{\"config\":[{\"name\":\"chargeHostName\",\"value\":\"" + device.server.baseUrl() + "\"},"
                    + "{\"name\":\"nonChargeHostName\",\"value\":\"" + device.server.baseUrl() + "\"},"
                    + "{\"name\":\"devModeDuration\",\"value\":\"" + hours + "\"}]}");
        }
        // The reload comes after try-with-resources has closed the writer, so the whole file is on
        // disk when it is read.
        ConfigItems.refreshLocalOverride();
    }
}
