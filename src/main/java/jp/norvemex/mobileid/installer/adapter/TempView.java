/*
 * Placeholder row that inflates a fixed layout and keeps the adapter reference; the adapter gives
 * it no item data.
 */
package jp.norvemex.mobileid.installer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import jp.norvemex.mobileid.installer.R;

class TempView extends RelativeLayout {

	final ListableListAdapter adapter;
	
	public TempView(final ListableListAdapter _adapter, final Context _context) {
		super(_context);
		
		adapter = _adapter;
		LayoutInflater.from(_context).inflate(R.layout.adapter_temp_view, this);
	}
}
