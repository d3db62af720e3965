/*
 * Removes the contents of one installed pack from the device, or of every pack except the default
 * one, and deletes the matching rows from the installer's content provider, reporting progress by
 * broadcast. Callers build the request with buildUninstallIntent and listen with a receiver
 * registered through buildReceiverFilter. onHandleIntent either deletes only database rows, or
 * gathers the pack items (from the intent extras or through loadContent) and removes ringtones,
 * wallpapers, apps, bookmarks and shortcuts in that order. After the content is gone it removes
 * the pack's rows and files, clears or replaces the active pack, and sends ACTION_FINISHED. App
 * removal is synchronous: uninstallApp blocks the worker thread on mPackageManagerSignal until
 * DeleteObserver reports that the package delete has completed.
 */
package jp.norvemex.mobileid.installer.service;

import android.app.IntentService;
import android.app.WallpaperManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import jp.norvemex.mobileid.logging.Logger;
import jp.norvemex.mobileid.installer.BuildConfig;
import jp.norvemex.mobileid.installer.ContentProvider;
import jp.norvemex.mobileid.installer.IDSQLOpenHelper;
import jp.norvemex.mobileid.installer.PackSwitcherLoader;
import jp.norvemex.mobileid.installer.launcher.IDLauncherFacade;
import jp.norvemex.mobileid.installer.launcher.IDLauncherFacadeFactory;
import jp.norvemex.mobileid.installer.launcher.model.Desktop;
import jp.norvemex.mobileid.installer.launcher.model.DesktopFolder;
import jp.norvemex.mobileid.installer.launcher.model.DesktopItem;
import jp.norvemex.mobileid.installer.launcher.model.ItemType;
import jp.norvemex.mobileid.installer.launcher.model.LauncherFacadeException;
import jp.norvemex.mobileid.installer.mts.MtsServicePackParser;
import jp.norvemex.mobileid.installer.pack.model.PackInfo;
import jp.norvemex.mobileid.installer.pack.model.PackItem;
import jp.norvemex.mobileid.installer.pack.model.ServicePack;
import jp.norvemex.mobileid.installer.util.BookmarkUtil;
import jp.norvemex.mobileid.installer.util.DownloadCPHelper;
import jp.norvemex.mobileid.installer.util.InstallerUtil;
import jp.norvemex.mobileid.installer.util.PackCPHelper;
import jp.norvemex.mobileid.installer.util.Util;
import jp.norvemex.mobileid.jv.hubble.tasks.reportstatus.ReportStatusHelper;
import jp.norvemex.mobileid.jv.hubble.tasks.reportstatus.ReportStatusSerializer;

public class ServiceUninstaller extends IntentService {
    static Logger log = Logger.forClass(ServiceUninstaller.class);

    /**
     * Actions broadcast by onHandleIntent: one per kind of removed item, sent after each item,
     * plus ACTION_FINISHED once the whole request is done; buildReceiverFilter registers the same
     * set.
     */
    public static final String ACTION_FINISHED = "jp.norvemex.mobileid.installer.ACTION_FINISHED";
    public static final String ACTION_REMOVED_APP = "jp.norvemex.mobileid.installer.ACTION_REMOVED_APP";
    public static final String ACTION_REMOVED_BOOKMARKS = "jp.norvemex.mobileid.installer.ACTION_REMOVED_BOOKMARKS";
    public static final String ACTION_REMOVED_RINGTONE = "jp.norvemex.mobileid.installer.ACTION_REMOVED_RINGTONE";
    public static final String ACTION_REMOVED_WALLPAPER = "jp.norvemex.mobileid.installer.ACTION_REMOVED_WALLPAPER";
    public static final String ACTION_REMOVED_SHORTCUTS = "jp.norvemex.mobileid.installer.ACTION_REMOVED_SHORTCUTS";
    /**
     * EXTRA_PERCENT_FINISHED carries an int from 0 to 100 for the share of all requested items
     * handled so far; EXTRA_REMOVED_ITEM carries the PackItem that was just processed.
     */
    public static final String EXTRA_PERCENT_FINISHED = "jp.norvemex.mobileid.installer.EXTRA_PERCENT_FINISHED";
    public static final String EXTRA_REMOVED_ITEM = "jp.norvemex.mobileid.installer.EXTRA_REMOVED_ITEM";

    /**
     * Keys used only between buildUninstallIntent and onHandleIntent; whether EXTRA_APPS is
     * present decides if the item lists come from the intent or are loaded from the provider.
     */
    private static final String EXTRA_PACK_ID = "jp.norvemex.mobileid.installer.packId";
    private static final String EXTRA_APPS = "jp.norvemex.mobileid.installer.apps";
    private static final String EXTRA_BOOKMARKS = "jp.norvemex.mobileid.installer.bookmarks";
    private static final String EXTRA_WALLPAPERS = "jp.norvemex.mobileid.installer.wallpapers";
    private static final String EXTRA_RINGTONES = "jp.norvemex.mobileid.installer.ringtones";
    private static final String EXTRA_SHORTCUTS = "jp.norvemex.mobileid.installer.shortcuts";
    /**
     * Total number of items in the current request; it is a float so that progressed / mCount
     * divides without truncation, e.g. 3 of 8 gives 0.375, which is sent as 37.
     */
    private float mCount = 0;
    /**
     * A single Intent reused for every broadcast. Extras put for one item remain on it until they
     * are overwritten, so later broadcasts, including ACTION_FINISHED, carry the most recent
     * EXTRA_REMOVED_ITEM and percentage.
     */
    final Intent broadcast = new Intent();

