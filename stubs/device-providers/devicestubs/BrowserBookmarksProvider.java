/*
 * Stand-in for the device browser's bookmarks provider (android.provider.Browser.BOOKMARKS_URI,
 * content://browser/bookmarks), which cannot be had here; it is not a rebuild of it. It keeps the
 * bookmarks table, with the Browser.BookmarkColumns columns, in memory.
 */
package devicestubs;

public class BrowserBookmarksProvider extends InMemoryTableProvider {

    public static final String AUTHORITY = "browser";

    public BrowserBookmarksProvider() {
        super("bookmarks", "_id INTEGER PRIMARY KEY, title TEXT, url TEXT, visits INTEGER, date INTEGER,"
                + " created INTEGER, bookmark INTEGER, favicon BLOB, thumbnail BLOB, touch_icon BLOB,"
                + " user_entered INTEGER");
    }
}
