package jp.norvemex.mobileid.installer.adapter;

/**
 * Divider row, type 0. The adapter shows its title in upper case.
 */
public class PackDetailsListAdapter$DividerItem extends PackDetailsListAdapter$ListItem {
    String mTitle;

    public PackDetailsListAdapter$DividerItem(String mTitle) {
        this.mTitle = mTitle;
        this.mType = 0;
    }
}