    /**
     * Cached in onCreate and used by uninstallApp to request package deletion.
     */
    private PackageManager mPackageManager;
    /**
     * One observer serves every app delete; this works because onHandleIntent removes apps one at
     * a time and waits for each delete to finish.
     */
    private final IPackageDeleteObserver mAppDeleteObserver = new DeleteObserver(this);
    /**
     * Monitor that guards mPackageDeleted; uninstallApp waits on it and DeleteObserver notifies
     * it.
     */
    final Object mPackageManagerSignal = new Object();
    /**
     * Set by DeleteObserver under mPackageManagerSignal once the current delete has finished.
     */
    boolean mPackageDeleted = false;
    private SQLiteOpenHelper mOpenHelper;

    /**
     * No-argument constructor used when the system instantiates the service; the name passed to
     * IntentService names its worker thread.
     */
    public ServiceUninstaller() {
        super("ServiceUninstaller");
    }

    public ServiceUninstaller(String name) {
        super(name);
    }

    /**
     * Binder callback for package deletion. It holds the service so it can signal the thread
     * blocked in uninstallApp.
     */
    static class DeleteObserver extends IPackageDeleteObserver.Stub {
        final ServiceUninstaller uninstaller;
        public DeleteObserver(ServiceUninstaller uninstaller) {
            this.uninstaller = uninstaller;
        }

        @Override
        public void packageDeleted(String pkgName, int status) {
            // A failed delete is only logged, and the waiter is still released, so the cleanup in
            // uninstallApp runs whatever the status.
            if (status != PackageManager.DELETE_SUCCEEDED) {
                log.warn("Delete failed for an app");
            }
            // The flag is set inside the monitor so the wait loop in uninstallApp sees it. If the
            // callback arrives before the wait begins, the loop finds the flag already true and
            // does not block.
            synchronized (uninstaller.mPackageManagerSignal) {
                uninstaller.mPackageDeleted = true;
                uninstaller.mPackageManagerSignal.notifyAll();
            }
        }
    }

