package jp.norvemex.mobileid.installer.adapter;

/**
 * Single-line text row, type 5.
 */
public class PackDetailsListAdapter$OneLiner extends PackDetailsListAdapter$ListItem {
    String mTitle;

    public PackDetailsListAdapter$OneLiner(String mTitle) {
        this.mTitle = mTitle;
        this.mType = 5;
    }
}
