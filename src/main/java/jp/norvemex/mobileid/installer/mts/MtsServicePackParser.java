/*
 * Builds a ServicePackMts from a parsed MTS pack list and persists it. parsePack walks the pack's
 * icon, logo, screenshot, terms and content entries and gives each a stored path under the pack's
 * temporary folder. It also checks required permissions for application entries and, unless core
 * pack files are flagged missing, marks entries that are already installed. packIntoDB then copies
 * the first logo and icon files into their icon folders and writes the pack row through the
 * content provider, so it relies on the stored paths parsePack set. The saveActivePackInfo
 * overloads record the active pack in default shared preferences and in a private file named
 * "pack".
 */
package jp.norvemex.mobileid.installer.mts;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import jp.norvemex.mobileid.installer.ContentProvider;
import jp.norvemex.mobileid.installer.MobileIdHomeFragment;
import jp.norvemex.mobileid.installer.mts.exception.MtsRequirePermissionException;
import jp.norvemex.mobileid.installer.pack.model.ComponentsRow;
import jp.norvemex.mobileid.installer.pack.model.MtsPackListGson;
import jp.norvemex.mobileid.installer.pack.model.PackInfo;
import jp.norvemex.mobileid.installer.pack.model.ServicePack;
import jp.norvemex.mobileid.installer.pack.model.ServicePackMts;
import jp.norvemex.mobileid.installer.util.DownloadCPHelper;
import jp.norvemex.mobileid.installer.util.InstallerUtil;
import jp.norvemex.mobileid.installer.util.Preferences;
import jp.norvemex.mobileid.installer.util.Util;
import jp.norvemex.mobileid.logging.Logger;

public class MtsServicePackParser {
    static Logger log = Logger.forClass(MtsServicePackParser.class);

    /**
     * Subfolder keys passed to InstallerUtil.getFilePath to pick the switcher-icon or regular icon
     * folder; packIntoDB also passes them to savePackIcon as labels for its warning log.
     */
    public static String SWITCHER_ICON = "switcher";
    public static String ICON = "icon";

    /**
     * Returns where a thumb entry's file lives. Its "relation" attribute is compared, ignoring
     * case, with the id of each content entry, and the first match yields that entry's path in the
     * pack temp folder. Example: relation "W1" and an entry with id "w1" give the path built from
     * w1's id and file name. With no relation or no match, the thumb's own id and file name are
     * used.
     */
    private static String getThumbFilePath(MtsPackListGson.PackMts.Content content, MtsPackListGson.PackMts mtsPackObj, Context context) {
        String filePath = "";
        for (MtsPackListGson.PackMts.Content content2 : mtsPackObj.getContent()) {
            String relation = content.getAttributeValue("relation");
            if (relation != null && relation.equalsIgnoreCase(content2.getId())) {
                filePath = InstallerUtil.getPackTmpFolderPath(context, mtsPackObj.getPackInfo().getId()) + InstallerUtil.getUniFileName(content2.getId(), content2.getFileName());
                return filePath;
            }
        }
        return InstallerUtil.getPackTmpFolderPath(context, mtsPackObj.getPackInfo().getId()) + InstallerUtil.getUniFileName(content.getId(), content.getFileName());
    }

