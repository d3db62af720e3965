package jp.norvemex.mobileid.installer.util;

import android.app.PendingIntent;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.IPackageInstallObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import jp.norvemex.mobileid.http.tasks.util.HttpUtils;
import jp.norvemex.mobileid.installer.COPLayout;
import jp.norvemex.mobileid.installer.ContentProvider;
import jp.norvemex.mobileid.installer.LayoutManager;
import jp.norvemex.mobileid.installer.PackSwitcherLoader;
import jp.norvemex.mobileid.installer.R;
import jp.norvemex.mobileid.installer.edge.EdgeLayout;
import jp.norvemex.mobileid.installer.interfaces.DataParameter.ErrorCode;
import jp.norvemex.mobileid.installer.launcher.IDLauncherFacadeFactory;
import jp.norvemex.mobileid.installer.mts.MtsPackInstallerService;
import jp.norvemex.mobileid.installer.mts.MtsServicePackParser;
import jp.norvemex.mobileid.installer.mts.install.AbstractCommonInstallObserver;
import jp.norvemex.mobileid.installer.pack.model.MtsPackListGson.PackMts.Content;
import jp.norvemex.mobileid.installer.pack.model.PackInfo;
import jp.norvemex.mobileid.installer.pack.model.PreferredActivityMeta;
import jp.norvemex.mobileid.installer.pack.model.PreferredIntentFilter;
import jp.norvemex.mobileid.installer.pack.model.RingtoneSetting;
import jp.norvemex.mobileid.installer.pack.model.ServicePack;
import jp.norvemex.mobileid.installer.pack.model.ServicePackMts;
import jp.norvemex.mobileid.installer.receiver.SetupWizardListener;
import jp.norvemex.mobileid.logging.Logger;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The steps of installing and removing a pack: its staging folder and files, its apps (through the
 * platform PackageInstaller), its rows in the components and packs tables, its home screen, wallpaper,
 * ringtones, bookmarks and preferred activities. Components itemType: 0 app, 1 ringtone, 3 wallpaper,
 * 4 layout, 6 bookmark, 7 shortcut, 8 config file, 9 ToS.
 */
public class InstallerUtil {

    private static Logger log = Logger.forClass(InstallerUtil.class);

    /** Status receiver of installPackage's session; its observer hears the result through the session callback. */
    private static final String ACTION_INSTALL_PACKAGE_RESULT = "jp.norvemex.mobileid.installer.action.INSTALL_PACKAGE_RESULT";

    // ---------- Files --------------------------------

    /** filesDir/packs/<packId>/, created if missing, where a pack's downloaded files wait to be installed. */
    public static String getPackTmpFolderPath(Context context, String packId) {
        Context ctx = context != null ? context : Util.getApplication();
        File dir = new File(ctx.getFilesDir(), "packs" + File.separator + packId);
        dir.mkdirs();
        return dir.getAbsolutePath() + File.separator;
    }

    /** The name a content file is stored under: contentId + "_" + fileName. */
    public static String getUniFileName(String contentId, String fileName) {
        return contentId + "_" + fileName;
    }

