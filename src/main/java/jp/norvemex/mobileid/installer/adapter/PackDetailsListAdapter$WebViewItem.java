package jp.norvemex.mobileid.installer.adapter;

/**
 * Description row, type 1. The adapter reads the pack description instead of mContent.
 */
public class PackDetailsListAdapter$WebViewItem extends PackDetailsListAdapter$ListItem {
    String mContent;

    public PackDetailsListAdapter$WebViewItem(String mContent) {
        this.mType = 1;
        this.mContent = mContent;
    }
}
