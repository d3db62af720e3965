package jp.norvemex.mobileid.installer.adapter;

/**
 * Type values double as adapter view types and must stay within 0 to 7, the adapter's view type
 * count.
 */
public abstract class PackDetailsListAdapter$ListItem {
    static final int TYPE_CHANGE = 7;
    static final int TYPE_CONTENT_HEADER = 6;
    static final int TYPE_DIVIDER = 0;
    public static final int TYPE_PLAY_VIDEO = 3; 
    public static final int TYPE_CLICKABLE_TWOLINER = 2;
    static final int TYPE_ONELINER = 5;
    static final int TYPE_SCREENSHOTS = 4;
    static final int TYPE_WEBVIEW = 1;
    int mType;

    public int getType() {
        return this.mType;
    }
}
