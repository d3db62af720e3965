/*
 * Static helpers that read and write pack records through the app's content provider. They work on
 * three sets of records: download rows under URI_DOWNLOADS (one per packId, holding status,
 * progress, file path and a serialized pack), installed pack rows under URI_PACKS, and component
 * rows under URI. They also read the active pack from default shared preferences and check free
 * storage. A download row starts at status INITIATED in createDownloadsRecord and is moved on by
 * setDefaultPackNextStatus, updateDownloadStatus or updateDownloadsProgress. The query methods
 * then select rows by those same status strings, so writers and readers must agree on the exact
 * column names and status values.
 */
package jp.norvemex.mobileid.installer.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.norvemex.mobileid.logging.Logger;
import jp.norvemex.mobileid.installer.ContentProvider;
import jp.norvemex.mobileid.installer.IDSQLOpenHelper;
import jp.norvemex.mobileid.installer.pack.model.ComponentsRow;
import jp.norvemex.mobileid.installer.pack.model.PackInfo;
import jp.norvemex.mobileid.installer.pack.model.ServicePack;
import jp.norvemex.mobileid.installer.pack.model.ServicePack.PackType;
import jp.norvemex.mobileid.installer.pack.model.ServicePackMts;
import jp.norvemex.mobileid.jv.au.lib.internal.discovery.models.DownloadRequest;

/**
 * Holds only static methods and one logger, so callers use it without an instance and no per-call
 * state is shared between methods.
 */
public class DownloadCPHelper{
    /**
     * One logger for the class; several methods build their debug strings only after checking
     * isDebugEnabled or isLoggable, so string concatenation is skipped when debug is off.
     */
    private static Logger log = Logger.forClass(DownloadCPHelper.class);

    /**
     * Compares the value of String a with String b and returns true if a is less
     * than or equal to b. Null-safe.
     * 
     * @param a
     *            String to check.
     * @param b
     *            String to check against.
     * @return True if String a's value is less than or equal to String b's
     *         value.
     */
    private static boolean aLessThanEqualB(String a, String b) {
        // Starts false, so a null on either side or a string that fails to parse as a number makes
        // the method report false.
        boolean result = false;
        if (a != null && b != null) {
            try {
                // Compares as plain decimal numbers, not dotted version segments: for a = "1.5"
                // and b = "1.10", b parses to 1.1, so 1.5 <= 1.1 is false. A value such as "1.2.3"
                // throws during parsing and leaves result false.
                double aDoubleValue = Double.valueOf(a);
                double bDoubleValue = Double.valueOf(b);
                result = (aDoubleValue <= bDoubleValue);
            } catch (Exception e) {
                //Do nothing -- not a double
            }
        }
        return result;
    }

    /**
     * Remove this pack's record from content provider.
     * 
     * @param context
     * @param packId
     */
    public static void clearDownloadsForPack(Context context, String packId) {
        // Deletes every download row whose packId matches; removeCount is the provider's reported
        // row count (0 when nothing matched) and is only logged.
        int removeCount = context.getContentResolver().delete(ContentProvider.URI_DOWNLOADS,
                "packId=?", new String[] { packId });
        log.debug("clearDownloadsForPack(): removing pack = " + packId + " removed = " + removeCount);
    }

    /**
     * Builds a fresh download row for the pack: it serializes the pack, deletes any earlier row
     * for the same packId, and inserts a row at status INITIATED with 0 percent progress. The
     * later query methods and status updaters all find this row by packId.
     */
    public static void createDownloadsRecord(ServicePack pack, Context context) {
        String packId = pack.getId();
        String title = pack.getTitle();
        boolean isDefaultPack = pack.isDefaultPack();

        // Defaults to an empty string, so a serialization failure still inserts the row, with an
        // empty but non-null installIntent.
        String serializedPack = "";
        try {
            serializedPack = SerializeUtil.ObjectToString(pack);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Remove any existing record for this pack before inserting a new one
        ContentResolver resolver = context.getContentResolver();
        // Deleting first means that repeated calls for one packId replace the row instead of
        // adding a second one, as far as this method is concerned.
        resolver.delete(ContentProvider.URI_DOWNLOADS,
                "packId=?", new String[] { packId });
        ContentValues values = new ContentValues();
        values.put("packId", packId);
        values.put("title", title);
        values.put("detailsIntent",
                new Intent(Intent.ACTION_VIEW, Uri.parse("sop://details?product=" + packId)).setFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK).toUri(0));

        // The installIntent column holds the serialized ServicePack string, not an Intent; the
        // retrieval methods copy it back into pack.installIntent unchanged.
        values.put("installIntent", serializedPack);
        // Initial progress and flags; INITIATED is the first state in the chain that
        // setDefaultPackNextStatus advances.
        values.put("percentComplete", 0);
        values.put("isDefault", isDefaultPack ? 1 : 0);
        values.put("isLocked", 0); 
        values.put("status", "INITIATED"); 
        // Stores the pack type's string form; getCorePackIDs and getMtsDownloadingPacks rely on
        // this same form when they filter or parse it back.
        values.put("packType", pack.getPackType().get());
        // The source column is chosen from the runtime class: an MTS pack subclass gives "MTS",
        // any other ServicePack gives "PSI".
        if (pack instanceof ServicePackMts) {
            values.put("source", "MTS");
        } else {
            values.put("source", "PSI");
        }
        // The insert returns the new row's URI, whose last path segment is logged with the packId.
        Uri uri = resolver.insert(ContentProvider.URI_DOWNLOADS, values);
        log.info("createDownloadsRecord() uri:" + uri.getLastPathSegment() +
                " packID:" + packId);
    }

