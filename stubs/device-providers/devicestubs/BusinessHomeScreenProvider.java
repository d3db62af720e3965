/*
 * Stand-in for the business home screen's receiver of configuration files (authority
 * jp.norvemex.mobileid.bhs, the catalog's sendToUri), another app on the device that cannot be had
 * here; it is not a rebuild of it. It accepts content://jp.norvemex.mobileid.bhs/<name> opened for
 * writing and keeps the bytes in a file of that name, which opening it for reading gives back.
 */
package devicestubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public class BusinessHomeScreenProvider extends ContentProvider {

    public static final String AUTHORITY = "jp.norvemex.mobileid.bhs";

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File dir = new File(getContext().getCacheDir(), "bhs");
        dir.mkdirs();
        return ParcelFileDescriptor.open(new File(dir, uri.getLastPathSegment()), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
