package jp.norvemex.mobileid.installer.adapter;

/**
 * Header row, type 6; its title is set on a freshly inflated TextView.
 */
public class PackDetailsListAdapter$ContentHeader extends PackDetailsListAdapter$ListItem {
    String mTitle;

    public PackDetailsListAdapter$ContentHeader(String mTitle) {
        this.mTitle = mTitle;
        this.mType = 6;
    }
}
