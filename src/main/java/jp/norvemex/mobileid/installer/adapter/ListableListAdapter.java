/*
 * Supplies the rows of a list built from a shared list of Listable items, drawing one of three row
 * kinds by the item's type: a folder with its icon, a service pack with status icons and a note,
 * or a placeholder. The constructor snapshots the installed packs and the active pack once, and
 * getView compares each pack row against that snapshot and against the packs content provider. The
 * add and remove methods change the same list object that was handed to the superclass. Each time
 * the placeholder row is drawn, the callback runs.
 */
package jp.norvemex.mobileid.installer.adapter;

import android.app.Activity;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.norvemex.mobileid.installer.ContentProvider;
import jp.norvemex.mobileid.installer.R;
import jp.norvemex.mobileid.installer.interfaces.DataServerFactory;
import jp.norvemex.mobileid.installer.interfaces.DataServerInterface;
import jp.norvemex.mobileid.installer.pack.model.Folder;
import jp.norvemex.mobileid.installer.pack.model.Listable;
import jp.norvemex.mobileid.installer.pack.model.PackInfo;
import jp.norvemex.mobileid.installer.pack.model.ServicePack;
import jp.norvemex.mobileid.installer.util.DownloadCPHelper;
import jp.norvemex.mobileid.logging.Logger;

public class ListableListAdapter extends ArrayAdapter<Listable> {
	private static Logger log = Logger.forClass(ListableListAdapter.class);
	
	private final ArrayList<Listable> mItems;
	private final Runnable mCallback;
	private final Activity activity;
	private final PackInfo mActivePackInfo;
	/**
	 * Keyed by psiId when it is non-empty and not "MTS" in any letter case, otherwise by id;
	 * filled only in the constructor, so later installs show only in a new adapter.
	 */
	Map<String, PackInfo> mInstalledPacks = new HashMap<String, PackInfo>();
	
	public ListableListAdapter(final Activity _activity, final ArrayList<Listable> _items, final Runnable _callback) {
		super(_activity, R.layout.adapter_item, _items);
		
		mCallback = _callback;
		mItems = _items;
		activity = _activity;
		
		// Read once; null skips the active-pack match in getView.
		mActivePackInfo = DownloadCPHelper.getActivePackInfo(activity);

		List<PackInfo> installedPacks = DownloadCPHelper.loadAllPackDetails(activity);

		for(PackInfo p : installedPacks){
			String id = p.id;
			// Example: psiId "mts" or "" keeps the key as id. A repeated key keeps the last pack
			// loaded.
			if(p.psiId != null && p.psiId.length() !=0 && !p.psiId.equalsIgnoreCase("MTS")){
				id = p.psiId;
			}
			mInstalledPacks.put(id, p);
		}
	}
	
	/**
	 * Does not notify the adapter; callers must refresh the list view themselves.
	 */
	public void addItems(final ArrayList<? extends Listable> _items){
		mItems.addAll(_items);
	}
	
	public int getAdapterSize(){
		return mItems.size();
	}
	
	public void removeAllItems() {
		mItems.clear();
	}
	
	public void removeLastItem() {
		// Throws if the list is empty.
		mItems.remove(mItems.size()-1);
	}
	
	@Override
	public int getItemViewType(final int position) {
		final Listable item = mItems.get(position);
		// Must return 0, 1 or 2 to fit getViewTypeCount; the same value picks the branch in
		// getView.
		return item.getType();
	}
		
	@Override
	public int getViewTypeCount() {
		return 3;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		final Listable item = mItems.get(position);
		
		final DataServerInterface service = DataServerFactory.getInstance(this.activity);
		
		switch (item.getType()) {
			case 0:
				ImageView iconView;
				
				if (convertView == null) {
					convertView = LayoutInflater.from(getContext()).inflate(R.layout.adapter_item, null);
					iconView = (ImageView)convertView.findViewById(R.id.icon);
				}
				else {
					iconView = (ImageView)convertView.findViewById(R.id.icon);
				}

				convertView.setTag(item);
				service.loadImgToView(iconView, ((Folder)item).getIconUrl(), R.drawable.img_folder);

				break;
			case 1:
				// The cast holds because recycled views are only passed back for rows of the same
				// view type.
				PackItemView currentView = (PackItemView)convertView;
				
				if (currentView == null) {
					currentView = new PackItemView(this, getContext());
				}

				ServicePack pack = (ServicePack)item;
				
				currentView.mIcon.setVisibility(View.VISIBLE);
				if (log.isVerboseEnabled()) {
					log.verbose("getView() url: " + pack.getIconUrl());
				}
				
				service.loadImgToView(currentView.mIcon, pack.getIconUrl(), R.drawable.img_defaulticon);
				
				
				Boolean updateAvailable = false;
				Boolean failInstall = false;

				Cursor cursor = null;
				try {
					cursor = getContext().getContentResolver().query(ContentProvider.URI_PACKS,
							new String[] {"updateAvailable","id","name","isFailInstall"}, "id=?",
							new String[] {pack.getId()}, "");
					// A null cursor makes this call throw into the catch, so both flags stay
					// false.
					if(cursor.moveToFirst()){
						int updateAvailableIndex = cursor.getColumnIndex("updateAvailable");
						
						failInstall = cursor.getInt(cursor.getColumnIndex("isFailInstall")) == 1 ? true : false;
						updateAvailable = cursor.getInt(updateAvailableIndex) == 1 ? true : false;
					}

					currentView.mUpdateIcon.setImageResource(R.drawable.icon_update);
					currentView.mUpdateIcon.setVisibility(updateAvailable ? View.VISIBLE : View.GONE);

					currentView.mPackFailInstallIcon.setImageResource(R.drawable.img_exclamation_mark);
					// The update icon wins: with update and failed-install both set, only the
					// update icon shows.
					currentView.mPackFailInstallIcon.setVisibility(updateAvailable ? View.GONE : (failInstall ? View.VISIBLE : View.GONE));
				} catch (Exception e) {
					// a failed lookup leaves the status icons untouched
				}finally {
					if (cursor != null) cursor.close();
				}
				
				currentView.setTag(pack);
				currentView.mTitle.setText(pack.getTitle());

				String campaignText = "";
				if (pack.getId() != null) {
					PackInfo pad = mInstalledPacks.get(pack.getId());
					// Here the active pack matches on psiId whenever it is non-empty, without the
					// "MTS" exception used for the installed map.
					if (mActivePackInfo != null
							&& pack.getId().equals(mActivePackInfo.psiId != null && mActivePackInfo.psiId.length() != 0 ? mActivePackInfo.psiId : mActivePackInfo.id)) {
						pad = mActivePackInfo;
					}
					if (pad != null) {
						campaignText = currentView.getContext().getString(R.string.pack_installed);
					}
					// A failed install replaces the "installed" note.
					if(failInstall) {
						campaignText = currentView.getContext().getString(R.string.pack_fail_install);
					}
				}
				currentView.mNote.setText(campaignText);
				// Hiding an empty note keeps a recycled row from showing the previous pack's text.
				if (campaignText.length() > 0)
					currentView.mNote.setVisibility(View.VISIBLE);
				else
					currentView.mNote.setVisibility(View.GONE);

				convertView = currentView;
				break;
				
			case 2:
				if (convertView == null) {
					convertView = new TempView(this, getContext());
				}

				if (mCallback != null) {
					// Runs on every bind of the placeholder row, not just once.
					mCallback.run();
				}
				
				break;
			default:
				convertView = null;
				break;
		}
		
		return convertView;
	}
}
