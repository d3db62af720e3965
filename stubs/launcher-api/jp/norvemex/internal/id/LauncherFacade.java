/*
 * Stand-in for the device's launcher API (jp.norvemex.internal.id), a part of the device firmware that
 * cannot be had here; it is not a rebuild of it. It offers only what the app calls, and keeps the home
 * screen the app writes in memory, so the app's launcher code runs and its results can be seen.
 */
package jp.norvemex.internal.id;

import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.norvemex.internal.id.model.Desktop;
import jp.norvemex.internal.id.model.DesktopFolder;
import jp.norvemex.internal.id.model.DesktopItem;
import jp.norvemex.internal.id.model.ItemType;
import jp.norvemex.internal.id.model.LauncherInfo;

/**
 * The launcher's desktop. One desktop per Application: every LauncherFacade made with the same
 * Application sees the same desktop; a facade made with another Application (a new process, or a new
 * Robolectric test) starts an empty one. Ids are given as a launcher database gives row ids: every item
 * written gets a new one, and a folder's children get the folder's id as their container.
 */
public class LauncherFacade {

    private static final ComponentName LAUNCHER =
            new ComponentName("com.android.launcher3", "com.android.launcher3.Launcher");

    private static final Uri FAVORITES_URI = Uri.parse("content://com.android.launcher3.settings/favorites");

    private static Context sOwner;
    private static Desktop sDesktop;
    private static long sNextId;

    public LauncherFacade(Context context) {
        synchronized (LauncherFacade.class) {
            if (sDesktop == null || sOwner != context) {
                sOwner = context;
                sDesktop = new Desktop();
                sNextId = 1;
            }
        }
    }

    /** Adds one item (a folder with its children) to the desktop; returns the item's Uri. */
    public Uri addDesktopItemNoNotify(DesktopItem item) throws LauncherFacadeException {
        if (item == null)
            throw new LauncherFacadeException("addDesktopItemNoNotify(): no item");
        synchronized (LauncherFacade.class) {
            List<Uri> uris = new ArrayList<Uri>();
            insert(item, uris);
            sDesktop.addDesktopItem(item);
            return uris.get(0);
        }
    }

    /** Deletes the items with these ids, on the desktop and inside folders. */
    public void deleteDesktopItemsByIDNoNotify(long[] ids) throws LauncherFacadeException {
        synchronized (LauncherFacade.class) {
            for (long id : ids)
                remove(sDesktop.getDesktopItems(), id);
        }
    }

    /** Unbinds these app widget ids: their widgets leave the desktop. */
    public void deleteWidgetsFromHostByID(int[] ids) throws LauncherFacadeException {
        synchronized (LauncherFacade.class) {
            for (int id : ids) {
                for (Iterator<DesktopItem> it = sDesktop.getDesktopItems().iterator(); it.hasNext();) {
                    DesktopItem item = it.next();
                    if (item.getItemType() == ItemType.APPWIDGET && item.getAppWidgetId() == id)
                        it.remove();
                }
            }
        }
    }

    /** A fresh Desktop listing the current items, as a read of the launcher's database would give. */
    public Desktop getDesktop() throws LauncherFacadeException {
        synchronized (LauncherFacade.class) {
            Desktop desktop = new Desktop();
            desktop.setExtras(sDesktop.getExtras());
            for (DesktopItem item : sDesktop.getDesktopItems())
                desktop.addDesktopItem(item);
            return desktop;
        }
    }

    /** A phone launcher: 4 columns by 5 rows, 5 home screens, 5 hotseat cells. */
    public LauncherInfo getLauncherInfo() throws LauncherFacadeException {
        return new LauncherInfo(LAUNCHER, 5, 4, 5, 5, 5);
    }

    /** Nothing to do: there is no launcher screen here to reload. */
    public void notifyFavoritesChanges() throws LauncherFacadeException {
    }

    public List<Uri> restoreDesktop(Desktop desktop) throws LauncherFacadeException {
        return replace(desktop);
    }

    public List<Uri> setNewDesktop(Desktop desktop) throws LauncherFacadeException {
        return replace(desktop);
    }

    /** Wipes the desktop and writes the given one; returns the Uris of all items written. */
    private static List<Uri> replace(Desktop desktop) throws LauncherFacadeException {
        if (desktop == null)
            throw new LauncherFacadeException("no desktop");
        synchronized (LauncherFacade.class) {
            List<Uri> uris = new ArrayList<Uri>();
            for (DesktopItem item : desktop.getDesktopItems())
                insert(item, uris);
            sDesktop = desktop;
            return uris;
        }
    }

    private static void insert(DesktopItem item, List<Uri> uris) {
        item.setId(sNextId++);
        uris.add(ContentUris.withAppendedId(FAVORITES_URI, item.getId()));
        if (item instanceof DesktopFolder) {
            for (DesktopItem child : ((DesktopFolder) item).getChildren()) {
                child.setContainer(item.getId());
                insert(child, uris);
            }
        }
    }

    private static void remove(List<DesktopItem> items, long id) {
        for (Iterator<DesktopItem> it = items.iterator(); it.hasNext();) {
            DesktopItem item = it.next();
            if (item.getId() == id)
                it.remove();
            else if (item instanceof DesktopFolder)
                remove(((DesktopFolder) item).getChildren(), id);
        }
    }
}
