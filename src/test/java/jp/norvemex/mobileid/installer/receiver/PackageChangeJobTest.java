/*
 * install() fakes an installed app in the shadow PackageManager, and broadcast() delivers a
 * package broadcast straight to each manifest receiver of the app. Results are read from the
 * content provider, the launcher desktop, the scheduled alarms and the notifications. The first
 * test puts a ".vpl" stub on the desktop, installs the full Mail app and sends the launcher's
 * install-shortcut broadcast. The full app must take the stub's cell and the stub package must go;
 * firing the stub-removal alarm later changes nothing. The second test uses QuickDeletes and a
 * watchdog thread, and the third follows pack rows and favorites through update and removal and
 * checks the app's own update notice.
 */
package jp.norvemex.mobileid.installer.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.norvemex.internal.id.LauncherFacade;
import jp.norvemex.internal.id.model.DesktopItem;
import jp.norvemex.internal.id.model.ItemType;
import jp.norvemex.mobileid.installer.ContentProvider;
import jp.norvemex.mobileid.installer.Device;
import jp.norvemex.mobileid.installer.service.UpdateShortcutsService;
import jp.norvemex.mobileid.installer.util.Preferences;

/**
 * The app keeps its rows in step with packages added, replaced and removed; a full app replaces its
 * ".vpl" stub on the launcher's desktop; its own update is announced.
 */
@RunWith(RobolectricTestRunner.class)
public class PackageChangeJobTest {
    static final String MAIL = "com.example.packs.mail";
    /**
     * Resolves to "com.example.packs.mail.vpl", so the stub package name begins with the full
     * app's name.
     */
    static final String STUB = MAIL + ".vpl";

    Device device;
    PackageManager pm;

    @Before
    public void setUp() throws Exception {
        device = Device.boot();
        pm = device.app.getPackageManager();
    }

    @After
    public void tearDown() {
        device.shutdown();
    }

