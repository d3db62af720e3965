/*
 * Static data access over the downloads table, opened through the shared DownloadDatabaseHelper,
 * where each row describes one content item of one batch and is looked up by the contentid and
 * batchid pair. findRecord and readRecord turn a row into a DownloadRecord. saveDownload either
 * inserts a new pending row or restores a DownloadTask's progress from an existing one, and the
 * update methods move rows between status strings such as STATUS_PENDING, STATUS_RUNNING and
 * STATUS_SUCCESS. Progress has no column; it is read as the temp file's current length on disk.
 * NetworkChangeReceiver calls getPendingBatchIds to find batches to resume.
 */
package jp.norvemex.mobileid.http.tasks.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.google.gson.Gson;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import jp.norvemex.mobileid.http.tasks.dispatch.DownloadTask;
import jp.norvemex.mobileid.http.tasks.image.DownloadRecord;
import jp.norvemex.mobileid.jv.au.lib.internal.discovery.models.DownloadRequest;
import jp.norvemex.mobileid.logging.Logger;

public class DownloadDao {

    private static final Logger logger   = Logger.forClass(DownloadDao.class);

    /**
     * Returns the bytes already written for this request in this batch, taken from the temp file
     * length of the matching row and cast to int. With no row it returns 0, and a temp file that
     * does not exist also yields 0, since File.length returns 0 then.
     */
    public static int getDownloadedSize(Context context, DownloadRequest downloadRequest, long batchId) {
        // if download record exist
        DownloadRecord record = findRecord(context, downloadRequest.getId(), batchId);
        return record != null ? (int) record.getTempFile().length() : 0;
    }

