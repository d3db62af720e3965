/*
 * Stand-in for the device's launcher API (jp.norvemex.internal.id), a part of the device firmware that
 * cannot be had here; it is not a rebuild of it. Only the members the app calls.
 */
package jp.norvemex.internal.id.model;

import java.util.ArrayList;
import java.util.List;

/** The launcher's home screen: its top-level items, in order, and the extras stored with it. */
public class Desktop {

    private final List<DesktopItem> desktopItems = new ArrayList<DesktopItem>();
    private byte[] extras;

    public void addDesktopItem(DesktopItem item) {
        desktopItems.add(item);
    }

    public List<DesktopItem> getDesktopItems() {
        return desktopItems;
    }

    public byte[] getExtras() {
        return extras;
    }

    public void setExtras(byte[] extras) {
        this.extras = extras;
    }
}
