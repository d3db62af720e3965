package jp.norvemex.mobileid.installer.launcher;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.norvemex.mobileid.logging.Logger;
import jp.norvemex.mobileid.installer.launcher.model.Desktop;
import jp.norvemex.mobileid.installer.launcher.model.DesktopFolder;
import jp.norvemex.mobileid.installer.launcher.model.DesktopItem;
import jp.norvemex.mobileid.installer.launcher.model.IconType;
import jp.norvemex.mobileid.installer.launcher.model.ItemType;
import jp.norvemex.mobileid.installer.launcher.model.LauncherFacadeException;
import jp.norvemex.mobileid.installer.launcher.model.LauncherInfo;
import jp.norvemex.mobileid.installer.util.Util;

/**
 * The <code>IDLauncherFacadeSprintImpl</code> is an implementation of the ID Launcher Facade layer that reads and
 * writes the launcher's favorites through the launcher's content provider.
 * 
 */
public class IDLauncherFacadeSprintImpl implements IDLauncherFacade {

	private static Logger log = Logger.forClass(IDLauncherFacadeSprintImpl.class);

	/**
	 * Reads, wipes and change notices go through AUTHORITY. Inserts and widget unbinds go through
	 * AUTHORITY_ID.
	 */
	static final String AUTHORITY = "com.android.launcher2.settings";

	static final String AUTHORITY_ID = "com.android.launcher2.settings.id";

	static final String TABLE_FAVORITES = "favorites";

	static final String PARAMETER_NOTIFY = "notify";

	static final String PARAMETER_INITID = "initId";

	static final Uri CONTENT_URI =
			Uri.parse("content://" + AUTHORITY + "/" + TABLE_FAVORITES + "?" + PARAMETER_NOTIFY + "=true");

	/**
	 * With notify=false, per-item changes go out without notices. Callers send one notice at the
	 * end with notifyFavoritesChanges().
	 */
	static final Uri CONTENT_URI_NO_NOTIFICATION =
			Uri.parse("content://" + AUTHORITY + "/" + TABLE_FAVORITES + "?" + PARAMETER_NOTIFY + "=false");

	static final Uri CONTENT_URI_NO_NOTIFICATION_INIT_ID =
			Uri.parse("content://" + AUTHORITY_ID + "/" + TABLE_FAVORITES + "?" + PARAMETER_NOTIFY + "=false" + "&"
					+ PARAMETER_INITID + "=true");

	static final Uri CONTENT_APPWIDGET_RESET_URI = Uri.parse("content://" + AUTHORITY + "/" + "appWidgetReset");

	static final Uri CONTENT_APPWIDGET_UNBIND_URI = Uri.parse("content://" + AUTHORITY_ID + "/" + "appWidgetUnbind");

	/**
	 * Maps launcher screen number to screen priority, e.g. screen 2 to priority 0.
	 * priorityToScreen must stay its exact inverse, or reading and then writing a desktop moves
	 * items to other screens.
	 */
	public static SparseIntArray screenToPriority = new SparseIntArray();
	static {
		screenToPriority.put(0, 3);
		screenToPriority.put(1, 1);
		screenToPriority.put(2, 0);
		screenToPriority.put(3, 2);
		screenToPriority.put(4, 4);
	}

	public static SparseIntArray priorityToScreen = new SparseIntArray();
	static {
		priorityToScreen.put(3, 0);
		priorityToScreen.put(1, 1);
		priorityToScreen.put(0, 2);
		priorityToScreen.put(2, 3);
		priorityToScreen.put(4, 4);
	}

