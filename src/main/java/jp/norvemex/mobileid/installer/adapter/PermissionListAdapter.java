/*
 * Lists permission rows, each showing a group label and a comma-joined list of its permission
 * labels, with the labels loaded through the PackageManager. Rows reuse recycled views through a
 * ViewHolder kept in the view tag. Any label that can't be loaded from resources falls back to the
 * non-localized label, or else to the raw name.
 */
package jp.norvemex.mobileid.installer.adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.NoSuchElementException;

import jp.norvemex.mobileid.installer.R;
import jp.norvemex.mobileid.installer.pack.model.PermissionRow;
import jp.norvemex.mobileid.installer.util.CustomTextView;
import jp.norvemex.mobileid.installer.util.Util;
import jp.norvemex.mobileid.logging.Logger;

public class PermissionListAdapter extends BaseAdapter{
    private final int displayType;
    /**
     * Replaced as a whole by resetContentList; getCount and getView read it on every call.
     */
    private ArrayList<PermissionRow> mContentList;

    private final LayoutInflater myInflater;
    private final Context context;
    private PackageManager mPm;
    
    private static Logger log = Logger.forClass(PermissionListAdapter.class) ;

	public PermissionListAdapter( Context context, ArrayList<PermissionRow> contentList ) {
		this.displayType = 0;    
		this.myInflater = LayoutInflater.from(context);
		this.context = context;
		
		mContentList = contentList;
		
		mPm = context.getPackageManager();
	}
	

	@Override
	public int getCount() {
		return mContentList.size();
	}

	@Override
	public Object getItem(int position) {	
		return mContentList.get( position );
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they are not stable across list changes.
		return position;
	}
	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    PermissionRow permissionRow;
		ViewHolder holder;
		
		// Only a fresh view gets a holder and custom fonts; a recycled view reads its holder back
		// from the tag.
		if (convertView == null) {
			convertView = myInflater.inflate(R.layout.fragment_home_item_permission_row, null);

			holder = new ViewHolder();
			holder.tvPermissionGroup = (TextView) convertView.findViewById(R.id.permission_group);
			holder.tvPermissionDesc = (TextView) convertView.findViewById(R.id.permission_desc);

			
			convertView.setTag(holder);
			
			//ADD CUSTOMIZE FONTS
			CustomTextView.applyFonts(convertView);
			
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		//PUT DATA TO EACH ROW
		permissionRow  =  mContentList.get(position);
		
		//GET ROW VALUE
		String permissionGroupText = "";
		String permissionDesc = "";
		
		//LABEL GROUP: WE SHOULD LOOK FOR NULL POINTER
		if (permissionRow.permissionGroupInfo ==null) {
			// Rows without group info show a fixed string resource.
			permissionGroupText = context.getString(R.string.apk_permission_no_group);
		} else {
			try{
				permissionGroupText = permissionRow.permissionGroupInfo.loadLabel(mPm).toString();  
			} catch (Resources.NotFoundException nfe){				
				// Fallback order: the non-localized label if present, otherwise the group's name.
				permissionGroupText = (permissionRow.permissionGroupInfo.nonLocalizedLabel == null) ? permissionRow.permissionGroupInfo.name : permissionRow.permissionGroupInfo.nonLocalizedLabel + "";
			}
		}
		
		//LABEL DESC: WE SHOULD BE FRIENDLY AND LOOK FOR "NULL" LOCALIZED LABELS
		int index = 0;
		// Order follows the map's values view. Example: labels A and B give "A, B"; an empty map
		// leaves the description empty.
		for (PermissionInfo info : permissionRow.permissionInfoMap.values()) {

			try {
				// The separator is appended before the label is loaded, so it stays in place even
				// when loading falls through to the fallback.
				if(index > 0) {
					permissionDesc+= ", ";
				}
					
				permissionDesc+= info.loadLabel(mPm);
			}
			catch ( Resources.NotFoundException nfe) {
				try {
					permissionDesc+= ( info.nonLocalizedLabel == null ) ? info.name : info.nonLocalizedLabel + "";
				}
				catch ( NoSuchElementException skip) {
					permissionDesc+= info.name;
				}
			}
			
			index+=1;

		} //end of for

		//CHANGING FONTS OF VALUES
		Util.setTypeface( holder.tvPermissionGroup, "fonts/Roboto-Regular.ttf" ) ;
		// Fonts are set on every bind, whether the view is recycled or new.
		Util.setTypeface( holder.tvPermissionDesc, "fonts/Roboto-Light.ttf" ) ;

		//PUTTING TEXT VALUES
		holder.tvPermissionGroup.setText(permissionGroupText );
		holder.tvPermissionDesc.setText(permissionDesc); 
		
		return convertView;
	}
	
	
	static class ViewHolder {
		
		TextView tvPermissionGroup;
		TextView tvPermissionDesc;
	
	}
	
	/**
	 * Only swaps the reference; the rows change once the list view next queries the adapter.
	 */
	public void resetContentList(ArrayList<PermissionRow> contentList) {
		mContentList = contentList;
	}

} //end of PermissionListAdapter
