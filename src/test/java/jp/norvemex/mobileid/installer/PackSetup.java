package jp.norvemex.mobileid.installer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import jp.norvemex.mobileid.installer.mts.MtsDownloadActivity;
import jp.norvemex.mobileid.installer.mts.MtsPackContentService;
import jp.norvemex.mobileid.installer.mts.MtsPackInstallerService;
import jp.norvemex.mobileid.installer.pack.model.ServicePackMts;
import jp.norvemex.mobileid.installer.util.DownloadCPHelper;

/**
 * What the pack jobs' tests need the device to have gone through first, each done by the app's own
 * components on the Device: the first run, a pack fetched by id, a pack installed.
 */
public final class PackSetup {
    private PackSetup() {
    }

    /** The first run: the launcher's icon, the core and default ("Starter") packs installed, OK. */
    public static void firstRun(Device device) {
        device.launch();
        installed(device);
    }

    /** The setup wizard's broadcasts: the default pack downloaded, then installed, its "installed" dialog closed. */
    public static void wizardInstall(Device device) {
        device.app.sendBroadcast(new Intent("jp.norvemex.mobileid.ACTION_DOWNLOAD"));
        assertTrue(device.runUntil(() -> DownloadCPHelper.getDownloadingDefaultPack(device.app) != null
                && "READY_TO_INSTALL".equals(DownloadCPHelper.getDownloadingDefaultPack(device.app).getStatus())));
        device.app.sendBroadcast(new Intent("jp.norvemex.mobileid.ACTION_INSTALL"));
        assertTrue(device.runUntil(() -> device.texts().contains("The pack is installed.")));
        device.tap("OK");
    }

    /** The app started from the launcher's icon as a user goes on: its terms accepted, Welcome's Continue. */
    public static void pastTerms(Device device) {
        device.launch();
        device.runUntil(() -> device.texts().contains("Accept"));
        device.tap("Accept");
        device.runUntil(() -> device.texts().contains("Continue"));
        device.tap("Continue");
    }

    /** The pack with this id as MtsPackContentService replies it (what 7, "sp"); null on another reply. */
    public static ServicePackMts fetch(Device device, long packId) {
        Message[] reply = new Message[1];
        Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                reply[0] = Message.obtain(msg);
            }
        });
        device.app.startService(new Intent(device.app, MtsPackContentService.class)
                .putExtra("extra.client.messenger", messenger).putExtra("extra.pack.id", Long.valueOf(packId)));
        device.runUntil(() -> reply[0] != null);
        return reply[0] != null && reply[0].what == 7 ? (ServicePackMts) reply[0].getData().getSerializable("sp") : null;
    }

    /** The pack installed as a retry from the error dialog starts it: MtsDownloadActivity with the T&C skipped. */
    public static void install(Device device, long packId) {
        device.app.startActivity(new Intent(device.app, MtsDownloadActivity.class).putExtra("sp", fetch(device, packId))
                .putExtra("extra.skip.tc", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        installed(device);
    }

    /** The running install ends: "Install complete", OK, and the installer service stopped for the next one. */
    public static void installed(Device device) {
        device.runUntil(() -> device.texts().contains("Install complete"));
        device.tap("OK");
        installerDone(device);
    }

    /** The user reads the result: the installer has finished its work (and its clean-up) and stopped. */
    public static void installerDone(Device device) {
        device.runUntil(() -> device.service(MtsPackInstallerService.class) == null);
    }

    /** The screen of the app started as another of its screens starts it (explicit, new task). */
    public static void open(Device device, Class<?> screen) {
        device.app.startActivity(new Intent(device.app, screen).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        device.step();
    }

    /**
     * Time passes on the device: the clock moves on by {@code millis} in frames of 16 ms, each frame
     * drawn, so delayed work (image deliveries) and animations (the drawer) run as on a screen.
     */
    public static void frames(Device device, long millis) {
        Bitmap screen = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        for (long t = 0; t < millis; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            if (device.top() != null) {
                device.top().getWindow().getDecorView().draw(new Canvas(screen));
            }
        }
        device.step();
    }

    /** The user taps the row of this list that shows {@code text} (the device's turn is left to the caller). */
    public static void tapRow(Device device, ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), text)) {
                list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, 0);
                return;
            }
        }
        throw new AssertionError("no row shows \"" + text + "\" on " + device.screen());
    }

    private static boolean shows(View v, String text) {
        if (v instanceof TextView) {
            return text.contentEquals(((TextView) v).getText());
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                if (shows(((android.view.ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
