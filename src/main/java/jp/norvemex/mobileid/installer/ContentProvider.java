/*
 * Serves four tables of the installer's database through content URIs, each mapped to a table name
 * and, when it ends in a row number, to an extra _id condition. Each data method calls match,
 * takes TABLES[code / 2] as the table and lets where and whereArgs add the row filter; insert,
 * update and delete then notify the resolver when rows changed. Two static helpers go through the
 * resolver rather than the database: one removes a package's favorites, the other reads a pack's
 * favorites back into a Desktop, nesting items under folders by launcher id.
 */
package jp.norvemex.mobileid.installer;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.norvemex.mobileid.installer.launcher.model.Desktop;
import jp.norvemex.mobileid.installer.launcher.model.DesktopFolder;
import jp.norvemex.mobileid.installer.launcher.model.DesktopItem;
import jp.norvemex.mobileid.installer.launcher.model.IconType;
import jp.norvemex.mobileid.installer.launcher.model.ItemType;
import jp.norvemex.mobileid.installer.util.Constants;

/**
 * The installer's provider over content.db (IDSQLOpenHelper): URI is the components table, URI_PACKS
 * the packs (also one row as URI_PACKS/_id), URI_DOWNLOADS the downloads and URI_INSTALLER_FAVORITES
 * the stored desktops of the packs. Any column or expression may be queried.
 */
public class ContentProvider extends android.content.ContentProvider {

    public static final Uri URI = Uri.parse("content://" + Constants.CONTENT_PROVIDER_AUTHORITY + "/components");
    public static final Uri URI_PACKS = Uri.parse("content://" + Constants.CONTENT_PROVIDER_AUTHORITY + "/packs");
    public static final Uri URI_DOWNLOADS = Uri.parse("content://" + Constants.CONTENT_PROVIDER_AUTHORITY + "/downloads");
    public static final Uri URI_INSTALLER_FAVORITES = Uri.parse("content://" + Constants.CONTENT_PROVIDER_AUTHORITY
            + "/favorites");

    /**
     * The index order sets both the matcher codes and the table names used in SQL, so reordering
     * changes every code.
     */
    private static final String[] TABLES = {"components", "packs", "downloads", "favorites"};

