/*
 * Binds InstallerService and sends it install requests as if from other apps, with the calling uid
 * faked through ShadowBinder. setUp registers this app and the updater with one signature and a
 * stranger with another, and the Signatures shadow makes uid checks compare those package
 * signatures. Each request is a MSG_AUTH_SUCESS message whose bundle names an APK on the stub
 * server; replies reach a main-looper handler that records their what codes. The stranger gets
 * MSG_AUTH_FAIL and nothing is fetched; the updater gets clock.apk downloaded and installed, no
 * reply, and the APK file removed.
 */
package jp.norvemex.mobileid.installer.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowBinder;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.norvemex.mobileid.installer.Device;

/**
 * An updater app signed like this one binds InstallerService and has an APK from the server installed;
 * an app with another signature is refused.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ExternalInstallJobTest.Signatures.class)
public class ExternalInstallJobTest {
    /** The device compares the signatures of the two uids' packages (Robolectric's shadow answers a match). */
    @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    public static class Signatures extends ShadowApplicationPackageManager {
        @Implementation
        protected int checkSignatures(int uid1, int uid2) {
            // Each uid is mapped to the first package registered for it and the packages'
            // signatures are compared, so every uid passed in needs a setPackagesForUid entry, as
            // setUp gives all three.
            return checkSignatures(getPackagesForUid(uid1)[0], getPackagesForUid(uid2)[0]);
        }
    }

    /**
     * Shared by this app and the updater; only equality with the stranger's signature matters.
     */
    static final Signature OURS = new Signature("0a0b0c0d");
    /**
     * Distinct uids for the two calling apps, each mapped to its package in setUp.
     */
    static final int UPDATER = 10201;
    static final int STRANGER = 10202;

    Device device;
    PackageManager pm;
    Messenger service;
    /**
     * Holds the what code of every reply the service sends, in order of arrival.
     */
    final List<Integer> replies = new CopyOnWriteArrayList<>();
    /**
     * The handler runs on the main looper, so replies are recorded as the device steps that
     * looper.
     */
    final Messenger replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            replies.add(msg.what);
        }
    });

    @Before
    public void setUp() throws Exception {
        // Makes Robolectric bind the real InstallerService, so onServiceConnected gets its binder;
        // tearDown clears it again.
        System.setProperty("robolectric.bindRealServices", "true");
        device = Device.boot();
        pm = device.app.getPackageManager();
        // As signed on the device: this app and the updater with one key, a stranger with another.
        shadowOf(pm).getInternalMutablePackageInfo(device.app.getPackageName()).signatures = new Signature[] {OURS};
        // The service's own uid needs a package too, or the signature shadow has nothing to
        // compare against.
        shadowOf(pm).setPackagesForUid(Process.myUid(), device.app.getPackageName());
        app("com.example.updater", UPDATER, OURS);
        app("com.example.stranger", STRANGER, new Signature("0e0f"));

        device.step();
        device.app.bindService(new Intent().setClassName(device.app.getPackageName(), InstallerService.class.getName()),
                new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder binder) {
                        service = new Messenger(binder);
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                    }
                }, Context.BIND_AUTO_CREATE);
        // Robolectric also lists a bind among the started services; binding starts nothing on the device.
        shadowOf(device.app).getNextStartedService();
        // The Messenger is only set once the connection callback has run on the main looper.
        assertTrue(device.runUntil(() -> service != null));
    }

    @After
    public void tearDown() {
        System.clearProperty("robolectric.bindRealServices");
        // Clears any calling uid left from a request.
        ShadowBinder.reset();
        device.shutdown();
    }

    /**
     * Registers a package with one signature and maps its uid to it, which is what the signature
     * shadow and getPackagesForUid rely on.
     */
    void app(String pkg, int uid, Signature signature) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.signatures = new Signature[] {signature};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.uid = uid;
        shadowOf(pm).installPackage(info);
        shadowOf(pm).setPackagesForUid(uid, pkg);
    }

    /** The calling app sends its request through the service's Messenger (a binder call from its uid). */
    void request(int callerUid, String apk) throws Exception {
        Bundle data = new Bundle();
        // The APK URL points at the stub server's files/apps folder; the server's request log then
        // shows whether it was fetched.
        data.putString(InstallerService.KEY_APK_URL, device.server.baseUrl() + "/files/apps/" + apk);
        data.putString(InstallerService.KEY_UPDATER, "updater");
        data.putBoolean(InstallerService.KEY_SILENT_UPDATE, true);
        Message msg = Message.obtain(null, InstallerService.MSG_AUTH_SUCESS);
        msg.setData(data);
        msg.replyTo = replyTo;
        // The faked uid is set only around send and is reset in finally, even when send throws.
        ShadowBinder.setCallingUid(callerUid);
        try {
            service.send(msg);
        } finally {
            ShadowBinder.reset();
        }
    }

    boolean installed(String pkg) {
        try {
            pm.getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Test
    public void sameSignatureUpdaterGetsTheApkInstalledOthersAreRefused() throws Exception {
        request(STRANGER, "clock.apk");
        assertTrue(device.runUntil(() -> replies.contains(InstallerService.MSG_AUTH_FAIL)));
        // Waiting a little longer would let a wrongly started download show up in the checks
        // below.
        device.settle(300);
        assertFalse(installed("com.example.packs.clock"));
        assertFalse(device.server.requests().contains("GET /files/apps/clock.apk"));

        // Emptied so the check below proves the accepted request got no reply at all.
        replies.clear();
        request(UPDATER, "clock.apk");
        assertTrue(device.runUntil(() -> installed("com.example.packs.clock")));
        assertTrue(device.server.requests().contains("GET /files/apps/clock.apk"));
        // A successful install sends no reply, not even MSG_AUTH_FAIL.
        assertTrue(replies.isEmpty());
        // Once installed, the downloaded APK is removed.
        assertTrue(device.runUntil(() -> !new File(device.app.getFilesDir(), "clock.apk").exists()));
    }
}
