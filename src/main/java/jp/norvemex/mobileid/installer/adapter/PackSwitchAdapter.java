/*
 * Feeds a ViewPager with one card per pack, choosing a progress, install-error or deployed card
 * from each PackInfo's state, or a single empty card when the list has no packs. Views dropped by
 * the pager go into a soft-reference cache, which instantiateItem checks before inflating. The
 * host fragment supplies the activity used for inflation, the string resources, the click listener
 * and the status listener registration. setCurrentPack marks which pack gets the active underbar
 * on cards built afterwards.
 */
package jp.norvemex.mobileid.installer.adapter;

import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import jp.norvemex.mobileid.installer.MobileIdHomeFragment;
import jp.norvemex.mobileid.installer.R;
import jp.norvemex.mobileid.installer.interfaces.DataServerFactory;
import jp.norvemex.mobileid.installer.pack.model.PackInfo;
import jp.norvemex.mobileid.installer.util.Util;
import jp.norvemex.mobileid.logging.Logger;

/**
 * 
 * The Pack list adapter
 * 
 */

public class PackSwitchAdapter extends PagerAdapter {

	
	private static Logger log = Logger.forClass(PackSwitchAdapter.class) ;
	
	private volatile MobileIdHomeFragment mFragment ;
	/**
	 * Passed on to the status listener registration as well; getCount and instantiateItem read its
	 * size on every call, so a change shows once the pager rebuilds its pages.
	 */
	private volatile ArrayList<PackInfo> mPackList ;
	/**
	 * Logos keyed by pack id; a pack with no entry keeps whatever image the card layout or reused
	 * view already holds.
	 */
	private final Hashtable<String, Bitmap> mBitmapCache;
	private final SoftViewCache mViewCache;
	private PackInfo mCurrentPack;
	
	public PackSwitchAdapter( final MobileIdHomeFragment fragment, 
								final ArrayList<PackInfo> pakcs,
								final Hashtable<String, Bitmap> logos) {
		
		log.debug("PackSwitchAdapter() construct packs.size" + pakcs.size()) ;
		
		mFragment = fragment;
		mPackList = pakcs ;
		mBitmapCache = logos;
		mViewCache =  new SoftViewCache();
	}
	

	// Keeps destroyed views, keyed by view id, through soft references
	public class SoftViewCache {
		
		/**
		 * Each key maps to every view put under it, in insertion order; the references are soft,
		 * so the garbage collector may clear them under memory pressure.
		 */
		private final HashMap<Integer, ArrayList<SoftReference<View>>> multiMap = new HashMap<Integer,  ArrayList<SoftReference<View>>>();
		
		public SoftViewCache() {
		}
		
		/**
		 * Looks only at the first reference stored for the key and returns its view, or null when
		 * the key was never used or that view has been collected.
		 */
		public View get(final int type){
			View retView = null;
			if(!multiMap.containsKey(type)){
				retView = null;
			}
			else {
				ArrayList<SoftReference<View>> viewList = multiMap.get(type);
				SoftReference<View> sreg = viewList.get(0);
				if (sreg.get() != null)
					retView = sreg.get();
			}
			
			return retView;
		}
		
		/**
		 * Files the view under its own id, so a lookup finds it only with that same id value.
		 */
		public void put(View view) {
			SoftReference<View> sreg = new SoftReference<View>(view);
			int type = view.getId();
			
			if(multiMap.containsKey(type)){
				multiMap.get(type).add(sreg);
			} else {
				ArrayList<SoftReference<View>> newList = new ArrayList<SoftReference<View>>();
				newList.add(sreg);
				multiMap.put(type, newList);
			}
		}
	}

	

	// Destroy an item from its position.
	@Override 
	public void destroyItem(ViewGroup container, int position, Object object) {

		// The view is cached before the pager removes it, so a later instantiateItem can reuse it
		// instead of inflating a new one.
		mViewCache.put((View) object);
		((ViewPager) container).removeView((View)object); 
	}


	// Return the size of the packs
	@Override
	public int getCount() {
		//if there is no packs =0, just show EMPTY CARD.
		if (mPackList.size() != 0) {
			return mPackList.size();
		} else {
			// With no packs the pager still shows one page, the empty card built in
			// instantiateItem.
			return 1;
		}	
	}


	/**
	 * Builds and adds the page for position; the returned view also serves as the key object,
	 * which isViewFromObject compares by identity.
	 */
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View newView;
		
