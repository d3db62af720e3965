package jp.norvemex.mobileid.installer.adapter;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.norvemex.mobileid.installer.R;
import jp.norvemex.mobileid.installer.util.Util;

/**
 * Divider row view. The layout is inflated into this RelativeLayout so it becomes the root, and
 * the title uses Roboto Regular.
 */
class PackDetailsListAdapter$DividerView extends RelativeLayout {
	TextView	mTitle;

	public PackDetailsListAdapter$DividerView(Context ctx) {
		super(ctx);
		View.inflate(ctx, R.layout.package_details_list_item_divider, this);
		mTitle = (TextView) findViewById(R.id.packageName);
		
        Util.setTypeface(mTitle, "fonts/Roboto-Regular.ttf");
	}

	public void setTitle(CharSequence title) {
		mTitle.setText(title);
	}
}
