package jp.norvemex.mobileid.installer.service;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.PackageManager;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

import jp.norvemex.mobileid.installer.launcher.IDLauncherFacade;
import jp.norvemex.mobileid.installer.launcher.IDLauncherFacadeFactory;
import jp.norvemex.mobileid.installer.launcher.model.DesktopItem;
import jp.norvemex.mobileid.installer.launcher.model.ItemType;
import jp.norvemex.mobileid.installer.launcher.model.LauncherFacadeException;
import jp.norvemex.mobileid.installer.util.InstallerUtil;
import jp.norvemex.mobileid.logging.Logger;

/**
 * This class responds to the event when a shortcut is replaced, for example
 * when an App is installed that replaces the virtual stub.
 * 
 * Upon receiving this intent, this class does the following:
 * - get the id of the package that was installed
 * - delete the ".vpl" package
 * - get the shortcut info from the intent
 * - GUI updates:
 *   - find the shortcut id equivalent in the homescreen DB
 *   - repurpose the shortcut id to use the full app instead of the .vpl stub
 * - update ID favorites:
 *   - update the full app icon id
 * 
 */
public class UpdateShortcutsService extends Service {

    final String startCommandLogPrefix = "onStartCommand(): ";
    final IPackageDeleteObserver mAppDeleteObserver = new DeleteObserver();
    final Object mPackageManagerSignal = new Object();
    /** Set by DeleteObserver under mPackageManagerSignal once the current delete has finished. */
    boolean mPackageDeleted = false;

    Logger log = Logger.forClass(UpdateShortcutsService.class);

    private String getIntentKeyValue(String intentUri, String type) {
        String toReturn = null;
        String[] uriBrokenDown = intentUri.split(";");
        for (String uriBit : uriBrokenDown) {
            if (uriBit.startsWith(type)) {
                String[] typeBroken = uriBit.split("=");
                toReturn = typeBroken[1];
                break;
            }
        }

        return toReturn;
    }

    private void replaceShortcut(Intent shortcutReplacement, final int startId) {
        String newShortcutName = shortcutReplacement
                .getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
        log.debug("Found shortcut intent; name = " + newShortcutName);

        // Ensure that an action is set before converting to a URI.
        if (shortcutReplacement.getAction() == null) {
            shortcutReplacement.setAction(Intent.ACTION_VIEW);
        }

        String shortcutReplacementString;
        if (shortcutReplacement != null) {
            shortcutReplacementString = shortcutReplacement.toUri(0);
        } else {
            shortcutReplacementString = null;
        }

        log.debug(startCommandLogPrefix + "Shortcut URI: "
                + shortcutReplacementString);

        String shortcutPackage = getIntentKeyValue(shortcutReplacementString,
                "package");
        log.debug(startCommandLogPrefix + "Shortcut PKG: " + shortcutPackage);
        if (shortcutPackage == null) {
            stopSelf(startId);
            return;
        }

        final Object signal = new Object();

        // Wait for the GUI to be ready
        try {
            synchronized (signal) {
                signal.wait(2000);
            }
        } catch (InterruptedException totallyShouldntHappen) {
            totallyShouldntHappen.printStackTrace();
        }

        try {
            IDLauncherFacade launcherFacade = IDLauncherFacadeFactory
                    .getFacadeInstance();

            DesktopItem fullApp = null;
            DesktopItem stubApp = null;
            int matchCount = 0;
            List<DesktopItem> shortcutList = launcherFacade
                    .getDesktop()
                    .getDesktopItems();
            if (shortcutList != null) {
                for (DesktopItem item : shortcutList) {
                    // If the shortcut package matches, this is a stub or
                    // actual app
                    if (item.getIntent() != null
                            && item.getIntent().contains(shortcutPackage)) {
                        matchCount++;
                        log.debug(startCommandLogPrefix + "Shortcut intent = "
                                + item.getIntent());
                        String componentValue = getIntentKeyValue(
                                item.getIntent(), "component");
                        log.debug(startCommandLogPrefix + "comp returned = "
                                + componentValue);
                        // If the component value starts with our match name and
                        // is not the stub, we are in the full app
                        if (componentValue != null) {
                            if (componentValue.startsWith(shortcutPackage)
                                    && !componentValue.contains(".vpl/")) {
                                log.debug("Found the full app");
                                log.debug("Values: " + item.toStringLite());
                                fullApp = item;
                            } else {
                                log.debug("Found the stub app");
                                log.debug("Values: " + item.toStringLite());
                                stubApp = item;
                            }
                        } else {
                            log.warn(startCommandLogPrefix
                                    + "Unable to parse component from intent, should not happen;skipping...intent = "
                                    + item.getIntent());
                        }
                    }
                }
            }

            // The item whose intent and title go into the ID favorites
            DesktopItem favoriteItem = fullApp;

            // With one or two matches and a stub present, update the current
            // home screen too.
            if (matchCount == 1 || matchCount == 2) {
                if (stubApp != null) {
                    log.debug("Updating the current home screen");

                    List<Long> deleteIDs = new ArrayList<>();
                    deleteIDs.add(stubApp.getId());
                    final DesktopItem newCV;
                    if (fullApp != null) {
                        deleteIDs.add(fullApp.getId());
                        newCV = fullApp;
                        newCV.setCellX(stubApp.getCellX());
                        newCV.setCellY(stubApp.getCellY());
                        newCV.setScreenPriority(stubApp.getScreenPriority());
                    } else {
                        newCV = stubApp;
                        newCV.setIntent(shortcutReplacementString);
                        newCV.setTitle(newShortcutName == null ? newCV.getTitle() : newShortcutName);
                        newCV.setItemType(ItemType.APPLICATION);
                        newCV.setIconPackage(null);
                        newCV.setIconResource(null);
                    }

                    long[] idAsLongs = new long[deleteIDs.size()];
                    int i = 0;
                    for (long id : deleteIDs) {
                        idAsLongs[i++] = id;
                    }
                    launcherFacade
                            .deleteDesktopItemsByIDNoNotify(idAsLongs);

                    // Uninstall the stub package, then add the updated item
                    // and notify the launcher
                    String stubPackage = shortcutPackage + ".vpl";
                    uninstallApp(this, stubPackage);

                    log.debug("newCV Values: " + newCV.toString());

                    log.debug(startCommandLogPrefix + "LauncherFacade.addDesktopItemNoNotify()");

                    launcherFacade
                            .addDesktopItemNoNotify(newCV);

                    log.debug(startCommandLogPrefix + "LauncherFacade.notifyFavoritesChanges()");

                    launcherFacade.notifyFavoritesChanges();
                    favoriteItem = newCV;
                }
            }

            if (favoriteItem != null) {
                updateIDFavorites(favoriteItem.getIntent(),
                        favoriteItem.getTitle(), shortcutPackage);
            } else {
                updateIDFavorites(shortcutReplacementString, newShortcutName,
                        shortcutPackage);
            }
        } catch (LauncherFacadeException e) {
            log.errorWithThrowable(
                    "encountered a problem updating shortcut", e);
        }
        stopSelf(startId);
    }