		//NO PACKS?
		if (mPackList.size() == 0) {
			//empty card
			newView =  mFragment.getActivity().getLayoutInflater().inflate(R.layout.fragment_home_switch_empty, null);
			container.addView(newView);

		} else {	
			PackInfo pack = mPackList.get(position) ;
			// The progress layout is tried first for every pack; a deployed pack may swap it out
			// below.
			newView = mViewCache.get(R.layout.fragment_home_switch_view);
			if (newView == null) {
				//deploying progress card
				 newView = mFragment.getActivity().getLayoutInflater().inflate(R.layout.fragment_home_switch_view, null);
			}

			if ( pack.notReady ) {

				final TextView progressView = (TextView)newView.findViewById(R.id.main_pack_progress_text) ;
				// The download percentage is formatted into an HTML string resource, then rendered
				// with Html.fromHtml.
				progressView.setText(Html.fromHtml(String.format(mFragment.getString(R.string.main_menu_pack_progress), pack.downloadPercent))) ;

				// Set the progress data tag to this modified Pack Info.
				progressView.setTag( DataServerFactory.getInstance(mFragment.getActivity()).registerStatusListener(mFragment.getActivity(), pack, mFragment, progressView, mPackList)) ;
				
				//changing a font roboto
				Util.setTypeface( progressView, "fonts/Roboto-Medium.ttf" ) ;

	      	 } else if ( pack.installIntent != null ) {
			   //install error card
			   final TextView errorView = (TextView)newView.findViewById(R.id.main_pack_progress_text) ;
			   // The error card keeps the progress layout and only replaces its text.
			   errorView.setText(Html.fromHtml(mFragment.getString( R.string.main_menu_pack_install_error ))) ;
			   //do not click
			   
			   //changing a font roboto
			   Util.setTypeface( errorView, "fonts/Roboto-Medium.ttf" ) ;

	        } else {
	        	
	        	//GETTING a logo ID
	        	final ImageView logoView = (ImageView) newView.findViewById(R.id.logo) ;
	        	
	        	// A progress view has no logo, so the deployed layout is taken from the cache or
	        	// inflated in its place.
	        	if( logoView == null ) {
					newView = mViewCache.get(R.layout.fragment_home_switch_deployed);
					if (newView == null) {
						//deployed card
						newView = mFragment.getActivity().getLayoutInflater().inflate(R.layout.fragment_home_switch_deployed, null);
					}
	        	}

	        	// Looked up again because newView may have been replaced just above.
	        	final ImageView finalLogoView = (ImageView) newView.findViewById(R.id.logo) ;	

				//GETTING a bitmap image to show
				final Bitmap bmp = mBitmapCache.get(pack.id);
				
				//CHECK WHICH CURRENT
				boolean isCurrent = false;
				if (mCurrentPack == null){
					isCurrent =false;
				} else {
					// Packs are matched by id, not by reference; with no current pack set, no card
					// shows the underbar.
					if (mCurrentPack.id.equals(pack.id)) isCurrent = true;
				}
				
				//PUTTING UNDERBAR
				if (isCurrent) {
					newView.findViewById(R.id.main_pack_view_card_active).setVisibility(View.VISIBLE);		
				} else {
					newView.findViewById(R.id.main_pack_view_card_active).setVisibility(View.GONE);
				}
				
				if(bmp != null){
	        		finalLogoView.setImageBitmap(bmp);
	        	}

				//changing a font roboto
				Util.setTypeface((TextView) newView.findViewById(R.id.main_pack_view_pack_name ), "fonts/Roboto-Medium.ttf" ) ;
	      		Util.setTypeface((TextView) newView.findViewById(R.id.main_pack_view_page_position ), "fonts/Roboto-Medium.ttf" ) ;
				
	        }
	      	
       	   //PUTTING A NAME
       	   final TextView name = (TextView) newView.findViewById(R.id.main_pack_view_pack_name ) ;
       	   name.setText(pack.name) ;

       	   //PUT A PACKS COUNT
       	   final TextView count = (TextView) newView.findViewById(R.id.main_pack_view_page_position ) ;
       	   // Example: position 0 in a list of 3 packs gives "1 of 3".
       	   count.setText( String.format("%d of %d", position+1, mPackList.size())) ;

			//PUTTING A LISTENER
			newView.setTag(pack);
			// The pack tag set just before lets the fragment's listener tell which pack was
			// tapped.
			newView.setOnClickListener( mFragment.getSwitchClickListener() ) ;
			container.addView(newView);
       	   
        } //end normal switch layout
		
		//returning object
		return newView;
   }


	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Identity works because instantiateItem returns the page view itself.
		return view == object ;
	}

	
	//SETTING CURRENT PACK 
	public void setCurrentPack (PackInfo currentPack) {
		// Affects only cards built afterwards; existing pages keep their underbar until they are
		// rebuilt.
		mCurrentPack = currentPack;
	}
	
	
}
