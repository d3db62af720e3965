/*
 * Runs a scripted session on the simulated device and prints each screen the user would see. It
 * boots the device, launches the app twice, and taps through the prompts that follow. It then
 * prints the Home catalog rows and the installed packs. The device and shown fields are shared
 * with user and watch, which rely on shown holding the last printed screen.
 */
package jp.norvemex.mobileid.installer;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.norvemex.mobileid.installer.pack.model.Folder;
import jp.norvemex.mobileid.installer.pack.model.PackInfo;
import jp.norvemex.mobileid.installer.pack.model.ServicePack;
import jp.norvemex.mobileid.installer.util.DownloadCPHelper;

/**
 * The app's start as a new user meets it, on the Robolectric device against the pack-server stand-in
 * (README: "Start the app"). Not a test: surefire runs it only when named with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private Device device;
    private String shown;

    @Test
    public void start() throws Exception {
        // Setting APPSTART_LOG sends Robolectric's log to stdout, with verbose output for the
        // PackInstaller tag.
        if (System.getenv("APPSTART_LOG") != null) { org.robolectric.shadows.ShadowLog.stream = System.out; org.robolectric.shadows.ShadowLog.setLoggable("PackInstaller", android.util.Log.VERBOSE); }
        device = Device.boot();
        // Starting from the boot screen means watch prints only screens that differ from it.
        shown = device.screen();
        System.out.println("pack server stand-in at " + device.server.baseUrl());
        System.out.println("> the user taps the app's icon");
        device.launch();
        watch("Install complete");
        // A null target waits until the app goes quiet instead of waiting for a text.
        user("OK", null);
        System.out.println("> the user taps the app's icon again");
        device.launch();
        watch("Accept");
        user("Accept", "Continue");
        // The next screen is recognised by the title string resource it shows.
        user("Continue", device.app.getString(R.string.for_setting_alert_check_update_disable_title));
        user("OK", null);
        System.out.println("Home's catalog, from the server:");
        ListView catalog = (ListView) device.top().findViewById(R.id.catalog_list);
        // Each child row's tag holds its model. Folders print their title and icon URL, service
        // packs print their title, and any other tag prints as it is.
        for (int i = 0; i < catalog.getChildCount(); i++) {
            Object row = catalog.getChildAt(i).getTag();
            System.out.println("    " + (row instanceof Folder ? "category " + ((Folder) row).title + " (" + ((Folder) row).getIconUrl() + ")"
                    : row instanceof ServicePack ? "pack " + ((ServicePack) row).getTitle() : row));
        }
        System.out.println("Packs installed (the app's packs table):");
        for (PackInfo p : DownloadCPHelper.loadAllPackDetails(device.app)) {
            System.out.println("    " + p.id + " " + p.name + " " + p.version + " " + p.packType + (p.isDefaultPack() ? " default" : ""));
        }
        device.shutdown();
    }

    private void user(String text, String next) {
        System.out.println("> the user taps \"" + text + "\"");
        device.tap(text);
        watch(next);
    }

    /**
     * Runs the device, printing each screen as it comes to the front, until one shows {@code next}
     * (or, for null, until nothing has happened for a while).
     */
    private void watch(String next) {
        // A hard deadline of Device.WAIT ms ends the wait even if the target never shows.
        long end = System.currentTimeMillis() + Device.WAIT;
        // quietSince resets on each new screen and each step that returns true. For a null target,
        // if the screen changes at time t and nothing happens after that, the loop returns just
        // after t plus 1500 ms, checking every 20 ms.
        for (long quietSince = System.currentTimeMillis(); ; sleep()) {
            String screen = device.screen();
            if (!screen.equals(shown)) {
                System.out.println(shown = screen);
                quietSince = System.currentTimeMillis();
            }
            if (System.currentTimeMillis() > end || (next != null ? device.texts().contains(next)
                    : System.currentTimeMillis() - quietSince > 1500)) {
                return;
            }
            if (device.step()) {
                quietSince = System.currentTimeMillis();
            }
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            // Restores the interrupt flag, and the loop carries on polling.
            Thread.currentThread().interrupt();
        }
    }
}
