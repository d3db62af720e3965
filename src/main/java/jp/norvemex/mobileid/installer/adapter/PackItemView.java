/*
 * Holds one inflated pack row and keeps its title, note and three image views in fields, so the
 * adapter can fill a recycled row without looking the views up again.
 */
package jp.norvemex.mobileid.installer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.norvemex.mobileid.installer.R;

class PackItemView extends RelativeLayout {

	/**
	 * Stored at construction but not read by any code shown here.
	 */
	final ListableListAdapter adapter;
	TextView mTitle;
	TextView mNote;
	ImageView mIcon, mUpdateIcon, mPackFailInstallIcon;

	public PackItemView(final ListableListAdapter _adapter, final Context _context) {
		super(_context);
		
		adapter = _adapter;

		LayoutInflater.from(_context).inflate(R.layout.download_pack_item, this);

		mTitle = (TextView)findViewById(R.id.title);
		mNote = (TextView)findViewById(R.id.note);
		mIcon = (ImageView)findViewById(R.id.icon);
		mUpdateIcon = (ImageView)findViewById(R.id.update_icon);
		mPackFailInstallIcon = (ImageView)findViewById(R.id.fail_install);
	}
}
