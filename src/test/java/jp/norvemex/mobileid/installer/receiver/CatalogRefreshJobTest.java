/*
 * Runs the wizard install and the terms until Home shows the folders "Business" and "Themes". It
 * then stops the stub server, reports no active network, and waits for an empty list whose empty
 * view reads "No network connection.". Finally it starts a server on the same port, reports the
 * old Wi-Fi network again, and waits for the two folders to come back with an empty text.
 * catalog() and emptyText() read views of the top activity, so they only give results while Home
 * is on top.
 */
package jp.norvemex.mobileid.installer.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import jp.norvemex.mobileid.installer.Device;
import jp.norvemex.mobileid.installer.MobileIdHomeActivity;
import jp.norvemex.mobileid.installer.PackSetup;
import jp.norvemex.mobileid.installer.R;
import jp.norvemex.mobileid.installer.pack.model.Folder;
import stub.mts.MtsServer;

/**
 * Home's pack catalog is loaded again when the device's connectivity changes while Home shows it
 * (ConnectivityChangePackBrowserReceiver, enabled in the manifest).
 */
@RunWith(RobolectricTestRunner.class)
public class CatalogRefreshJobTest {
    Device device;
    MtsServer restarted;

    @Before
    public void boot() throws Exception {
        device = Device.boot();
    }

    @After
    public void shutdown() {
        device.shutdown();
        if (restarted != null) {
            restarted.stop();
        }
    }

    /**
     * Reads the titles from the adapter of the catalog list; an item that is not a Folder shows as
     * "?", so an unexpected item fails the list comparison instead of throwing.
     */
    List<String> catalog() {
        ListAdapter adapter = ((ListView) device.top().findViewById(R.id.catalog_list)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(adapter.getItem(i) instanceof Folder ? ((Folder) adapter.getItem(i)).title : "?");
        }
        return titles;
    }

    String emptyText() {
        // This is the list's empty view; it holds "" while the list has content, which the final
        // assertion relies on.
        return ((TextView) device.top().findViewById(android.R.id.empty)).getText().toString();
    }

    void connectivity(NetworkInfo network) {
        ConnectivityManager cm = (ConnectivityManager) device.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network state must change before the broadcast, because the receiver reads it when
        // the broadcast arrives; the broadcast carries no extras.
        shadowOf(cm).setActiveNetworkInfo(network);
        device.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Test
    public void catalogShownOnHomeIsReloadedWhenConnectivityChanges() throws Exception {
        PackSetup.wizardInstall(device);
        PackSetup.pastTerms(device);
        assertTrue(device.runUntil(() -> device.top() instanceof MobileIdHomeActivity));
        // The catalog loads asynchronously, so the test waits rather than reading the list once.
        assertTrue(device.runUntil(() -> catalog().equals(List.of("Business", "Themes"))));

        // The connection drops: the pack server can no longer be reached.
        NetworkInfo wifi = ((ConnectivityManager) device.app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // The Wi-Fi info was captured before the outage, so the same network object can be
        // reported again later.
        device.server.stop();
        connectivity(null);
        // The wait needs both the cleared list and a non-empty empty text before comparing the
        // message.
        assertTrue(device.runUntil(() -> catalog().isEmpty() && !emptyText().isEmpty()));
        assertEquals("No network connection.", emptyText());

        // It comes back.
        restarted = MtsServer.start(URI.create(device.server.baseUrl()).getPort(), new File("stubs/mts-server/data"));
        // Reporting the same Wi-Fi network with the new server running should load the catalog
        // again, and the empty text should clear.
        connectivity(wifi);
        assertTrue(device.runUntil(() -> catalog().equals(List.of("Business", "Themes"))));
        assertEquals("", emptyText());
    }
}