    /** filesDir/icons/<packId>/<kind>, made if missing: the folder of the pack's icon of that kind. */
    public static String getFilePath(String packId, String kind) {
        File dir = new File(Util.getApplication().getFilesDir(), "icons" + File.separator + packId + File.separator + kind);
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /** The pack's stored icon of that kind, or null when there is none. */
    public static String getIconFile(String packId, String kind) {
        File[] files = new File(getFilePath(packId, kind)).listFiles();
        return files != null && files.length > 0 ? files[0].getAbsolutePath() : null;
    }

    /** Deletes the file, or the folder with everything in it. */
    public static void deleteFolder(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFolder(child);
            }
        }
        if (file.exists() && !file.delete()) {
            log.warn("deleteFolder(): " + file.getAbsolutePath() + " NOT deleted.");
        }
    }

    /** Deletes the pack's staging folder. */
    public static void deleteTargetFolder(Context context, ServicePackMts pack) {
        deleteFolder(new File(getPackTmpFolderPath(context, pack.getId())));
    }

    /** Tells the installing dialog how far the install is, and the setup wizard while it runs the default pack. */
    private static void updateProgress(Context context, int percent) {
        Intent intent = new Intent("jp.norvemex.mobileid.installer.ACTION_UPDATE_STATUS");
        intent.putExtra("jp.norvemex.mobileid.installer.EXTRA_STATUS", context.getString(R.string.status_installing_pack));
        intent.putExtra("jp.norvemex.mobileid.installer.EXTRA_STATUS_PERCENT", percent);
        context.sendBroadcast(intent);
        if (Preferences.wasSetUpWizardExecuted()) {
            SetupWizardListener.braodcastInstalling(percent);
        }
    }

    private static boolean isContentOverlay(ServicePackMts pack) {
        return ServicePack.PackType.CONTENTOVERLAY.get().equals(pack.getPackType().get());
    }

    // ---------- Packages --------------------------------

    /**
     * True when the staged APK's package is not installed or is installed in a lower version. Throws
     * NameNotFoundException when the staged file is not a package.
     */
    public static boolean isNeedInstall(Content content, ServicePackMts pack, int percent, Context context)
            throws PackageManager.NameNotFoundException {
        updateProgress(context, percent);
        PackageManager pm = context.getPackageManager();
        PackageInfo staged = pm.getPackageArchiveInfo(content.getStoredPath(), 0);
        if (staged == null) {
            throw new PackageManager.NameNotFoundException("not a package: " + content.getStoredPath());
        }
        PackageInfo installed = Util.getPackageInfo(staged.packageName);
        return installed == null || installed.versionCode < staged.versionCode;
    }

    private static void writeApk(PackageInstaller.Session session, File apk) throws IOException {
        OutputStream out = session.openWrite(apk.getName(), 0, apk.length());
        InputStream in = null;
        try {
            in = new FileInputStream(apk);
            byte[] buffer = new byte[32768];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            session.fsync(out);
        } finally {
            if (in != null) {
                in.close();
            }
            out.close();
        }
    }

    /** The observer hears the session's result on the main thread once the session is finished. */
    private static void reportWhenFinished(final PackageInstaller installer, final int sessionId,
            final String packageName, final IPackageInstallObserver observer) {
        installer.registerSessionCallback(new PackageInstaller.SessionCallback() {
            @Override
            public void onCreated(int id) {
            }

            @Override
            public void onBadgingChanged(int id) {
            }

            @Override
            public void onActiveChanged(int id, boolean active) {
            }

            @Override
            public void onProgressChanged(int id, float progress) {
            }

            @Override
            public void onFinished(int id, boolean success) {
                if (id == sessionId) {
                    installer.unregisterSessionCallback(this);
                    try {
                        observer.packageInstalled(packageName, success
                                ? PackageManager.INSTALL_SUCCEEDED : PackageManager.INSTALL_FAILED_INTERNAL_ERROR);
                    } catch (RemoteException e) {
                        log.errorWithThrowable("packageInstalled(): " + packageName, e);
                    }
                }
            }
        }, new Handler(Looper.getMainLooper()));
    }

    /**
     * Installs the content's stored APK through a PackageInstaller session. The result comes later on
     * the main thread, never inside this call: the commit status goes to MtsPackInstallerService
     * (action CALL_FROM_INTENT_SENDER), which hands it to its waiting install loop. Any other caller
     * (the core pack's self-update) gets the result on its observer from the session callback. An APK
     * that cannot be handed to the installer is reported as failed on the same route.
     */
    public static void installApp(Content content, ServicePackMts pack, final AbstractCommonInstallObserver observer,
            Context context) {
        final PackageInstaller installer = Util.getApplication().getPackageManager().getPackageInstaller();
        final String packageName = content.getAttributeValue("package");
        final boolean toService = context instanceof MtsPackInstallerService;
        Intent result = new Intent(Constants.ACTION_CALL_FROM_INTENT_SENDER).setClass(context, MtsPackInstallerService.class);
        PackageInstaller.Session session = null;
        int sessionId = -1;
        try {
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            if (packageName.length() > 0) {
                params.setAppPackageName(packageName);
            }
            sessionId = installer.createSession(params);
            if (!toService) {
                reportWhenFinished(installer, sessionId, packageName, observer);
            }
            session = installer.openSession(sessionId);
            writeApk(session, new File(content.getStoredPath()));
            log.debug("installApp(): committing session " + sessionId + " for " + packageName);
            session.commit(PendingIntent.getService(context, sessionId, result,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE).getIntentSender());
        } catch (Exception e) {
            log.errorWithThrowable("installApp(): " + content.getStoredPath(), e);
            if (sessionId >= 0) {
                // the session callback reports it
                installer.abandonSession(sessionId);
            }
            if (toService) {
                context.startService(result.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
                        .putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, packageName));
            } else if (sessionId < 0) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        observer.packageInstalled(packageName, PackageManager.INSTALL_FAILED_INTERNAL_ERROR);
                    }
                });
            }
        } finally {
            if (session != null) {
                session.close();
            }
        }
    }

    /**
     * Installs the APK at apkPath through a PackageInstaller session; the observer hears the result on the
     * main thread once the session is finished.
     */
    public static void installPackage(PackageManager pm, Uri packageUri, String apkPath,
            final IPackageInstallObserver observer) throws Exception {
        Context context = Util.getApplication();
        final PackageInstaller installer = pm.getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        PackageInfo archive = pm.getPackageArchiveInfo(apkPath, 0);
        final String packageName = archive == null ? null : archive.packageName;
        params.setAppPackageName(packageName);
        final int sessionId = installer.createSession(params);
        reportWhenFinished(installer, sessionId, packageName, observer);
        PackageInstaller.Session session = installer.openSession(sessionId);
        try {
            writeApk(session, new File(apkPath));
            Intent result = new Intent(ACTION_INSTALL_PACKAGE_RESULT).setPackage(context.getPackageName());
            session.commit(PendingIntent.getBroadcast(context, sessionId, result,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE).getIntentSender());
        } catch (Exception e) {
            // the session callback reports it
            installer.abandonSession(sessionId);
            throw e;
        } finally {
            session.close();
        }
    }

    /** Uninstalls the package; the package manager calls the observer's packageDeleted once it is done. */
    public static void deletePackage(PackageManager pm, String packageName, IPackageDeleteObserver observer) {
        log.debug("deletePackage(): " + packageName);
        pm.deletePackage(packageName, observer, 0);
    }

    // ---------- Records (components and packs tables) --------------------------------

    /** One components row for the content, replacing the pack's row of the same type and path. */
    private static void register(Context context, int itemType, ServicePackMts pack, Content content, String title,
            String path, String packageName) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("package", packageName);
        values.put("packId", pack.getId());
        values.put("packName", pack.getTitle());
        values.put("packVersion", pack.getVersion());
        values.put("itemType", itemType);
        values.put("path", path);
        values.put("componentVersion", content.getVersion());
        values.put("MTS_contentID", content.getId());
        ContentResolver resolver = context.getContentResolver();
        resolver.delete(ContentProvider.URI, "packId=? AND itemType=? AND path=?",
                new String[] {pack.getId(), String.valueOf(itemType), path});
        resolver.insert(ContentProvider.URI, values);
    }

    public static void registerApp(ServicePackMts pack, Content content, Context context) {
        register(context, 0, pack, content, content.getName(), content.getStoredPath(),
                content.getAttributeValue("package"));
    }

    public static void registerFile(int itemType, String path, ServicePackMts pack, String fileName, Context context,
            Content content) {
        register(context, itemType, pack, content, fileName, path, null);
    }

    /** The content ids of the components of that type (an ArrayList). */
    public static List<String> getContentIdByType(int itemType, Context context) {
        ArrayList<String> ids = new ArrayList<String>();
        Cursor c = context.getContentResolver().query(ContentProvider.URI, new String[] {"MTS_contentID"},
                "itemType=?", new String[] {String.valueOf(itemType)}, null);
        if (c != null) {
            while (c.moveToNext()) {
                ids.add(c.getString(0));
            }
            c.close();
        }
        return ids;
    }

    /** Deletes the files of the content's components; the rows stay. */
    public static void deleteFileByContentId(String contentId, Context context) {
        Cursor c = context.getContentResolver().query(ContentProvider.URI, new String[] {"path"},
                "MTS_contentID=?", new String[] {contentId}, null);
        if (c != null) {
            while (c.moveToNext()) {
                if (c.getString(0) != null && !new File(c.getString(0)).delete()) {
                    log.warn("deleteFileByContentId(): " + c.getString(0) + " NOT deleted.");
                }
            }
            c.close();
        }
    }

    /** Deletes the files of the content's components and their rows. */
    public static void unRegisterAndDeleteFileByContentId(String contentId, Context context) {
        deleteFileByContentId(contentId, context);
        context.getContentResolver().delete(ContentProvider.URI, "MTS_contentID=?", new String[] {contentId});
    }

    /** Deletes the pack's components rows and its packs row. */
    public static void unRegisterPack(String packId, Context context) {
        log.debug("unRegisterPack(): " + packId);
        ContentResolver resolver = context.getContentResolver();
        resolver.delete(ContentProvider.URI, "packId=?", new String[] {packId});
        resolver.delete(ContentProvider.URI_PACKS, "id=?", new String[] {packId});
    }

    // ---------- Home screen --------------------------------

    /**
     * Keeps the home screen, wallpaper and ringtones in use under the active pack, or under "HOME" when
     * no pack is active, before a pack changes them.
     */
    public static void saveCurrentLayout(Context context) {
        PackInfo active = DownloadCPHelper.getActivePackInfo(context);
        String packId = active != null ? active.id : PackSwitcherLoader.PACK_HOME;
        PackSwitcherLoader.saveHomeScreenConfig(context, packId);
        PackSwitcherLoader.saveCurrentWallpaper(context, packId);
        PackSwitcherLoader.saveCurrentRingTones(context, packId);
    }

    private static boolean isEdgeLayout(Content content) {
        return EdgeLayout.EDGE_LAYOUT_FILENAME.equals(content.getFileName());
    }

    /**
     * Parses the pack's layout file (not its edge layout) and registers it (itemType 4). A content
     * overlay pack's layout is merged into the current desktop by COPLayout. Null when the pack has
     * no layout, or its layout is installed already.
     */
    public static LayoutManager.Layout getLayout(ServicePackMts pack, int percent, Context context) throws Exception {
        updateProgress(context, percent);
        for (Content content : pack.getContentList()) {
            if ("layout".equalsIgnoreCase(content.getType()) && !isEdgeLayout(content) && !content.getIsInstalled()) {
                InputStream in = new FileInputStream(content.getStoredPath());
                String screenImageDir = getPackTmpFolderPath(context, pack.getId());
                LayoutManager.Layout layout;
                if (isContentOverlay(pack)) {
                    layout = new COPLayout().parseLayout(in, context, screenImageDir);
                } else {
                    layout = new LayoutManager.Layout(pack.getId());
                    try {
                        layout.parse(in, context, screenImageDir);
                    } finally {
                        in.close();
                    }
                }
                register(context, 4, pack, content, content.getFileName(), content.getStoredPath(), null);
                return layout;
            }
        }
        return null;
    }

    /** The stored path of the pack's edge layout, "" when it has none. */
    public static String getEdgeLayoutPath(ServicePackMts pack) {
        for (Content content : pack.getContentList()) {
            if ("layout".equalsIgnoreCase(content.getType()) && isEdgeLayout(content)) {
                return content.getStoredPath();
            }
        }
        return "";
    }

    /**
     * Puts the layout's desktop on the launcher and keeps it for the pack, which becomes the active pack
     * unless it only overlays content. Returns the pack's default wallpaper file, or null.
     */
    public static File configureHomeScreen(LayoutManager.Layout layout, ServicePackMts pack, Context context) {
        context.sendBroadcast(new Intent("jp.norvemex.mobileid.installer.ACTION_CONFIGURING_HOMESCREEN"));
        IDLauncherFacadeFactory.getFacadeInstance().setNewDesktop(layout.getDesktop());
        PackSwitcherLoader.saveHomeScreenConfig(context, pack.getId());
        if (!isContentOverlay(pack)) {
            MtsServicePackParser.saveActivePackInfo(pack, context, true);
        }
        for (Content content : pack.getContentList()) {
            if ("wallpaper".equalsIgnoreCase(content.getType()) && "true".equalsIgnoreCase(content.getAttributeValue("default"))
                    && wallpaperFile(context, content).exists()) {
                return wallpaperFile(context, content);
            }
        }
        return null;
    }

    // ---------- Content --------------------------------

    /** Where a pack wallpaper is kept (files/wallpapers), and its thumbnail (files/wallpapers/thumbs). */
    private static File wallpaperFile(Context context, Content content) {
        File dir = new File(context.getFilesDir(), "wallpapers");
        if ("thumb".equalsIgnoreCase(content.getType())) {
            dir = new File(dir, "thumbs");
        }
        return new File(dir, new File(content.getStoredPath()).getName());
    }

    /**
     * Keeps the wallpaper (or its thumbnail) among the pack wallpapers and registers it (itemType 3).
     * The pack's default wallpaper becomes the system wallpaper, unless the pack only overlays content:
     * then it is offered when the install finishes. Failure: reason 330.
     */
    public static void installWallpaper(Content content, int percent, ServicePackMts pack, Context context) {
        updateProgress(context, percent);
        try {
            File kept = wallpaperFile(context, content);
            // a thumb is downloaded into the pack's folder under this name (DownloadServicebySDK); once its wallpaper
            // is installed, the stored path the parser builds from the wallpaper's title (its path) is not that file
            File source = "thumb".equalsIgnoreCase(content.getType())
                    ? new File(getPackTmpFolderPath(context, pack.getId()), kept.getName()) : new File(content.getStoredPath());
            if (!source.equals(kept)) {
                HttpUtils.copyFile2(source.getAbsolutePath(), kept.getAbsolutePath());
            }
            if ("wallpaper".equalsIgnoreCase(content.getType())) {
                // titled by its path, as PackCPHelper.inMultiplePackNames looks a shared wallpaper up
                register(context, 3, pack, content, kept.getAbsolutePath(), kept.getAbsolutePath(), null);
                if ("true".equalsIgnoreCase(content.getAttributeValue("default")) && !isContentOverlay(pack)) {
                    InputStream in = new FileInputStream(kept);
                    try {
                        WallpaperManager.getInstance(context).setStream(in);
                    } finally {
                        in.close();
                    }
                }
            }
        } catch (Exception e) {
            log.errorWithThrowable("installWallpaper(): " + content.getStoredPath(), e);
            content.setInstallReasonCode(ErrorCode.PACK_INSTALL_WALLPAPER);
        }
    }

    /**
     * Adds the sound to the media store (in Ringtones) as a ringtone, notification and/or alarm sound
     * (attributes isRingtone, isNotification, isAlarm) and registers it (itemType 1). Returns its URI as the default
     * ringtone ("default"), notification ("isDefaultNotification") and alarm ("isDefaultAlarm") sound it
     * is marked as; these are set at once, unless the pack only overlays content: then they are offered
     * when the install finishes. Failure: reason 340 and null.
     */
    public static RingtoneSetting installRingtone(Content content, int percent, ServicePackMts pack, Context context) {
        updateProgress(context, percent);
        try {
            File source = new File(content.getStoredPath());
            String title = content.getName() != null ? content.getName() : content.getFileName();
            boolean isRingtone = "true".equalsIgnoreCase(content.getAttributeValue("isRingtone"));
            boolean isNotification = "true".equalsIgnoreCase(content.getAttributeValue("isNotification"));
            boolean isAlarm = "true".equalsIgnoreCase(content.getAttributeValue("isAlarm"));

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, content.getAttributeValue("mimeType"));
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, isRingtone);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, isNotification);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, isAlarm);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            ContentResolver resolver = context.getContentResolver();
            Uri sound;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // the media store places the file (in Ringtones/) and takes its bytes
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, source.getName());
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_RINGTONES);
                sound = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                Util.copyFileToOutputStream(source, resolver.openOutputStream(sound));
            } else {
                File kept = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES),
                        source.getName());
                HttpUtils.copyFile2(source.getAbsolutePath(), kept.getAbsolutePath());
                values.put(MediaStore.MediaColumns.DATA, kept.getAbsolutePath());
                sound = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(kept.getAbsolutePath()), values);
            }
            // registered under the media store's file path, by which ServiceUninstaller removes it
            Cursor c = resolver.query(sound, new String[] {MediaStore.MediaColumns.DATA}, null, null, null);
            c.moveToFirst();
            String path = c.getString(0);
            c.close();
            register(context, 1, pack, content, title, path, null);

            RingtoneSetting setting = new RingtoneSetting();
            if (isRingtone && "true".equalsIgnoreCase(content.getAttributeValue("default"))) {
                setting.mDefaultRingtone = sound.toString();
            }
            if (isNotification && "true".equalsIgnoreCase(content.getAttributeValue("isDefaultNotification"))) {
                setting.mDefaultNotification = sound.toString();
            }
            if (isAlarm && "true".equalsIgnoreCase(content.getAttributeValue("isDefaultAlarm"))) {
                setting.mDefaultAlarm = sound.toString();
            }
            if (!isContentOverlay(pack)) {
                setDefaultSound(context, RingtoneManager.TYPE_RINGTONE, setting.mDefaultRingtone);
                setDefaultSound(context, RingtoneManager.TYPE_NOTIFICATION, setting.mDefaultNotification);
                setDefaultSound(context, RingtoneManager.TYPE_ALARM, setting.mDefaultAlarm);
            }
            return setting;
        } catch (Exception e) {
            log.errorWithThrowable("installRingtone(): " + content.getStoredPath(), e);
            content.setInstallReasonCode(ErrorCode.PACK_INSTALL_RINGTONE);
            return null;
        }
    }

    private static void setDefaultSound(Context context, int type, String uri) {
        if (uri != null) {
            RingtoneManager.setActualDefaultRingtoneUri(context, type, Uri.parse(uri));
        }
    }

    private static NodeList elements(Content content, String tag) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(content.getStoredPath()))
                .getDocumentElement().getElementsByTagName(tag);
    }

    /**
     * Adds each bookmark of the file (bookmarks/bookmark with title and url) to the browser, unless it
     * has it already, and registers it (itemType 6, path = url). An installed bookmark file (its
     * bookmarks registered) is not read again. Failure: reason 350.
     */
    public static void parseAndAddBookmarks(Content content, String packId, int percent, Context context) {
        updateProgress(context, percent);
        if (content.getIsInstalled()) {
            return;
        }
        try {
            NodeList bookmarks = elements(content, "bookmark");
            Uri browser = BookmarkUtil.getBookmarksUri();
            String titleColumn = BookmarkUtil.getBookmarkColumnsField("TITLE");
            String urlColumn = BookmarkUtil.getBookmarkColumnsField("URL");
            String bookmarkColumn = BookmarkUtil.getBookmarkColumnsField("BOOKMARK");
            ServicePackMts pack = new ServicePackMts();
            pack.setId(packId);
            for (int i = 0; i < bookmarks.getLength(); i++) {
                Element bookmark = (Element) bookmarks.item(i);
                String title = bookmark.getAttribute("title");
                String url = bookmark.getAttribute("url");
                Cursor c = context.getContentResolver().query(browser, new String[] {urlColumn},
                        bookmarkColumn + "=1 AND " + urlColumn + "=?", new String[] {url}, null);
                boolean present = c != null && c.getCount() > 0;
                if (c != null) {
                    c.close();
                }
                if (!present) {
                    ContentValues values = new ContentValues();
                    values.put(titleColumn, title);
                    values.put(urlColumn, url);
                    values.put(bookmarkColumn, 1);
                    context.getContentResolver().insert(browser, values);
                }
                register(context, 6, pack, content, title, url, null);
            }
        } catch (Exception e) {
            log.errorWithThrowable("parseAndAddBookmarks(): " + content.getStoredPath(), e);
            content.setInstallReasonCode(ErrorCode.PACK_INSTALL_BOOKMARK);
        }
    }

    /**
     * Reads the file's preferred activities (preferred-activities/preferred-activity with component and
     * start, intent-filter with action, category and data scheme) and hands each filter, with a sample
     * intent per action and scheme, to the preferred-application service as Util.setHomeAppAsDefault
     * does. An activity preferred for HOME is kept as the pack's home app. Failure: reason 360.
     */
    public static void parsePreferredActivities(Content content, String packId, int percent, Context context) {
        updateProgress(context, percent);
        try {
            NodeList activities = elements(content, "preferred-activity");
            for (int i = 0; i < activities.getLength(); i++) {
                Element activity = (Element) activities.item(i);
                PreferredActivityMeta meta = new PreferredActivityMeta();
                meta.activity = ComponentName.unflattenFromString(activity.getAttribute("component"));
                meta.packId = packId;
                meta.isStart = Boolean.parseBoolean(activity.getAttribute("start"));
                meta.intentFilters = new ArrayList<PreferredIntentFilter>();
                NodeList filters = activity.getElementsByTagName("intent-filter");
                for (int j = 0; j < filters.getLength(); j++) {
                    meta.intentFilters.add(preferredIntentFilter((Element) filters.item(j)));
                }

                for (PreferredIntentFilter filter : meta.intentFilters) {
                    for (Intent sample : filter.sampleIntents) {
                        Util.startPrefActService(sample, filter.filter, meta.activity, meta.isStart);
                    }
                    if (filter.filter.hasAction(Intent.ACTION_MAIN) && filter.filter.hasCategory(Intent.CATEGORY_HOME)) {
                        HomeAppHelper.instance().savePackHomeAppInfo(packId, meta.activity);
                    }
                }
            }
        } catch (Exception e) {
            log.errorWithThrowable("parsePreferredActivities(): " + content.getStoredPath(), e);
            content.setInstallReasonCode(ErrorCode.PACK_INSTALL_PREFACT);
        }
    }

    private static PreferredIntentFilter preferredIntentFilter(Element element) {
        PreferredIntentFilter preferred = new PreferredIntentFilter();
        preferred.filter = new IntentFilter();
        preferred.sampleIntents = new ArrayList<Intent>();
        NodeList nodes = element.getElementsByTagName("category");
        for (int i = 0; i < nodes.getLength(); i++) {
            preferred.filter.addCategory(((Element) nodes.item(i)).getAttribute("name"));
        }
        nodes = element.getElementsByTagName("data");
        for (int i = 0; i < nodes.getLength(); i++) {
            preferred.filter.addDataScheme(((Element) nodes.item(i)).getAttribute("scheme"));
        }
        nodes = element.getElementsByTagName("action");
        for (int i = 0; i < nodes.getLength(); i++) {
            String action = ((Element) nodes.item(i)).getAttribute("name");
            preferred.filter.addAction(action);
            for (int s = 0; s < Math.max(1, preferred.filter.countDataSchemes()); s++) {
                Intent sample = new Intent(action);
                for (int c = 0; c < preferred.filter.countCategories(); c++) {
                    sample.addCategory(preferred.filter.getCategory(c));
                }
                if (preferred.filter.countDataSchemes() > 0) {
                    sample.setData(Uri.parse(preferred.filter.getDataScheme(s) + ":"));
                }
                preferred.sampleIntents.add(sample);
            }
        }
        return preferred;
    }

    /**
     * After an install, a pack that locks the UI (a business home screen) brings up its home app.
     */
    public static void handleBHSInstall(ServicePackMts pack) {
        if (pack != null && pack.packContainsUiLockingApp()) {
            ComponentName homeApp = HomeAppHelper.instance().retrievePackHomeAppInfo(pack.getId());
            if (homeApp != null) {
                Util.startHomeApp(homeApp);
            }
        }
    }
}
