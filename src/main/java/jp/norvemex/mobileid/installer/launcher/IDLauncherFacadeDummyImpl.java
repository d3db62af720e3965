/*
 * Implements the launcher facade without touching any launcher data. Reads return an empty Desktop
 * and fixed layout bounds. Adds, deletes, restores and desktop sets only write debug logs and
 * return null or an empty list. The factory builds this class when creating the OEM LauncherFacade
 * throws NoClassDefFoundError.
 */
package jp.norvemex.mobileid.installer.launcher;

import android.net.Uri;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.List;

import jp.norvemex.mobileid.logging.Logger;
import jp.norvemex.mobileid.installer.launcher.model.Desktop;
import jp.norvemex.mobileid.installer.launcher.model.DesktopItem;
import jp.norvemex.mobileid.installer.launcher.model.LauncherInfo;

public class IDLauncherFacadeDummyImpl implements IDLauncherFacade {

	private static Logger log = Logger.forClass(IDLauncherFacadeDummyImpl.class);

	/**
	 * Maps a launcher screen number to a screen priority, for example screen 0 to priority 3 and
	 * screen 2 to priority 0.
	 */
	public static SparseIntArray screenToPriority = new SparseIntArray();
	static {
		screenToPriority.put(0, 3);
		screenToPriority.put(1, 1);
		screenToPriority.put(2, 0);
		screenToPriority.put(3, 2);
		screenToPriority.put(4, 4);
	}

	/**
	 * Exact inverse of screenToPriority, so a round trip such as screen 3 to priority 2 and back
	 * to screen 3 returns the same number.
	 */
	public static SparseIntArray priorityToScreen = new SparseIntArray();
	static {
		priorityToScreen.put(3, 0);
		priorityToScreen.put(1, 1);
		priorityToScreen.put(0, 2);
		priorityToScreen.put(2, 3);
		priorityToScreen.put(4, 4);
	}

	/**
	 * Constructor
	 */
	public IDLauncherFacadeDummyImpl() {
	}

	@Override
	public Uri addDesktopItemNoNotify(DesktopItem desktopItem) {
		if (log.isDebugEnabled() && desktopItem != null) {
			log.debug("addDesktopItemNoNotify(): title = " + desktopItem.getTitle() + " " + desktopItem.toStringLite());
		}
		// No row is inserted, so no Uri exists and callers always receive null.
		return null;
	}

	@Override
	public void deleteDesktopItemsByIDNoNotify(long[] objectIds) {
		if (log.isDebugEnabled()) {
			log.debug("deleteDesktopItemsByIDNoNotify(): # to delete = " + objectIds.length);
		}
	}

	@Override
	public void deleteWidgetsFromHostByID(int[] objectIds) {
		if (log.isLoggable(3)) {
			log.debug("deleteWidgetsFromHostByID(): # to delete = " + objectIds.length);
		}
	}

	@Override
	public Desktop getDesktop() {
		log.debug("getDesktop()");
		// The Desktop holds no items.
		return new Desktop();
	}

	@Override
	public LauncherInfo getLauncherInfo() {
		log.debug("getLauncherInfo() launcher == null.");

		// Fixed bounds: a 4 by 4 grid, five active and maximum home screens, five hot seat cells,
		// and a null launcher component.
		LauncherInfo ldi = new LauncherInfo();
		ldi.setLauncher(null);
		ldi.setHomescreenColumns(4);
		ldi.setHomescreenRows(4);
		ldi.setActiveHomeScreens(5);
		ldi.setMaxHomeScreens(5);
		ldi.setMaxHotSeatCells(5);

		return ldi;
	}

	@Override
	public void notifyFavoritesChanges() {
		/* Excluded from this implementation */
	}

	@Override
	public List<Uri> restoreDesktop(Desktop newDesktop) {
		if (log.isDebugEnabled() && newDesktop != null) {
			log.debug("restoreDesktop(): Desktop = " + newDesktop.toString());
		}
		// Nothing is written, so the list of created items stays empty.
		return new ArrayList<Uri>();
	}

	@Override
	public List<Uri> setNewDesktop(Desktop newDesktop) {
		if (log.isDebugEnabled() && newDesktop != null) {
			log.debug("setNewDesktop(): Desktop = " + newDesktop.toString());
		}
		return new ArrayList<Uri>();
	}

}
