/*
 * Tests that open a pack the way a link does, by starting MtsSchemeGetPackDetailsService with the
 * pack id and a scheme URI, then check the details activity's action and button, or the error
 * dialog that appears instead. A lifecycle callback registered on the application records every
 * activity started with the preparing-dialog action, which proves that exactly one appeared and
 * was closed. replies() talks directly to MtsPackContentService through a Messenger on the main
 * looper and collects the what codes it sends back. Each test gets its own booted Device, which is
 * shut down afterwards.
 */
package jp.norvemex.mobileid.installer.mts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application.ActivityLifecycleCallbacks;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import jp.norvemex.mobileid.installer.Device;
import jp.norvemex.mobileid.installer.PackSetup;
import jp.norvemex.mobileid.installer.R;
import jp.norvemex.mobileid.installer.pack.model.ServicePackMts;
import jp.norvemex.mobileid.installer.util.Preferences;

/** Open a pack from a link. */
@RunWith(RobolectricTestRunner.class)
public class PackLinkJobTest {
    /**
     * The simulated device, created fresh by boot() before each test.
     */
    private Device device;

    @Before
    public void boot() throws Exception {
        device = Device.boot();
    }

    @After
    public void shutdown() {
        device.shutdown();
    }

    /** A link's pack is fetched by id while the preparing dialog shows, then its details open to install or update. */
    @Test
    public void linkOpensThePacksDetails() {
        // The first run installs pack 101, which later lets a newer server version turn its link
        // into an update.
        PackSetup.firstRun(device);
        List<Activity> preparing = new ArrayList<>();
        // Only onActivityCreated acts: it keeps each activity whose intent carries the preparing
        // action, and the other callbacks are empty.
        device.app.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                if (MtsDialogActivity.ACTION_SHOW_DIALOG_PREPARING_PACK_DETAILS.equals(activity.getIntent().getAction())) {
                    preparing.add(activity);
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
        openLink("201");
        assertTrue(device.runUntil(() -> device.top() instanceof MtsPackDetails));
        // Exactly one preparing dialog was created, and it is closed by the time the details are
        // on top.
        assertEquals(1, preparing.size());
        assertTrue(preparing.get(0).isFinishing() || preparing.get(0).isDestroyed());
        assertEquals(MtsPackDetails.ACTION_INSTALL_FROM_SCHEME, device.top().getIntent().getAction());
        assertEquals("Office Tools", device.top().getActionBar().getTitle());
        assertTrue(device.texts().contains("Get"));
        device.top().finish();

        // Raising the server's version of installed pack 101 to 2.0 makes its link open in update
        // mode, with an Update button.
        device.server.setPackVersion("101", "2.0");
        openLink("101");
        assertTrue(device.runUntil(() -> device.top() instanceof MtsPackDetails));
        assertEquals(MtsPackDetails.ACTION_UPDATE_PACK, device.top().getIntent().getAction());
        assertTrue(device.texts().contains("Update"));
    }

    /** MtsPackContentService replies 7 with a known pack, -9 for an unknown one. An unknown pack gives dialog 510; a locked device and a pack that doesn't lock the UI give 511; each closes its host. */
    @Test
    public void linkErrors() {
        // The service replies 7 for a known id (replies() also checks the pack's id) and -9 for an
        // unknown one.
        assertEquals(List.of(7), replies(201));
        assertEquals(List.of(-9), replies(999));
        // A link to the unknown pack 999 gives the pack-details error dialog with code 510.
        openLink("999");
        assertTrue(device.runUntil(() -> String.join("\n", device.texts()).contains("510")));
        assertTrue(device.texts().contains(device.app.getString(R.string.title_packdetailserror)));
        Activity host = device.top();
        device.tap(device.app.getString(android.R.string.cancel));
        assertTrue(host.isFinishing() || host.isDestroyed());

        // With the UI-locked flag set, even the known pack 201 gives code 511 and the API-key
        // error title.
        Preferences.setUILockedFlag(true);
        openLink("201");
        assertTrue(device.runUntil(() -> String.join("\n", device.texts()).contains("511")));
        assertTrue(device.texts().contains(device.app.getString(R.string.title_packdetailserror_apikey_not_found)));
        host = device.top();
        device.tap(device.app.getString(android.R.string.cancel));
        assertTrue(host.isFinishing() || host.isDestroyed());
    }

    /** The link as the start screens hand it on: MtsSchemeGetPackDetailsService with the pack id and the scheme. */
    private void openLink(String packId) {
        // The start screens pass the id as "UpdatePackId" and the full link as "scheme"; step()
        // lets the service run.
        device.app.startService(new Intent(device.app, MtsSchemeGetPackDetailsService.class)
                .putExtra("UpdatePackId", packId).putExtra("scheme", "packs://pack/" + packId));
        device.step();
    }

    /** What MtsPackContentService replies for this id. */
    private List<Integer> replies(long packId) {
        List<Integer> whats = new ArrayList<>();
        // The handler runs on the main looper, so the replies arrive while runUntil drives the
        // device. Each what is recorded, and a reply of 7 must carry an "sp" pack whose id matches
        // the request.
        Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                whats.add(msg.what);
                if (msg.what == 7) {
                    assertEquals(String.valueOf(packId), ((ServicePackMts) msg.getData().getSerializable("sp")).getId());
                }
            }
        });
        // The pack id is sent as a boxed Long under "extra.pack.id", together with the messenger
        // that receives the reply.
        device.app.startService(new Intent(device.app, MtsPackContentService.class)
                .putExtra("extra.client.messenger", messenger).putExtra("extra.pack.id", Long.valueOf(packId)));
        // Returns as soon as the first reply has arrived, so the list normally holds one code.
        device.runUntil(() -> !whats.isEmpty());
        return whats;
    }
}
