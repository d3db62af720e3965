/*
 * Converts launcher models field by field in both directions between the app's model package and
 * the external API package. Desktops are rebuilt item by item, and folders are rebuilt recursively
 * with their children; icon-type and item-type enums are mapped constant by constant. An item that
 * is null, or RESTRICTED on the way out, converts to null and is skipped by its desktop or folder,
 * so results can hold fewer items than the source. Widget ids go through the owning facade's
 * reflection helpers. LauncherInfo getters missing at run time are caught as NoSuchMethodError and
 * replaced with fixed defaults.
 */
package jp.norvemex.mobileid.installer.launcher;

import java.util.List;

import jp.norvemex.internal.id.model.Desktop;
import jp.norvemex.internal.id.model.IconType;
import jp.norvemex.internal.id.model.LauncherInfo;
import jp.norvemex.mobileid.installer.launcher.model.DesktopFolder;
import jp.norvemex.mobileid.installer.launcher.model.DesktopItem;
import jp.norvemex.mobileid.installer.launcher.model.ItemType;

/**
 * Handles the translation between LauncherFacade (external API) into
 * IDLauncherFacade (internal API).
 */
class ModelTranslator {
	final IDLauncherFacadeExtensionImpl owner;
	
	ModelTranslator(IDLauncherFacadeExtensionImpl impl) {
		owner = impl;
	}
	
	/**
	 * Each field has its own try, so a missing getter defaults only that field to 5 and the others
	 * are still copied.
	 */
	private void convertToIDModelV2(LauncherInfo src, 
			jp.norvemex.mobileid.installer.launcher.model.LauncherInfo target) {
		try {
			target.setActiveHomeScreens(src.getActiveHomeScreens());  
		} catch (NoSuchMethodError e) {
			target.setActiveHomeScreens(5);
			IDLauncherFacadeExtensionImpl.log.warn("convertToIDModelV2(): " + e.toString() 
					 + " - Defaulting active home screens to 5");  
		}
		
		try {
			target.setMaxHomeScreens(src.getMaxHomeScreens());  
		} catch (NoSuchMethodError e) {
			target.setMaxHomeScreens(5);
			IDLauncherFacadeExtensionImpl.log.warn("convertToIDModelV2(): " + e.toString() 
					 + " - Defaulting max home screens to 5");  
		}
		
		try {
			target.setMaxHotSeatCells(src.getMaxHotseatCells());  
		} catch (NoSuchMethodError e) {
			target.setMaxHotSeatCells(5);
			IDLauncherFacadeExtensionImpl.log.warn("convertToIDModelV2(): " + e.toString() 
					 + " - Defaulting max hotseat cells to 5");  
		}
	}
	
	public Desktop convertToExtModel(
			jp.norvemex.mobileid.installer.launcher.model.Desktop src) {
		if (src == null)
			return null;

		Desktop desk = new Desktop();
		desk.setExtras(src.getExtras());
		List<DesktopItem> desktopItems = src.getDesktopItems();
		// A desktop with a null item list converts to one that carries only the extras.
		if (desktopItems == null)
			return desk;

		for (DesktopItem dItem : desktopItems) {
			jp.norvemex.internal.id.model.DesktopItem item = convertToExtModel(dItem);
			if (item != null) {
				desk.addDesktopItem(item);
			}
		}

		return desk;
	}
	