    /**
     * Builds a filter for the progress and completion actions; the bookmark action is added only
     * when bookmarks are supported, matching the bookmark loop in onHandleIntent.
     */
    public static IntentFilter buildReceiverFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ServiceUninstaller.ACTION_REMOVED_RINGTONE);
        filter.addAction(ServiceUninstaller.ACTION_REMOVED_WALLPAPER);
        filter.addAction(ServiceUninstaller.ACTION_REMOVED_APP);
        if( !BuildConfig.UNSUPPORT_BOOKMARK )
            filter.addAction(ServiceUninstaller.ACTION_REMOVED_BOOKMARKS);
        filter.addAction(ServiceUninstaller.ACTION_REMOVED_SHORTCUTS);
        filter.addAction(ServiceUninstaller.ACTION_FINISHED);

        return filter;
    }

    /**
     * Builds the start intent. packId may be null, which makes the service work on every pack
     * except the default one. The item lists are attached only when ringtones, wallpapers, apps
     * and bookmarks are all non-null; otherwise the service loads the items itself through
     * loadContent.
     */
    public static Intent buildUninstallIntent(Context context,
                                              Boolean deleteContentsOnlyFromDatabase,
                                              final String packId, ArrayList<PackItem> ringtones,
                                              ArrayList<PackItem> wallpapers,
                                              ArrayList<PackItem> apps,
                                              ArrayList<PackItem> bookmarks,
                                              ArrayList<PackItem> shortcuts,
                                              boolean isAllChecked) {
        Intent intent = new Intent(context, ServiceUninstaller.class);
        intent.putExtra(EXTRA_PACK_ID, packId);
        intent.putExtra("deleteContentsOnlyFromDatabase", deleteContentsOnlyFromDatabase);
        intent.putExtra("isAllContentSelected", isAllChecked);
        // The shortcuts list is not part of this check. The bookmarks list is attached only when
        // bookmarks are supported, so onHandleIntent keeps its empty bookmarks list in that case.
        if ((ringtones != null) && (wallpapers != null) && (apps != null) && (bookmarks != null)) {
            intent.putExtra(EXTRA_APPS, apps);
            intent.putExtra(EXTRA_WALLPAPERS, wallpapers);
            intent.putExtra(EXTRA_RINGTONES, ringtones);
            if( !BuildConfig.UNSUPPORT_BOOKMARK )
                intent.putExtra(EXTRA_BOOKMARKS, bookmarks);
            intent.putExtra(EXTRA_SHORTCUTS, shortcuts);
        }
        return intent;
    }

    /**
     * Removes at most one launcher item that matches packItem. It looks at top-level items and at
     * the direct children of folders. When packItem has a package name, the match is an item whose
     * intent string contains that name; otherwise it is an item whose title equals the pack item's
     * title. It then deletes the provider row with the item's path and packId. A
     * LauncherFacadeException or ClassCastException is logged, and if one is thrown before the
     * provider delete, that row is left in place.
     */
    private void deleteDesktopItems(PackItem packItem) {

        try {
            IDLauncherFacade launcher = IDLauncherFacadeFactory.getFacadeInstance();
            List<DesktopItem> deskItems = launcher.getDesktop().getDesktopItems();
            if (deskItems != null) {
                List<DesktopItem> removeItems = new LinkedList<DesktopItem>();
                // Carries a match found inside a folder out to the outer loop, because the inner
                // break only leaves the children loop.
                boolean isBreak = false;
                for (DesktopItem desktopItem : deskItems) {

                    log.debug("desktopItem.getItemType(): " + desktopItem.toString());

                    if (desktopItem.getItemType().equals(ItemType.FOLDER)) {
                        // The cast relies on FOLDER items being DesktopFolder instances; a
                        // ClassCastException ends the whole method through the catch below.
                        DesktopFolder folder = (DesktopFolder) desktopItem;
                        if (folder.getChildren() != null) {
                            for (DesktopItem item : folder.getChildren()) {
                                if (packItem.getPackageName() != null) {
                                    /**
                                     * a shortcut intent holds more than the package name
                                     * (action, data, component), so it is matched by containment
                                     */
                                    String intent = item.getIntent();
                                    // A child with no intent is skipped, and the search continues
                                    // with its siblings.
                                    if (intent == null) {
                                        continue;
                                    }
                                    // Containment, not equality: any intent string that has the
                                    // package name anywhere in it counts as a match.
                                    if (intent.contains(packItem.getPackageName())) {
                                        log.debug("intent:" + intent + " type:" + item.getType());
                                        removeItems.add(item);
                                        isBreak = true;
                                        break;
                                    }
                                } else {
                                    /**
                                     * packItem has no packageName, so match by title
                                     */
                                    String desktopItemTitle = item.getTitle();
                                    // Title matching is exact and case-sensitive. A null item
                                    // title never matches, even when the pack item's title is also
                                    // null.
                                    if ((desktopItemTitle != null) && (desktopItemTitle.equals(packItem.getTitle()))) {
                                        removeItems.add(item);
                                        isBreak = true;
                                        break;

                                    }
                                }
                            }
                        }
                    } else {
                        // Top-level items use the same two matching rules as folder children.
                        if (packItem.getPackageName() != null) {
                            /**
                             * a shortcut intent holds more than the package name
                             * (action, data, component), so it is matched by containment
                             */
                            String intent = desktopItem.getIntent();
                            // A top-level item with no intent moves the search on to the next
                            // desktop item.
                            if (intent == null) {
                                continue;
                            }
                            if (intent.contains(packItem.getPackageName())) {
                                log.debug("intent:" + intent + " type:" + desktopItem.getType());
                                removeItems.add(desktopItem);
                                // Here the break leaves the outer loop directly, so isBreak is not
                                // needed on this path.
                                break;
                            }
                        } else {
                            /**
                             * packItem has no packageName, so match by title
                             */
                            String desktopItemTitle = desktopItem.getTitle();
                            if ((desktopItemTitle != null) && (desktopItemTitle.equals(packItem.getTitle()))) {
                                log.debug("desktopItemTitle:" + desktopItemTitle);
                                removeItems.add(desktopItem);
                                break;

                            }
                        }
                    }
                    if (isBreak) {
                        break;
                    }
                }
                // Converts the collected items to the id array the facade takes; the array is
                // empty when nothing matched and is passed anyway.
                long[] removedItems = new long[removeItems.size()];
                for (int i = 0; i < removeItems.size(); i++) {
                    log.debug("Remove ID :" + removeItems.get(i).getId());
                    removedItems[i] = removeItems.get(i).getId();
                }
                launcher.deleteDesktopItemsByIDNoNotify(removedItems);
            }

            // Runs even when the desktop has no item list, so the provider row is still removed in
            // that case.
            final ContentResolver contentResolver = getContentResolver();
            contentResolver.delete(ContentProvider.URI,
                    "path=? AND packId=?",
                    new String[] {packItem.getPath(), String.valueOf(packItem.getPackId()) });
        } catch ( LauncherFacadeException e ) {
            log.warn("LauncherFacadeException");
            log.debug( e.getMessage() );
        }
        catch (ClassCastException e ){
            log.warn("Exception: " + e);
        }
    }

    /**
     * Finds every packId that has exactly one row in the components table where that row has
     * itemType 4, and deletes all provider rows for those packIds. For example, a pack whose only
     * component row has itemType 4 is removed, while a pack with two component rows is kept
     * whatever their types.
     */
    private void deleteOccourOnlyOncePackIdInDB() {
        log.debug("deleteOccourOnlyOncePackIdInDB is called");
        // Reads through the shared open helper, but the deletes below go through
        // ContentProvider.URI rather than this database handle.
        SQLiteDatabase db_SQLite = IDSQLOpenHelper.getInstance(jp.norvemex.mobileid.installer.util.Util.getApplication()).getWritableDatabase();
        Cursor cursor = db_SQLite.rawQuery(
                                "SELECT T1.packId FROM " +
                                    "(SELECT packId, COUNT(packId) AS count FROM components GROUP BY packId HAVING count = 1) AS T1 JOIN " +
                                        "components AS T2 " +
                                        "ON T1.packId = T2.packId " +
                                        "WHERE T2.itemType = 4",
                                        null);
        ArrayList<String> occourOnlyOncePackIdArray = new ArrayList<String>();
        ContentResolver contentResolver = getContentResolver();
        if (cursor != null) {
            log.debug("cursor is not null successfully");
            // On an empty result, moveToFirst leaves the cursor after the last row, so the loop
            // body never runs.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                occourOnlyOncePackIdArray.add(cursor.getString(cursor.getColumnIndex("packId")));
                log.debug("packId " + cursor.getString(cursor.getColumnIndex("packId")));
                cursor.moveToNext();
            }
            // All ids are collected and the cursor is closed before any delete, so the provider
            // deletes never run while this result set is still being read.
            cursor.close();

            for (String occourOnlyOncePackId: occourOnlyOncePackIdArray){
                contentResolver.delete(ContentProvider.URI,
                        "packId=?",
                        new String[] { occourOnlyOncePackId });
            }
        }
        db_SQLite.close();
    }

    /**
     * Sweeps packs that no longer have any content, and skips core and default packs. For each
     * remaining pack it loads items into a single list. If that list is empty, it clears the
     * active-pack record when that pack is active, removes the pack id, and deletes the pack's
     * icons folder under the files directory.
     */
    private void deleteUnusedPackIds() {
        List<PackInfo> existingPacks = DownloadCPHelper.loadAllPackDetails(this);
        for (PackInfo pack: existingPacks) {
            if ( ( pack.packType == ServicePack.PackType.CORE ) || (pack.isDefaultPack() == true ) ){
                log.debug( "deleteUnusedPackIds(): skip core and default pack. Id = " + pack.id );
                continue;
            }
            ArrayList<PackItem> apps = new ArrayList<PackItem>();
            // The same list is passed for all five kinds, so its size is the total number of items
            // of every kind that loadContent keeps. Apps that are not installed and bookmarks not
            // found in a browser are not counted, so a pack with only those rows is still treated
            // as empty.
            loadContent(this, pack.id, apps, apps, apps, apps, apps);
            if (apps.size() == 0) {
                // The active pack is looked up again for each pack, so a record cleared for an
                // earlier pack in this loop is seen here.
                PackInfo activePack = DownloadCPHelper.getActivePackInfo(this);
                handleDeleteCurrent(pack.id, activePack);
                PackCPHelper.deletePackId(this, pack.id);
                String iconsPath = jp.norvemex.mobileid.installer.util.Util.getApplication().getFilesDir().getAbsoluteFile() + "/icons/" + pack.id;
                File iconsFile = new File(iconsPath);
                InstallerUtil.deleteFolder(iconsFile);
            }
        }
    }

    /**
     * Looks up the appWidgetId of every installer favorites row with this widgetPkgName and
     * itemType 4, then asks the launcher facade to delete those widgets from the host. Any
     * exception while reading or deleting is logged, and the cursor is closed in the finally
     * block.
     */
    private void deleteWidgetFromHost( String pkgName )
    {
        ContentResolver contentResolver = getContentResolver();
        Cursor c = contentResolver.query(ContentProvider.URI_INSTALLER_FAVORITES,
                new String[] { "appWidgetId" },
                "widgetPkgName = ? AND itemType=4",
                new String[] { pkgName },
                null );
        try
        {
            if( c.moveToFirst() )
            {
                ArrayList<Integer> ids = new ArrayList<Integer>();
                int idIdx = c.getColumnIndex( "appWidgetId" );
                // A do/while is used because moveToFirst has already placed the cursor on the
                // first row.
                do{
                    ids.add( c.getInt( idIdx ) );
                }while( c.moveToNext() );
                // Unboxes the collected ids into the int[] that deleteWidgetsFromHostByID takes.
                int[] iids = new int[ids.size()];
                int i = 0;
                for( Iterator<Integer> it = ids.iterator(); it.hasNext(); i++ )
                    iids[i] = it.next().intValue();

                IDLauncherFacade launcher = IDLauncherFacadeFactory.getFacadeInstance();
                launcher.deleteWidgetsFromHostByID( iids );
            }
        }
        catch( Exception e )
        {
            log.errorWithThrowable( "Could not delete widgets from host", e );
        }
        finally
        {
            c.close();
        }
    }

    /**
     * Reads provider rows sorted by title and adds each one to the caller's list for its itemType:
     * 0 goes to apps, 1 to ringtones, 3 to wallpapers, 6 to bookmarks and 7 to shortcuts, and any
     * other type is dropped. Items that are shared with other packs are unchecked. It is static so
     * that deleteUnusedPackIds and onHandleIntent can both use it, and it only appends to the
     * lists it receives.
     */
    public static void loadContent(Context context, String packId, ArrayList<PackItem> apps
            , ArrayList<PackItem> ringtones
            , ArrayList<PackItem> wallpapers
            , ArrayList<PackItem> bookmarks
            , ArrayList<PackItem> shortcuts) {

        String selection = null;
        String[] selectionArgs = null;
        String[] projection = new String[]{"_id", "package",
                "path", "packId", "packName", "packVersion",
                "title", "itemType" };

        // With a packId, only that pack's rows are read. With a null packId, rows of the default
        // pack are excluded, or every row is read when no default pack exists, because the
        // selection then stays null.
        if (packId != null) {
            selection = "packId=?";
            selectionArgs = new String[]{packId};
        } else {
            final ContentResolver localContentResolver = context.getContentResolver();
            Cursor defaultPack = localContentResolver.query(ContentProvider.URI_PACKS,
                    new String[]{"id"}, "isDefault=?",
                    new String[]{"1"}, null);

            if (defaultPack != null && defaultPack.moveToFirst()) {
                selection = "packId!=?";
                // Column 0 is the only column projected from URI_PACKS, namely id.
                selectionArgs = new String[]{defaultPack.getString(0)};
            }
            if (defaultPack != null) {
                defaultPack.close();
            }
        }

        Cursor cursor = context.getContentResolver().query(ContentProvider.URI,
                projection, selection, selectionArgs, "title");

        if (cursor.moveToFirst()) {
            do {
                PackItem item = new PackItem(true);
                item.setId(cursor.getInt(cursor
                        .getColumnIndex("_id")));

                item.setType(cursor.getInt(cursor
                        .getColumnIndex("itemType")));

                item.setTitle(cursor.getString(cursor
                        .getColumnIndex("title")));

                item.setPackId(cursor.getString(cursor
                        .getColumnIndex("packId")));

                item.setPackName(cursor.getString(cursor
                        .getColumnIndex("packName")));

                item.setPackVersion(cursor.getString(cursor
                        .getColumnIndex("packVersion")));

                item.setPath(cursor.getString(cursor
                        .getColumnIndex("path")));

                item.setPackageName(cursor.getString(cursor
                        .getColumnIndex("package")));

                // Rows are sorted into lists by itemType here; the title and path read above are
                // overwritten or used as match keys per type.
                switch (item.getType()) {
                    case 0:
                        // getApplicationInfo throws NameNotFoundException for a package that is
                        // not installed, and the outer catch drops the item, so only installed
                        // apps reach the apps list. The stored title is replaced by the app's
                        // current label.
                        try {
                            ApplicationInfo info = context.getPackageManager()
                                    .getApplicationInfo(
                                            item.getPackageName(), 0);
                            item.setTitle(context.getPackageManager()
                                    .getApplicationLabel(info).toString());

                            // A missing version only leaves the version null; it does not drop the
                            // item.
                            try {
                                item.setVersion(context.getPackageManager()
                                        .getPackageInfo(
                                                item.getPackageName(),
                                                0).versionName);
                            } catch (PackageManager.NameNotFoundException nfe) {
                                item.setVersion(null);
                            }

                            // An app that belongs to more than one pack is unchecked and gets the
                            // names of all its parent packs, so a caller can show why it is kept
                            // by default.
                            if (PackCPHelper.appHasMultipleParents(context,
                                    item.getPackageName())) {
                                item.setChecked(false);
                                item.setPackNames(PackCPHelper
                                                .getParentPacksForApp(context,
                                                        item.getPackageName()));

                            }
                            apps.add(item);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case 6:

                        if( !BuildConfig.UNSUPPORT_BOOKMARK )
                        {
                            // The set of browser bookmark URLs is rebuilt for each bookmark row,
                            // and the row is kept only if its path is among them.
                            HashSet<String> ids = new HashSet<String>();
                            try {
                                ArrayList<String> uris = new ArrayList<String>();
                                uris.add( "content://browser/bookmarks" );
                                // The Chrome bookmarks provider is added only on API level 23 and
                                // above; the stock browser provider is always queried.
                                if( Build.VERSION.SDK_INT >= 23 )
                                    uris.add("content://com.android.chrome.browser/bookmarks" );
                                for( String uri : uris )
                                {
                                    Cursor cs = context.getContentResolver().query( Uri.parse(uri),
                                            new String[] { BookmarkUtil.getBookmarkColumnsField("URL") },
                                            null,
                                            null,
                                            null);

                                    int URLIdx = cs.getColumnIndex( BookmarkUtil.getBookmarkColumnsField("URL") );
                                    log.debug("uri:"+uri+" size:"+cs.getCount());
                                    if( cs.moveToFirst() )
                                    {
                                        do{
                                            // Duplicate URLs across providers collapse into one
                                            // entry in the set.
                                            if( !ids.contains(cs.getString( URLIdx )) )
                                                ids.add( cs.getString( URLIdx ) );
                                        }while( cs.moveToNext() );
                                    }
                                    cs.close();
                                }
                            }catch( Exception e ){ log.errorWithThrowable( "loadContent()", e ); }
                            if( ids.contains( item.getPath() ) || ids.contains(item.getPath()+"/") ) {
                                // Bookmarks, ringtones and wallpapers are unchecked when they
                                // appear under more than one pack name. Ringtones are compared by
                                // title; bookmarks and wallpapers are compared by path.
                                if (PackCPHelper.bookmarksInMultiplePackNames(context, item.getPath()))
                                    item.setChecked(false);
                                bookmarks.add(item);
                            }
                        }

                        break;
                    case 1:
                        if (PackCPHelper.inMultiplePackNames(context, item.getTitle()))
                            item.setChecked(false);
                        ringtones.add(item);
                        break;
                    case 3:
                        if (PackCPHelper.inMultiplePackNames(context, item.getPath()))
                            item.setChecked(false);
                        wallpapers.add(item);
                        break;
                    // Shortcuts are added without any shared-pack check, so they keep their
                    // initial checked state.
                    case 7:
                        shortcuts.add(item);
                        break;
                }
            } while (cursor.moveToNext());
        }

        // The cursor comes from ContentProvider.URI; a RuntimeException while closing it is
        // printed and not passed on.
        try {
            cursor.close();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies the given pack's wallpaper; a bitmap wallpaper is loaded only when loading it as a
     * live wallpaper returns false.
     */
    private void loadNewWallpaper(PackInfo active, Context ctx) {
        log.debug("loadNewWallpaper(): packId = " + active.id);
        WallpaperManager wpLocalManager = WallpaperManager.getInstance( ctx );
        if( !PackSwitcherLoader.loadLive(active, ctx))
            PackSwitcherLoader.loadBitmap( wpLocalManager, active, ctx );
    }

    /**
     * Requests removal of the app's package and blocks until DeleteObserver signals. It then
     * deletes the provider rows for the package, its host widgets, its desktop items and its
     * favorites. Because it blocks, it must run on the service worker thread and never on the main
     * thread.
     */
    private void uninstallApp(PackItem item) {

        // The flag is cleared before the delete request, so a completion left over from the
        // previous app cannot end this wait early.
        synchronized (mPackageManagerSignal) {
            mPackageDeleted = false;
        }
        InstallerUtil.deletePackage(mPackageManager, item.getPackageName(), mAppDeleteObserver);
        synchronized (mPackageManagerSignal) {
            try {
                // The loop guards against spurious wakeups; an interrupt ends the wait early and
                // the cleanup below still runs.
                while (!mPackageDeleted) {
                    mPackageManagerSignal.wait();
                }
            } catch (InterruptedException e) {
            }
        }

        // This cleanup does not depend on the delete status, so the rows are removed even when the
        // package delete failed.
        final ContentResolver contentResolver = getContentResolver();
        contentResolver.delete(ContentProvider.URI,
                "package=?", new String[] { item.getPackageName() });
        // deleteWidgetFromHost reads widget ids from the favorites rows keyed by widgetPkgName, so
        // it is called before deleteFavoritesOfPackage.
        deleteWidgetFromHost( item.getPackageName() );
        log.debug("uninstallApp() packageName: " + item.getPackageName());
        deleteDesktopItems(item);
        ContentProvider.deleteFavoritesOfPackage(contentResolver, item.getPackageName());

    }

    /**
     * Deletes every desktop folder whose child list is null or empty, with one facade call per
     * folder. It runs after each app or shortcut removal because that removal can leave a folder
     * with no children.
     */
    private void removeEmptyFoldersfromDesktop() {
        try {
            IDLauncherFacade launcher = IDLauncherFacadeFactory.getFacadeInstance();
            List<DesktopItem> deskItems = launcher.getDesktop().getDesktopItems();
            if (deskItems != null) {
                for (DesktopItem desktopItem : deskItems) {
                    // The type is compared by its string form, and the instanceof check keeps a
                    // non-folder object from reaching the cast.
                    if (desktopItem.getItemType().toString().equals("FOLDER")) {
                        if (desktopItem instanceof DesktopFolder) {
                            List<DesktopItem> children = ((DesktopFolder) desktopItem).getChildren();
                            if ((children == null) || (children.size() == 0)) {
                                launcher
                                        .deleteDesktopItemsByIDNoNotify(new long[]{desktopItem.getId()});
                            }
                        }
                    }
                }
            }
        } catch (LauncherFacadeException e) {
            log.warnWithThrowable("LauncherFacadeException", e);
        }
    }

    /**
     * Deletes browser bookmark rows whose bookmark flag is 1 and whose URL equals the item path.
     * It tries the Chrome provider, the older Chrome provider below API level 23, and the stock
     * browser provider, logging a failure for one provider and going on to the next. The item's
     * provider row is removed at the end whether or not any browser row was deleted.
     */
    private void uninstallBookmarks(PackItem item) {
        ArrayList<String> uris = new ArrayList<String>();
        uris.add( "content://com.android.chrome.browser/bookmarks" );
        if( Build.VERSION.SDK_INT < 23 )
            uris.add( "content://com.android.chrome.ChromeBrowserProvider/bookmarks" );
        uris.add( "content://browser/bookmarks" );

        String url = item.getPath();
        String selection = BookmarkUtil.getBookmarkColumnsField("BOOKMARK")+"=1 AND " + BookmarkUtil.getBookmarkColumnsField("URL")+"=?";
        String[] selectionArgs = new String[] { url };
        for( String uri_id : uris )
        {
            try
            {
                int rows = getContentResolver().delete(Uri.parse(uri_id), selection, selectionArgs);
                log.debug("uninstallBookmarks url:"+url+" delete row:"+rows);
                if( rows == 0 ) {
                    int rows2 = getContentResolver().delete(Uri.parse(uri_id), selection, new String[] { url + "/" });
                    log.debug("uninstallBookmarks(retry) url:"+url+"/ delete row:"+rows2);
                }
            }
            catch( Exception e )
            {
                log.errorWithThrowable( "Can't remove bookmarks from"+uri_id, e );
            }
        }

        unregisterItem(item.getPath());
    }

    /**
     * Deletes the MediaStore audio row whose DATA column equals the item path, using the content
     * URI that getContentUriForPath picks for that path. It then deletes the file itself; a failed
     * file delete is only logged. unregisterItem is skipped if an exception is thrown before it.
     */
    private void uninstallRingtone(PackItem item) {

        try {
            Uri uri = MediaStore.Audio.Media.getContentUriForPath(item.getPath());

            int count = getContentResolver().delete(uri,
                    MediaStore.Audio.Media.DATA + "=?",
                    new String[]{item.getPath()});

            log.debug(String.format("Removed %d records", count));

            File f = new File(item.getPath());
            if (!f.delete()) {
                log.warn("Failed to remove file: " + item.getPath());
            }

            unregisterItem(item.getPath());

        } catch (Exception e) {
            log.error("Failed to uninstall ringer: " + item.getTitle());
        }
    }

    /**
     * Deletes two files: the copy in the app's wallpapers folder, named after the last path
     * segment of the item path (e.g. /x/y/wp1.png gives wallpapers/wp1.png), and the file at the
     * item path itself. It then unregisters both paths. The results of the file deletes are
     * ignored.
     */
    private void uninstallWallpaper(PackItem item) {
        try {
            String path = Uri.parse(item.getPath()).getLastPathSegment();
            File d = new File(getFilesDir(), "wallpapers");
            File f = new File(d, path);
            f.delete();

            new File(item.getPath()).delete();

            unregisterItem(item.getPath());
            unregisterItem(f.getAbsolutePath());
        } catch (Exception e) {
            log.error("Failed to uninstall wallpaper: " + item.getPath());
        }
    }

    /**
     * Removes the matching desktop item, then the favorites row whose intent equals the item path
     * within the same pack; for shortcuts the path field holds the intent string.
     */
    private void uninstallShortcuts(PackItem item) {
        deleteDesktopItems(item);

        final ContentResolver contentResolver = getContentResolver();
        contentResolver.delete(ContentProvider.URI_INSTALLER_FAVORITES,
                "intent=? AND packId=?", new String[] { item.getPath(), String.valueOf(item.getPackId()) });

    }

    /**
     * Matches on path alone, so rows with this path are removed from every pack, not only the
     * current one.
     */
    private void unregisterItem(String path) {
        final ContentResolver contentResolver = getContentResolver();
        contentResolver.delete(ContentProvider.URI,
                "path=?", new String[]{path});
    }

    /**
     * Clears the stored active-pack record only when the given pack is the active one; a null
     * activePack leaves it untouched.
     */
    void handleDeleteCurrent(String pack, PackInfo activePack) {
        if (activePack != null && activePack.id.equals( pack ) ) {
            PackCPHelper.clearActivePackInfo(this);
        }
    }

    /**
     * Caches the PackageManager before any intent is handled, because uninstallApp needs it.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        mPackageManager = getPackageManager();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time, so mCount, broadcast and the
     * delete flag are never used by two requests at once. In database-only mode it removes the
     * pack's rows without touching device content. Otherwise it records an uninstall status,
     * removes items kind by kind with progress broadcasts, and deletes rows and files. Both modes
     * then clear the pack id, broadcast completion and, when no pack is active, switch to the
     * first switchable pack.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        final String pack = intent.getStringExtra(EXTRA_PACK_ID);
        Boolean isAllChecked = intent.getBooleanExtra( "isAllContentSelected",false);
        Boolean deleteContentsOnlyFromDB = intent.getBooleanExtra("deleteContentsOnlyFromDatabase", false );
        // Database-only mode sends no per-item progress broadcasts; only ACTION_FINISHED is sent
        // at the end.
        if ( deleteContentsOnlyFromDB ) {

            if (pack != null)
                PackCPHelper.loadPackDetails(this, pack);
            final ContentResolver contentResolver = getContentResolver();
            contentResolver.delete(ContentProvider.URI, "packId=?", new String[]{pack});
            contentResolver.delete(ContentProvider.URI_PACKS,
                    "id=?", new String[]{pack});
            contentResolver.delete(ContentProvider.URI_INSTALLER_FAVORITES,
                    "packId=?", new String[]{pack});
            // Also removes every pack that is left with a single component row of itemType 4.
            if (isAllChecked) {
                deleteOccourOnlyOncePackIdInDB();
            }
        }else {
            // Kept outside the if so that its srcUrl can name the cached file deleted at the end.
            PackInfo remotePack = null;
            if (pack != null) {
                remotePack = PackCPHelper.loadPackDetails(this, pack);
                if (remotePack != null) {
                    // The status record is reset and then saved with the UNINSTALL state before
                    // any content is removed.
                    ReportStatusHelper.reset(pack);
                    ReportStatusHelper serverStatus = ReportStatusHelper.getInstance(pack);
                    serverStatus.setStateOnlyOnce(ReportStatusHelper.State.UNINSTALL);
                    serverStatus.addStatus(remotePack.id, null,
                            ReportStatusHelper.Type.PACK, remotePack.version, true, null);
                    ReportStatusSerializer service = new ReportStatusSerializer();
                    service.save(serverStatus);
                }
            }
            ArrayList<PackItem> wallpapers = new ArrayList<PackItem>();
            ArrayList<PackItem> apps = new ArrayList<PackItem>();
            ArrayList<PackItem> bookmarks = new ArrayList<PackItem>();
            ArrayList<PackItem> ringtones = new ArrayList<PackItem>();
            ArrayList<PackItem> shortcuts = new ArrayList<PackItem>();

            // buildUninstallIntent puts all the lists together, so the presence of EXTRA_APPS
            // means the other lists are there too.
            if (!intent.hasExtra(EXTRA_APPS)) {
                loadContent(this, pack, apps, ringtones, wallpapers, bookmarks, shortcuts);
            } else {
                apps = intent.<PackItem>getParcelableArrayListExtra(EXTRA_APPS);
                ringtones = intent.<PackItem>getParcelableArrayListExtra(EXTRA_RINGTONES);
                wallpapers = intent.<PackItem>getParcelableArrayListExtra(EXTRA_WALLPAPERS);
                // When bookmarks are unsupported, this list stays the empty one created above.
                if( !BuildConfig.UNSUPPORT_BOOKMARK )
                    bookmarks = intent.<PackItem>getParcelableArrayListExtra(EXTRA_BOOKMARKS);
                shortcuts = intent.<PackItem>getParcelableArrayListExtra(EXTRA_SHORTCUTS);
            }

            // Example: 2 ringtones, 1 wallpaper, 3 apps, no bookmarks and 2 shortcuts give mCount
            // 8. The counter runs across all kinds, so the third item reports 37 and the eighth
            // reports 100. With no items the loops never run and nothing is divided by zero.
            mCount = ringtones.size() + wallpapers.size() + apps.size() + bookmarks.size() + shortcuts.size();
            float progressed = 0;

            // Items are removed in this fixed order: ringtones, wallpapers, apps, bookmarks, then
            // shortcuts.
            for (PackItem ringtone : ringtones) {
                uninstallRingtone(ringtone);
                broadcast.setAction(ACTION_REMOVED_RINGTONE);
                broadcast.putExtra(EXTRA_REMOVED_ITEM, ringtone);
                progressed++;
                broadcast.putExtra(EXTRA_PERCENT_FINISHED, (int) ((progressed / mCount) * 100));
                log.dumpIntent("CallSendBroadcast", broadcast);
                sendBroadcast(broadcast);
            }

            for (PackItem wallpaper : wallpapers) {
                uninstallWallpaper(wallpaper);
                broadcast.setAction(ACTION_REMOVED_WALLPAPER);
                broadcast.putExtra(EXTRA_REMOVED_ITEM, wallpaper);
                progressed++;
                broadcast.putExtra(EXTRA_PERCENT_FINISHED, (int) ((progressed / mCount) * 100));
                log.dumpIntent("CallSendBroadcast", broadcast);
                sendBroadcast(broadcast);
            }

            for (PackItem app : apps) {
                uninstallApp(app);
                // Removing an app's desktop items can leave a folder empty, so empty folders are
                // removed after each app.
                removeEmptyFoldersfromDesktop();
                broadcast.setAction(ACTION_REMOVED_APP);
                broadcast.putExtra(EXTRA_REMOVED_ITEM, app);
                progressed++;
                broadcast.putExtra(EXTRA_PERCENT_FINISHED, (int) ((progressed / mCount) * 100));
                log.dumpIntent("CallSendBroadcast", broadcast);
                sendBroadcast(broadcast);
            }

            if( !BuildConfig.UNSUPPORT_BOOKMARK )
            {
                for (PackItem bookmark : bookmarks) {
                    log.info("uninstall on handle intent");
                    uninstallBookmarks(bookmark);
                    broadcast.setAction(ACTION_REMOVED_BOOKMARKS);
                    broadcast.putExtra(EXTRA_REMOVED_ITEM, bookmark);
                    progressed++;
                    broadcast.putExtra(EXTRA_PERCENT_FINISHED, (int) ((progressed / mCount) * 100));
                    log.dumpIntent("CallSendBroadcast", broadcast);
                    sendBroadcast(broadcast);
                }
            }

            for (PackItem shortcut : shortcuts) {
                log.info("uninstall on shortcuts handle intent");
                uninstallShortcuts(shortcut);
                // Shortcut removal can also empty a folder, so empty folders are removed here as
                // well.
                removeEmptyFoldersfromDesktop();
                broadcast.setAction(ACTION_REMOVED_SHORTCUTS);
                broadcast.putExtra(EXTRA_REMOVED_ITEM, shortcut);
                progressed++;
                broadcast.putExtra(EXTRA_PERCENT_FINISHED, (int) ((progressed / mCount) * 100));
                log.dumpIntent("CallSendBroadcast", broadcast);
                sendBroadcast(broadcast);
            }

            // After all the per-item launcher deletions, the desktop read back from the facade is
            // passed once to restoreDesktop.
            try{
                IDLauncherFacade launcher = IDLauncherFacadeFactory.getFacadeInstance();
                launcher.restoreDesktop( launcher.getDesktop() );
            } catch ( LauncherFacadeException e ) {
                log.warnWithThrowable("LauncherFacadeException", e);
            }
            final ContentResolver contentResolver = getContentResolver();
            // The pack, its content rows and its favorites are removed only when a specific pack
            // was requested; a null pack is handled later by deleteUnusedPackIds.
            if (pack != null) {
                contentResolver.delete(ContentProvider.URI, "packId=?", new String[]{pack});
                contentResolver.delete(ContentProvider.URI_PACKS,
                        "id=?", new String[] { pack });
                contentResolver.delete(ContentProvider.URI_INSTALLER_FAVORITES,
                        "packId=?", new String[] { pack });
            }


            /* clean up icons folder for selected pack */
            String iconsPath = jp.norvemex.mobileid.installer.util.Util.getApplication().getFilesDir().getAbsoluteFile() + "/icons/" + pack;
            File iconsFile = new File(iconsPath);
            InstallerUtil.deleteFolder(iconsFile);

            // Per-pack files in the files directory are named with the pack id; a file that does
            // not exist is simply not deleted.
            new File(getFilesDir(), "th-wp-" + pack + ".png").delete();
            new File(getFilesDir(), "wp-" + pack + ".png").delete();
            new File(getFilesDir(), "wp-" + pack + ".txt").delete();
            new File(getFilesDir(), "rt-notification" + pack).delete();
            new File(getFilesDir(), "rt-ringtone" + pack).delete();

            // Also removes every pack that is left with a single component row of itemType 4.
            if (isAllChecked) {
                deleteOccourOnlyOncePackIdInDB();
            }

            // The cached source file is named with the hex form of srcUrl.hashCode() plus .fi, and
            // is deleted only for URLs starting with http.
            if( remotePack != null && remotePack.srcUrl != null && remotePack.srcUrl.startsWith("http") )
                new File(getFilesDir(), Integer.toHexString(remotePack.srcUrl.hashCode()) + ".fi" ).delete();
        }

        // Runs in both modes. A given pack has its active record cleared if it was active and its
        // id removed; with no pack, every non-core, non-default pack that has no content left is
        // swept.
        if (pack != null) {
            handleDeleteCurrent(pack, DownloadCPHelper.getActivePackInfo(this));
            PackCPHelper.deletePackId(this, pack);
        } else {
            deleteUnusedPackIds();
        }

        // Completion is broadcast before the fallback pack switch below, so receivers may run
        // while that switch is still in progress.
        broadcast.setAction(ACTION_FINISHED);
        log.dumpIntent("CallSendBroadcast", broadcast);
        sendBroadcast(broadcast);
        // When no pack is active any more, the first switchable pack takes over: its desktop is
        // restored, then its wallpaper is loaded, then it is saved as the active pack. A
        // LauncherFacadeException from restoreDesktop skips the wallpaper and the save.
        PackInfo active = DownloadCPHelper.getActivePackInfo(this);
        if (active == null) {
            ArrayList<PackInfo> detailsList = PackCPHelper.loadSwitchablePackDetails(this);
            if (detailsList != null && detailsList.size() > 0) {
                Desktop desktop = ContentProvider.getDesktop(this, detailsList.get(0).id);
                try {
                    IDLauncherFacadeFactory.getFacadeInstance().restoreDesktop(desktop);
                    loadNewWallpaper(detailsList.get(0), this);
                    MtsServicePackParser.saveActivePackInfo(this, detailsList.get(0), false);
                } catch ( LauncherFacadeException e ) {
                    log.errorWithThrowable( "failed to switch packs", e );
                }
            }
        }
    }
}