	/**
	 * Retrieves and returns current launcher favorites as a List of <code>DesktopItem</code> objects. Since favorites
	 * may contain a folder and a folder may contain applications, this operation uses a Map to track folders so that
	 * items inside a folder are added as children of that folder.
	 * 
	 * @return List of {@link DesktopItem} objects representing current launcher favorites; NULL if there are none
	 */
	public static List<DesktopItem> getCurrentFavorites() {
		log.debug("getCurrentFavorites(): ");

		Map<Long, DesktopFolder> folders = new HashMap<Long, DesktopFolder>();
		// Ascending container order lets a folder be registered before the rows inside it are
		// placed. This holds as long as the folder's own container sorts below its id, as the hot
		// seat container -101 does. A child read before its folder ends up at top level.
		Cursor c = Util.getApplication().getContentResolver().query(CONTENT_URI, null, null, null, "container ASC");
		// Stays null when the query yields no rows. If every row is a skipped widget, an empty
		// list is returned instead.
		List<DesktopItem> desktopItems = null;
		try {
			if (c != null && c.moveToFirst()) {
				desktopItems = new ArrayList<DesktopItem>();
				final int colId = c.getColumnIndex("_id");
				final int colContainer = c.getColumnIndex("container");
				final int colScreen = c.getColumnIndex("screen");
				final int colAppWidgetId = c.getColumnIndex("appWidgetId");
				final int colIntent = c.getColumnIndex("intent");
				final int colTitle = c.getColumnIndex("title");
				final int colItemType = c.getColumnIndex("itemType");
				final int colCellX = c.getColumnIndex("cellX");
				final int colCellY = c.getColumnIndex("cellY");
				final int colSpanX = c.getColumnIndex("spanX");
				final int colSpanY = c.getColumnIndex("spanY");
				final int colIconType = c.getColumnIndex("iconType");
				final int colIconPackage = c.getColumnIndex("iconPackage");
				final int colIconResource = c.getColumnIndex("iconResource");
				final int colIcon = c.getColumnIndex("icon");
				final int colUri = c.getColumnIndex("uri");
				final int colWidgetPkg = c.getColumnIndex("widgetPkgName");
				final int colWidgetCls = c.getColumnIndex("widgetClsName");

				do {

					//
					// Get the ItemType ==> we must know how to build the item. Get the ItemType's type value to be
					// used to get the corresponding ItemType object; unknown values default to APPLICATION.
					//
					ItemType curItemType = ItemType.APPLICATION;
					int type = c.getInt(colItemType);
					for (ItemType it : ItemType.values()) {
						if (it.getType() == type) {
							curItemType = it;
							break;
						}
					}

					// The FOLDER type decides the concrete class, and only a DesktopFolder can
					// take children.
					DesktopItem favorite = curItemType.equals(ItemType.FOLDER) ? new DesktopFolder() : new DesktopItem();
					favorite.setItemType(curItemType);
					favorite.setId(c.getLong(colId));
					favorite.setContainer(c.getInt(colContainer));
					favorite.setScreenPriority(c.getInt(colScreen));
					favorite.setAppWidgetId(c.getInt(colAppWidgetId));
					favorite.setIntent(c.getString(colIntent));
					favorite.setTitle(c.getString(colTitle));
					favorite.setCellX(c.getInt(colCellX));
					favorite.setCellY(c.getInt(colCellY));
					favorite.setSpanX(c.getInt(colSpanX));
					favorite.setSpanY(c.getInt(colSpanY));

					//
					// Get the IconType type value to be used to get the corresponding IconType object.
					//
					type = c.getInt(colIconType);
					for (IconType t : IconType.values()) {
						if (t.getType() == type) {
							favorite.setIconType(t);
							break;
						}
					}
					favorite.setIconPackage(c.getString(colIconPackage));
					favorite.setIconResource(c.getString(colIconResource));
					favorite.setIcon(c.getBlob(colIcon));
					favorite.setUri(c.getString(colUri));

					// Special handling for App Widgets; widgets without a component are skipped
					if (favorite.getItemType().equals(ItemType.APPWIDGET)) {
						String pkgName = c.getString(colWidgetPkg);
						String clsName = c.getString(colWidgetCls);
						if (pkgName == null || clsName == null) {
							log.warn("getCurrentFavorites(): Unable return widget component; pkg or class is null - pkg["
									+ pkgName + "] class[" + clsName + "]");
							// In a do-while, continue still runs moveToNext(), so the skipped row
							// is dropped and reading goes on.
							continue;
						}
						favorite.setAppWidgetProvider(new ComponentName(pkgName, clsName));
					}

					log.debug("getCurrentFavorites(): Current Favorite (title): " + favorite.getTitle());

					//
					// Manage the object returned by the Database Query by adding the item to the correct collection of
					// favorites.
					//
					if (favorite.getItemType().equals(ItemType.FOLDER)) {
						// Folders are registered before the containment check so that later rows
						// can find them. The folder itself is placed by its own container.
						folders.put(favorite.getId(), (DesktopFolder) favorite);
					}
					if (folders.containsKey(favorite.getContainer())) {
						folders.get(favorite.getContainer()).addChild(favorite);
					} else {
						desktopItems.add(favorite);
					}

					//
					// Map the launcher's screen number to a screen priority for items outside the hot seat (-101).
					//
					if (favorite.getContainer() != -101L
							&& screenToPriority.get(favorite.getScreenPriority(), -1) != -1) {
						// Screen numbers with no table entry keep their raw value. The item is
						// already in its collection, so this update still reaches the result.
						favorite.setScreenPriority(screenToPriority.get(favorite.getScreenPriority()));
					}

				} while (c.moveToNext());
			}
		} finally {
			if (c != null)
				c.close();
		}
		if (desktopItems == null) {
			log.debug("getCurrentFavorites(): Returning no favorites");
		} else {
			log.debug("getCurrentFavorites(): Returning " + desktopItems.size() + " favorites");
		}
		return desktopItems;
	}

