/*
 * A mutable record of one launcher item: its contents (type, intent, widget provider, icon, title)
 * and its placement (container, screen, cell, span). New items start with id and appWidgetId at
 * -1, container -100 and a 1x1 span. equals and hashCode compare only what the item shows: type,
 * launch target, widget provider and, for folders, the title. Two copies of one item therefore
 * match even when their ids or cells differ. Both string forms print the two byte arrays only as
 * lengths.
 */
package jp.norvemex.mobileid.installer.launcher.model;

import android.content.ComponentName;
import android.content.Intent;

import java.net.URISyntaxException;
import java.util.Objects;

/**
 * One item of the Desktop: an application, shortcut, folder or widget, with its place (container,
 * screen priority, cell and span). Container -100 is the desktop, -101 the hotseat.
 */
public class DesktopItem {

    /**
     * -1 until setAppWidgetId is called.
     */
    private long appWidgetId = -1;
    private ComponentName appWidgetProvider;
    private int cellX;
    private int cellY;
    private long container = -100;
    /**
     * Opaque bytes that this class never reads; the log strings show only their length.
     */
    private byte[] extras;
    private byte[] icon;
    private String iconPackage;
    private String iconResource;
    private IconType iconType;
    /**
     * -1 until setId is called; equals and hashCode never look at it.
     */
    private long id = -1;
    /**
     * Kept as an intent URI string; target() parses it again on every equals or hashCode call.
     */
    private String intent;
    private ItemType itemType;
    private int priority;
    private int screenPriority;
    private boolean shortcut;
    /**
     * Both spans start at 1, so an item whose span is never set fills one cell.
     */
    private int spanX = 1;
    private int spanY = 1;
    private String title;
    private String uri;

    public long getAppWidgetId() {
        return appWidgetId;
    }

    public void setAppWidgetId(long appWidgetId) {
        this.appWidgetId = appWidgetId;
    }

    public ComponentName getAppWidgetProvider() {
        return appWidgetProvider;
    }

    public void setAppWidgetProvider(ComponentName appWidgetProvider) {
        this.appWidgetProvider = appWidgetProvider;
    }

    public int getCellX() {
        return cellX;
    }

    public void setCellX(int cellX) {
        this.cellX = cellX;
    }

    public int getCellY() {
        return cellY;
    }

    public void setCellY(int cellY) {
        this.cellY = cellY;
    }

    /**
     * Returns the long field boxed as a Long, so the result is never null.
     */
    public Long getContainer() {
        return container;
    }

    public void setContainer(long container) {
        this.container = container;
    }

    public byte[] getExtras() {
        return extras;
    }

    public void setExtras(byte[] extras) {
        this.extras = extras;
    }

    public byte[] getIcon() {
        return icon;
    }

    public void setIcon(byte[] icon) {
        this.icon = icon;
    }

    public String getIconPackage() {
        return iconPackage;
    }

    public void setIconPackage(String iconPackage) {
        this.iconPackage = iconPackage;
    }

    public String getIconResource() {
        return iconResource;
    }

    public void setIconResource(String iconResource) {
        this.iconResource = iconResource;
    }

    public IconType getIconType() {
        return iconType;
    }

    public void setIconType(IconType iconType) {
        this.iconType = iconType;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getIntent() {
        return intent;
    }

    public void setIntent(String intent) {
        this.intent = intent;
    }

    public ItemType getItemType() {
        return itemType;
    }

    public void setItemType(ItemType itemType) {
        this.itemType = itemType;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getScreenPriority() {
        return screenPriority;
    }

    public void setScreenPriority(int screenPriority) {
        this.screenPriority = screenPriority;
    }

    public int getSpanX() {
        return spanX;
    }

    public void setSpanX(int spanX) {
        this.spanX = spanX;
    }

    public int getSpanY() {
        return spanY;
    }

    public void setSpanY(int spanY) {
        this.spanY = spanY;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** The itemType column value, -1 when no type is set. */
    public int getType() {
        // RESTRICTED also yields -1, so this value alone cannot tell a RESTRICTED item from one
        // with no type set.
        return itemType == null ? -1 : itemType.getType();
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public boolean isShortcut() {
        return shortcut;
    }

    public void setShortcut(boolean shortcut) {
        this.shortcut = shortcut;
    }

    /**
     * What the item launches: the component of its intent when it names one (so two intent strings
     * for the same activity match), else the intent string itself.
     */
    private String target() {
        // A null intent skips parsing and is returned as null, so two items without intents have
        // equal targets.
        if (intent != null) {
            try {
                // With flags 0 the string is read as an intent URI; for example, one naming
                // component com.a/.Main gives "com.a/.Main", whatever its extras or flags.
                ComponentName cn = Intent.parseUri(intent, 0).getComponent();
                if (cn != null) {
                    return cn.flattenToShortString();
                }
            } catch (URISyntaxException e) {
                // not an intent URI; compared as it is
            }
        }
        // Reached when the intent is null, cannot be parsed, or names no component.
        return intent;
    }

    /**
     * Items are equal when they show the same thing, wherever they are placed and whatever their
     * id: same type and target, same widget provider, and for folders the same title.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DesktopItem)) {
            return false;
        }
        DesktopItem other = (DesktopItem) o;
        // Enum values are compared with ==, and a null itemType only equals another null. A title
        // counts only when both items are FOLDER, so two APPLICATION items launching com.a/.Main
        // with different titles are equal.
        return itemType == other.itemType
                && Objects.equals(target(), other.target())
                && Objects.equals(appWidgetProvider, other.appWidgetProvider)
                && (itemType != ItemType.FOLDER || Objects.equals(title, other.title));
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, with the title replaced by null for
        // non-folders, so equal items always get equal hashes.
        return Objects.hash(itemType, target(), appWidgetProvider, itemType == ItemType.FOLDER ? title : null);
    }

    /** One-line summary for logs. */
    public String toStringLite() {
        // Leaves out the intent, the icon fields and the widget fields to keep log lines short.
        return "DesktopItem [id=" + id + ", itemType=" + itemType + ", title=" + title + ", container="
                + container + ", screenPriority=" + screenPriority + ", cell=" + cellX + "," + cellY
                + ", span=" + spanX + "x" + spanY + "]";
    }

    @Override
    public String toString() {
        // Lists every field; icon and extras appear as "N bytes" or "null", never as their
        // contents.
        return "DesktopItem [id=" + id + ", itemType=" + itemType + ", title=" + title + ", intent=" + intent
                + ", container=" + container + ", screenPriority=" + screenPriority + ", cellX=" + cellX
                + ", cellY=" + cellY + ", spanX=" + spanX + ", spanY=" + spanY + ", priority=" + priority
                + ", appWidgetId=" + appWidgetId + ", appWidgetProvider=" + appWidgetProvider
                + ", iconType=" + iconType + ", iconPackage=" + iconPackage + ", iconResource="
                + iconResource + ", icon=" + (icon == null ? "null" : icon.length + " bytes") + ", uri=" + uri
                + ", isShortcut=" + shortcut + ", extras=" + (extras == null ? "null" : extras.length + " bytes")
                + "]";
    }
}
