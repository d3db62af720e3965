package jp.norvemex.mobileid.installer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import jp.norvemex.mobileid.installer.R;

/**
 * Static play-video row view. It holds the adapter reference but binds no item data.
 */
class PackDetailsListAdapter$PlayVideoView extends RelativeLayout {
    final PackDetailsListAdapter adapter;

    public PackDetailsListAdapter$PlayVideoView(PackDetailsListAdapter packDetailsListAdapter, Context context) {
        super(context);
        this.adapter = packDetailsListAdapter;
        LayoutInflater.from(context).inflate(R.layout.package_details_item_playvideo, this);
    }
}