    /**
     * Returns the distinct batch ids that still have at least one STATUS_PENDING row, skipping
     * rows whose batchid is -1. Grouping by batchid collapses duplicates, so rows (5, pending),
     * (5, pending), (7, running) and (-1, pending) give [5]. The list is empty, not null, when
     * nothing matches or the cursor is null.
     */
    public static List<Long> getPendingBatchIds(Context context){
        DownloadDatabaseHelper dbHelper = DownloadDatabaseHelper.getInstance(context);
        List<Long> batchIds = new LinkedList<>();

        String[] columns = null;
        String selection;
        String[] selectionArgs;
        String groupBy = "batchid";
        String having = null;
        String orderBy = null;

        columns = new String[]{"batchid"};
        selection = "status=? and batchid!=?";
        selectionArgs = new String[]{"STATUS_PENDING", String.valueOf(-1)};

        SQLiteDatabase database = dbHelper.getReadableDatabase();
        Cursor cursor = database.query("downloads", columns, selection, selectionArgs, groupBy, having, orderBy);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(cursor.getColumnIndex("batchid"));
                batchIds.add(id);
            }
            cursor.close();
        }

        return batchIds;
    }

    /**
     * Looks up the row for one content id in one batch, binding both numbers as string arguments.
     * If several rows match, only the first is read, and null is returned when none does; the
     * cursor is closed on both branches.
     */
    public static DownloadRecord findRecord(Context context, long contentId, long batchId) {

        DownloadDatabaseHelper dbHelper = DownloadDatabaseHelper.getInstance(context);
        DownloadRecord reval = null;

        String[] columns = null;
        String selection;
        String[] selectionArgs;
        String groupBy = null;
        String having = null;
        String orderBy = null;

        columns = null;
        selection = "contentid=? and batchid=?";
        selectionArgs = new String[]{String.valueOf(contentId), String.valueOf(batchId)};
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        Cursor cursor = database.query("downloads", columns, selection, selectionArgs, groupBy, having, orderBy);

        if (cursor != null && cursor.moveToFirst()) {
            reval = readRecord(cursor);
            cursor.close();
        } else if (cursor != null){
            cursor.close();
        }

        return reval;
    }
    
    /**
     * Builds a DownloadRecord from the cursor's current row, reading each column only when
     * getColumnIndex finds it (it returns -1 otherwise). A missing column keeps the default set
     * above, such as -1 for ids or STATUS_PENDING for status.
     */
    private static DownloadRecord readRecord(Cursor cursor) {

        int idColumn = cursor.getColumnIndex("_id");
        int targetFileColumn = cursor.getColumnIndex("targetfile");
        int totalSizeColumn = cursor.getColumnIndex("totalsize");
        int urlColumn = cursor.getColumnIndex("url");
        int tempFileColumn = cursor.getColumnIndex("tempfile");
        int headersColumn = cursor.getColumnIndex("headers");
        int statusColumn = cursor.getColumnIndex("status");
        int networkColumn = cursor.getColumnIndex("network");

        int versionColumn = cursor.getColumnIndex("version");
        int batchIdColumn = cursor.getColumnIndex("batchid");
        int contentIdColumn = cursor.getColumnIndex("contentid");


        long contentId = -1;
        long batchId = -1;
        long id = -1;
        int totalSize = 0;
        String targetFile = null;
        String tempFile = null;
        int tempFileLength = 0;
        String url = null;
        String headers = null;
        String status = "STATUS_PENDING";
        String network = "NETWORK_ANY";
        String version = null;

        if (idColumn != -1) {
            id = cursor.getLong(idColumn);
        }

        if (contentIdColumn != -1) {
            contentId = cursor.getLong(contentIdColumn);
        }

        if (batchIdColumn != -1) {
            batchId = cursor.getLong(batchIdColumn);
        }

        if (targetFileColumn != -1) {
            targetFile = cursor.getString(targetFileColumn);
        }

        if (tempFileColumn != -1) {
            tempFile = cursor.getString(tempFileColumn);
        }

        if (totalSizeColumn != -1) {
            totalSize = cursor.getInt(totalSizeColumn);
        }

        if (urlColumn != -1) {
            url = cursor.getString(urlColumn);
        }

        if (headersColumn != -1) {
            headers = cursor.getString(headersColumn);
        }

        if (statusColumn != -1) {
            status = cursor.getString(statusColumn);
        }

        if (networkColumn != -1) {
            network = cursor.getString(networkColumn);
        }

        if (versionColumn != -1) {
            version = cursor.getString(versionColumn);
        }
        
        // The temp file size is measured on disk at read time rather than stored, so it counts
        // bytes written since the row was saved.
        tempFileLength = (int) new File(tempFile).length();

        // Headers are still the raw JSON string here, and DownloadRecord parses them; extra is
        // always passed as null.
        return new DownloadRecord(id, contentId, batchId, targetFile, tempFile, totalSize, url, headers, null, status, network, version, tempFileLength);
    }
    
    /**
     * Synchronized on the class, so the find-then-insert below cannot interleave with another
     * saveDownload call, which keeps two callers from both inserting a row for the same content
     * and batch. The same task object is returned, filled from the row when one exists.
     */
    public static synchronized DownloadTask saveDownload(Context context, DownloadTask downloadTask, long batchId) {
    	
    	DownloadRecord record = DownloadDao.findRecord(context, downloadTask.getContentId(), batchId);
    	
    	// create
    	if (record == null) {
    		    // New download: the task is stored as a STATUS_PENDING row allowed on any network,
    		    // with its headers serialised to JSON so DownloadRecord can parse them back
    		    // through HeaderMapTypeToken.
    		    long contentId = downloadTask.getContentId();
                String targetFile = downloadTask.getTargetFile().toString();
                String tempFile = downloadTask.getTempFile(context).getAbsolutePath();
                // Total size is narrowed to int to match the record's int field.
                int totalSize = (int) downloadTask.getTotalSize();
                String url = downloadTask.getUrl();
                Map<String, String> headers = downloadTask.getHeaders();
                String status = "STATUS_PENDING";
                String network = "NETWORK_ANY";
                String version = downloadTask.getVersion();

                Gson gson = new Gson();
                String headersString = gson.toJson(headers);

                ContentValues values = new ContentValues();
                values.put("contentid",contentId);
                values.put("batchid", batchId);
                values.put("targetfile", targetFile);
                values.put("tempfile", tempFile);
                values.put("totalsize", totalSize);
                values.put("url", url);
                values.put("headers", headersString);
                values.put("status", status);
                values.put("network", network);
                values.put("version", version);

                DownloadDatabaseHelper helper = DownloadDatabaseHelper.getInstance(context);
                
                long result = -1;
                synchronized (helper) {
                    SQLiteDatabase databse = helper.getWritableDatabase();
                    result = databse.insert("downloads", null, values);
                }

                // insert returns -1 on failure, for example when targetfile, tempfile or url is
                // null and a NOT NULL column rejects the row. The failure is only logged, and the
                // task is still returned.
                if (result == -1) {
                    logger.error("can't insert download record in DB");
                }
    	}
    	// update
    	else {
    		// Existing row: resume from it by pointing the task at the stored temp file and taking
    		// the bytes already on disk as its progress.
    		File tempFile = record.getTempFile();   		
    		
    		// set temp file
    		String tempPath = tempFile.getAbsolutePath();
    		String tempFileName = Uri.fromFile(tempFile).getLastPathSegment();
    		
    		downloadTask.setTempFileName(tempFileName);
    		downloadTask.setTempFilePath(tempPath);
    		
    		// set downloaded bytes
    		int bytesSofar = (int) tempFile.length();  		
    		downloadTask.setBytesSoFar(bytesSofar);
    		
    		// set status
    		downloadTask.setStatus(record.getStatus());
    		
    		// restore request details from the record
    		DownloadRequest request = downloadTask.getDownloadRequest();
    		// The request is rebuilt from the stored row, and the stored target path is split into
    		// file name and parent folder; a target of /data/files/a.bin gives name a.bin and
    		// folder /data/files.
    		request.setSize(record.getTotalSize());
    		request.setUrl(record.getUrl());
    		request.setTargetFileName(Uri.fromFile(record.getTargetFile()).getLastPathSegment());
    		request.setTargetFileFolder(record.getTargetFile().getParent());
    		request.setHeaders(record.getHeaders());
    		request.setBytesSofar(bytesSofar);
    		
    		// modify batch status
    		DownloadDao.updateBatchStatus(context, batchId, "STATUS_RUNNING");
    	}  
    	
    	return downloadTask;
    }
    
    /**
     * Sets the status of one content item's row in one batch; when the pair has no row, nothing
     * changes.
     */
    public static void updateStatus(Context context, long batchId, long contentId, String status) {
        DownloadDatabaseHelper helper = DownloadDatabaseHelper.getInstance(context);

        ContentValues values = new ContentValues();
        values.put("status", status);

        String whereClause = "batchid=? and contentid=?";
        String[] whereArgs = {String.valueOf(batchId), String.valueOf(contentId)};

        SQLiteDatabase databse = helper.getWritableDatabase();
        databse.update("downloads", values, whereClause, whereArgs);
    }
    
    /**
     * Sets the status of every row in the batch except those already STATUS_SUCCESS, so finished
     * items keep their state. A batch with rows in STATUS_SUCCESS and STATUS_PENDING ends with
     * STATUS_SUCCESS and the new status.
     */
    public static void updateBatchStatus(Context context, long batchId, String status) {
    	DownloadDatabaseHelper helper = DownloadDatabaseHelper.getInstance(context);

        ContentValues values = new ContentValues();
        values.put("status", status);

        String whereClause = "batchid=? and status !=?";
        String[] whereArgs = {String.valueOf(batchId), "STATUS_SUCCESS"};

        SQLiteDatabase databse = helper.getWritableDatabase();
        databse.update("downloads", values, whereClause, whereArgs);
    }

    /**
     * Deletes the row for one content item in one batch and returns how many rows were removed, 0
     * when none matched.
     */
    public static int deleteRecord(Context context, long contentId, long batchId) {

        DownloadDatabaseHelper helper = DownloadDatabaseHelper.getInstance(context);
        String whereClause;
        String[] whereArgs;

        whereClause = "contentid=? and batchid =?";
        whereArgs = new String[]{String.valueOf(contentId), String.valueOf(batchId)};

        SQLiteDatabase database = helper.getWritableDatabase();
        return database.delete("downloads", whereClause, whereArgs);
    }

}
