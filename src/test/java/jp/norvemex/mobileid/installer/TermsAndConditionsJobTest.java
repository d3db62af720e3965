/*
 * Takes pack 201 from its details screen through the Get button to the terms screen, using a fresh
 * device booted before each test and shut down after it. openDetails fetches the pack through
 * PackSetup.fetch, hands it to the data server factory's packDetail and steps once so the details
 * screen comes up. The first test registers a permission table first, then follows the terms and
 * the app permissions through to the download screen. The second declines from each screen. The
 * third makes the terms unobtainable, first by stopping the stub server and then by clearing the
 * active network.
 */
package jp.norvemex.mobileid.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.net.ConnectivityManager;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import jp.norvemex.mobileid.installer.interfaces.DataServerFactory;
import jp.norvemex.mobileid.installer.mts.MtsAppPermissionActivity;
import jp.norvemex.mobileid.installer.mts.MtsDownloadActivity;
import jp.norvemex.mobileid.installer.mts.MtsPackDetails;

/** Accept a pack's T&C and review its app permissions. */
@RunWith(RobolectricTestRunner.class)
public class TermsAndConditionsJobTest {
    private Device device;

    @Before
    public void boot() throws Exception {
        device = Device.boot();
    }

    @After
    public void shutdown() {
        device.shutdown();
    }

    /** Get: the pack's terms from the server, its app permissions by group, Agree goes on to the download. */
    @Test
    public void agreesAfterReadingTheTermsAndPermissions() {
        // The permission table is registered before the pack is opened, so it is in place when the
        // permissions screen is reached.
        knowPermissions();
        openDetails(201);
        device.tap("Get");
        assertTrue(device.top() instanceof TermsAndConditions);
        device.tap("Show the terms and conditions");
        // The terms load asynchronously and runUntil polls for them; its result is not asserted
        // here, and the next line checks that Agree is enabled instead.
        device.runUntil(() -> device.texts().stream().anyMatch(t -> t.startsWith("[web] Office Tools: terms")));
        assertTrue(device.top().findViewById(R.id.button_agree).isEnabled());

        device.tap("Show the app permissions");
        device.runUntil(() -> device.top() instanceof MtsAppPermissionActivity);
        List<String> texts = device.texts();
        // indexOf gives -1 for a missing label, so each clause also fails when a later heading is
        // absent. For example, with Contacts missing, the Camera index (0 or more) is not below
        // -1. All three headings must be present in this order.
        assertTrue(texts.toString(), texts.indexOf("Camera") >= 0 && texts.indexOf("Camera") < texts.indexOf("Contacts")
                && texts.indexOf("Contacts") < texts.indexOf(device.app.getString(R.string.apk_permission_no_group)));
        assertTrue(texts.contains("take pictures"));

        device.tap("Agree");
        assertTrue(device.runUntil(() -> device.texts().contains("Preparing Office Tools for download…")));
        assertTrue(device.top() instanceof MtsDownloadActivity);
        PackSetup.installed(device);
    }

    /** Decline on the terms, and on the permissions, leaves the user on the details with nothing downloaded. */
    @Test
    public void declineDownloadsNothing() {
        openDetails(201);
        device.tap("Get");
        // Declining from the terms screen itself.
        device.tap("Decline");
        device.runUntil(() -> device.top() instanceof MtsPackDetails);
        assertTrue(device.top() instanceof MtsPackDetails);

        // The second round declines from the permissions screen instead.
        device.tap("Get");
        device.tap("Show the app permissions");
        device.runUntil(() -> device.top() instanceof MtsAppPermissionActivity);
        device.tap("Decline");
        device.runUntil(() -> device.top() instanceof MtsPackDetails);
        assertTrue(device.top() instanceof MtsPackDetails);
        // With no MtsPayloadService returned by the device, nothing was started for downloading.
        assertEquals(null, device.service(jp.norvemex.mobileid.installer.mts.MtsPayloadService.class));
        assertTrue(device.texts().contains("Get"));
    }

    /** Terms that can't be had: the server down shows DialogTAndCError (Cancel hides the terms), offline the network dialog. */
    @Test
    public void termsUnavailable() {
        openDetails(201);
        device.tap("Get");
        // The server is stopped after Get but before the terms are requested, so the terms request
        // itself is the one that fails.
        device.server.stop();
        device.tap("Show the terms and conditions");
        device.runUntil(() -> device.texts().contains(device.app.getString(R.string.appUnavailable)));
        device.tap(device.app.getString(android.R.string.cancel));
        // After Cancel the web view is GONE, but Agree stays enabled.
        assertEquals(View.GONE, device.top().findViewById(R.id.web).getVisibility());
        assertTrue(device.top().findViewById(R.id.button_agree).isEnabled());

        ConnectivityManager cm = (ConnectivityManager) device.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the connectivity manager report the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        device.tap("Show the terms and conditions");
        device.tap("Show the terms and conditions");
        // No runUntil here: the network-error title is expected right after the taps.
        assertTrue(device.texts().contains(device.app.getString(R.string.retrieving_packs_network_error_title)));
    }

    /**
     * Only pack 201 is used. The single step lets the details activity start before any tap.
     */
    private void openDetails(long packId) {
        DataServerFactory.getInstance(device.app).packDetail(device.app, PackSetup.fetch(device, packId));
        device.step();
    }

    /** The device's permission table for the pack's three: CAMERA (dangerous, Camera group), INTERNET (no group). */
    private void knowPermissions() {
        PermissionGroupInfo camera = new PermissionGroupInfo();
        camera.name = "android.permission-group.CAMERA";
        camera.nonLocalizedLabel = "Camera";
        shadowOf(device.app.getPackageManager()).addPermissionGroupInfo(camera);
        PermissionInfo takePictures = new PermissionInfo();
        takePictures.name = "android.permission.CAMERA";
        takePictures.group = camera.name;
        takePictures.nonLocalizedLabel = "take pictures";
        // CAMERA is dangerous and belongs to the Camera group. INTERNET is normal and has no group
        // set, so it is the one expected under the no-group heading in the first test.
        takePictures.protectionLevel = PermissionInfo.PROTECTION_DANGEROUS;
        shadowOf(device.app.getPackageManager()).addPermissionInfo(takePictures);
        PermissionInfo internet = new PermissionInfo();
        internet.name = "android.permission.INTERNET";
        internet.nonLocalizedLabel = "full network access";
        internet.protectionLevel = PermissionInfo.PROTECTION_NORMAL;
        shadowOf(device.app.getPackageManager()).addPermissionInfo(internet);
    }
}