    /** The package manager learns an app with a launcher activity, as an install leaves it. */
    void install(String pkg, String label, String activity) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        // Version 3 is what the update test later expects in the componentVersion column.
        info.versionCode = 3;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        // The launcher filter is needed so that ACTION_MAIN/CATEGORY_LAUNCHER queries find the
        // activity, as they would after a real install.
        shadowOf(pm).installPackage(info);
        ComponentName cn = new ComponentName(pkg, activity);
        shadowOf(pm).addActivityIfNotPresent(cn);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(cn, launcher);
    }

    /**
     * The system's package broadcast, to the manifest receivers whose filters take it (Robolectric registers
     * them without their data schemes, so an implicit "package:" broadcast would reach none).
     */
    void broadcast(String action, String pkg, boolean replacing) {
        // EXTRA_REPLACING tells the receivers whether the add or remove is one half of an update.
        Intent intent = new Intent(action, Uri.fromParts("package", pkg, null))
                .putExtra(Intent.EXTRA_UID, 10123).putExtra(Intent.EXTRA_REPLACING, replacing);
        // setPackage changes the intent itself, so the query covers only this app's receivers;
        // each match then gets its own explicit copy addressed by component.
        List<android.content.pm.ResolveInfo> receivers = pm.queryBroadcastReceivers(intent.setPackage(device.app.getPackageName()), 0);
        for (android.content.pm.ResolveInfo r : receivers) {
            device.app.sendBroadcast(new Intent(intent).setComponent(new ComponentName(r.activityInfo.packageName, r.activityInfo.name)));
        }
        // One step lets the delivered broadcasts run before the caller checks anything.
        device.step();
    }

    int rows(Uri uri, String selection, String arg) {
        // Counts the rows matching a one-argument selection and closes the cursor before
        // returning.
        Cursor c = device.app.getContentResolver().query(uri, null, selection, new String[] {arg}, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    boolean known(String pkg) {
        try {
            pm.getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Returns the first desktop item whose intent URI string contains text, or null when none
     * does.
     */
    DesktopItem onDesktop(String text) throws Exception {
        for (DesktopItem item : new LauncherFacade(device.app).getDesktop().getDesktopItems()) {
            if (item.getIntent() != null && item.getIntent().contains(text)) {
                return item;
            }
        }
        return null;
    }

    @Test
    public void fullAppReplacesItsStubOnTheDesktop() throws Exception {
        // A carrier stub for Mail sits on the home screen.
        install(STUB, "Mail", STUB + ".Stub");
        DesktopItem stub = new DesktopItem();
        stub.setItemType(ItemType.APPLICATION);
        stub.setTitle("Mail");
        stub.setContainer(-100);
        // The stub's cell, (3, 2), is what the full app's desktop item must take over later.
        stub.setCellX(3);
        stub.setCellY(2);
        stub.setIntent(new Intent(Intent.ACTION_MAIN).setClassName(STUB, STUB + ".Stub").toUri(0));
        new LauncherFacade(device.app).addDesktopItemNoNotify(stub);

        // The user installs the full app: the system announces it, then the launcher asks for its shortcut.
        install(MAIL, "Mail", MAIL + ".MailActivity");
        broadcast(Intent.ACTION_PACKAGE_ADDED, MAIL, false);
        AlarmManager am = (AlarmManager) device.app.getSystemService(Context.ALARM_SERVICE);
        // An alarm aimed at UpdateShortcutsService shows that the added broadcast was handled and
        // the delayed stub removal is booked.
        assertTrue(device.runUntil(() -> !shadowOf(am).getScheduledAlarms().isEmpty()
                && shadowOf(am).getScheduledAlarms().stream().anyMatch(a -> UpdateShortcutsService.class.getName()
                        .equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName()))));
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(MAIL)
                .setClassName(MAIL, MAIL + ".MailActivity");
        // This is the broadcast a launcher sends to add a shortcut: it carries the launch intent
        // for the full app's activity and a name.
        device.app.sendBroadcast(new Intent("com.android.launcher.action.INSTALL_SHORTCUT")
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, launch).putExtra(Intent.EXTRA_SHORTCUT_NAME, "Mail"));
        // The stub package must go as soon as the shortcut arrives. The item must take cell (3,
        // 2), no stub item may remain, and UpdateShortcutsService must not be running, so the swap
        // was done without waiting for the alarm.
        assertTrue(device.runUntil(() -> !known(STUB)));
        DesktopItem full = onDesktop("component=" + MAIL + "/");
        assertEquals(3, full.getCellX());
        assertEquals(2, full.getCellY());
        assertNull(onDesktop(STUB));
        assertNull(device.service(UpdateShortcutsService.class));

        // A minute later the stub removal alarm goes off; the stub is gone already and the full app stays.
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            if (UpdateShortcutsService.class.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName())) {
                // Cancelling removes the alarm from the schedule, and send fires its pending
                // intent at once instead of after its delay.
                am.cancel(a.operation);
                a.operation.send();
            }
        }
        device.step();
        // The late run finds the stub already gone and must leave the full app's item in place.
        assertTrue(device.runUntil(() -> !known(STUB)));
        assertNull(onDesktop(STUB));
        assertEquals(3, onDesktop("component=" + MAIL + "/").getCellX());
    }

    /** A device whose package manager answers a delete at once, before the app starts to wait for the answer. */
    @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    public static class QuickDeletes extends ShadowApplicationPackageManager {
        /**
         * super queues the delete, and doPendingUninstallCallbacks calls the observer before
         * deletePackage returns, so the answer comes before the caller could start waiting.
         */
        @Implementation
        @Override
        protected void deletePackage(String packageName, IPackageDeleteObserver observer, int flags) {
            super.deletePackage(packageName, observer, flags);
            doPendingUninstallCallbacks();
        }
    }

    /** The stub removal alarm goes off on such a device: the stub goes and the app goes on, without waiting for an answer that came already. */
    @Test
    @Config(shadows = QuickDeletes.class)
    public void stubGoesWhenItsDeleteIsAnsweredAtOnce() throws Exception {
        // No desktop item is planted here; only the two packages and the added broadcast are set
        // up.
        install(STUB, "Mail", STUB + ".Stub");
        install(MAIL, "Mail", MAIL + ".MailActivity");
        broadcast(Intent.ACTION_PACKAGE_ADDED, MAIL, false);
        AlarmManager am = (AlarmManager) device.app.getSystemService(Context.ALARM_SERVICE);
        assertTrue(device.runUntil(() -> !shadowOf(am).getScheduledAlarms().isEmpty()));

        // If the app blocks on an answer that already came, after 15000 ms (15 s) the watchdog
        // sets rescued and interrupts this thread to break the wait.
        Thread main = Thread.currentThread();
        AtomicBoolean rescued = new AtomicBoolean();
        Thread watchdog = new Thread(() -> {
            try {
                Thread.sleep(15000);
                rescued.set(true);
                main.interrupt();
            } catch (InterruptedException e) {
                // the app went on
            }
        });
        watchdog.start();
        try {
            // Every scheduled alarm is fired here, not only the shortcut one.
            for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
                am.cancel(a.operation);
                a.operation.send();
            }
            device.step();
        } finally {
            // Interrupting and joining the watchdog stops it from firing later;
            // Thread.interrupted() then clears any interrupt it left on this thread so later steps
            // are not cut short.
            watchdog.interrupt();
            watchdog.join();
            Thread.interrupted();
        }
        assertFalse("the app waited for a delete answered already", rescued.get());
        assertFalse(known(STUB));
    }

    @Test
    public void packRowsFollowUpdatedAndRemovedAppsAndOwnUpdateIsAnnounced() throws Exception {
        // Downloading and then installing the default pack puts the notes app's component row and
        // favorites in place.
        SetupWizardJobTest.wizardDownload(device);
        device.app.sendBroadcast(new Intent("jp.norvemex.mobileid.ACTION_INSTALL"));
        assertTrue(device.runUntil(Preferences::wasDefaultPackInstalled));
        device.settle(300);
        String notes = "com.example.packs.notes";
        assertEquals(1, rows(ContentProvider.URI, "package=?", notes));
        // The LIKE pattern matches any favorite whose intent contains the notes package name.
        int favorites = rows(ContentProvider.URI_INSTALLER_FAVORITES, "intent LIKE ?", "%" + notes + "%");
        assertTrue(favorites > 0);

        // Notes is updated to version 3: its component row follows.
        install(notes, "Notes", notes + ".NotesActivity");
        // An add with EXTRA_REPLACING true is an update: the row stays and takes the new version
        // 3.
        broadcast(Intent.ACTION_PACKAGE_ADDED, notes, true);
        assertTrue(device.runUntil(() -> rows(ContentProvider.URI, "package=? AND componentVersion=3", notes) == 1));

        // Another app, whose name begins with Notes', keeps its favorite when Notes goes.
        String notesPlus = notes + "plus";
        // Notes Plus's package name begins with the notes name, so "%notes%" matches it too. After
        // removal the LIKE count must be exactly 1, its row, which shows removal matches the
        // package exactly and not by prefix.
        ContentValues favorite = new ContentValues();
        favorite.put("title", "Notes Plus");
        favorite.put("intent", new Intent(Intent.ACTION_MAIN).setClassName(notesPlus, notesPlus + ".Main").toUri(0));
        device.app.getContentResolver().insert(ContentProvider.URI_INSTALLER_FAVORITES, favorite);

        // A removal marked as replacing is the first half of an update, so the component row must
        // stay.
        broadcast(Intent.ACTION_PACKAGE_REMOVED, notes, true);
        device.settle(200);
        assertEquals(1, rows(ContentProvider.URI, "package=?", notes));
        // Without replacing the app is really gone, so its row and its own favorites go.
        broadcast(Intent.ACTION_PACKAGE_REMOVED, notes, false);
        assertTrue(device.runUntil(() -> rows(ContentProvider.URI, "package=?", notes) == 0
                && rows(ContentProvider.URI_INSTALLER_FAVORITES, "intent LIKE ?", "%" + notes + "%") == 1));
        assertEquals(1, rows(ContentProvider.URI_INSTALLER_FAVORITES, "title=?", "Notes Plus"));

        device.app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        NotificationManager nm = (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The update notice uses notification id 5; it is polled until it is posted.
        assertTrue(device.runUntil(() -> shadowOf(nm).getNotification(5) != null));
        Notification n = shadowOf(nm).getNotification(5);
        assertEquals(device.app.getText(2131165209).toString(), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        int current = pm.getPackageInfo(device.app.getPackageName(), 0).versionCode;
        // The saved version code must equal the running package's; -1 is the default when nothing
        // was stored.
        assertEquals(current, PreferenceManager.getDefaultSharedPreferences(device.app)
                .getInt("InstallAPKReceiver.PREF_CURR_VERSION_CODE", -1));
    }
}
