package jp.norvemex.mobileid.installer.launcher;

import android.content.ContentValues;

import java.util.ArrayList;
import java.util.List;

import jp.norvemex.mobileid.installer.launcher.model.DesktopFolder;
import jp.norvemex.mobileid.installer.launcher.model.DesktopItem;
import jp.norvemex.mobileid.installer.launcher.model.ItemType;

/**
 * The <code>DesktopModelBuilder</code> is a utility class used to convert objects between the Installer Desktop
 * Deployment Data Model and the format required for use with other operations (namely, for storage to the database
 * and for use with the launcher).
 */
public class DesktopModelBuilder {

	/**
	 * Convert a List of Desktop items into a List of ContentValues, with all children of each folder in the List placed
	 * into the same list.
	 * 
	 * @param items
	 *            List of {@link DesktopItem} objects to convert
	 * @param packId
	 *            Pack id stored with each converted item
	 * @return List of ContentValues, in order of each item that contains a child first, followed by all children of that
	 *         item; NULL if items is NULL
	 */
	public static List<ContentValues> convertToCVForDB(List<DesktopItem> items, String packId) {

		// Null in gives null out. The recursive call for folders relies on this when a folder has
		// no children.
		List<ContentValues> cvList = items == null ? null : new ArrayList<ContentValues>();

		if (items != null) {
			for (DesktopItem di : items) {
				ContentValues cv = convertToCVForService(di);
				cv.put("packId", packId);
				cv.put("l_id", di.getId());
				cv.put("screen", di.getScreenPriority());

				// The item's id is kept in "l_id"; "_id" is left to the database
				cv.remove("_id");
				cvList.add(cv);

				// Add the children of a folder right after the folder itself
				if (di instanceof DesktopFolder) {
					// Children follow their folder depth-first, so a folder F holding a and b,
					// followed by item X, gives [F, a, b, X]. A folder with a null child list adds
					// nothing after itself.
					List<ContentValues> childValues = convertToCVForDB(((DesktopFolder) di).getChildren(), packId);
					if (childValues != null) {
						cvList.addAll(childValues);
					}
				}
			}
		}
		return cvList;
	}

	/**
	 * Convert a Desktop item into ContentValues, one that can be used directly by the Launcher Facade Layer.
	 * 
	 * NOTE: The user needs to ensure that the value for the id field is correct and in any needed, adjusted. Further,
	 * the container value of the item must be set correctly if the item is part of a Folder object.
	 * 
	 * @param item
	 *            {@link DesktopItem} object to convert
	 * 
	 * @return ContentValues of the converted item; returns NULL if item param is NULL
	 */
	public static ContentValues convertToCVForService(DesktopItem item) {
		ContentValues cv = null;

		if (item != null) {
			cv = new ContentValues();
			cv.put("cellX", item.getCellX());
			cv.put("cellY", item.getCellY());
			cv.put("container", item.getContainer());
			cv.put("extras", item.getExtras());
			cv.put("icon", item.getIcon());
			cv.put("iconPackage", item.getIconPackage());
			cv.put("iconResource", item.getIconResource());
			// A missing enum is stored as null rather than as a type code.
			cv.put("iconType", item.getIconType() == null ? null : item.getIconType().getType());
			// "_id" holds the item's own id here. The database path moves it to "l_id" and drops
			// "_id".
			cv.put("_id", item.getId());
			cv.put("intent", item.getIntent());
			cv.put("itemType", item.getItemType() != null ? item.getItemType().getType() : null);
			cv.put("screen", item.getScreenPriority());
			cv.put("isShortcut", item.isShortcut());
			cv.put("spanX", item.getSpanX());
			cv.put("spanY", item.getSpanY());
			cv.put("title", item.getTitle());
			cv.put("uri", item.getUri());

			// Special handling for App Widgets
			if (ItemType.APPWIDGET.equals(item.getItemType())) {
				cv.put("appWidgetId", item.getAppWidgetId());
				cv.put("widgetPkgName", item.getAppWidgetProvider().getPackageName());
				cv.put("widgetClsName", item.getAppWidgetProvider().getClassName());
			}
		}
		return cv;
	}
}
