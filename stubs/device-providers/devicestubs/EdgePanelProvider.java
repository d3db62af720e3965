/*
 * Stand-in for the operator edge panel's provider on the device (authority
 * com.sec.android.operatorpanel.id), which cannot be had here; it is not a rebuild of it. It keeps the
 * panel's favorite apps table in memory: content://com.sec.android.operatorpanel.id/FavoriteApps.
 */
package devicestubs;

public class EdgePanelProvider extends InMemoryTableProvider {

    public static final String AUTHORITY = "com.sec.android.operatorpanel.id";

    public EdgePanelProvider() {
        super("FavoriteApps", "_id INTEGER PRIMARY KEY, packagename TEXT, classname TEXT, widget_id INTEGER,"
                + " type INTEGER, container INTEGER, screen INTEGER, itempos INTEGER, title TEXT");
    }
}
