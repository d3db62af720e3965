/*
 * Stand-in for the device's launcher API (jp.norvemex.internal.id), a part of the device firmware that
 * cannot be had here; it is not a rebuild of it. Only the members the app calls.
 */
package jp.norvemex.internal.id.model;

import java.util.ArrayList;
import java.util.List;

/** A folder on the home screen; its children are kept in order. */
public class DesktopFolder extends DesktopItem {

    private final List<DesktopItem> children = new ArrayList<DesktopItem>();

    public void addChild(DesktopItem child) {
        children.add(child);
    }

    public List<DesktopItem> getChildren() {
        return children;
    }
}