	/**
	 * Retrieves and returns a comma-separated list of the container ID's for all the hot seat elements currently on the
	 * launcher.
	 * 
	 * @param c
	 *            The application Context
	 * @return Comma separated string of hotseat container ID's
	 */
	private static String getHotSeatContainerIds(final Context c) {

		// The hot seat container itself plus every folder (item type 2) placed in the hot seat
		ContentResolver cr = c.getContentResolver();
		// Finds every folder (itemType 2) whose container is the hot seat (-101).
		Cursor cursor =
				cr.query(CONTENT_URI, new String[] { "_id" }, "container = ? AND itemType = ?", new String[] { "-101",
						"2" }, null);

		List<String> containerIds = new ArrayList<String>();
		containerIds.add("-101");

		if (cursor != null && cursor.moveToFirst()) {
			int colId = cursor.getColumnIndex("_id");
			do {
				String containerId = cursor.getString(colId);
				containerIds.add(containerId);
			} while (cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
		}

		// Joined with commas, e.g. "-101,12,40" for two hot seat folders with ids 12 and 40.
		// "-101" always comes first, even when there are no folders.
		StringBuffer sb = new StringBuffer();
		for (String containerId : containerIds) {
			if (sb.length() > 0)
				sb.append(",");
			sb.append(containerId);
		}

		log.debug("getHotSeatContainerIds(): " + sb.toString());

		return sb.toString();
	}

	/**
	 * retrieve the contents of the Favorites table.
	 * 
	 * @return Cursor
	 */
	public static Cursor retrieveLauncherFavorites() {
		log.debug("retrieveLauncherFavorites(): ");
		// The caller owns the returned cursor, which may be null, and must close it.
		return Util.getApplication().getContentResolver().query(CONTENT_URI, null, null, null, "container ASC");
	}

	/**
	 * Sets the new Desktop using the List of {@link DesktopItem}. If passed list of DesktopItem is NULL, this
	 * implementation will wipe the Desktop, but perform no add operations. No exception will be thrown if NULL is
	 * passed.
	 * <p>
	 * This operation is common to setNewDesktop() and restoreDesktop(); it inserts the desktop items into the database.
	 * 
	 * @param newDesktopList
	 *            The Desktop items to insert into the database
	 * @param omitSequenceNo
	 *            Not used by this implementation
	 * @return List of Uri's of the created items; NULL if newDesktopList is NULL
	 */
	private List<Uri> setDesktop(List<DesktopItem> newDesktopList, boolean omitSequenceNo) {

		// The existing desktop is always wiped first
		wipeDesktop();

		// Stays null only when newDesktopList is null. The wipe and the change notice happen
		// either way.
		List<Uri> uris = null;
		if (newDesktopList != null) {
			uris = new ArrayList<Uri>();
			for (DesktopItem newDesktopItem : newDesktopList) {

				//
				// Map the screen priority back to the launcher's screen number for items outside the hot seat (-101).
				//
				if (newDesktopItem.getContainer() != -101L
						&& priorityToScreen.get(newDesktopItem.getScreenPriority(), -1) != -1) {
					// Items are changed in place, with a priority turned into a screen number,
					// e.g. priority 0 becomes screen 2. Passing the same objects again would remap
					// values that are already mapped.
					newDesktopItem.setScreenPriority(priorityToScreen.get(newDesktopItem.getScreenPriority()));
				}

				// Only top-level items are inserted here. If a folder's insert returns null, its
				// children are skipped.
				Uri uri = addDesktopItemNoNotify(newDesktopItem);
				if (uri != null) {
					uris.add(uri);
					if (newDesktopItem.getItemType().equals(ItemType.FOLDER)) {
						// Children point at the folder's new row id, read from the returned Uri,
						// not at its old id. Their priority is mapped back to a screen number, as
						// it was mapped on read.
						long folderId = ContentUris.parseId(uri);
						List<DesktopItem> items = ((DesktopFolder) newDesktopItem).getChildren();
						if (items != null) {
							for (DesktopItem folderChild : items) {
								if (priorityToScreen.get(folderChild.getScreenPriority(), -1) != -1) {
									folderChild.setScreenPriority(priorityToScreen.get(folderChild.getScreenPriority()));
								}
								folderChild.setContainer(folderId);
								Uri folderChildUri = addDesktopItemNoNotify(folderChild);
								if (folderChildUri != null) {
									uris.add(folderChildUri);
								}
							}
						}
					}
				}
			}
		}
		// One notice is sent after all inserts, since each insert went through the no-notify URI.
		notifyFavoritesChanges();
		return uris;
	}

	private void wipeDesktop() {

		log.debug("wipeDesktop(): Deleting favorites from Desktop");
		ContentResolver cr = Util.getApplication().getContentResolver();
		// CONTENT_URI with no selection deletes every favorites row.
		int rowsDeleted = cr.delete(IDLauncherFacadeSprintImpl.CONTENT_URI, null, null);
		log.debug("wipeDesktop(): Deleted rows: " + rowsDeleted);
	}

	/**
	 * addDesktopItemNoNotify.
	 * 
	 * @param desktopItem
	 *            {@link DesktopItem}
	 * 
	 * @return URI
	 */
	@Override
	public Uri addDesktopItemNoNotify(DesktopItem desktopItem) {
		if (log.isDebugEnabled() && desktopItem != null) {
			log.debug("addDesktopItemNoNotify(): title = " + desktopItem.getTitle() + " " + desktopItem.toStringLite());
		}
		ContentResolver cr = Util.getApplication().getContentResolver();
		ContentValues values = DesktopModelBuilder.convertToCVForService(desktopItem);
		// "extras" is never sent to the launcher provider.
		values.remove("extras");

		if (log.isVerboseEnabled()) {
			log.verbose("addDesktopItemNotify(): Adding Desktop Item...");
			log.verbose("addDesktopItemNotify(): DesktopItem  : " + desktopItem.getTitle());
			log.verbose("addDesktopItemNotify(): ContentValues: " + values);
		}

		// Inserted through AUTHORITY_ID with notify=false and initId=true.
		Uri uri = cr.insert(CONTENT_URI_NO_NOTIFICATION_INIT_ID, values);

		return uri;
	}

	/**
	 * deleteDesktopItemsByIDNoNotify.
	 * 
	 * @param objectIds
	 *            array of long ints
	 * 
	 */
	@Override
	public void deleteDesktopItemsByIDNoNotify(long[] objectIds) {
		if (log.isDebugEnabled() && objectIds != null) {
			log.debug("deleteDesktopItemsByIDNoNotify(): # to delete = " + objectIds.length);
		}
		if (objectIds != null) {
			ContentResolver cr = Util.getApplication().getContentResolver();
			for (long id : objectIds) {
				// One delete per id and no change notice. Callers follow up with
				// notifyFavoritesChanges().
				cr.delete(IDLauncherFacadeSprintImpl.CONTENT_URI_NO_NOTIFICATION, "_id = ?",
						new String[] { String.valueOf(id) });
			}
		}
	}

	/**
	 * deleteWidgetsFromHostByID.
	 * 
	 * @param objectIds
	 *            array of ints
	 * 
	 */
	@Override
	public void deleteWidgetsFromHostByID(int[] objectIds) {
		if (log.isLoggable(3) && objectIds != null) {
			log.debug("deleteWidgetsFromHostByID(): # to delete = " + objectIds.length);
		}
		if (objectIds != null) {
			ContentResolver cr = Util.getApplication().getContentResolver();
			for (int id : objectIds) {
				// Selection is null, so the widget id travels only as the selection argument for
				// the provider to read.
				cr.delete(IDLauncherFacadeSprintImpl.CONTENT_APPWIDGET_UNBIND_URI, null, new String[] { String.valueOf(id) });
			}
		}
	}

	/**
	 * getDesktop.
	 * 
	 * @return Desktop
	 * 
	 * @see jp.norvemex.mobileid.installer.launcher.IDLauncherFacadeSprintImpl#getCurrentFavorites()
	 * 
	 */
	@Override
	public Desktop getDesktop() throws LauncherFacadeException {
		log.debug("getDesktop()");

		Desktop desktop = new Desktop();
		List<DesktopItem> items = getCurrentFavorites();
		// The returned Desktop always holds a non-null list, empty when there are no favorites.
		ArrayList<DesktopItem> desktopItemList = new ArrayList<DesktopItem>();
		if (items != null) {
			for (DesktopItem item : items) {
				desktopItemList.add(item);
			}
		}

		desktop.setDesktopItems(desktopItemList);

		return desktop;
	}

	/**
	 * getLauncherInfo.
	 * 
	 * @return LauncherInfo
	 * 
	 */
	@Override
	public LauncherInfo getLauncherInfo() {
		log.debug("getLauncherInfo()");
		LauncherInfo ldi = new LauncherInfo();
		ComponentName launcher = new ComponentName("com.android.launcher", "com.android.launcher2.Launcher");
		ldi.setLauncher(launcher);
		ldi.setHomescreenColumns(4);
		ldi.setHomescreenRows(4);
		ldi.setActiveHomeScreens(5);
		ldi.setMaxHomeScreens(5);
		ldi.setMaxHotSeatCells(5);
		return ldi;
	}

	/**
	 * Notifies observers that the favorites changed and that app widgets need a reset.
	 */
	@Override
	public void notifyFavoritesChanges() {
		Context c = Util.getApplication();

		//
		// Use the ContentResolver to notify the database of the changes
		//
		log.debug("notifyFavoritesChanges(): Notifying favorites changed");
		// Two notices are sent: favorites changed, then widget reset.
		c.getContentResolver().notifyChange(CONTENT_URI, null);
		log.debug("notifyFavoritesChanges(): Notifying widget reset");
		c.getContentResolver().notifyChange(CONTENT_APPWIDGET_RESET_URI, null);
	}

	/**
	 * restoreDesktop.
	 * 
	 * @param newDesktop
	 *            {@link Desktop}
	 * 
	 * @return List of Uri
	 */
	@Override
	public List<Uri> restoreDesktop(Desktop newDesktop) {
		if (log.isDebugEnabled() && newDesktop != null) {
			log.debug("restoreDesktop(): Desktop = " + newDesktop.toString());
		}
		// setDesktop ignores the flag, so restore and set behave the same: wipe, then insert.
		return setDesktop(newDesktop.getDesktopItems(), false);
	}

	/**
	 * setNewDesktop.
	 * 
	 * @param newDesktop
	 *            {@link Desktop}
	 * 
	 * @return List of Uri
	 */
	@Override
	public List<Uri> setNewDesktop(Desktop newDesktop) {
		if (log.isDebugEnabled() && newDesktop != null) {
			log.debug("setNewDesktop(): Desktop = " + newDesktop.toString());
		}
		return setDesktop(newDesktop.getDesktopItems(), true);
	}

}