    /**
     * Rebuilds the active pack from default SharedPreferences; the "packId" key acts as the
     * presence marker, so the method returns null when it is absent.
     */
    public static PackInfo getActivePackInfo(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        PackInfo pack = null;
        String packId = prefs.getString("packId", null);

        if (packId != null) {
            pack = new PackInfo();
            pack.id = packId;
            pack.name = prefs.getString("packName", null);
            pack.version = prefs.getString("packVersion", null);
            // Missing keys fall back to fixed defaults: versionCode -1, activationTime 0, and
            // false for the three booleans.
            pack.versionCode = prefs.getInt("packVersionCode", -1);
            pack.psiId = prefs.getString("packPsiId", null);
            pack.activationTime = prefs.getLong("activationTime", 0);
            pack.newInstall = prefs.getBoolean("isNewInstall", false);
            pack.setDefaultPack(prefs.getBoolean("isDefault", false));
            pack.setLocked(prefs.getBoolean("isLocked", false));
        }

        return pack;
    }

    /**
     * Determines the internal storage memory size available to the application. Returns the memory size in MB. The size
     * is determined by the memory available in the data folder.
     * 
     * @return The memory size in MB.
     */
    public static long getAvailableInternalMemorySize() {
        // Reads free space on the data partition, the volume that holds the app's private storage.
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long availableSpace = stat.getAvailableBytes();
        // Divides by 1,000,000 (decimal megabytes) with integer truncation, so 2,500,000 free
        // bytes gives 2; isSpaceEnoughForPackDownloading uses the same divisor, which keeps the
        // two figures comparable.
        return (availableSpace / 1000000);
    }

    /**
     * Lists all core packs (downloaded/installed) on the device.
     * 
     * @return Array of IDs for core packs
     */
    public static String[] getCorePackIDs() {
        // Collects core pack IDs from both installed packs and download rows with one raw SQL
        // query on the database helper, bypassing the content provider. It returns an empty array
        // when neither table has a core pack.
        String[] packIDs = null;
        Cursor cursor = null;

        IDSQLOpenHelper sqlOpenHelper = IDSQLOpenHelper.getInstance(Util.getApplication());
        SQLiteDatabase sqlDatabase = sqlOpenHelper.getWritableDatabase();
        // UNION merges the two halves and drops duplicates, so a pack that is both installed and
        // still has a download row appears once. Both halves alias their column as "id" so a
        // single column index serves every row.
        String selection = "select id as id  from packs where packType ='" + PackType.CORE.get() +
        "' union select packId as id from downloads where packType = '" + PackType.CORE.get() + "'";

        cursor = sqlDatabase.rawQuery(selection, null);

        log.debug("getCorePackIDs(): selection = " + selection);

        try {
            // The array is sized from the cursor count before filling, so each row maps to exactly
            // one slot in cursor order.
            packIDs = new String[cursor.getCount()];

            log.debug("getCorePackIDs(): found " + cursor.getCount() + " core packs.");

            int packIdCounter = 0;
            if (cursor.moveToFirst()) {
                int packIdIndex = cursor.getColumnIndex("id");
                do {
                    packIDs[packIdCounter++] = cursor.getString(packIdIndex);
                    log.debug("getCorePackIDs(): adding pack_id - " + cursor.getString(packIdIndex));
                } while (cursor.moveToNext());
            }
        } finally {
            // Closed in finally so the cursor is released even if reading a row throws.
            cursor.close();
        }

        return packIDs;
    }

    /**
     * Returns the current Core Pack ID
     * 
     * @return Core Pack ID
     */
    public static String getCorePackId() {
        // Returns the id of a core pack from the packs provider, or null when the cursor is null
        // or has no row.
        String corePackId = null;
        if (log.isDebugEnabled()) {
            log.debug("getCorePackId(): ");
        }

        // With MAX(coreSaveDate) in the projection, if the provider passes it to SQLite unchanged,
        // the query aggregates to one row whose bare columns come from the row with the latest
        // coreSaveDate; only "id" is read from it.
        String[] projection = { "id",
                                "verName",
                                "verCode",
                                "MAX(coreSaveDate)" };

        String selection = "packType = ? ";
        String[] selectionArgs = { PackType.CORE.get() };
        String sortOrder = null;

        Cursor cursor = Util.getApplication().getContentResolver().query(ContentProvider.URI_PACKS, projection, selection,
                selectionArgs, sortOrder);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int pack_idIdx = cursor.getColumnIndex("id");
                corePackId = cursor.getString(pack_idIdx);
            }

