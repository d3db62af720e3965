package jp.norvemex.mobileid.installer.mts;

import android.database.Cursor;
import android.net.Uri;

import java.util.concurrent.atomic.AtomicReference;

import jp.norvemex.mobileid.installer.Device;
import jp.norvemex.mobileid.installer.PackSetup;
import jp.norvemex.mobileid.installer.interfaces.DataServerFactory;
import jp.norvemex.mobileid.installer.pack.model.PackResults;
import jp.norvemex.mobileid.installer.pack.model.ServicePack;

/**
 * Steps the pack jobs' tests share: the device after the app's first start (default pack installed),
 * a catalog pack opened as Home's tap opens it, and the T&C screens passed as a user passes them.
 */
public final class PackJobs {

    private PackJobs() {
    }

    /**
     * Boots the device and runs the app's first start as a user does: default pack installed, OK,
     * launched again, terms accepted, welcome passed, Home's auto-update question answered Cancel.
     */
    public static Device atHome() throws Exception {
        return atHome("Cancel");
    }

    /** As {@link #atHome()}, Home's auto-update question answered with {@code answer} ("OK" turns checks on). */
    public static Device atHome(String answer) throws Exception {
        Device device = Device.boot();
        PackSetup.firstRun(device);
        PackSetup.pastTerms(device);
        until(device, "Automatic update checks");
        device.tap(answer);
        return device;
    }

    /** The pack of that catalog category, as Home's list has it. */
    public static ServicePack catalogPack(Device device, String categoryId, String packId) {
        AtomicReference<PackResults> results = new AtomicReference<>();
        DataServerFactory.getInstance(device.app).loadPacks(device.top(), (r, process, code) -> results.set(r), categoryId);
        device.runUntil(() -> results.get() != null);
        for (ServicePack pack : results.get().getPacks()) {
            if (pack.getId().equals(packId)) {
                return pack;
            }
        }
        throw new AssertionError("no pack " + packId + " in category " + categoryId);
    }

    /** Home's tap on the pack: its details screen. */
    public static void openDetails(Device device, String categoryId, String packId) {
        DataServerFactory.getInstance(device.app).packDetail(device.app, catalogPack(device, categoryId, packId));
        until(device, "Get");
    }

    /** On the pack's T&C screen: shows the terms, then agrees. */
    public static void agreeToTerms(Device device) {
        until(device, "Show the terms and conditions");
        device.tap("Show the terms and conditions");
        device.runUntil(() -> device.texts().stream().anyMatch(t -> t.startsWith("[web]")));
        device.tap("Agree");
    }

    /** Runs the device until a visible text equals {@code text}; fails with the screen otherwise. */
    public static void until(Device device, String text) {
        if (!device.runUntil(() -> device.texts().contains(text))) {
            throw new AssertionError("\"" + text + "\" never shown; screen: " + device.screen());
        }
    }

    public static int count(Device device, Uri uri, String selection, String... args) {
        Cursor c = device.app.getContentResolver().query(uri, null, selection, args, null);
        int n = c == null ? 0 : c.getCount();
        if (c != null) {
            c.close();
        }
        return n;
    }
}
