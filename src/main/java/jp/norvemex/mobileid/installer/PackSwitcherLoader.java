/*
 * Saves and restores per-pack device settings in app-private files and in the installer's content
 * provider: the wallpaper, the ringtone and notification Uris, and the launcher desktop. Files are
 * named from the pack id, for example "wp-HOME.png" or "wp-HOME.txt", "th-wp-HOME.png",
 * "rt-ringtoneHOME" and "rt-notificationHOME". saveCurrentWallpaper keeps at most one of the png
 * and txt forms for a pack, and loadBitmap and loadLive each read back one of them.
 * saveHomeScreenConfig replaces the pack's favorites rows and stores the desktop extras on the
 * pack's row. Most failures are logged or turned into a false return rather than thrown.
 */
package jp.norvemex.mobileid.installer;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.media.RingtoneManager;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.List;

import jp.norvemex.mobileid.logging.Logger;
import jp.norvemex.mobileid.installer.launcher.DesktopModelBuilder;
import jp.norvemex.mobileid.installer.launcher.IDLauncherFacade;
import jp.norvemex.mobileid.installer.launcher.IDLauncherFacadeFactory;
import jp.norvemex.mobileid.installer.launcher.model.Desktop;
import jp.norvemex.mobileid.installer.launcher.model.DesktopItem;
import jp.norvemex.mobileid.installer.launcher.model.LauncherFacadeException;
import jp.norvemex.mobileid.installer.pack.model.PackInfo;
import jp.norvemex.mobileid.installer.util.Util;

public class PackSwitcherLoader {

    /**
     * Packs whose saved wallpaper also gets a thumbnail file.
     */
    public static final String PACK_HOME = "HOME";
    /**
     * Matched with equals() in saveWallpaperAndThumb, alongside PACK_HOME.
     */
    public static final String PACK_OEM_AFTER_UPDATE = "OEM_AFTER_UPDATE";

    static Logger log = Logger.forClass(PackSwitcherLoader.class);

    /**
     * Restores an image wallpaper from the png that saveWallpaperAndThumb wrote. A missing file or
     * any exception from setStream gives false, and the stream is closed in finally even when
     * setStream throws.
     */
    public static boolean loadBitmap(final WallpaperManager wpManager, final PackInfo packInfo,
            final Context context) {

        log.debug("loadBitmap(): packId = " + packInfo.id);

        boolean result = false;
        // Must match the png name built in saveCurrentWallpaper: pack "HOME" reads "wp-HOME.png".
        String fileName = "wp-" + packInfo.id + ".png";

        try {
            FileInputStream is = context.openFileInput(fileName);
            try {
                wpManager.setStream(is);
            } finally {
                is.close();
            }
            result = true;
        } catch (Exception e) {
            // Do Nothing. result = false.
        }

        return result;
    }