    private void uninstallApp(Context context, String packageName) {
        synchronized (mPackageManagerSignal) {
            mPackageDeleted = false;
        }
        InstallerUtil.deletePackage(context
                .getPackageManager(), packageName, mAppDeleteObserver);

        // Block until the delete observer reports back, which may be before this point
        synchronized (mPackageManagerSignal) {
            try {
                while (!mPackageDeleted) {
                    mPackageManagerSignal.wait();
                }
            } catch (InterruptedException e) {
            }
        }

        // delete from favourites provider
        ContentResolver cr = context.getContentResolver();
        String where = "intent LIKE ?";
        String[] whereArgs = new String[] { "%" + packageName + "%" };
        cr.delete(jp.norvemex.mobileid.installer.ContentProvider.URI_INSTALLER_FAVORITES, where, whereArgs);
    }

    private void updateIDFavorites(String intent, String name,
            String pkgNameToRemove) {

        // If the intent is not null, update the name, icon, and intent
        // match on the intent not including the component and not matching the
        // current package
        if (intent != null) {
            log.debug("Updating ID favs: " + name);
            log.debug("----------------: " + intent);
            ContentResolver resolver = getContentResolver();
            ContentValues cv = new ContentValues();
            cv.put("intent", intent);
            if (name != null) {
                cv.put("title", name);
            }
            cv.put("itemType", 0);
            cv.putNull("iconPackage");
            cv.putNull("iconResource");
            String where = "intent LIKE ? AND intent NOT LIKE ?";
            String[] whereArgs = new String[] {
                    "%" + pkgNameToRemove + "%",
                    "%component=" + pkgNameToRemove + "%" };
            int count = resolver
                    .update(jp.norvemex.mobileid.installer.ContentProvider.URI_INSTALLER_FAVORITES, cv,
                            where, whereArgs);
            log.debug("Updated records: " + count);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {

        if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
            String stubPackage = intent.getStringExtra("packageName") + ".vpl";
            uninstallApp(this, stubPackage);
        } else {
            Intent shortcutReplacement = intent
                    .getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
            if (shortcutReplacement != null) {
                replaceShortcut(shortcutReplacement, startId);
            } else {
                stopSelf(startId);
            }
        }

        return Service.START_NOT_STICKY;
    }

    /**
     * Wakes up the thread waiting in uninstallApp once a package delete has
     * finished.
     */
    public class DeleteObserver extends IPackageDeleteObserver.Stub {

        @Override
        public void packageDeleted(String packageName, int returnCode) {
            if (returnCode != PackageManager.DELETE_SUCCEEDED) {
                log.warn("Delete failed for an app");
            }
            synchronized (mPackageManagerSignal) {
                mPackageDeleted = true;
                mPackageManagerSignal.notifyAll();
            }
        }
    }
}
