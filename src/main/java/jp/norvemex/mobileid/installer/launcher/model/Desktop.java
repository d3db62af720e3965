package jp.norvemex.mobileid.installer.launcher.model;

import java.util.ArrayList;
import java.util.List;

import jp.norvemex.mobileid.logging.Logger;

/**
 * Main object containing the ordered layout of the Device Desktop contents.
 * 
 */
public class Desktop {

    /** List of DesktopItems bound to the Desktop */
    private List<DesktopItem> desktopItems;

    /** Optional extras. */
    private byte[] extras = null;

    /**
     * Adds DesktopItem to the end of the desktopItems list. An App Widget
     * without an AppWidgetProvider raises an undeclared
     * LauncherFacadeException.
     * 
     * @param desktopItem
     */
    public void addDesktopItem(final DesktopItem desktopItem) {
        // A null item is ignored without error.
        if (desktopItem != null) {
            // Verify if the itemType is AppWidget that it has a provider set
            if (desktopItem.getItemType().equals(ItemType.APPWIDGET) && desktopItem.getAppWidgetProvider() == null) {
                // sneakyThrow never returns; the throw keyword only tells the compiler this branch
                // ends. The LauncherFacadeException leaves without a throws clause, and
                // the list is left unchanged.
                throw Desktop.<RuntimeException>sneakyThrow(new LauncherFacadeException(new IllegalArgumentException(
                        "App Widgets MUST have the AppWidgetProvider set")));
            }

            // The list is created on first add, so getDesktopItems returns null, not an empty
            // list, until an item is added or a list is set.
            if (desktopItems == null) {
                desktopItems = new ArrayList<DesktopItem>();
            }
            desktopItems.add(desktopItem);
        }
    }

    /**
     * Searches for the DesktopItem specified by id
     * 
     * @param id
     */
    public DesktopItem findDesktopItemById(final long id) {
        // Scans top-level items only; children inside a DesktopFolder are not searched. With
        // duplicate ids the first in list order wins. Null means no match.
        if (desktopItems != null) {
            for (DesktopItem item : desktopItems) {
                if (item.getId() == id) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Returns an ordered list of DesktopItems bound to the Desktop container.
     * 
     * @return List of DesktopItems
     */
    public List<DesktopItem> getDesktopItems() {
        // Returns the stored list itself, so changes made through it skip the App Widget check.
        return desktopItems;
    }

    /**
     * Returns the extras bound to Desktop.
     * 
     * @return a byte array of extras.
     */
    public byte[] getExtras() {
        return extras;
    }

    /**
     * Returns a list of hotseat items in the Desktop. Only the desktopItems
     * with container id -101 are kept.
     * 
     * @return List of hotseatItems.
     */
    public List<DesktopItem> getHotseatItems() {
        // Always returns a new list, empty rather than null, holding only top-level items in their
        // original order.
        final List<DesktopItem> hotseatItems = new ArrayList<DesktopItem>();
        if (desktopItems != null) {
            for (DesktopItem item : desktopItems) {
                if (item.getContainer() == -101) {
                    hotseatItems.add(item);
                }
            }
        }
        return hotseatItems;
    }

    /**
     * helper method to log the contents of a Desktop at debug level. Produces
     * a summary line plus a single line log entry per Workspace item, and for
     * each Workspace entry of type DesktopFolder one more line in addition to
     * its children.
     * 
     * @param log
     *            the logging instance.
     */
    public void log(Logger log) {
        // All string building is skipped unless level 3 is loggable.
        if (log.isLoggable(3)) {
            StringBuilder sb = new StringBuilder("Desktop [desktopItems.size=");
            sb.append(((desktopItems == null) ? "null" : desktopItems.size())).append("]");
            // An empty array is reported the same as a null one.
            if (extras == null || extras.length == 0) {
                sb.append(" NO EXTRAS");
            } else {
                sb.append(" HAS EXTRAS");
            }
            log.debug(sb.toString());
            if (desktopItems != null) {
                int i = 0;
                for (DesktopItem desktopItem : desktopItems) {
                    logItem(log, null, i++, desktopItem);
                }
            }
        }
    }

    /**
     * helper method to log a DesktopItem entry.
     * 
     * @param log
     *            the logging instance
     * @param parentIndex
     *            of the parent item
     * @param myIndex
     *            of this item
     * @param desktopItem
     *            instance
     */
    public void logItem(Logger log, String parentIndex, int myIndex, DesktopItem desktopItem) {
        // Builds a dash-separated index path. For example, the third child of the folder at
        // top-level index 1 logs as [1-2], and each deeper folder adds one segment. The log level
        // is not checked here.
        StringBuilder sb = new StringBuilder();
        if (parentIndex != null) {
            sb.append(parentIndex).append("-");
        }
        sb.append(myIndex);
        final String indexAsStr = sb.toString();
        log.debug("[" + indexAsStr + "]" + desktopItem.toStringLite());
        if (desktopItem instanceof DesktopFolder) {
            DesktopFolder folder = (DesktopFolder) desktopItem;
            if (folder.getChildren() != null) {
                log.debug("[" + indexAsStr + "] is DesktopFolder. getChildren().size() = "
                        + folder.getChildren().size());
                int i = 0;
                for (DesktopItem child : folder.getChildren()) {
                    logItem(log, indexAsStr, i++, child);
                }
            }
        }
    }

    /**
     * Removes a DesktopItem from the desktopItems list.
     * 
     * @param desktopItem
     *            the item to remove
     */
    public void removeDesktopItem(final DesktopItem desktopItem) {
        if (desktopItems != null && desktopItem != null) {
            // Removes by equals, first occurrence only, and only from the top level; folder
            // children are untouched.
            desktopItems.remove(desktopItem);
        }
    }

    /**
     * Sets an ordered list of DesktopItems bound to the Desktop container.
     * 
     * @param desktopItems
     */
    public void setDesktopItems(List<DesktopItem> desktopItems) throws LauncherFacadeException {

        // Every item is checked before assignment, so a rejected list leaves the previous one in
        // place. Elements must be non-null. A null list is accepted and clears the items.
        if (desktopItems != null) {

            // Verify if the itemType is AppWidget that it has a provider set
            for (DesktopItem desktopItem : desktopItems) {
                if (desktopItem.getItemType().equals(ItemType.APPWIDGET) && desktopItem.getAppWidgetProvider() == null) {
                    throw new LauncherFacadeException(new IllegalArgumentException(
                            "App Widgets MUST have the AppWidgetProvider set: " + desktopItem.toString()));
                }
            }
        }

        // The caller's list is kept, not copied; items the caller adds to it later are not
        // checked.
        this.desktopItems = desktopItems;
    }

    /**
     * Sets the extras bound to Desktop.
     * 
     * @param extras
     */
    public void setExtras(byte[] extras) {
        this.extras = extras;
    }

    /**
     * Overrides default toString method to provide summary-details
     * 
     * @return formatted String containing Desktop values
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Desktop [");
        sb.append("desktopItems.size=").append(desktopItems == null ? "null" : desktopItems.size()).append("]");
        return sb.toString();
    }

    /** Rethrows the given throwable without declaring it as a checked exception. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is erased, so the original checked exception is thrown unchanged.
        throw (T) thrown;
    }
}