    /**
     * Restores a live wallpaper from "wp-<id>.txt", whose first line saveCurrentWallpaper wrote
     * with flattenToString(). Returns false if the file is missing or any step throws.
     */
    public static boolean loadLive(final PackInfo packInfo, final Context context) {

        log.debug("loadLive(): packId = " + packInfo.id);

        boolean result = false;
        String fileName = "wp-" + packInfo.id + ".txt";

        FileInputStream is = null;

        try {
            is = context.openFileInput(fileName);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));
            // Only the first line is read. A string unflattenFromString cannot parse yields null,
            // which loadLiveWallpaper turns into false.
            result = loadLiveWallpaper(ComponentName.unflattenFromString(bufferedReader
                    .readLine()));

        } catch (Exception e) {
            log.debug("loadLive(): " + e.toString());

        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    log.debug("loadLive(): " + e.toString());
                }
            }
        }

        return result;
    }

    /**
     * Sets a live wallpaper component. A null name returns false with a warning. The
     * WallpaperManager comes from Util.getApplication(), not from a caller's context.
     */
    public static boolean loadLiveWallpaper(final ComponentName name) {

        boolean success;

        if (name == null) {
            log.warn("loadLiveWallpaper(): ComponentName is NULL!");
            success = false;
        } else {
            if (log.isDebugEnabled()) {
                log.debug("loadLiveWallpaper(): ComponentName = " + name.toString());
            }
            WallpaperManager wpManager = WallpaperManager.getInstance(Util.getApplication());

            // IWallpaperManager is not accessible directly, so use reflection
            // to call its setWallpaperComponent().
            try {
                // getMethod finds public methods only. A missing method, a denied call or an
                // exception thrown inside the invoked method all land in the catch below and give
                // false.
                Method mGetIWallpaperManager = WallpaperManager.class.getMethod(
                        "getIWallpaperManager", (Class<?>[]) null);
                Object iWallpaperManagerObject = mGetIWallpaperManager.invoke(wpManager);
                Class<?>[] parameterTypes = {
                    ComponentName.class
                };
                // Looked up on the runtime class of the returned object, with a parameter list of
                // exactly one ComponentName.
                Method mSetWallpaperComponent = iWallpaperManagerObject.getClass().getMethod(
                        "setWallpaperComponent", parameterTypes);
                mSetWallpaperComponent.invoke(iWallpaperManagerObject, name);

                // True only means both reflective calls returned without throwing.
                success = true;
            } catch (Exception e) {
                log.debugWithThrowable("loadLiveWallpaper(): ", e);
                success = false;
            }
        }
        return success;
    }

    /**
     * Saves current ringtones uri using RingtoneManager.getActualDefaultRingtoneUri().
     * 
     * @param context The application's context
     * @param packId The id of the pack for which we save the ringtone Uris.
     */
    public static void saveCurrentRingTones(Context context, String packId) {
        // The ringtone and notification files are written in separate try blocks, so a failure on
        // the first still lets the second be saved. A pack id "HOME" gives "rt-ringtoneHOME", with
        // no separator.
        log.debug("saveCurrentRingTones(): using RingtoneManager");
        Uri ringtoneUri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
        Uri notificationUri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
        FileOutputStream fileOutputStream = null;
        try {
            // MODE_PRIVATE truncates the file, so a null Uri leaves an empty file rather than the
            // previously saved Uri.
            fileOutputStream = context.openFileOutput("rt-ringtone" + packId, Context.MODE_PRIVATE);
            if (null != ringtoneUri) {
                // getBytes() uses the platform default charset.
                fileOutputStream.write(ringtoneUri.toString().getBytes());
            }
            fileOutputStream.flush();
        } catch (Exception e) {
            log.errorWithThrowable("Error saving current ringtone Uri", e);
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    // Ignore
                }
            }
        }
        try {
            fileOutputStream = context.openFileOutput("rt-notification" + packId, Context.MODE_PRIVATE);
            if (null != notificationUri) {
                fileOutputStream.write(notificationUri.toString().getBytes());
            }
            fileOutputStream.flush();
        } catch (Exception e) {
            log.errorWithThrowable("Error saving current notification Uri", e);
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    // Ignore
                }
            }
        }
    }

    /**
     * Writes the one given Uri into both the ringtone and the notification file of the pack, in
     * the same format saveCurrentRingTones uses. A null Uri leaves both files empty.
     */
    public static void saveRingtoneForPack(final Context context, final String packId, final Uri ringtoneNotificationUri) {
        log.debug("saveRingtoneForPack(): using RingtoneManager");
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = context.openFileOutput("rt-ringtone" + packId, Context.MODE_PRIVATE);
            if (null != ringtoneNotificationUri) {
                fileOutputStream.write(ringtoneNotificationUri.toString().getBytes());
            }
            fileOutputStream.flush();
        } catch (Exception e) {
            log.errorWithThrowable("Error saving current ringtone Uri", e);
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    // Ignore
                }
            }
        }
        try {
            fileOutputStream = context.openFileOutput("rt-notification" + packId, Context.MODE_PRIVATE);
            if (null != ringtoneNotificationUri) {
                fileOutputStream.write(ringtoneNotificationUri.toString().getBytes());
            }
            fileOutputStream.flush();
        } catch (Exception e) {
            log.errorWithThrowable("Error saving current notification Uri", e);
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    // Ignore
                }
            }
        }

    }

    /**
     * Save the current wallpaper: the component of a live wallpaper as text,
     * otherwise the wallpaper image as PNG.
     */
    public static void saveCurrentWallpaper(Context context, String packId) {

        log.debug("saveCurrentWallpaper(): using WallpaperManager from WALLPAPER_SERVICE system service. PACK = "
                + packId);

        // The three names below are the same ones loadLive, loadBitmap and saveWallpaperAndThumb
        // use for this pack.
        WallpaperManager wp = WallpaperManager.getInstance(context);

        String textFileName = "wp-" + packId + ".txt";
        String fileName = "wp-" + packId + ".png";
        String thumbnailName = "th-" + fileName;

        // getWallpaperInfo() is non-null only while a live wallpaper is set, which selects the
        // text branch.
        WallpaperInfo mInfo = wp.getWallpaperInfo();
        if (mInfo != null) {
            ComponentName comp = mInfo.getComponent();
            // Remove old wall paper files
            context.deleteFile(fileName);
            context.deleteFile(thumbnailName);
            PrintStream out = null;
            try {
                // If the file cannot be opened, the method returns after the png and thumbnail
                // were already deleted, so the pack is left with no saved wallpaper.
                out = new PrintStream(context.openFileOutput(textFileName, Context.MODE_PRIVATE));
            } catch (FileNotFoundException e) {
                log.warnWithThrowable("saveCurrentWallpaper(): ", e);
                return;
            }
            // flattenToString() gives "package/class", the form loadLive parses back with
            // unflattenFromString.
            out.println(comp.flattenToString());
            out.close();
            log.debug("saveCurrentWallpaper(): Saved file: " + textFileName);
            return;
        }

        // delete text file.
        // now we are going to create a png
        context.deleteFile(textFileName);

        try {
            // Copy the wallpaper bitmap and draw the wallpaper drawable into it
            BitmapDrawable wpBD = (BitmapDrawable) wp.getDrawable();

            // The copy is made mutable (true) so the Canvas can draw into it.
            Bitmap bm = wpBD.getBitmap().copy(wpBD.getBitmap().getConfig(), true);
            Canvas canvas = new Canvas(bm);
            // Bounds equal to the bitmap size make the drawable fill the copy exactly.
            wpBD.setBounds(0, 0, bm.getWidth(), bm.getHeight());
            wpBD.draw(canvas);

            // Save the image
            saveWallpaperAndThumb(context, bm, fileName, packId);

        } catch (OutOfMemoryError oom) {
            // OutOfMemoryError is an Error, not a RuntimeException, so it needs its own catch. The
            // copy at least doubles the wallpaper's memory use.
            log.errorWithThrowable("Not enough memory to save the wallpaper!", oom);
        } catch (RuntimeException e) {
            log.errorWithThrowable("Unable to save current wallpaper for pack " + packId, e);
        }
    }

    /* package */static void saveWallpaperAndThumb(Context context, Bitmap bitmap, String wpFileName,
            String packId) {

        // One variable serves both writes, so the finally closes whichever stream was open when an
        // exception hit.
        FileOutputStream fos = null;
        try {
            String temporaryWallpaperName = wpFileName + ".tmp";
            // Save the bitmap to a temporary file first
            fos = context.openFileOutput(temporaryWallpaperName, Context.MODE_PRIVATE);
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            // Closed before the rename so that the renamed file holds every written byte.
            fos.close();

            // Now rename the file. This will prevent half stored files from
            // being created.
            File temp = context.getFileStreamPath(temporaryWallpaperName);
            File newName = context.getFileStreamPath(wpFileName);
            // rename() doesn't overwrite existing file!
            newName.delete();
            temp.renameTo(newName);
            log.debug("saveWallpaperAndThumb(): Renamed " + temp + " to " + newName);

            // Now save a thumbnail
            if (packId.equals(PACK_HOME) || packId.equals(PACK_OEM_AFTER_UPDATE)) {
                String thumbnailName = "th-" + wpFileName;
                // getDimension() returns pixels as a float, and the cast truncates, so 120.75
                // becomes 120.
                int w = (int) context.getResources().getDimension(R.dimen.wallpaper_thumb_width);
                int h = (int) context.getResources().getDimension(R.dimen.wallpaper_thumb_height);
                Bitmap thumb = Bitmap.createScaledBitmap(bitmap, w, h, true);
                fos = context.openFileOutput(thumbnailName, Context.MODE_PRIVATE);
                thumb.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
                fos.close();

                log.debug("saveWallpaperAndThumb(): Saved file: " + thumbnailName);
            }
        } catch (Exception e) {
            log.errorWithThrowable("Error saving wallpaper", e);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    public static void saveHomeScreenConfig(Context context, String packId) {

        // Deleting first leaves only the new snapshot in the table. If the launcher facade throws
        // afterwards, the pack is left with no favorites.
        log.debug("Saving home for pack ID : " + packId);

        // Remove any existing favorites
        context.getContentResolver().delete(ContentProvider.URI_INSTALLER_FAVORITES,
                "packId=?", new String[] {
                    packId
                });

        try {

            IDLauncherFacade launcherFacade = IDLauncherFacadeFactory.getFacadeInstance();

            log.debug("saveHomeScreenConfig(): Launcher.getDesktop()");

            Desktop desktop = launcherFacade.getDesktop();
            desktop.log(log);
            ContentValues extra = new ContentValues();
            // The desktop extras go onto the pack row whose id equals packId, apart from the
            // favorites table.
            extra.put("extras", desktop.getExtras());
            context.getContentResolver().update(ContentProvider.URI_PACKS, extra,
                    "id=?", new String[] {
                        packId
                    });
            // This list holds the hotseat items too (container -101), so they are stored as
            // favorites in the same table as workspace items.
            List<DesktopItem> workspaceShortcuts = desktop.getDesktopItems();

            // A null result means nothing is inserted, while the old rows are already gone.
            List<ContentValues> workspaceCvList = DesktopModelBuilder.convertToCVForDB(
                    workspaceShortcuts, packId);

            if (workspaceCvList != null) {
                log.debug("Saving current Favorites. " + workspaceCvList.size());
                ContentResolver contentResolver = context.getContentResolver();

                for (ContentValues workspaceCV : workspaceCvList) {
                    // One insert per item, each tagged with packId by the conversion above.
                    contentResolver.insert(ContentProvider.URI_INSTALLER_FAVORITES, workspaceCV);
                    log.verbose("ContentValues: " + workspaceCV.toString());
                }
            }

        } catch (LauncherFacadeException e) {
            log.errorWithThrowable("Error getting favorites from the Launcher", e);
        }

    }
}
