/*
 * Stand-in for the device's media store (authority media), for the sounds the app adds and removes; it is
 * not a rebuild of it. Robolectric's own media store deletes only by an item's id (it adds "_id = <last
 * path segment>" to every delete and throws when nothing goes), and its external storage lies outside
 * /storage, so MediaStore.Audio.Media.getContentUriForPath names the internal volume for its files; a
 * device's store deletes by the caller's selection. One table serves content://media/<volume>/audio/media
 * of every volume: an insert with a relative path and display name gets its file there under the external
 * storage, and content://media/<volume>/audio/media/<id> is one row (query, delete, type, file).
 */
package devicestubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

public class MediaStoreProvider extends ContentProvider {

    public static final String AUTHORITY = "media";

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT, mime_type TEXT,"
                + " _display_name TEXT, relative_path TEXT, is_ringtone INTEGER, is_notification INTEGER,"
                + " is_alarm INTEGER, is_music INTEGER)");
        return true;
    }

    /** The caller's selection, narrowed to the item when the URI names one. */
    private static String where(Uri uri, String selection) {
        if (!uri.getLastPathSegment().matches("\\d+")) {
            return selection;
        }
        String item = "_id=" + uri.getLastPathSegment();
        return selection == null ? item : DatabaseUtils.concatenateWhere(item, selection);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query("files", projection, where(uri, selection), selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (!values.containsKey(MediaStore.MediaColumns.DATA)) {
            File dir = new File(Environment.getExternalStorageDirectory(),
                    values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
            dir.mkdirs();
            values.put(MediaStore.MediaColumns.DATA,
                    new File(dir, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)).getAbsolutePath());
        }
        return ContentUris.withAppendedId(uri, db.insert("files", null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update("files", values, where(uri, selection), selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete("files", where(uri, selection), selectionArgs);
    }

    private String column(Uri uri, String column) {
        Cursor c = query(uri, new String[] {column}, null, null, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    @Override
    public String getType(Uri uri) {
        return column(uri, MediaStore.MediaColumns.MIME_TYPE);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = column(uri, MediaStore.MediaColumns.DATA);
        if (path == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }
}
