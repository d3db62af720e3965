package jp.norvemex.mobileid.installer.adapter;

/**
 * Change-text row, type 7; its content goes into desc_change.
 */
public class PackDetailsListAdapter$ChangeItem extends PackDetailsListAdapter$ListItem {
    String mContent;

    public PackDetailsListAdapter$ChangeItem(String mContent) {
        this.mType = 7;
        this.mContent = mContent;
    }
}
