package jp.norvemex.mobileid.installer.launcher.model;

/**
 * Type of a DesktopItem. getType() is the value kept in the itemType column of the favorites
 * tables.
 */
public enum ItemType {

    APPLICATION(0),
    SHORTCUT(1),
    FOLDER(2),
    APPWIDGET(4),
    WIDGET_CLOCK(1000),
    WIDGET_SEARCH(1001),
    WIDGET_PHOTO_FRAME(1002),
    /** Cells a layout keeps free; never sent to the launcher. */
    RESTRICTED(-1);

    private final int type;

    ItemType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
