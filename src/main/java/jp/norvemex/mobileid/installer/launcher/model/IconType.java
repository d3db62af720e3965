package jp.norvemex.mobileid.installer.launcher.model;

/**
 * How the icon of a DesktopItem is given. getType() is the value kept in the iconType column.
 */
public enum IconType {

    RESOURCE(0),
    BITMAP(1);

    private final int type;

    IconType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
