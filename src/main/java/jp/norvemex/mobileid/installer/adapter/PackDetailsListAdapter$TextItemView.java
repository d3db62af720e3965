package jp.norvemex.mobileid.installer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.norvemex.mobileid.installer.R;
import jp.norvemex.mobileid.installer.util.Util;

/**
 * Row view shared by one-liner and clickable two-liner items; the text goes into l2_title in
 * Roboto Light.
 */
class PackDetailsListAdapter$TextItemView extends RelativeLayout {
    final PackDetailsListAdapter adapter;
    TextView mTitle;

    public PackDetailsListAdapter$TextItemView(PackDetailsListAdapter packDetailsListAdapter, Context context) {
        super(context);
        this.adapter = packDetailsListAdapter;
        LayoutInflater.from(context).inflate(R.layout.package_details_list_item_clickable, this);
        this.mTitle = (TextView) findViewById(R.id.l2_title);
        
        Util.setTypeface(this.mTitle, "fonts/Roboto-Light.ttf");
    }
}