	public jp.norvemex.internal.id.model.DesktopItem convertToExtModel(
			jp.norvemex.mobileid.installer.launcher.model.DesktopItem src) {
		
		jp.norvemex.internal.id.model.DesktopItem target = null;

		// RESTRICTED items, including folder children, never cross to the external model. The null
		// return tells callers to skip them.
		if (src == null || src.getItemType() == ItemType.RESTRICTED)
			return null;

		// The object's class, not its item type, decides whether a folder is built. Unlike the
		// incoming direction, no mismatch is logged here.
		if (src instanceof DesktopFolder) {

			target = new jp.norvemex.internal.id.model.DesktopFolder();

			List<DesktopItem> items = 
					((DesktopFolder) src).getChildren();
			if (items != null) {
				for (DesktopItem child : items) {
					jp.norvemex.internal.id.model.DesktopItem dChild = convertToExtModel(child);
					if (dChild != null) {
						((jp.norvemex.internal.id.model.DesktopFolder) target)
								.addChild(dChild);
					}
				}
			}
		} else {
			target = new jp.norvemex.internal.id.model.DesktopItem();
		}

		// Does nothing when neither setter overload was found, leaving the target's widget id at
		// its default.
		owner.setAppWidgetId(target, src);
		target.setAppWidgetProvider(src.getAppWidgetProvider());
		target.setCellX(src.getCellX());
		target.setCellY(src.getCellY());
		target.setContainer(src.getContainer());
		target.setExtras(src.getExtras());
		target.setIcon(src.getIcon());
		target.setIconPackage(src.getIconPackage());
		target.setIconResource(src.getIconResource());
		// A null icon type, or any constant other than BITMAP and RESOURCE, leaves the target's
		// icon type unset.
		if (src.getIconType() != null) {
			switch (src.getIconType()) {
			case BITMAP:
				target.setIconType(IconType.BITMAP);
				break;
			case RESOURCE:
				target.setIconType(IconType.RESOURCE);
				break;
			default:
			}
		}
		target.setId(src.getId());
		target.setIntent(src.getIntent());
		// RESTRICTED was filtered out above. Any other constant not listed falls to the empty
		// default and leaves the target's item type unset.
		switch (src.getItemType()) {
		case APPLICATION:
			target.setItemType(jp.norvemex.internal.id.model.ItemType.APPLICATION);
			break;
		case APPWIDGET:
			target.setItemType(jp.norvemex.internal.id.model.ItemType.APPWIDGET);
			break;
		case FOLDER:
			target.setItemType(jp.norvemex.internal.id.model.ItemType.FOLDER);
			break;
		case SHORTCUT:
			target.setItemType(jp.norvemex.internal.id.model.ItemType.SHORTCUT);
			break;
		case WIDGET_CLOCK:
			target.setItemType(jp.norvemex.internal.id.model.ItemType.WIDGET_CLOCK);
			break;
		case WIDGET_PHOTO_FRAME:
			target.setItemType(jp.norvemex.internal.id.model.ItemType.WIDGET_PHOTO_FRAME);
			break;
		case WIDGET_SEARCH:
			target.setItemType(jp.norvemex.internal.id.model.ItemType.WIDGET_SEARCH);
			break;
		default:
		}
		target.setScreenPriority(src.getScreenPriority());
		target.setShortcut(src.isShortcut());
		target.setSpanX(src.getSpanX());
		target.setSpanY(src.getSpanY());
		target.setTitle(src.getTitle());
		target.setUri(src.getUri());

		return target;
	}
	
	public jp.norvemex.mobileid.installer.launcher.model.Desktop convertToIDModel(
			jp.norvemex.internal.id.model.Desktop src) {
		if (src == null)
			return null;

		jp.norvemex.mobileid.installer.launcher.model.Desktop desk = new jp.norvemex.mobileid.installer.launcher.model.Desktop();
		desk.setExtras(src.getExtras());
		List<jp.norvemex.internal.id.model.DesktopItem> desktopItems = src
				.getDesktopItems();
		if (desktopItems == null)
			return desk;

		for (jp.norvemex.internal.id.model.DesktopItem dItem : desktopItems) {
			DesktopItem item = convertToIDModel(dItem);
			if (item != null) {
				desk.addDesktopItem(item);
			}
		}

		return desk;
	}
	
