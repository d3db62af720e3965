/*
 * Binds a list of image URLs to rows, each holding an image view and an error text view. The
 * actual loading and display, including reporting into the error text view, is handed to the
 * shared data server, and a null URL list counts as empty.
 */
package jp.norvemex.mobileid.installer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Vector;

import jp.norvemex.mobileid.installer.R;
import jp.norvemex.mobileid.installer.interfaces.DataServerFactory;

/**
 * 
 * The Screenshot list adapter
 * 
 */

public class ScreenshotListAdapter extends BaseAdapter {
    private final Vector<String> urlAry;
    
    private final Context context;
    
	public ScreenshotListAdapter( Context context, Vector<String> urlAry ) {
		this.context = context;
		this.urlAry = urlAry;
	}
	

	@Override
	public int getCount() {
		// A null list gives zero rows, so the list asks for no views and getView's unguarded get
		// is not reached.
		return urlAry != null ? urlAry.size() : 0;
	}

	@Override
	public Object getItem(int position) {	
		return urlAry != null ? urlAry.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final String url = urlAry.get(position) ;

		if (convertView == null) {
			// Recycled views are rebound as they are; loadImgToView receives the same views with
			// the new URL.
			convertView = LayoutInflater.from(context).inflate(R.layout.fragment_home_item_screenshot, null);
		}

		final ImageView imageView = (ImageView) convertView.findViewById(R.id.screenshot);
		
		final TextView textView = (TextView) convertView.findViewById(R.id.screenshotErrorText) ;
		
		DataServerFactory.getInstance(context).loadImgToView(imageView, url, textView);

		return convertView;
	}
	

} //end of ScreenshotListAdapter
