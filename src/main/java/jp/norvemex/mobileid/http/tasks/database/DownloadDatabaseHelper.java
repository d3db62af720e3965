/*
 * Opens the batch_download.db SQLite file at schema version 1, which holds the downloads table
 * used by DownloadDao, and shares one helper per process through getInstance. The table is created
 * only when onCreate runs for a fresh database file.
 */
package jp.norvemex.mobileid.http.tasks.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DownloadDatabaseHelper extends SQLiteOpenHelper {

	private static volatile DownloadDatabaseHelper instance;

	public DownloadDatabaseHelper(Context context) {
		super(context, "batch_download.db", null, 1);
	}
	
	/**
	 * Double-checked locking on the volatile field builds the helper once. It wraps the
	 * application context, so the caller's context, such as an activity, is not held by the
	 * singleton.
	 */
	public static DownloadDatabaseHelper getInstance(Context context) {
		if (instance == null) {
			
			synchronized (DownloadDatabaseHelper.class) {
				
				if (instance == null) {
					instance = new DownloadDatabaseHelper(context.getApplicationContext());
				}
			}
		}
		
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// targetfile, tempfile and url are NOT NULL, so an insert lacking any of them fails;
		// totalsize is -1 when not supplied.
		db.execSQL("CREATE TABLE downloads ( " + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "contentid INTEGER, "
                + "batchid INTEGER , "                     // batchid
                + "targetfile TEXT NOT NULL, "             // destination filename
                + "tempfile TEXT NOT NULL, "               // temp filename
                + "totalsize INTEGER DEFAULT -1, "         // total size
                + "url TEXT NOT NULL, "                    // url
                + "headers TEXT, "                         // headers
                + "status TEXT DEFAULT STATUS_PENDING, "   // status
                + "network TEXT DEFAULT NETWORK_ANY, "     // network
                + "version TEXT );");                      // version
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}	

}
