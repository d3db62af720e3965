package jp.norvemex.mobileid.installer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.List;

/**
 * Plays the device's part in package installs and deletes, where a Robolectric test has only Robolectric's
 * package installer and package manager: a committed session's package becomes known to the package manager,
 * and the session's status intent gets EXTRA_STATUS, EXTRA_PACKAGE_NAME and EXTRA_SESSION_ID filled in and is
 * run by the app's running service it names. Pending package deletes are answered once the deleting thread
 * waits for the answer.
 */
public class DevicePackageInstaller extends PackageInstaller.SessionCallback {

    private final Application app;
    private final List<Service> running;

    /** Starts playing the device for app's sessions; running are the app's started services that take results. */
    public DevicePackageInstaller(Application app, Service... running) {
        this.app = app;
        this.running = Arrays.asList(running);
        app.getPackageManager().getPackageInstaller().registerSessionCallback(this, new Handler(Looper.getMainLooper()));
    }

    @Override
    public void onFinished(int sessionId, boolean success) {
        PackageInstaller.SessionInfo session = app.getPackageManager().getPackageInstaller().getSessionInfo(sessionId);
        String packageName = session == null ? null : session.getAppPackageName();
        if (success) {
            PackageInfo info = new PackageInfo();
            info.packageName = packageName;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = packageName;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        // the status intent, which Robolectric records (without extras) right after posting this callback
        Intent status = null;
        Service target = null;
        for (long end = System.currentTimeMillis() + 5000; target == null && System.currentTimeMillis() < end;) {
            try {
                for (Intent started : shadowOf(app).getAllStartedServices()) {
                    for (Service service : running) {
                        if (started.getComponent() != null
                                && service.getClass().getName().equals(started.getComponent().getClassName())) {
                            status = started;
                            target = service;
                        }
                    }
                }
            } catch (ConcurrentModificationException e) {
                target = null; // being recorded: look again
            }
            Thread.yield();
        }
        shadowOf(app).clearStartedServices();
        status.putExtra(PackageInstaller.EXTRA_STATUS, success ? PackageInstaller.STATUS_SUCCESS : PackageInstaller.STATUS_FAILURE)
                .putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, packageName)
                .putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId);
        target.onStartCommand(status, 0, 0);
    }

    /** Answers the package deletes that caller asks for, each time it waits, until it ends. */
    public void answerDeletes(final Thread caller) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (caller.isAlive()) {
                    if (caller.getState() == Thread.State.WAITING) {
                        shadowOf(app.getPackageManager()).doPendingUninstallCallbacks();
                    }
                    Thread.yield();
                }
            }
        }).start();
    }

    @Override
    public void onCreated(int sessionId) {
    }

    @Override
    public void onBadgingChanged(int sessionId) {
    }

    @Override
    public void onActiveChanged(int sessionId, boolean active) {
    }

    @Override
    public void onProgressChanged(int sessionId, float progress) {
    }
}
