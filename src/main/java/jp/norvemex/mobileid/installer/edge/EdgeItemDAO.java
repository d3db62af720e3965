package jp.norvemex.mobileid.installer.edge;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;

import jp.norvemex.mobileid.installer.util.Util;
import jp.norvemex.mobileid.logging.Logger;

public class EdgeItemDAO {

	/**
	 * Column names of the favorite apps table.
	 */
	public interface FavoriteApps {
		String _ID = "_id";
		String PACKAGE_NAME = "packagename";
		String CLASS_NAME = "classname";
		String WIDGET_ID = "widget_id";

		/**
		 * Kind of item (application or folder).
		 */
		String TYPE = "type";

		/**
		 * Parent id of the item. A parent id of -100 is 'desktop' and a parent id
		 * of -101 is hotseat. The id of a folder is the parent for its children.
		 */
		String CONTAINER = "container";

		/**
		 * Screen position number of the item.
		 */
		String SCREEN = "screen";
		String ITEM_POSITION = "itempos";
		String TITLE = "title";
	}

	private static final String AUTHORITY = "com.sec.android.operatorpanel.id";

	/**
	 * Intent that causes the edge feed/pannel to resample the list of apps
	 * to display.
	 */
    private static final String ACTION_FORCE_REFRESH = "com.sec.android.operatorpanel.FORCE_REFRESH";
	
    private static Logger log = Logger.forClass(EdgeItemDAO.class);

    /**
     * The Uri pointing at the favorite apps table within the operator panel's
     * content provider.
     */
	private static final Uri URI_FAVORITE_APPS = Uri.parse("content://" + AUTHORITY
			+ "/" + "FavoriteApps");

	/**
	 * Add an EdgeItem to the content provider where the favorite apps for
	 * the edge panel are registered.
	 */
    private static void addEdgeItemToDb(EdgeItem edgeItem) {
        ContentResolver resolver = Util.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(FavoriteApps.PACKAGE_NAME, edgeItem.getPackageName());
        values.put(FavoriteApps.CLASS_NAME, edgeItem.getClassName());
        values.put(FavoriteApps.WIDGET_ID, edgeItem.getWidgetId());
        values.put(FavoriteApps.TYPE, edgeItem.getType());
        values.put(FavoriteApps.CONTAINER, edgeItem.getContainer());
        values.put(FavoriteApps.SCREEN, edgeItem.getScreen());
        values.put(FavoriteApps.ITEM_POSITION, edgeItem.getItemPosition());
        values.put(FavoriteApps.TITLE, edgeItem.getTitle());
        resolver.insert(URI_FAVORITE_APPS, values);
    }

    /**
     * Add a folder to the DB; the id assigned to the folder is looked up by its
     * title and stored in the EdgeItem, so that its children can use it as their
     * container.
     * 
     * @param edgeItem The EdgeItem form of the folder.
     * @return The number of items added (1).
     */
    public static int addFolder(EdgeItem edgeItem) {
        int addCount = 0;
        addEdgeItemToDb(edgeItem);
        // Query the database to get the id of the selected item.
        int id = retrieveIdByTitle(edgeItem.getTitle());
        edgeItem.setId(id);
        if (log.isVerboseEnabled()) {
            log.verbose("addFolder(): Folder added: " + edgeItem.toString());
        }
        addCount++;
        return addCount;
    }
    
	/**
     * Add items to the favorite app list that will be presented by the edge
     * panel feed. The item list includes folders when applicable. All existing
     * favorites are removed first. When this method exits a FORCE_REFRESH intent
     * is sent if one or more items have been added.
     * 
	 * @param edgeArrayList = ArrayList of EdgeItems used to populate the favorite apps table
	 *                        for the edge panel feed.
	 */
    public static void refreshFavoritesApps(ArrayList<EdgeItem> edgeArrayList) {
        if (log.isDebugEnabled()) {
            if (null != edgeArrayList) {
                log.debug("refreshFavoritesApps(): Refreshing with " + edgeArrayList.size() + " items.");
            }
        }
        if ((null == edgeArrayList) || (edgeArrayList.size() == 0)) {
            log.warn("refreshFavoritesApps(): EdgeItems list is NULL or of zero length; returning...");
            return;
        }
        int count = 0;
        try {
            EdgeItemDAO.removeAllItems(false);
        } catch (IllegalArgumentException e) {
            log.warn("refreshFavoritesApps(): " + e.getMessage() + 
                    " -- method will return immediately; assuming this is not a compatible device for the edge-layout.xml");
            return;
        }
        for (EdgeItem element : edgeArrayList) {
            if (EdgeItem.ITEM_TYPE_FOLDER == element.getType()) {
                count += addFolder(element);
                // Loop over the FOLDER children and add them.
                ArrayList<EdgeItem> folderChildList = element.getChildren();
                for (EdgeItem folderChild : folderChildList) {
                    // Set the container for the child to this id (of the folder that we just added
                    // above.
                    folderChild.setContainer(element.getId());
                    addEdgeItemToDb(folderChild);
                    count++;
                }
            } else {
                addEdgeItemToDb(element);
                count++;
            }
        }
        // Any items added?
        if (count > 0) {
            refreshWidget();
        }
    }
	
	public static void refreshWidget() {
        Intent refreshIntent = new Intent(ACTION_FORCE_REFRESH);
        log.dumpIntent("CallSendBroadcast", refreshIntent);
		Util.getApplication().sendBroadcast(refreshIntent);
        if (log.isDebugEnabled()) {
            log.debug("refreshWidget(): broadcast intent sent = " + refreshIntent.toUri(0));
        }
	}
	
    /**
     * Removes all of the favorites apps from the DB.
     * 
     * @param shouldRefresh Whether to send the refresh intent when items were removed.
     * @return The number of rows/items removed from the DB of favorites apps; a exception will
     * be thrown if a problem is encountered.
     */
    public static int removeAllItems(boolean shouldRefresh) {
        int removeCount = 0;
        // Delete all items from the table
        String where = FavoriteApps._ID + ">-1";
        removeCount = Util.getApplication().getContentResolver().delete(URI_FAVORITE_APPS, where, null);
        if (log.isVerboseEnabled()) {
            log.verbose("removeAllItems(): Number removed = " + removeCount);
        }
        if ((removeCount > 0) && shouldRefresh) {
            refreshWidget();
        }
        return removeCount;
	}
    
    /**
     * Query the database to get the id of the selected item. For folders we rely upon the
     * title of the folder, otherwise it is rather hard to determine which folder entry has
     * the container setting that we are interested in.
     * 
     * @param titleValue Title of the item of interest (we assume FOLDER) whose id we want to
     *                   grab.
     * 
     * @return The id of the entry whose title we are interested in, or if not found -1.
     */
    public static int retrieveIdByTitle(String titleValue) {
        if (log.isDebugEnabled()) {
            log.debug("retrieveIdByTitle(): title = " + titleValue);
        }
        int idValue = -1;
        String[] projection = { FavoriteApps._ID };
        String where = FavoriteApps.TITLE + " = ?";
        String[] whereArgs = { titleValue };
        String sortOrder = FavoriteApps._ID + " DESC";

        Cursor cursor = Util.getApplication().getContentResolver().query(URI_FAVORITE_APPS, projection,
                                where, whereArgs, sortOrder);

        try {
            if (cursor.moveToFirst()) {
                idValue = cursor.getInt(cursor.getColumnIndex(FavoriteApps._ID));
            }
        } finally {
            cursor.close();
        }

        if (log.isVerboseEnabled()) {
            log.verbose("retrieveIdByTitle(): Returning = " + idValue);
        }
        return idValue;
    }

}
