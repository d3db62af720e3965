package jp.norvemex.mobileid.installer.launcher.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Extension of a DesktopItem. Implemented as a Folder container for other
 * DesktopItems.
 */
public class DesktopFolder extends DesktopItem {

    /** List of DesktopItems bound to a folder */
    private List<DesktopItem> children;

    /**
     * Adds a child to the children collection.
     * 
     * @param child
     *            {@link DesktopItem}
     */
    public void addChild(DesktopItem child) {
        // Null children are ignored. The list is created on first add, so getChildren returns null
        // until then.
        if (child != null) {
            if (children == null) {
                children = new ArrayList<DesktopItem>();
            }
            children.add(child);
        }
    }

    /**
     * Returns true if the folder children contains an item with the same id.
     * 
     * @param desktopItem
     */
    public boolean containsChild(DesktopItem desktopItem) {
        // Matches by id, not equals. desktopItem must be non-null once any child exists.
        if (children != null) {
            for (DesktopItem item : children) {
                if (item.getId() == desktopItem.getId()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns a list of children (folder content)
     * 
     * @return List<DesktopItems>
     */
    public List<DesktopItem> getChildren() {
        // Returns the stored list itself; it is null until a child is added or a list is set.
        return children;
    }

    /**
     * Removes a child item from the folder
     * 
     * @param child
     */
    public void removeChild(DesktopItem child) {
        if (children != null && child != null) {
            // Removes by equals, unlike containsChild, which matches by id.
            this.children.remove(child);
        }
    }

    /**
     * Sets a list of children to a folder
     * 
     * @param children
     */
    public void setChildren(List<DesktopItem> children) {
        this.children = children;
    }

    /**
     * Returns a String representation of the DesktopFolder.
     * 
     * @return formatted string containing field values.
     */
    @Override
    public String toString() {
        StringBuffer childrenListStr = new StringBuffer();
        // Two children a and b render as ***a***b***; a null or empty list gives children=[].
        if ((children != null) && !children.isEmpty()) {
            for (DesktopItem child : children) {
                childrenListStr.append("***");
                childrenListStr.append(child.toString());
            }
            childrenListStr.append("***");
        }
        return "DesktopFolder [" + super.toString() + " children=[" + childrenListStr.toString() + "]]";
    }
}