    /**
     * Returns true only if every permission in the argument appears in this application's
     * requestedPermissions from its manifest. A null collection returns true, and if the package
     * info lookup throws NameNotFoundException the error is logged and the result stays true.
     * Example: asking for CAMERA and SEND_SMS when only CAMERA is requested gives false.
     */
    private static boolean hasRequirePermission(Collection<? extends String> permissions) {
        boolean retval = true;
        if (permissions != null) {
            try {
                String[] app_permissions = Util.getApplication().getPackageManager().getPackageInfo(Util.getApplication().getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
                for (String permission : permissions) {
                    boolean hasPerm = false;
                    // The scan continues after a match; hasPerm only ever turns true, so one match
                    // anywhere is enough.
                    for (String requested : app_permissions) {
                        if (permission.equals(requested)) {
                            hasPerm = true;
                        }
                    }
                    // One missing permission makes the result false, though the outer loop still
                    // checks the rest.
                    if (!hasPerm) {
                        retval = false;
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                log.errorWithThrowable("hasRequirePermission()", e);
            }
        }
        return retval;
    }

    /**
     * Writes a parsed pack to storage. The first logo-list entry typed "logo" becomes the switcher
     * icon and the first icon-list entry typed "icon" becomes the regular icon. The pack row is
     * then saved with isFail as its failed-install flag. The icon copies read each entry's stored
     * path, so the pack should come from parsePack, which sets those paths.
     */
    public static void packIntoDB(ServicePackMts pack, Context context, boolean isFail) {
        Iterator iterator = pack.getLogoList().iterator();
        while (iterator.hasNext()) {
            MtsPackListGson.PackMts.Content content = (MtsPackListGson.PackMts.Content) iterator.next();
            if (content.getType().equalsIgnoreCase("logo")) {
                savePackIcon(pack, content, SWITCHER_ICON);
                // Stops at the first match; savePackIcon clears its target folder on every call,
                // so only one file per folder would remain anyway.
                break;
            }
        }
        iterator = pack.getIconList().iterator();
        while (iterator.hasNext()) {
            MtsPackListGson.PackMts.Content content = (MtsPackListGson.PackMts.Content) iterator.next();
            if (content.getType().equalsIgnoreCase("icon")) {
                savePackIcon(pack, content, ICON);
                break;
            }
        }
        savePackDetails(pack, context, isFail);
    }

    /**
     * Parses only the first pack of the list. Returns null when the wrapper or its list is null or
     * the list is empty, and passes on MtsRequirePermissionException from parsePack.
     */
    public static ServicePackMts parseFirstPack(MtsPackListGson packListGson, Context context) throws MtsRequirePermissionException {
        ServicePackMts pack = null;
        if (!(packListGson == null || packListGson.getPackList() == null || packListGson.getPackList().isEmpty())) {
            pack = parsePack(packListGson.getPackList().firstElement(), context);
        }
        return pack;
    }

    /**
     * Builds a ServicePackMts from one pack entry, updating the content entries of packObj in
     * place. Each entry gets a temp-folder stored path before its install check, because an
     * installed match overwrites that path with the installed copy's path. It throws
     * MtsRequirePermissionException as soon as an application entry needs a permission this app
     * does not request. Entries after that one in the content list are then left unprocessed.
     */
    public static ServicePackMts parsePack(MtsPackListGson.PackMts packObj, Context context) throws MtsRequirePermissionException {
        ComponentsRow componentsRow;
        ServicePackMts pack = new ServicePackMts();
        MtsPackListGson.PackMts.PackInfo packInfo = packObj.getPackInfo();
        // Only the first author is used; it supplies the support name, website, email and phone
        // set near the end.
        Vector<MtsPackListGson.PackMts.PackInfo.Author> authors = packObj.getPackInfo().getAuthorList();
        MtsPackListGson.PackMts.PackInfo.Author author = null;
        if (!(authors == null || authors.size() <= 0 || authors == null)) {
            author = authors.firstElement();
        }
        // Fetched before reorderScreenShot runs; screenShot1 and screenShot2 are later read from
        // its first two entries.
        Vector<MtsPackListGson.PackMts.Content> urlObjList = packObj.getPackInfo().getScreenshotList();
        String iconSourcePath = null;
        if (packObj.getPackInfo().getIconList() != null) {
            Iterator iterator = packObj.getPackInfo().getIconList().iterator();
            while (iterator.hasNext()) {
                MtsPackListGson.PackMts.Content content = (MtsPackListGson.PackMts.Content) iterator.next();
                // The loop does not stop at a match, so if several entries are typed "icon" each
                // gets a stored path, but the last one's path becomes the pack's icon path.
                if (content.getType().equalsIgnoreCase("icon")) {
                    iconSourcePath = InstallerUtil.getPackTmpFolderPath(context, packInfo.getId()) + InstallerUtil.getUniFileName(content.getId(), content.getFileName());
                    content.setStoredPath(iconSourcePath);
                    log.debug("parsePack() ICON filePath:" + content.getStoredPath());
                }
            }
        }
        if (packObj.getPackInfo().getLogoList() != null) {
            Iterator iterator = packObj.getPackInfo().getLogoList().iterator();
            while (iterator.hasNext()) {
                MtsPackListGson.PackMts.Content content = (MtsPackListGson.PackMts.Content) iterator.next();
                if (content.getType().equalsIgnoreCase("logo")) {
                    content.setStoredPath(InstallerUtil.getPackTmpFolderPath(context, packInfo.getId()) + InstallerUtil.getUniFileName(content.getId(), content.getFileName()));
                }
            }
        }
        if (packObj.getPackInfo().getScreenshotList() != null) {
            Iterator iterator = packObj.getPackInfo().getScreenshotList().iterator();
            while (iterator.hasNext()) {
                MtsPackListGson.PackMts.Content content = (MtsPackListGson.PackMts.Content) iterator.next();
                if (content.getType().equalsIgnoreCase("SCREENSHOT")) {
                    content.setStoredPath(InstallerUtil.getPackTmpFolderPath(context, packInfo.getId()) + InstallerUtil.getUniFileName(content.getId(), content.getFileName()));
                }
            }
        }
        if (packObj.getPackInfo().getTandCList() != null) {
            Iterator iterator = packObj.getPackInfo().getTandCList().iterator();
            while (iterator.hasNext()) {
                MtsPackListGson.PackMts.Content content = (MtsPackListGson.PackMts.Content) iterator.next();
                if (content.getType().equalsIgnoreCase("TERMSANDCOND")) {
                    content.setStoredPath(InstallerUtil.getPackTmpFolderPath(context, packInfo.getId()) + InstallerUtil.getUniFileName(content.getId(), content.getFileName()));
                }
                // Unlike the type check above, this installed lookup runs for every terms entry
                // whatever its type. While core pack files are flagged missing, no terms entry is
                // marked installed, so each keeps its temp-folder path.
                if (!Preferences.isCorePackFilesMissing()) {
                    componentsRow = DownloadCPHelper.queryIsInstalled(content.getId(), content.getVersion());
                    // A row for this id and version that reports isInstalled replaces the entry's
                    // path, version and file name with the installed copy's values.
                    if (componentsRow != null && componentsRow.isInstalled) {
                        log.debug("parsePack() componentsRow:" + componentsRow.MTS_contentID + " isInstalled:" + componentsRow.isInstalled);
                        content.setIsInstalled(true);
                        content.setStoredPath(componentsRow.path);
                        content.setVersion(componentsRow.componentVersion);
                        content.setFileName(componentsRow.title);
                    }
                }
            }
        }
        // Layout entries whose file name ends in "large.xml" are removed before this loop, so they
        // never get paths or install checks.
        scrubContent(packObj.getContent());
        Iterator contentIterator = packObj.getContent().iterator();
        while (contentIterator.hasNext()) {
            MtsPackListGson.PackMts.Content content = (MtsPackListGson.PackMts.Content) contentIterator.next();
            String filePath;
            // Wallpapers go into a "wallpapers/" subfolder of the pack temp folder; every other
            // type except thumb goes directly into the folder itself.
            if (content.getType().equalsIgnoreCase("wallpaper")) {
                filePath = InstallerUtil.getPackTmpFolderPath(context, packInfo.getId()) + "wallpapers/" + InstallerUtil.getUniFileName(content.getId(), content.getFileName());
                content.setStoredPath(filePath);
                if (log.isDebugEnabled()) {
                    log.debug("parsePack() wallpaper filePath: " + filePath);
                }
            } else if (content.getType().equalsIgnoreCase("thumb")) {
                filePath = getThumbFilePath(content, packObj, context);
                content.setStoredPath(filePath);
                if (log.isDebugEnabled()) {
                    log.debug("parsePack() thumb filePath: " + filePath);
                }
            } else if (content.getType().equalsIgnoreCase("application")) {
                // The stored path is set before the permission check, so it is in place even when
                // the exception is thrown. A null requiresPermission value makes the check pass.
                ArrayList<String> perms = (ArrayList) content.getAttributeObject("requiresPermission");
                content.setStoredPath(InstallerUtil.getPackTmpFolderPath(context, packInfo.getId()) + InstallerUtil.getUniFileName(content.getId(), content.getFileName()));
                if (!hasRequirePermission(perms)) {
                    throw new MtsRequirePermissionException();
                }
            } else {
                filePath = InstallerUtil.getPackTmpFolderPath(context, packInfo.getId()) + InstallerUtil.getUniFileName(content.getId(), content.getFileName());
                content.setStoredPath(filePath);
                if (log.isDebugEnabled()) {
                    log.debug("parsePack() filePath:" + filePath);
                }
            }
            // All install checks for content entries are skipped while core pack files are flagged
            // missing.
            if (!Preferences.isCorePackFilesMissing()) {
                if (content.getType().equalsIgnoreCase("application")) {
                    String packageName = content.getAttributeValue("package");
                    String version = content.getVersion();
                    PackageInfo packInfo2 = Util.getPackageInfo(packageName);
                    // An app counts as installed only when the package exists under the same name
                    // and its versionCode is at least the entry's numeric version. Example: entry
                    // version "12" with installed versionCode 15 is marked installed and its
                    // version becomes "15"; with versionCode 10 it stays uninstalled. The version
                    // text is parsed with Long.valueOf, so it must be a decimal number.
                    if (!(packInfo2 == null || !packInfo2.packageName.equals(packageName) || ((long) packInfo2.versionCode) < Long.valueOf(version).longValue())) {
                        content.setIsInstalled(true);
                        content.setVersion(String.valueOf(packInfo2.versionCode));
                        log.debug("parsePack() APK: " + packageName + " isInstalled; versionCode = " + packInfo2.versionCode);
                    }
                } else {
                    // Non-application entries use the same installed-components lookup as the
                    // terms entries, keyed by content id and version.
                    componentsRow = DownloadCPHelper.queryIsInstalled(content.getId(), content.getVersion());
                    if (componentsRow != null && componentsRow.isInstalled) {
                        log.debug("parsePack() componentsRow:" + componentsRow.MTS_contentID + " isInstalled:" + componentsRow.isInstalled);
                        content.setIsInstalled(true);
                        content.setStoredPath(componentsRow.path);
                        content.setVersion(componentsRow.componentVersion);
                        content.setFileName(componentsRow.title);
                    }
                }
            }
        }
        pack.setId(packInfo.getId());
        if (packInfo.getName() != null) {
            pack.setTitle(packInfo.getName());
        }
        if (packInfo.getDesc() != null) {
            pack.setDescription(packInfo.getDesc());
        }
        if (packInfo.getVersion() != null) {
            pack.setVersion(packInfo.getVersion());
        }
        // The default, pack type and lock flags are set only when attributes are present;
        // otherwise the pack keeps whatever values ServicePackMts starts with.
        if (packInfo.getAttributes() != null) {
            pack.setDefaultPack(packInfo.getAttributes().getIsDefault());
            pack.setPackType(ServicePack.PackType.parse(packInfo.getAttributes().getPackType()));
            pack.setLockAppUi(packInfo.getAttributes().getLockAppUi());
        }
        pack.setTandCList(packInfo.getTandCList());
        if (author != null) {
            pack.setSupportName(author.getName());
            pack.setSupportWebsite(author.getURL());
            pack.setSupportEmail(author.getEmail());
            pack.setSupportPhone(author.getPhone());
        }
        pack.setIconPath(iconSourcePath);
        pack.setContentList(packObj.getContent());
        pack.setIconList(packObj.getPackInfo().getIconList());
        // The icon URL comes from the first icon-list entry whatever its type, while the icon path
        // above comes from the last entry typed "icon".
        if (!(packObj.getPackInfo().getIconList() == null || packObj.getPackInfo().getIconList().size() <= 0 || packObj.getPackInfo().getIconList() == null)) {
            pack.setIconUrl(packObj.getPackInfo().getIconList().firstElement().getURL());
        }
        pack.setLogoList(packObj.getPackInfo().getLogoList());
        // Sorts the screenshot list in place by its "order" attribute before it is stored on the
        // pack.
        if (packObj.getPackInfo().getScreenshotList() != null) {
            reorderScreenShot(packObj.getPackInfo().getScreenshotList());
        }
        pack.setScreenshotList(packObj.getPackInfo().getScreenshotList());
        if (!(urlObjList == null || urlObjList.size() <= 0 || urlObjList == null)) {
            pack.setScreenShot1(urlObjList.get(0).getURL());
        }
        // The second screenshot URL is set only when there are at least two entries.
        if (!(urlObjList == null || urlObjList.size() <= 1 || urlObjList == null)) {
            pack.setScreenShot2(urlObjList.get(1).getURL());
        }
        return pack;
    }

    /**
     * Sorts the given vector in place and returns the same vector, logging each URL in its new
     * order when debug logging is on.
     */
    public static Vector<MtsPackListGson.PackMts.Content> reorderScreenShot(Vector<MtsPackListGson.PackMts.Content> list) {
        log.debug("reorderScreenShot()");
        // Sorts ascending by the numeric "order" attribute; unparsable values compare as equal
        Collections.sort(list, new Comparator<MtsPackListGson.PackMts.Content>() {
            @Override
            public int compare(MtsPackListGson.PackMts.Content obj1, MtsPackListGson.PackMts.Content obj2) {
                int ret = 0;
                String o1 = obj1.getAttributeValue("order");
                String o2 = obj2.getAttributeValue("order");
                try {
                    // Compares as floats, so orders "10", "2" and "1.5" sort as 1.5, 2, 10 rather
                    // than as text. A null order makes Float.valueOf throw, which the catch
                    // handles.
                    if (Float.valueOf(o1).floatValue() > Float.valueOf(o2).floatValue()) {
                        ret = 1;
                    } else if (Float.valueOf(o1).floatValue() != Float.valueOf(o2).floatValue()) {
                        ret = -1;
                    }
                } catch (Exception e) {
                    MtsServicePackParser.log.errorWithThrowable("reorderScreenShot()", e);
                }
                return ret;
            }
        });
        if (log.isDebugEnabled()) {
            for (MtsPackListGson.PackMts.Content str : list) {
                log.debug("reorderScreenShot() url:" + str.getURL());
            }
        }
        return list;
    }

    /**
     * Records the active pack in default shared preferences, stamping activationTime with the
     * current time. It then writes the pack id as the whole content of the private file "pack",
     * replacing anything written earlier. commit() stores the preferences synchronously before the
     * file is opened. The id bytes use the platform default charset, and a failure writing the
     * file is logged and not rethrown.
     */
    public static void saveActivePackInfo(Context ctx, PackInfo activePack, boolean isNewInstall) {
        if (log.isDebugEnabled()) {
            log.debug("saveActivePackInfo(): Recording installed packId = " + activePack.id);
        }
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("packId", activePack.id).putString("packName", activePack.name).putString("packVersion", activePack.version).putInt("packVersionCode", activePack.versionCode).putString("packPsiId", activePack.psiId).putLong("activationTime", System.currentTimeMillis()).putBoolean("isNewInstall", isNewInstall).putBoolean("isDefault", activePack.isDefaultPack()).putBoolean("isLocked", activePack.isLocked()).putBoolean("isUpdateAvailable", activePack.isUpdateAvailable()).commit();
        FileOutputStream fos = null;
        try {
            fos = ctx.openFileOutput("pack", Context.MODE_PRIVATE);
            fos.write(activePack.id.getBytes());
            fos.flush();
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    log.debug("saveActivePackInfo(): " + e.getMessage());
                }
            }
        } catch (Exception e2) {
            log.errorWithThrowable("saveActivePackInfo(): Error writing the pack file", e2);
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e3) {
                    log.debug("saveActivePackInfo(): " + e3.getMessage());
                }
            }
        } catch (Throwable th) {
            // Any other Throwable still closes the stream before it is rethrown.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e4) {
                    log.debug("saveActivePackInfo(): " + e4.getMessage());
                }
            }
            throw th;
        }
    }

    /**
     * Stores the same records as the PackInfo overload, but for an MTS pack: packVersionCode is
     * always 0, packPsiId is "MTS" and isLocked is false. isUpdateAvailable is not written, so any
     * value left by the other overload stays in preferences.
     */
    public static void saveActivePackInfo(ServicePackMts activePack, Context ctx, boolean isNewInstall) {
        log.debug("saveActivePackInfo(): Recording installed packId = " + activePack.getId());
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("packId", activePack.getId()).putString("packName", activePack.getTitle()).putString("packVersion", activePack.getVersion()).putInt("packVersionCode", 0).putString("packPsiId", "MTS").putLong("activationTime", System.currentTimeMillis()).putBoolean("isNewInstall", isNewInstall).putBoolean("isDefault", activePack.isDefaultPack()).putBoolean("isLocked", false).commit();
        try {
            FileOutputStream fos = ctx.openFileOutput("pack", Context.MODE_PRIVATE);
            fos.write(activePack.getId().getBytes());
            fos.flush();
            fos.close();
        } catch (Exception e) {
            // Any failure opening, writing or closing the file is logged here and not rethrown.
            log.errorWithThrowable("Error writing the pack file", e);
        }
    }

    /**
     * Stores the pack as one row in the packs table of the app's content provider and returns the
     * inserted row's Uri. It returns null if anything throws, since every exception is logged and
     * swallowed.
     */
    public static Uri savePackDetails(ServicePackMts pack, Context ctx, boolean isFail) {
        Uri result = null;
        try {
            log.debug("Saving mts pack details...");
            ContentValues values = new ContentValues();
            values.put("id", pack.getId());
            values.put("psiId", "MTS");
            values.put("name", pack.getTitle());
            values.put("descr", pack.getDescription());
            values.put("author", pack.getSupportName());
            values.put("contEmail", pack.getSupportEmail());
            values.put("contUrl", pack.getSupportWebsite());
            values.put("contPhone", pack.getSupportPhone());
            values.put("verName", pack.getVersion());
            // The version code is fixed at "0" and stored as text, and psiId and srcUrl are fixed
            // MTS markers.
            values.put("verCode", String.valueOf(0));
            values.put("srcUrl", "mts://");
            values.put("isDefault", Integer.valueOf(pack.isDefaultPack() ? 1 : 0));
            values.put("isLocked", Integer.valueOf(0));
            values.put("packType", pack.getPackType().get());
            values.put("isFailInstall", Integer.valueOf(isFail ? 1 : 0));
            Long date;
            // Only core packs get coreSaveDate, the current time in milliseconds; other pack types
            // leave that column out of the row.
            if (pack.getPackType().equals(ServicePack.PackType.CORE)) {
                date = Long.valueOf(System.currentTimeMillis());
                log.debug("Save date:" + date + " ->" + new Date(date.longValue()).toString());
                values.put("coreSaveDate", date);
            }
            ContentResolver contentResolver = ctx.getContentResolver();
            // Deleting any row with the same id first makes the insert a replacement, so saving a
            // pack twice leaves one row. If the insert throws after the delete succeeded, the
            // delete is not undone and null is returned.
            contentResolver.delete(ContentProvider.URI_PACKS, "id=?", new String[]{pack.getId()});
            result = contentResolver.insert(ContentProvider.URI_PACKS, values);
        } catch (Exception e) {
            log.errorWithThrowable("Error saving pack details", e);
        }
        return result;
    }

    /**
     * Copies a content file from its stored path into the pack's switcher-icon or regular icon
     * folder under the name contentId_fileName. The folder is chosen by content.isSwitcherIcon();
     * iconType appears only in the warning log. The folder is emptied first, so afterward it holds
     * at most this one icon. IO errors, including a missing source file, are logged as warnings
     * and not rethrown.
     */
    private static void savePackIcon(ServicePackMts pack, MtsPackListGson.PackMts.Content content, String iconType) {
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        String fileName = content.getContentId() + "_" + content.getFileName();
        File iconDir;
        if (content.isSwitcherIcon()) {
            iconDir = new File(InstallerUtil.getFilePath(pack.getId(), SWITCHER_ICON));
        } else {
            iconDir = new File(InstallerUtil.getFilePath(pack.getId(), ICON));
        }
        if (log.isDebugEnabled()) {
            log.debug("savePackIcon(): Clearing iconDir = " + iconDir.getAbsolutePath());
        }
        // The folder is cleared before the copy, so if the copy fails it is left empty.
        Util.cleanDirectory(iconDir.getAbsolutePath());
        try {
            byte[] buffer = new byte[32768];
            File inFile = new File(content.getStoredPath());
            File outFile = new File(iconDir, fileName);
            // Rejects names that resolve outside the icon folder. Example: a file name
            // "x/../../y.png" with content id 7 gives "7_x/../../y.png", which resolves to the
            // icon folder's parent. The IOException is then thrown before any stream opens.
            if (!isInsideDirectory(iconDir, outFile)) {
                throw new IOException("Invalid icon file name: " + fileName);
            }
            bis = new BufferedInputStream(new FileInputStream(inFile));
            bos = new BufferedOutputStream(new FileOutputStream(outFile));
            // Copies in 32 KB chunks until read returns -1 at end of file.
            while (true) {
                int byteCount = bis.read(buffer);
                if (-1 == byteCount) {
                    break;
                }
                bos.write(buffer, 0, byteCount);
            }
            bos.flush();
            if (log.isDebugEnabled()) {
                log.debug("savePackIcon(): Success; icon written to path = " + outFile.getAbsolutePath());
            }
            // After a switcher icon is written, the home fragment, if an instance exists, drops
            // its cached bitmap for this pack id.
            if (content.isSwitcherIcon() && MobileIdHomeFragment.getInstance() != null) {
                MobileIdHomeFragment.getInstance().invalidateBitmapCache(pack.getId());
            }
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    log.warnWithThrowable("savePackIcon(): ", e);
                }
            }
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e2) {
                    log.warnWithThrowable("savePackIcon(): ", e2);
                }
            }
        } catch (IOException e3) {
            log.warn("savePackIcon(): iconType = " + iconType + " Exception: " + e3.getMessage());
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e4) {
                    log.warnWithThrowable("savePackIcon(): ", e4);
                }
            }
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e5) {
                    log.warnWithThrowable("savePackIcon(): ", e5);
                }
            }
        } catch (Throwable th) {
            // Non-IO throwables still close both streams before being rethrown.
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e6) {
                    log.warnWithThrowable("savePackIcon(): ", e6);
                }
            }
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e7) {
                    log.warnWithThrowable("savePackIcon(): ", e7);
                }
            }
            throw th;
        }
    }

    /**
     * Compares canonical paths, which resolve ".." segments and symbolic links, so a file counts
     * as inside only if its path starts with the folder path plus a separator. The separator keeps
     * a sibling such as /a/icon2 from passing as inside /a/icon.
     */
    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
        return filePath.startsWith(prefix);
    }

    /**
     * Removes every layout entry whose file name ends in "large.xml" from the vector it is given,
     * and keeps entries with a null file name. Matches are collected first and removed afterward,
     * because removing from the vector while its iterator runs would make the iterator throw
     * ConcurrentModificationException.
     */
    private static void scrubContent(Vector<MtsPackListGson.PackMts.Content> content) {
        if (log.isDebugEnabled()) {
            log.debug("scrubContent(): ");
        }
        ArrayList<MtsPackListGson.PackMts.Content> toDelete = new ArrayList();
        Iterator iterator = content.iterator();
        while (iterator.hasNext()) {
            MtsPackListGson.PackMts.Content toTest = (MtsPackListGson.PackMts.Content) iterator.next();
            if ("layout".equalsIgnoreCase(toTest.getType()) && toTest.getFileName() != null && toTest.getFileName().endsWith("large.xml")) {
                toDelete.add(toTest);
            }
        }
        iterator = toDelete.iterator();
        while (iterator.hasNext()) {
            MtsPackListGson.PackMts.Content toRemove = (MtsPackListGson.PackMts.Content) iterator.next();
            if (log.isDebugEnabled()) {
                log.debug("scrubContent(): Removing content ID: " + toRemove.getId() + "; filename: " + toRemove.getFileName());
            }
            // Vector.remove(Object) drops the first element equal to toRemove.
            content.remove(toRemove);
        }
    }
}