            cursor.close();
        }

        if (log.isDebugEnabled()) {
            log.debug("getCorePackId(): Core Pack ID is " + corePackId);
        }

        return corePackId;
    }

    /**
     * Returns the current Core Pack version
     * 
     * @return Core Pack version
     */
    public static String getCorePackVersion() {
        // Same query as getCorePackId, but reads verName from the first row instead of id; null
        // when nothing matches.
        String corePackVersion = null;
        if (log.isDebugEnabled()) {
            log.debug("getCorePackVersion(): ");
        }

        String[] projection = { "id",
                                "verName",
                                "MAX(coreSaveDate)" };

        String selection = "packType = ? ";
        String[] selectionArgs = { PackType.CORE.get() };
        String sortOrder = null;

        Cursor cursor = Util.getApplication().getContentResolver().query(ContentProvider.URI_PACKS, projection, selection,
                selectionArgs, sortOrder);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int verNameIdx = cursor.getColumnIndex("verName");
                corePackVersion = cursor.getString(verNameIdx);
            }

            cursor.close();
        }

        if (log.isDebugEnabled()) {
            log.debug("getCorePackVersion(): Core Pack Version is " + corePackVersion);
        }

        return corePackVersion;
    }

    /**
     * Returns the current Default Pack ID
     * 
     * @return Default Pack ID
     */
    public static String getDefaultPackId() {
        // Returns the id of the first packs row flagged isDefault = 1. No sort order is given, so
        // if several rows carry the flag, the provider's row order decides which one is returned.
        String defaultPackId = null;

        if (log.isDebugEnabled()) {
            log.debug("getDefaultPackId(): ");
        }

        String[] projection = { "id",
                                "verName",
                                "name",
                                "packType",
                                "isDefault" };

        String selection = "isDefault = ? ";
        String[] selectionArgs = { "1" };
        String sortOrder = null;

        Cursor cursor = Util.getApplication().getContentResolver().query(ContentProvider.URI_PACKS, projection, selection,
                selectionArgs, sortOrder);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int pack_idIdx = cursor.getColumnIndex("id");
                defaultPackId = cursor.getString(pack_idIdx);
            }

            cursor.close();
        }

        if (log.isDebugEnabled()) {
            log.debug("getDefaultPackId(): Default Pack ID is " + defaultPackId);
        }

        return defaultPackId;
    }

    /**
     * Returns the current Default Pack version
     * 
     * @return Default Pack version
     */
    public static String getDefaultPackVersion() {
        // Like getDefaultPackId but returns the verName of the first isDefault = 1 row, or null
        // when the cursor is null or empty.
        String defaultPackVersion = null;
        if (log.isDebugEnabled()) {
            log.debug("getDefaultPackVersion(): ");
        }

        String[] projection = { "id",
                                "verName" };

        String selection = "isDefault = ? ";
        String[] selectionArgs = { "1" };
        String sortOrder = null;

        Cursor cursor = Util.getApplication().getContentResolver().query(ContentProvider.URI_PACKS, projection, selection,
                selectionArgs, sortOrder);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int verNameIdx = cursor.getColumnIndex("verName");
                defaultPackVersion = cursor.getString(verNameIdx);
            }

            cursor.close();
        }

        if (log.isDebugEnabled()) {
            log.debug("getDefaultPackVersion(): Default Pack Version is " + defaultPackVersion);
        }
        return defaultPackVersion;
    }

    /**
     * Loads the first download row flagged isDefault = 1, whatever its status, into a ServicePack
     * with id, title, serialized installIntent, flags, status and source. It returns null when
     * there is no such row.
     */
    public static ServicePack getDownloadingDefaultPack(Context context) {
        ServicePack pack = null;

        Cursor retrievedPacks = null;
        // retrieve download pack info from the content provider
        String[] projection = {"packId", "title",
                "installIntent", "isDefault",
                "isLocked", "status",
                "source"};
        // The flag value is written into the selection text, so no selectionArgs are passed.
        String selection = "isDefault = 1";
        ContentResolver contentResolver = context.getContentResolver();
        try {
            retrievedPacks = contentResolver.query(ContentProvider.URI_DOWNLOADS, projection, selection, null, null);

            // Only the first matching row is read; further default download rows are ignored.
            if (retrievedPacks.moveToFirst()) {
                int packIdIdx = retrievedPacks.getColumnIndex("packId");
                int titleIdx = retrievedPacks.getColumnIndex("title");
                int installIntentIdx = retrievedPacks.getColumnIndex("installIntent");
                int isDefaultIdx = retrievedPacks.getColumnIndex("isDefault");
                int lockedIdx = retrievedPacks.getColumnIndex("isLocked");
                int downloadStatusIdx = retrievedPacks.getColumnIndex("status");
                int packSourceIdx = retrievedPacks.getColumnIndex("source");
                pack = new ServicePack();
                pack.setId(retrievedPacks.getString(packIdIdx));
                pack.setTitle(retrievedPacks.getString(titleIdx));
                pack.installIntent = retrievedPacks.getString(installIntentIdx);
                pack.setDefaultPack(retrievedPacks.getInt(isDefaultIdx) == 1);
                pack.setLocked(retrievedPacks.getInt(lockedIdx) == 1);
                pack.setStatus(retrievedPacks.getString(downloadStatusIdx));
                pack.setSource(retrievedPacks.getString(packSourceIdx));
            }

            if (log.isLoggable(android.util.Log.DEBUG)) {
                // A count above zero means moveToFirst succeeded above, so pack was built before
                // its id and status are read here.
                if (retrievedPacks.getCount() > 0) {
                    log.debug("hasDefaultPackToInstall(): " + "retrieved = " + retrievedPacks.getCount()
                            + " packId = " + pack.getId() + " status = " + pack.getStatus());
                } else {
                    log.debug("hasDefaultPackToInstall(): " + "retrieved = " + retrievedPacks.getCount());
                }
            }
        } finally {
            // The null check covers a query that threw before assigning the cursor.
            if (retrievedPacks != null) {
                retrievedPacks.close();
            }
        }
        return pack;
    }

    /**
     * Returns download rows still in progress, meaning status DOWNLOADING and percentComplete
     * below 100, as ServicePacks with file path and percent filled in. It returns an empty array
     * when none match; status and source are not loaded.
     */
    public static ServicePack[] getDownloadingPacks(Context context) {
        ServicePack[] packs = null;

        // retrieve download pack info from the content provider
        String[] projection = {"packId", "title",
                "filepath", "installIntent",
                "percentComplete", "isDefault",
                "isLocked"};
        // A row that updateDownloadsProgress sets to 100 percent stays DOWNLOADING but drops out
        // of this result because of the percentComplete filter.
        String selection = "percentComplete < 100 AND status=?";
        String[] selectionArgs = {"DOWNLOADING"};
        
        ContentResolver contentResolver = context.getContentResolver();
        Cursor retrievedPacks = contentResolver.query(ContentProvider.URI_DOWNLOADS, projection, selection, selectionArgs, null);

        try {
            // Sized from the cursor count so the do/while below fills exactly count slots.
            packs = new ServicePack[retrievedPacks.getCount()];
            if (retrievedPacks.moveToFirst()) {
                int packIdIdx = retrievedPacks.getColumnIndex("packId");
                int titleIdx = retrievedPacks.getColumnIndex("title");
                int filepathIdx = retrievedPacks.getColumnIndex("filepath");
                int installIntentIdx = retrievedPacks.getColumnIndex("installIntent");
                int progressPercentIdx = retrievedPacks.getColumnIndex("percentComplete");
                int isDefaultIdx = retrievedPacks.getColumnIndex("isDefault");
                int lockedIdx = retrievedPacks.getColumnIndex("isLocked");

                int packsCounter = 0;

                do {
                    ServicePack pack =  new ServicePack();
                    pack.setId(retrievedPacks.getString(packIdIdx));
                    pack.setTitle(retrievedPacks.getString(titleIdx));
                    pack.setDownloadFilePath(retrievedPacks.getString(filepathIdx));
                    pack.installIntent = retrievedPacks.getString(installIntentIdx);
                    pack.downloadPercent = retrievedPacks.getInt(progressPercentIdx);
                    pack.setDefaultPack(retrievedPacks.getInt(isDefaultIdx) == 1);
                    pack.setLocked(retrievedPacks.getInt(lockedIdx) == 1);
                    packs[packsCounter++] = pack;
                } while (retrievedPacks.moveToNext());
            }
        } finally {
            retrievedPacks.close();
        }

        return packs;
    }

    
    /**
     * Returns the ComponentRow object of Layout component corresponding to the provided Pack ID
     * 
     * @param packId Pack ID
     * @return Layout component, or null if none was found
     */
    public static ComponentsRow getLayoutComponent(String packId) {
        // Finds the first component row of the given pack with itemType 4 and copies its title,
        // package, path, version and MTS content id into a ComponentsRow. Any exception is logged
        // and swallowed, so the caller receives null both for "not found" and for a failed query.
        ComponentsRow component = null;
        Cursor cursor = null;
        if (log.isDebugEnabled()) {
            log.debug("getLayoutComponent(): packId: " + packId);
        }

        try {
            String[] projection = { "title",
                                    "package",
                                    "path",
                                    "componentVersion",
                                    "MTS_contentID" };

            // The same literal 4 used in this filter is written into component.type below, keeping
            // the two in step.
            String selection = "packId = ? and itemType = 4";
            String[] selectionArgs = { packId };
            String sortOrder = null;

            cursor = Util.getApplication().getContentResolver().query(ContentProvider.URI,
                    projection, selection, selectionArgs, sortOrder);

            if (cursor != null && cursor.moveToFirst()) {

                component = new ComponentsRow();
                component.type = 4;
                // A row found in this provider is reported as installed; no separate installation
                // check is made.
                component.isInstalled = true;

                int titleIdx = cursor.getColumnIndex("title");
                component.title = cursor.getString(titleIdx);

                int componentsPackageIdx = cursor.getColumnIndex("package");
                component.ComponentsPackage = cursor.getString(componentsPackageIdx);

                int pathIdx = cursor.getColumnIndex("path");
                component.path = cursor.getString(pathIdx);

                int vsnIdx = cursor.getColumnIndex("componentVersion");
                component.componentVersion = cursor.getString(vsnIdx);
                
                int mtsContentIdIdx = cursor.getColumnIndex("MTS_contentID");
                component.MTS_contentID = cursor.getString(mtsContentIdIdx);
            }

        } catch (Exception e) {
            log.errorWithThrowable("queryInstalled()", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // The outcome is logged only when verbose logging is enabled.
        if (log.isVerboseEnabled()) {
            if (component == null) {
                log.verbose("getLayoutComponent(): Component null; no component found.");
            } else {
                log.verbose("getLayoutComponent(): Returning component: " + component.toString());
            }
        }

        return component;
    }
    
    /**
     * Returns download rows in any of the listed statuses as ServicePackMts objects that also
     * carry status, source and parsed packType. It returns null when the query yields no cursor
     * and an empty array when no row matches.
     */
    public static ServicePackMts[] getMtsDownloadingPacks(Context context) {
        ServicePackMts[] packs = null;

        // retrieve download pack info from the content provider
        String[] projection = {"packId", "title",
                "filepath", "installIntent",
                "percentComplete", "isDefault",
                "isLocked", "status", "source",
                "packType"};
        String selection = "status =? or status=? or status=? or status=? or status=? or status=? or status=? or status=? or status=? or status=? or status=? or status=?  ";
        // The list covers the early states (INITIATED, STARTED, DOWNLOADING) and the failure
        // states; READY_TO_INSTALL, INSTALLING and INSTALLED are not among the values, so rows in
        // those states are not matched by these arguments.
        String[] selectionArgs = {"INITIATED", "STARTED", "DOWNLOADING",
                                   "FAILED_SECURITY", "UNAVAILABLE",
                                   "FAILED_PREP", "FAILED_NETWORK",
                                   "FAILED_SERVER", "FAILED_DEVICE",
                                   "FAILED_FILE", "FAILED_INSTALL"
                                  };
        
        ContentResolver contentResolver = context.getContentResolver();
        Cursor retrievedPacks = contentResolver.query(ContentProvider.URI_DOWNLOADS, projection, selection, selectionArgs, null);

        try {
            // Callers must handle a null return, because this check skips array creation when the
            // provider returns no cursor.
            if (retrievedPacks != null) {
                packs = new ServicePackMts[retrievedPacks.getCount()];
                if (retrievedPacks.moveToFirst()) {
                    int packIdIdx = retrievedPacks.getColumnIndex("packId");
                    int titleIdx = retrievedPacks.getColumnIndex("title");
                    int filepathIdx = retrievedPacks.getColumnIndex("filepath");
                    int installIntentIdx = retrievedPacks.getColumnIndex("installIntent");
                    int progressPercentIdx = retrievedPacks.getColumnIndex("percentComplete");
                    int isDefaultIdx = retrievedPacks.getColumnIndex("isDefault");
                    int lockedIdx = retrievedPacks.getColumnIndex("isLocked");
                    int downloadStatusIdx = retrievedPacks.getColumnIndex("status");
                    int packSourceIdx = retrievedPacks.getColumnIndex("source");
                    int packTypeIdx = retrievedPacks.getColumnIndex("packType");

                    int packsCounter = 0;

                    do {
                        ServicePackMts pack =  new ServicePackMts();
                        pack.setId(retrievedPacks.getString(packIdIdx));
                        pack.setTitle(retrievedPacks.getString(titleIdx));
                        pack.setDownloadFilePath(retrievedPacks.getString(filepathIdx));
                        pack.installIntent = retrievedPacks.getString(installIntentIdx);
                        pack.downloadPercent = retrievedPacks.getInt(progressPercentIdx);
                        pack.setDefaultPack(retrievedPacks.getInt(isDefaultIdx) == 1);
                        pack.setLocked(retrievedPacks.getInt(lockedIdx) == 1);
                        pack.setStatus(retrievedPacks.getString(downloadStatusIdx));
                        pack.setSource(retrievedPacks.getString(packSourceIdx));
                        // Parses back the packType string that createDownloadsRecord stored from
                        // getPackType().get().
                        pack.setPackType(PackType.parse(retrievedPacks.getString(packTypeIdx)));
                        packs[packsCounter++] = pack;
                    } while (retrievedPacks.moveToNext());
                }
            }
        } finally {
            if (retrievedPacks != null) {
                retrievedPacks.close();
            }
        }

        return packs;
    }

    /**
     * Returns the content paths of the pack with the provided packId
     * 
     * @return Pack content paths
     */
    public static String[] getPackContentPaths(String packId) {
        // Returns the path column of every component row for the pack, in cursor order; the array
        // length equals the matched row count.
        if (log.isDebugEnabled()) {
            log.debug("getPackContentPaths(): ");
        }

        String[] projection = { "path" };

        String selection = "packId = ? ";
        String[] selectionArgs = { packId };
        String sortOrder = null;

        Cursor cursor = Util.getApplication().getContentResolver()
                .query(ContentProvider.URI, projection, selection, selectionArgs, sortOrder);
        String[] paths = new String[cursor.getCount()];

        int i = 0;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    int pathIdx = cursor.getColumnIndex("path");
                    paths[i++] = cursor.getString(pathIdx);

                } while (cursor.moveToNext());

            }

            cursor.close();
        }

        if (log.isDebugEnabled()) {
            log.debug("getPackContentPaths(): Paths length is " + paths.length);
        }

        return paths;
    }

    /**
     * Returns the version of the pack with the provided packId
     * 
     * @param packId
     *            Pack ID
     * @return Pack version
     */
    public static String getPackVersion(String packId) {
        // Returns verName of the first packs row whose id equals packId, or null when the cursor
        // is null or empty.
        String packVersion = null;
        if (log.isDebugEnabled()) {
            log.debug("getPackVersion(): ");
        }

        String[] projection = { "verName" };

        String selection = "id = ? ";
        String[] selectionArgs = { packId };
        String sortOrder = null;

        Cursor cursor = Util.getApplication().getContentResolver().query(ContentProvider.URI_PACKS, projection, selection,
                selectionArgs, sortOrder);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int verNameIdx = cursor.getColumnIndex("verName");
                packVersion = cursor.getString(verNameIdx);
            }

            cursor.close();
        }

        if (log.isDebugEnabled()) {
            log.debug("getPackVersion(): Core Pack Version is " + packVersion);
        }

        return packVersion;
    }

    /**
     * Returns default packs whose download row is READY_TO_INSTALL and has a non-null
     * installIntent, as ServicePacks carrying the serialized pack for installation. It returns an
     * empty array when none match.
     */
    public static ServicePack[] getReadyToInstallDefaultPacks(Context context) {
        ServicePack[] packs = null;

        // retrieve download pack info from the content provider
        String[] projection = { "packId", "title",
                "installIntent", "isDefault",
                "isLocked" };
        // The two placeholders bind in order: "READY_TO_INSTALL" to status and "1" to isDefault.
        // An installIntent that is an empty string, as written after a failed serialization, still
        // passes NOT NULL.
        String selection = "installIntent NOT NULL AND status = ? AND isDefault =? ";
        
        log.debug("getReadyToInstallDefaultPacks(): selection = " + selection);
        String[] selectionArgs = { "READY_TO_INSTALL", "1" };
        ContentResolver contentResolver = context.getContentResolver();

        Cursor retrieved = contentResolver.query(ContentProvider.URI_DOWNLOADS, projection, selection, selectionArgs, null);
        try {
            // Sized from the count, and each row fills one slot in order.
            packs = new ServicePack[retrieved.getCount()];
            log.debug("getReadyToInstallDefaultPacks(): found " + retrieved.getCount() + " packs ready to install.");
            if (retrieved.moveToFirst()) {
                int packIdIdx = retrieved.getColumnIndex("packId");
                int titleIdx = retrieved.getColumnIndex("title");
                int installIntentIdx = retrieved.getColumnIndex("installIntent");
                int isDefaultIdx = retrieved.getColumnIndex("isDefault");
                int lockedIdx = retrieved.getColumnIndex("isLocked");

                int packsCounter = 0;

                do {
                    ServicePack pack = new ServicePack();
                    pack.setId(retrieved.getString(packIdIdx));
                    pack.setTitle(retrieved.getString(titleIdx));
                    pack.installIntent = retrieved.getString(installIntentIdx);
                    pack.setDefaultPack(retrieved.getInt(isDefaultIdx) == 1);
                    pack.setLocked(retrieved.getInt(lockedIdx) == 1);
                    packs[packsCounter++] = pack;
                    log.debug("getReadyToInstallPacks(): adding pack - " + pack.toString());
                } while (retrieved.moveToNext());
            }
        } finally {
            retrieved.close();
        }

        return packs;
    }

    /**
     * Same as getReadyToInstallDefaultPacks without the isDefault filter, so default and
     * non-default packs ready to install are both returned.
     */
    public static ServicePack[] getReadyToInstallPacks(Context context) {
        ServicePack[] packs = null;

        // retrieve download pack info from the content provider
        String[] projection = { "packId", "title",
                "installIntent", "isDefault",
                "isLocked" };
        // Only status is bound; the installIntent NOT NULL test needs no argument.
        String selection = "installIntent NOT NULL AND status = ?";
        log.debug("getReadyToInstallPacks(): selection = " + selection);
        String[] selectionArgs = { "READY_TO_INSTALL" };
        ContentResolver contentResolver = context.getContentResolver();

        Cursor retrieved = contentResolver.query(ContentProvider.URI_DOWNLOADS, projection, selection, selectionArgs, null);
        try {
            packs = new ServicePack[retrieved.getCount()];
            log.debug("getReadyToInstallPacks(): found " + retrieved.getCount() + " packs ready to install.");
            if (retrieved.moveToFirst()) {
                int packIdIdx = retrieved.getColumnIndex("packId");
                int titleIdx = retrieved.getColumnIndex("title");
                int installIntentIdx = retrieved.getColumnIndex("installIntent");
                int isDefaultIdx = retrieved.getColumnIndex("isDefault");
                int lockedIdx = retrieved.getColumnIndex("isLocked");

                int packsCounter = 0;

                do {
                    ServicePack pack = new ServicePack();
                    pack.setId(retrieved.getString(packIdIdx));
                    pack.setTitle(retrieved.getString(titleIdx));
                    pack.installIntent = retrieved.getString(installIntentIdx);
                    pack.setDefaultPack(retrieved.getInt(isDefaultIdx) == 1);
                    pack.setLocked(retrieved.getInt(lockedIdx) == 1);
                    packs[packsCounter++] = pack;
                    log.debug("getReadyToInstallPacks(): adding pack - " + pack.toString());
                } while (retrieved.moveToNext());
            }
        } finally {
            retrieved.close();
        }

        return packs;
    }

    /**
     * Decides whether enough internal storage is free for the pack's downloads. The request sizes
     * are summed in bytes and converted once to truncated megabytes. The requirement is the
     * configured multiplier times that figure plus a configured minimum, and the free space must
     * strictly exceed it. Example: sizes 30,000,000 and 25,500,000 give 55,500,000, which is 55
     * MB; with multiplier 2 and minimum 50 the requirement is 160, so 161 MB free is needed. An
     * empty list requires only more than the minimum.
     */
    public static boolean isSpaceEnoughForPackDownloading(List<DownloadRequest> urlList, ServicePackMts pack) {
        // A long accumulator avoids int overflow when several large sizes are added together.
        long totalDownloadFileSize = 0;
        for (DownloadRequest request : urlList) {
        	totalDownloadFileSize = totalDownloadFileSize + request.getSize();
        }
        
        // file size will be represented in megabytes for easier readability.
        totalDownloadFileSize = totalDownloadFileSize / 1000000L;
        if (log.isLoggable(android.util.Log.DEBUG)) {
            log.debug("isSpaceEnough() totalDownloadFileSize == " + totalDownloadFileSize + "MB");
            // The pack is used only for its id in this log line; the figure logged repeats the
            // threshold tested below.
            log.debug("The total space required for pack id: " + pack.getId() + " downloading is "
                    + (ConfigItems.getValueAsInt("spaceRequiredMultiplier") * totalDownloadFileSize + ConfigItems.getValueAsInt("minimumSpaceRequiredMb"))
                    + "MB");
        }

        // require the multiplied download size plus the configured minimum
        if (getAvailableInternalMemorySize() > (ConfigItems.getValueAsInt("spaceRequiredMultiplier") * totalDownloadFileSize + ConfigItems.getValueAsInt("minimumSpaceRequiredMb"))) {
            return true;
        }

        // Reached when free space equals or is below the requirement; equality counts as not
        // enough.
        return false;
    }

    /**
     * Helper method that loads all pack details from the repository and returns them as a list of PackInfo objects
     * 
     * @param context
     * @return List of pack details
     */
    public static ArrayList<PackInfo> loadAllPackDetails(Context context) {
        // Reads every packs row into a PackInfo, sorted by name, and applies
        // Util.setPackNamespacePrefix to each before adding it. It returns an empty list, never
        // null, when no row matches.
        ArrayList<PackInfo> packs = new ArrayList<PackInfo>();
        PackInfo pack = null;
        String[] projection = {
                "_id", "id",
                "psiId", "author", "name",
                "descr", "verName",
                "verCode", "contEmail",
                "contPhone", "contUrl",
                "srcUrl", "isDefault",
                "isLocked", "extras",
                "packType"
        };
        // Selects rows whose _id is positive; no selectionArgs are needed since the value is in
        // the text.
        String selection = "_id > 0";

        String[] selectionArgs = null;
        String sortOrder = "name";

        Cursor cursor = null;

        try {
            cursor = context.getContentResolver().query(ContentProvider.URI_PACKS, projection, selection, selectionArgs,
                    sortOrder);
            if (cursor.moveToFirst()) {
                int idIdx = cursor.getColumnIndex("_id");
                int packUidIdx = cursor.getColumnIndex("id");
                int simIdIdx = cursor.getColumnIndex("psiId");
                int authorIdx = cursor.getColumnIndex("author");
                int nameIdx = cursor.getColumnIndex("name");
                int descriptionIdx = cursor.getColumnIndex("descr");
                int versionNameIdx = cursor.getColumnIndex("verName");
                int versionCodeIdx = cursor.getColumnIndex("verCode");
                int contactEmailIdx = cursor.getColumnIndex("contEmail");
                int contactPhoneIdx = cursor.getColumnIndex("contPhone");
                int contactUrlIdx = cursor.getColumnIndex("contUrl");
                int srcUrlIdx = cursor.getColumnIndex("srcUrl");
                int isDefaultPackIdx = cursor.getColumnIndex("isDefault");
                int lockedIdx = cursor.getColumnIndex("isLocked");
                int extrasIdx = cursor.getColumnIndex("extras");

                do {
                    pack = new PackInfo();
                    pack.setDatabaseId(cursor.getInt(idIdx));
                    pack.id = cursor.getString(packUidIdx);
                    pack.psiId = cursor.getString(simIdIdx);
                    pack.author = cursor.getString(authorIdx);
                    pack.name = cursor.getString(nameIdx);
                    pack.description = cursor.getString(descriptionIdx);
                    pack.version = cursor.getString(versionNameIdx);
                    // verCode is read as an int, matching PackInfo.versionCode, which
                    // getActivePackInfo also fills as an int.
                    pack.versionCode = cursor.getInt(versionCodeIdx);
                    pack.contactEmail = cursor.getString(contactEmailIdx);
                    pack.contactPhone = cursor.getString(contactPhoneIdx);
                    pack.contactUrl = cursor.getString(contactUrlIdx);
                    pack.srcUrl = cursor.getString(srcUrlIdx);
                    pack.setDefaultPack(cursor.getInt(isDefaultPackIdx) == 1);
                    pack.setLocked(cursor.getInt(lockedIdx) == 1);
                    // extras is read as raw bytes, and the blob is kept as-is on the PackInfo.
                    pack.extras = cursor.getBlob(extrasIdx);
                    // The packType column index is looked up per row instead of once above, which
                    // gives the same index on each iteration.
                    pack.packType = PackType.parse(cursor.getString(cursor.getColumnIndex("packType")));
                    
                    // Runs after every field is set, so the prefix helper sees the complete pack,
                    // including its id and packType.
                    Util.setPackNamespacePrefix(pack);

                    packs.add(pack);
                } while (cursor.moveToNext());
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return packs;
    }

    /**
     * Gets the status of the download with the given pack id from the download content provider.
     * 
     * @param context
     * @param packId
     * @return Download status, or null if there is no download for the pack
     */
    public static String queryDownloadStatus(Context context, String packId) {
        // Returns the status of the first download row for packId, or null when there is none; no
        // other column is read.
        String status = null;
        String[] projection = { "status" };
        String selection = "packId = ?";
        String[] args = { packId };

        Cursor downloadCursor = context.getContentResolver().query(ContentProvider.URI_DOWNLOADS,
                /*String[] projection*/projection,
                /*String selection*/selection,
                /*String[] selectionArgs*/args, 
                /*String sortOrder*/null);
        try {
            if (downloadCursor.moveToFirst()) {
                // retrieve the values from the projection
                int downloadStatusIdx = downloadCursor.getColumnIndex("status");

                status = downloadCursor.getString(downloadStatusIdx); 
                log.debug("queryDownloadStatus status:" + status);
            } else {
                log.debug("queryDownloadStatus status:null");
            }
        } finally {
            downloadCursor.close();
        }

        return status;
    }

    /**
     * Determines whether the content with the given MTS content id is already installed in at least the required
     * version, by checking the contents provider.
     * 
     * @param contentId
     *            MTS content id of the content to be checked for installation status.
     * @param requiredVersion
     *            Minimum version the installed content must have.
     * @return Null if content is not yet installed or needs an update, whole ComponentsRow object otherwise.
     */
    public static ComponentsRow queryIsInstalled(String contentId, String requiredVersion) {
        // Looks up a component by MTS content id and returns it only when the installed version is
        // at least the required one. The comparison is numeric, through aLessThanEqualB. Example:
        // required "2.0" with current "2.1" returns the row, while required "3" with current "2.5"
        // returns null. A missing row, a null or non-numeric version, or any exception also
        // returns null.
        ComponentsRow component = null;
        Cursor cursor = null;
        try {
            String[] projection = { "title",
                                    "package",
                                    "path",
                                    "componentVersion" };

            String selection = "MTS_contentID = ?";
            String[] selectionArgs = { contentId };
            String sortOrder = null;

            cursor = Util.getApplication().getContentResolver().query(ContentProvider.URI,
                    projection, selection, selectionArgs, sortOrder);

            if (cursor.moveToFirst()) {
                // The version is read before the object is built, so an outdated component never
                // has a ComponentsRow allocated.
                String currentVersion = cursor.getString(cursor.getColumnIndex("componentVersion"));
                // The argument order matters: requiredVersion goes on the left, so equal versions
                // count as installed.
                if (aLessThanEqualB(requiredVersion, currentVersion)) {
                    component = new ComponentsRow();
                    component.isInstalled = true;

                    int titleIdx = cursor.getColumnIndex("title");
                    component.title = cursor.getString(titleIdx);

                    int componentsPackageIdx = cursor.getColumnIndex("package");
                    component.ComponentsPackage = cursor.getString(componentsPackageIdx);

                    int pathIdx = cursor.getColumnIndex("path");
                    component.path = cursor.getString(pathIdx);

                    int vsnIdx = cursor.getColumnIndex("componentVersion");
                    component.componentVersion = cursor.getString(vsnIdx);
                    
                    // The content id comes from the argument rather than the cursor, since
                    // MTS_contentID is not in the projection; type is left unset here, unlike in
                    // getLayoutComponent.
                    component.MTS_contentID = contentId;
                    log.debug("queryIsInstalled true,same version:"+currentVersion);
                } else {
                    log.debug("queryIsInstalled true,Need update. Existed version:"+currentVersion);
                }
            } else {
                log.debug("queryIsInstalled false contentId:"+contentId);
            }

        } catch (Exception e) {
            log.errorWithThrowable("queryIsInstalled()", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return component;
    }

    /**
     * Attempts to retrieve the download if it exists in the download ContentProvider.
     * 
     * @param context
     * @param packId
     * @return The download, or null if none exists
     */
    public static ServicePack retrieveDownload(Context context, String packId) {
        // Like getDownloadingDefaultPack but keyed by packId instead of the default flag. It reads
        // only the first matching row and returns null when none exists.
        ServicePack download = null;

        Cursor retrievedPacks = null;
        // retrieve download pack info from the content provider
        String[] projection = { "packId", "title",
                "installIntent", "isDefault",
                "isLocked", "status", "source" };
        String selection = "packId=?";
        String[] selectionArgs = { packId };
        ContentResolver contentResolver = context.getContentResolver();
        try {
            retrievedPacks = contentResolver.query(ContentProvider.URI_DOWNLOADS, projection, selection, selectionArgs, null);

            if (retrievedPacks.moveToFirst()) {
                int packIdIdx = retrievedPacks.getColumnIndex("packId");
                int titleIdx = retrievedPacks.getColumnIndex("title");
                int installIntentIdx = retrievedPacks.getColumnIndex("installIntent");
                int isDefaultIdx = retrievedPacks.getColumnIndex("isDefault");
                int lockedIdx = retrievedPacks.getColumnIndex("isLocked");
                int downloadStatusIdx = retrievedPacks.getColumnIndex("status");
                int packSourceIdx = retrievedPacks.getColumnIndex("source");
                download = new ServicePack();
                download.setId(retrievedPacks.getString(packIdIdx));
                download.setTitle(retrievedPacks.getString(titleIdx));
                download.installIntent = retrievedPacks.getString(installIntentIdx);
                download.setDefaultPack(retrievedPacks.getInt(isDefaultIdx) == 1);
                download.setLocked(retrievedPacks.getInt(lockedIdx) == 1);
                download.setStatus(retrievedPacks.getString(downloadStatusIdx));
                download.setSource(retrievedPacks.getString(packSourceIdx));
            }
        } finally {
            // The null check covers a query call that threw before the cursor was assigned.
            if (retrievedPacks != null) {
                retrievedPacks.close();
            }
        }

        return download;
    }

    /**
     * Advances a default pack's download one step along INITIATED, STARTED, DOWNLOADING,
     * READY_TO_INSTALL, INSTALLING, INSTALLED. The update also matches the caller's current
     * status, so it acts as a compare-and-set. If the stored status no longer equals status,
     * nothing changes and false is returned. Example: "STARTED" sets DOWNLOADING only on rows for
     * packId still at STARTED with isDefault = 1.
     */
    public static boolean setDefaultPackNextStatus(Context context, String packId, String status) {
        int updateCount = 0;

        String nextStatus = "";

        if ("INITIATED".equals(status)) {
            nextStatus = "STARTED";
        } else if ("STARTED".equals(status)) {
            nextStatus = "DOWNLOADING";
        } else if ("DOWNLOADING".equals(status)) {
            nextStatus = "READY_TO_INSTALL";
        } else if ("READY_TO_INSTALL".equals(status)) {
            nextStatus = "INSTALLING";
        } else if ("INSTALLING".equals(status)) {
            nextStatus = "INSTALLED";
        } else {
            // Any other status, including INSTALLED, failure codes and null, returns false without
            // touching the provider; updateCount is still 0 here.
            return (updateCount > 0);
        }

        ContentValues values = new ContentValues();
        values.put("status", nextStatus);
        // The true/false result reflects whether at least one row matched packId, the old status
        // and isDefault = 1.
        updateCount = context.getContentResolver().update(ContentProvider.URI_DOWNLOADS, values,
                "packId=? AND status=? AND isDefault=1",
                    new String[] { packId, status });
        log.debug("setDefaultPackNextStatus(): update returned = " + updateCount + " for current status = " + status
                + " next status = " + nextStatus);

        return (updateCount > 0);
    }

    /**
     * Writes the boolean flag into the updateAvailable column of the packs row with this id; the
     * row count is only logged.
     */
    public static void setUpdateAvaiable(String packId, boolean isUpdateAvailable) {
        ContentResolver contentResolver = Util.getApplication().getContentResolver();

        ContentValues values = new ContentValues();
        values.put("updateAvailable", isUpdateAvailable);
        int count = contentResolver.update(ContentProvider.URI_PACKS, values, "id=?",
                new String[] { packId });
        if (log.isDebugEnabled()) {
            log.debug("setUpdateAvailable(): update row count = " + count);
        }
    }

    /**
     * Overwrites status on every download row for packId with no check of the previous status,
     * unlike setDefaultPackNextStatus. Exceptions are logged and swallowed, so callers cannot tell
     * whether the update happened.
     */
    public static void updateDownloadStatus(Context context, String packId, String status) {
        try {
            ContentResolver contentResolver = context.getContentResolver();
            ContentValues values = new ContentValues();

            values.put("status", status);
            int updateCount = contentResolver.update(ContentProvider.URI_DOWNLOADS, values,
                    "packId=?", new String[] { packId });
            log.debug("updateDownloadStatus(): Updated packId = " + packId + " to status = " + status
                    + " update count = " + updateCount);
        } catch (Exception e) {
            log.errorWithThrowable("updateDownloadStatus(): packId = " + packId + " to status = " + status, e);
        }
    }

    /**
     * Records progress and file path for packId and forces status to DOWNLOADING on each call,
     * which keeps the row visible to getDownloadingPacks while the percentage is below 100. The
     * provider's update count is not checked.
     */
    public static void updateDownloadsProgress(String packId, int progressPercent, String filepath, Context context) {
        log.debug("updateDownloadsProgress:  status = DOWNLOADING");
        ContentResolver contentResolver = context.getContentResolver();

        ContentValues values = new ContentValues();
        values.put("percentComplete", progressPercent);
        values.put("filepath", filepath);
        // Because status is overwritten here, a call made after the row has moved past DOWNLOADING
        // sets it back to DOWNLOADING.
        values.put("status", "DOWNLOADING");
        contentResolver.update(ContentProvider.URI_DOWNLOADS, values, "packId=?", new String[] { packId });
    }

}
