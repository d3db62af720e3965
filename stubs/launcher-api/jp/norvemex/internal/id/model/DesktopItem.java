/*
 * Stand-in for the device's launcher API (jp.norvemex.internal.id), a part of the device firmware that
 * cannot be had here; it is not a rebuild of it. Only the members the app calls.
 */
package jp.norvemex.internal.id.model;

import android.content.ComponentName;

/**
 * One item of the home screen. The icon type starts as RESOURCE, as a launcher row's icon type (0) does,
 * so an item read back always has one.
 */
public class DesktopItem {

    private int appWidgetId;
    private ComponentName appWidgetProvider;
    private int cellX;
    private int cellY;
    private long container;
    private byte[] extras;
    private byte[] icon;
    private String iconPackage;
    private String iconResource;
    private IconType iconType = IconType.RESOURCE;
    private long id;
    private String intent;
    private ItemType itemType;
    private int screenPriority;
    private boolean shortcut;
    private int spanX;
    private int spanY;
    private String title;
    private String uri;

    public int getAppWidgetId() {
        return appWidgetId;
    }

    public void setAppWidgetId(int appWidgetId) {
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

    public long getContainer() {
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

    public int getScreenPriority() {
        return screenPriority;
    }

    public void setScreenPriority(int screenPriority) {
        this.screenPriority = screenPriority;
    }

    public boolean isShortcut() {
        return shortcut;
    }

    public void setShortcut(boolean shortcut) {
        this.shortcut = shortcut;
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

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }
}