    /** Table i matches code 2*i, one of its rows code 2*i+1. */
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // For example packs is index 1, so .../packs gives 2 and .../packs/12 gives 3; the "#"
        // pattern only matches a numeric last segment.
        for (int i = 0; i < TABLES.length; i++) {
            MATCHER.addURI(Constants.CONTENT_PROVIDER_AUTHORITY, TABLES[i], 2 * i);
            MATCHER.addURI(Constants.CONTENT_PROVIDER_AUTHORITY, TABLES[i] + "/#", 2 * i + 1);
        }
    }

    /** Runs before the Application is set up, so the database is only opened on first use. */
    @Override
    public boolean onCreate() {
        return true;
    }

    private SQLiteDatabase db() {
        return IDSQLOpenHelper.getInstance(getContext()).getWritableDatabase();
    }

    /**
     * An unknown URI throws instead of returning a code, so callers can index TABLES with code / 2
     * without a range check.
     */
    private static int match(Uri uri) {
        int code = MATCHER.match(uri);
        if (code == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return code;
    }

    private static String where(int code, String selection) {
        // Even codes keep the caller's selection. Odd codes add _id=?: "packId=?" becomes
        // "(packId=?) AND (_id=?)", and a null selection becomes just "_id=?".
        return code % 2 == 0 ? selection : DatabaseUtils.concatenateWhere(selection, "_id=?");
    }

    private static String[] whereArgs(Uri uri, int code, String[] selectionArgs) {
        // The row number from the URI goes last, to match the _id=? that where places last;
        // .../packs/12 with args {"x"} gives {"x", "12"}.
        return code % 2 == 0 ? selectionArgs
                : DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {uri.getLastPathSegment()});
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int code = match(uri);
        Cursor c = db().query(TABLES[code / 2], projection, where(code, selection),
                whereArgs(uri, code, selectionArgs), null, null, sortOrder);
        // Ties the cursor to the requested URI, so a later notifyChange on it from insert, update
        // or delete tells the cursor's observers to reload.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        int code = match(uri);
        // For example .../packs/3 gives "vnd.android.cursor.item/" plus the authority and
        // ".packs".
        return (code % 2 == 0 ? "vnd.android.cursor.dir/" : "vnd.android.cursor.item/")
                + Constants.CONTENT_PROVIDER_AUTHORITY + "." + TABLES[code / 2];
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int code = match(uri);
        long rowId = db().insert(TABLES[code / 2], null, values);
        // SQLiteDatabase.insert returns -1 on failure; then null is returned and no one is
        // notified.
        if (rowId < 0) {
            return null;
        }
        // Inserting into URI_PACKS as row 5 gives .../packs/5, which is also the URI notified.
        Uri rowUri = ContentUris.withAppendedId(uri, rowId);
        notifyChange(rowUri);
        return rowUri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int code = match(uri);
        int count = db().update(TABLES[code / 2], values, where(code, selection),
                whereArgs(uri, code, selectionArgs));
        // Observers are told only when at least one row changed.
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int code = match(uri);
        int count = db().delete(TABLES[code / 2], where(code, selection), whereArgs(uri, code, selectionArgs));
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    /**
     * Deletes the favorites that start the app of this package: those whose intent names it as the
     * package or the component's package, not any intent that merely contains the name.
     */
    public static int deleteFavoritesOfPackage(ContentResolver resolver, String packageName) {
        // For package com.a the patterns match "component=com.a/..." and "package=com.a;"; the "/"
        // and ";" after the name keep com.ab from matching. Returns the number of rows removed.
        return resolver.delete(URI_INSTALLER_FAVORITES, "intent LIKE ? OR intent LIKE ?",
                new String[] { "%component=" + packageName + "/%", "%package=" + packageName + ";%" });
    }

    /**
     * Rebuilds the desktop that PackSwitcherLoader.saveHomeScreenConfig stored for the pack: its
     * favorites rows as items (launcher id from l_id, screen priority from screen), the rows whose
     * container is a folder's l_id as that folder's children, and the pack's extras.
     */
    public static Desktop getDesktop(Context context, String packId) {
        Desktop desktop = new Desktop();
        Cursor c = context.getContentResolver().query(URI_PACKS, new String[] {"extras"}, "id=?",
                new String[] {packId}, null);
        if (c != null) {
            // Only the first pack row with this id is read; with no row the desktop's extras stay
            // unset.
            if (c.moveToFirst()) {
                desktop.setExtras(c.getBlob(0));
            }
            c.close();
        }

        List<DesktopItem> items = new ArrayList<DesktopItem>();
        Map<Long, DesktopFolder> folders = new HashMap<Long, DesktopFolder>();
        // Ordered by _id, so desktop items and folder children keep the order in which their rows
        // were stored.
        c = context.getContentResolver().query(URI_INSTALLER_FAVORITES, null, "packId=?", new String[] {packId},
                "_id");
        if (c != null) {
            while (c.moveToNext()) {
                // A stored itemType that matches no ItemType is read as an application; if several
                // types share a value, the last one in values() wins.
                ItemType itemType = ItemType.APPLICATION;
                int type = c.getInt(c.getColumnIndexOrThrow("itemType"));
                for (ItemType t : ItemType.values()) {
                    if (t.getType() == type) {
                        itemType = t;
                    }
                }
                // Folders are built as DesktopFolder so that children can be attached to them in
                // the second pass.
                DesktopItem item = itemType == ItemType.FOLDER ? new DesktopFolder() : new DesktopItem();
                item.setItemType(itemType);
                item.setId(c.getLong(c.getColumnIndexOrThrow("l_id")));
                item.setContainer(c.getLong(c.getColumnIndexOrThrow("container")));
                item.setScreenPriority(c.getInt(c.getColumnIndexOrThrow("screen")));
                item.setCellX(c.getInt(c.getColumnIndexOrThrow("cellX")));
                item.setCellY(c.getInt(c.getColumnIndexOrThrow("cellY")));
                item.setSpanX(c.getInt(c.getColumnIndexOrThrow("spanX")));
                item.setSpanY(c.getInt(c.getColumnIndexOrThrow("spanY")));
                item.setTitle(c.getString(c.getColumnIndexOrThrow("title")));
                item.setIntent(c.getString(c.getColumnIndexOrThrow("intent")));
                item.setUri(c.getString(c.getColumnIndexOrThrow("uri")));
                // Only the stored value 1 marks a shortcut; any other number reads as false.
                item.setShortcut(c.getInt(c.getColumnIndexOrThrow("isShortcut")) == 1);
                item.setIconPackage(c.getString(c.getColumnIndexOrThrow("iconPackage")));
                item.setIconResource(c.getString(c.getColumnIndexOrThrow("iconResource")));
                item.setIcon(c.getBlob(c.getColumnIndexOrThrow("icon")));
                item.setExtras(c.getBlob(c.getColumnIndexOrThrow("extras")));
                int iconType = c.getColumnIndexOrThrow("iconType");
                for (IconType t : IconType.values()) {
                    // A NULL iconType leaves the item's icon type unset.
                    if (!c.isNull(iconType) && t.getType() == c.getInt(iconType)) {
                        item.setIconType(t);
                    }
                }
                if (itemType == ItemType.APPWIDGET) {
                    String pkg = c.getString(c.getColumnIndexOrThrow("widgetPkgName"));
                    String cls = c.getString(c.getColumnIndexOrThrow("widgetClsName"));
                    if (pkg == null || cls == null) {
                        // a widget needs its provider (Desktop.addDesktopItem)
                        continue;
                    }
                    item.setAppWidgetId(c.getLong(c.getColumnIndexOrThrow("appWidgetId")));
                    item.setAppWidgetProvider(new ComponentName(pkg, cls));
                }
                if (item instanceof DesktopFolder) {
                    // Keyed by l_id, the value that child rows hold in their container column; a
                    // later folder with the same l_id replaces the earlier one.
                    folders.put(item.getId(), (DesktopFolder) item);
                }
                items.add(item);
            }
            c.close();
        }

        // Runs after every row is read, so a child stored before its folder is still found. A row
        // whose container is a folder's l_id goes into that folder, even when that folder is
        // itself inside another folder; every other row goes straight onto the desktop.
        for (DesktopItem item : items) {
            DesktopFolder folder = folders.get(item.getContainer());
            // The folder != item check keeps a folder whose container equals its own l_id from
            // being added to itself; it goes onto the desktop instead.
            if (folder != null && folder != item) {
                folder.addChild(item);
            } else {
                desktop.addDesktopItem(item);
            }
        }
        return desktop;
    }
}
