package jp.norvemex.mobileid.installer.adapter;

/**
 * Clickable row. The adapter shows only mSecondaryTitle, and subclasses define the click.
 */
public abstract class PackDetailsListAdapter$ClickableTwoLiner extends PackDetailsListAdapter$ListItem {
    String mSecondaryTitle;
    String mTitle;

    public PackDetailsListAdapter$ClickableTwoLiner(String str, String str2) {
        this.mTitle = str;
        this.mSecondaryTitle = str2;
        this.mType = 2;
    }

    public abstract void clicked();
}