	/**
	 * In this direction every item type is kept; nothing is filtered out except null.
	 */
	public DesktopItem convertToIDModel(jp.norvemex.internal.id.model.DesktopItem src) {
		if (src == null)
			return null;

		DesktopItem target = null;

		// Verify that the item type more-or-less corresponds to object type
		if (src instanceof jp.norvemex.internal.id.model.DesktopFolder) {
			// A mismatch is only logged. The object's class still decides that a folder is built,
			// and its item type is copied as is.
			if (src.getItemType() != jp.norvemex.internal.id.model.ItemType.FOLDER)
				IDLauncherFacadeExtensionImpl.log.warn("convertToIDModel(): Object is DesktopFolder, but "
						 + "ItemType is " + src.getItemType().toString());
			target = new DesktopFolder();

			List<jp.norvemex.internal.id.model.DesktopItem> items = 
					((jp.norvemex.internal.id.model.DesktopFolder) src).getChildren();
			if (items != null) {
				for (jp.norvemex.internal.id.model.DesktopItem child : items) {
					DesktopItem dChild = convertToIDModel(child);
					if (dChild != null) {
						((DesktopFolder) target).addChild(dChild);
					}
				}
			}
		} else {
			if (src.getItemType() == jp.norvemex.internal.id.model.ItemType.FOLDER)
				IDLauncherFacadeExtensionImpl.log.warn("convertToIDModel(): ItemType is FOLDER, but "
						 + "Object is " + src.getClass().getName());
			target = new DesktopItem();
		}
		
		// The value is -1 when the external getter is missing or fails.
		target.setAppWidgetId(owner.getAppWidgetId(src));
		target.setAppWidgetProvider(src.getAppWidgetProvider());
		target.setCellX(src.getCellX());
		target.setCellY(src.getCellY());
		target.setContainer(src.getContainer());
		target.setExtras(src.getExtras());
		target.setIcon(src.getIcon());
		target.setIconPackage(src.getIconPackage());
		target.setIconResource(src.getIconResource());
		// There is no default branch, so icon types other than BITMAP and RESOURCE leave the
		// target unset.
		if (src.getIconType() != null)
		switch (src.getIconType()) {
		case BITMAP:
			target.setIconType(jp.norvemex.mobileid.installer.launcher.model.IconType.BITMAP);
			break;
		case RESOURCE:
			target.setIconType(jp.norvemex.mobileid.installer.launcher.model.IconType.RESOURCE);
			break;
		}
		target.setId(src.getId());
		target.setIntent(src.getIntent());

		// Unlisted item types leave the target's item type unset.
		switch (src.getItemType()) {
		case APPLICATION:
			target.setItemType(ItemType.APPLICATION);
			break;
		case APPWIDGET:
			target.setItemType(ItemType.APPWIDGET);
			break;
		case FOLDER:
			target.setItemType(ItemType.FOLDER);
			break;
		case SHORTCUT:
			target.setItemType(ItemType.SHORTCUT);
			break;
		case WIDGET_CLOCK:
			target.setItemType(ItemType.WIDGET_CLOCK);
			break;
		case WIDGET_PHOTO_FRAME:
			target.setItemType(ItemType.WIDGET_PHOTO_FRAME);
			break;
		case WIDGET_SEARCH:
			target.setItemType(ItemType.WIDGET_SEARCH);
			break;
		}
		target.setScreenPriority(src.getScreenPriority());
		target.setShortcut(src.isShortcut());
		target.setSpanX(src.getSpanX());
		target.setSpanY(src.getSpanY());
		target.setTitle(src.getTitle());
		target.setUri(src.getUri());

		return target;
	}

	/**
	 * The launcher is always copied, and the grid size and hotseat fields get defaults when their
	 * getters are missing.
	 */
	public jp.norvemex.mobileid.installer.launcher.model.LauncherInfo convertToIDModel(LauncherInfo src) {
		if (src == null)
			return null;
		
		jp.norvemex.mobileid.installer.launcher.model.LauncherInfo target = 
				new jp.norvemex.mobileid.installer.launcher.model.LauncherInfo();
		target.setLauncher(src.getLauncher());
		
		// Both getters share one try, so one missing getter resets both values. For example, if
		// columns returns 5 but the rows getter is missing, columns is first set to 5 and then
		// overwritten with 4.
		try {
			target.setHomescreenColumns(src.getHomescreenColumns());
			target.setHomescreenRows(src.getHomescreenRows());
		} catch (NoSuchMethodError e) {
			target.setHomescreenColumns(4);
			target.setHomescreenRows(4);
			IDLauncherFacadeExtensionImpl.log.warn("convertToIDModel(): " + e.toString() 
					 + " - Defaulting screen rows and columns to 4");
		}
		
		// The screen-count and hotseat fields are filled after the grid, each with its own
		// fallback of 5.
		convertToIDModelV2(src, target);
		
		return target;
	}
}
