/*
 * Turns a caller-built list of item objects into the rows of a package-details list. Each item
 * carries an integer type that picks one of eight row layouts in getView. Rows show in the order
 * they were added with addElement. Only the clickable two-liner, play-video and screenshot rows
 * report as enabled. Row actions live on the item classes (clicked, play) or on per-image
 * listeners that open the screenshot viewer. The description row first loads at most 60 characters
 * of the pack description as styled HTML into a WebView. It then waits for the first non-zero
 * layout height, keeps it in lessWebHeight, and hands off to shrinkDescription, which adds a Show
 * more/Show less toggle.
 */
package jp.norvemex.mobileid.installer.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import jp.norvemex.mobileid.installer.R;
import jp.norvemex.mobileid.installer.ScreenshotViewer;
import jp.norvemex.mobileid.installer.pack.model.ServicePack;
import jp.norvemex.mobileid.installer.util.Util;
import jp.norvemex.mobileid.logging.Logger;
import android.widget.RelativeLayout;
import android.net.Uri;
import java.util.Vector;
import android.widget.Toast;

public class PackDetailsListAdapter extends BaseAdapter {
	static Logger		log						= Logger.forClass(PackDetailsListAdapter.class);

	/**
	 * Used to inflate layouts, read resources and display metrics, and start activities from the
	 * screenshot listeners.
	 */
	final Context		context;
	private final ServicePack servicePack;

	/**
	 * Base URL for every loadDataWithBaseURL call, so the relative font path in the generated CSS
	 * resolves against the app's assets folder.
	 */
	private final String ASSETS_PATH			= "file:///android_asset/";
	/**
	 * Already wrapped in single quotes so it can be pasted straight into the CSS url() and
	 * font-family values.
	 */
	private final String ROBOTO_LIGHT_PATH		= "'fonts/Roboto-Light.ttf'";
	private final String ROBOTO_LIGHT_NAME		= "'Roboto-Light'";
	
	public PackDetailsListAdapter(Context context, ServicePack servicePack) {
		this.context = context;
		this.servicePack = servicePack;
	}
	
	//
	// ArrayList implementation
	//
	int 				height 				= 26;
	/**
	 * Given in dp and used two ways: as the CSS body padding, and together with height for the
	 * collapsed-height figure in the description row, e.g. 4 * 2 + 26 = 34 dp.
	 */
	int 				padding 			= 4;
	/**
	 * List order is display order. getView, isEnabled and getItemViewType index this list
	 * directly, so a position outside 0..size-1 throws IndexOutOfBoundsException.
	 */
	ArrayList<PackDetailsListAdapter.ListItem>	mListItems			= new ArrayList<PackDetailsListAdapter.ListItem>();
	/**
	 * Holds the WebView of the most recently inflated description row; the layout listener and the
	 * Show more toggle both act on this field.
	 */
	WebView 			descrWebView;
	/**
	 * Collapsed description height in pixels, recorded once on the first non-zero layout; the
	 * toggle sets it back when collapsing.
	 */
	int 				lessWebHeight;
	
	/**
	 * Appends at the end. Nothing here notifies observers, so a list already on screen sees the
	 * change only after the caller calls notifyDataSetChanged.
	 */
	public void addElement(PackDetailsListAdapter.ListItem item) {
		mListItems.add(item);
	}

	/**
	 * Empties the list and, like addElement, notifies nobody.
	 */
	public void clearAll() {
		mListItems.clear();
	}

	//
	// ListAdapter implementation
	//
	@Override
	public int getCount() {
		return mListItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mListItems.get(position);
	}

	/**
	 * Typed form of getItem for callers that need the ListItem subclass.
	 */
	public PackDetailsListAdapter.ListItem getElement(int position) {
		return mListItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids shift when items are cleared and re-added.
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Must cover every type value 0 to 7, because getItemViewType returns mType unchanged and
		// ListView needs view types in the range 0 to count - 1.
		return 8;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// Divider, header, one-liner, change and description rows are not selectable; only these
		// three types take clicks.
		int type = mListItems.get(position).getType();

		return (type == PackDetailsListAdapter.ListItem.TYPE_CLICKABLE_TWOLINER || type == PackDetailsListAdapter.ListItem.TYPE_PLAY_VIDEO
				|| type == PackDetailsListAdapter.ListItem.TYPE_SCREENSHOTS);
	}

	@Override
	public int getItemViewType(int position) {
		// Because the type doubles as the view type, any convertView handed to getView was built
		// earlier for the same type, and that is why the casts below hold.
		return mListItems.get(position).getType();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Stays null only if an item's type matches none of the cases.
		View ret = null;

		PackDetailsListAdapter.ListItem item = mListItems.get(position);

		switch (item.getType()) {
			case PackDetailsListAdapter.ListItem.TYPE_DIVIDER: {
				// A null convertView means nothing can be recycled, so a new divider is built
				// below.
				PackDetailsListAdapter.DividerView divView = (PackDetailsListAdapter.DividerView) convertView;
				ret = divView;

				if (ret == null) {
					divView = new PackDetailsListAdapter.DividerView(context);
					ret = divView;
				}
				// The title is upper-cased on every bind, so a recycled divider always shows the
				// current item's title.
				divView.setTitle(((PackDetailsListAdapter.DividerItem) item).mTitle.toUpperCase());
			}
				break;
			
			case PackDetailsListAdapter.ListItem.TYPE_CONTENT_HEADER: {
				// Inflated fresh on every call; the header ignores convertView.
				TextView textView = (TextView) View.inflate(context, R.layout.package_details_list_item_content_header, null);
				textView.setText(((PackDetailsListAdapter.ContentHeader) item).mTitle);
				Util.setTypeface(textView, "fonts/Roboto-Regular.ttf");
				ret = textView;
			}
				break;
				
			case PackDetailsListAdapter.ListItem.TYPE_ONELINER: {
				PackDetailsListAdapter.TextItemView textItemView = (PackDetailsListAdapter.TextItemView) convertView;
				ret = textItemView;

				if (ret == null) {
					textItemView = new PackDetailsListAdapter.TextItemView(this, context);
					ret = textItemView;
				}
				PackDetailsListAdapter.OneLiner emailItem = (PackDetailsListAdapter.OneLiner) item;
				textItemView.mTitle.setText(emailItem.mTitle);

				// Set background
				textItemView.setBackgroundResource(getBackground());

			}
				break;
			
			case PackDetailsListAdapter.ListItem.TYPE_CHANGE: {
				ret = convertView;
				if (ret == null) {
					LayoutInflater inflater = LayoutInflater.from(context);
					ret = inflater.inflate(R.layout.package_details_item_change, null);
				}
				// Finds desc_change inside the newly inflated or recycled layout and sets this
				// item's text on it.
				TextView textView = (TextView) ret.findViewById(R.id.desc_change);
				textView.setText(((PackDetailsListAdapter.ChangeItem) item).mContent);
				ret = textView;
			}
				break;
			
			case PackDetailsListAdapter.ListItem.TYPE_CLICKABLE_TWOLINER: {
				PackDetailsListAdapter.TextItemView textItemView = (PackDetailsListAdapter.TextItemView) convertView;
				ret = textItemView;

				if (ret == null) {
					textItemView = new PackDetailsListAdapter.TextItemView(this, context);
					ret = textItemView;
				}
				PackDetailsListAdapter.ClickableTwoLiner emailItem = (PackDetailsListAdapter.ClickableTwoLiner) item;
				// Only the secondary title is shown; the primary mTitle of a two-liner is not
				// displayed in this row.
				textItemView.mTitle.setText(emailItem.mSecondaryTitle);

				// Set background
				textItemView.setBackgroundResource(getBackground());

			}
				break;

			case PackDetailsListAdapter.ListItem.TYPE_PLAY_VIDEO: {
				PackDetailsListAdapter.PlayVideoView playVideo = (PackDetailsListAdapter.PlayVideoView) convertView;
				ret = playVideo;

				// No item data is bound to this row, so a recycled view is returned unchanged.
				if (ret == null)
					ret = new PackDetailsListAdapter.PlayVideoView(this, context);

			}
				break;

			case PackDetailsListAdapter.ListItem.TYPE_SCREENSHOTS:			
				{
					log.debug("getView() pos:" + position + " TYPE_SCREENSHOTS");
					final PackDetailsListAdapter.ScreenshotsItem screenshotsItem = (PackDetailsListAdapter.ScreenshotsItem) item;
					LinearLayout linearLayout;
	
					ret = convertView;
					// The image strip is built only when there is no convertView; a recycled
					// screenshot row keeps the images and listeners it was first built with.
					if (ret == null) {
						log.debug("getView() pos:" + position + " TYPE_SCREENSHOTS no convertView");
	
						LayoutInflater inflater = LayoutInflater.from(context);
						ret = inflater.inflate(R.layout.package_details_item_screenshots, null);
						linearLayout = (LinearLayout) ret.findViewById(R.id.screenshots_layout);
						// Clears any children the layout file declares before adding one view per
						// screenshot URL.
						linearLayout.removeAllViews();
	
						ScreenshotListAdapter adapter = new ScreenshotListAdapter(context, screenshotsItem.getUrlAry());
						for (int index = 0; index < adapter.getCount(); index++) {
							// The anonymous listener needs a final copy of the loop index to know
							// which image was tapped.
							final int pos = index;
							View view = adapter.getView(index, null, null);
							ImageView imageView = (ImageView) view.findViewById(R.id.screenshot_image);
							imageView.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									log.debug("onClick() pos:" + pos);
									log.debug("onClick() getUrlAry:" + screenshotsItem.getUrlAry());
	
									Intent intent = new Intent(context, ScreenshotViewer.class);
									// The viewer gets the full URL vector plus the tapped index,
									// e.g. tapping the third image sends INDX 2.
									intent.putExtra("URLS", screenshotsItem.getUrlAry());
									intent.putExtra("INDX", pos);
									log.dumpIntent("CallStartActivity", intent);
									context.startActivity(intent);
	
								}
							});
	
							linearLayout.addView(view);
						}
					} else {
						log.debug("getView() pos:" + position + " TYPE_SCREENSHOTS convertView");
					}
				}
				break;

			case PackDetailsListAdapter.ListItem.TYPE_WEBVIEW: {	
				// Example: padding 4 and height 26 give 34 dp; with ydpi 320, dpToPx returns
				// round(34 * 2) = 68 px.
				int shrinkContentHeightPx = dpToPx(padding * 2 + height);
				// This row always renders the adapter's ServicePack description rather than any
				// WebViewItem content; a null description throws at length() below.
				final String packDescription = getPackDescription(servicePack);
				log.debug("WEB VIEW");
				LinearLayout linearLayout = null;

				if (convertView == null) {

					LayoutInflater inflater = LayoutInflater.from(context);
					linearLayout = (LinearLayout) inflater.inflate(R.layout.package_details_item_webview, null);
					descrWebView = (WebView) linearLayout.findViewById(R.id.styleable_webview);
					descrWebView.getSettings().setDefaultFontSize(14);
					descrWebView.setVerticalScrollBarEnabled(false);

		            // Same 60-character rule as shrinkDescription: a 150-character description is
		            // cut to characters 0 to 59, while a 40-character one is used whole.
		            String descrptHTML = packDescription.length() > 60 ? packDescription.substring(0,  60) : packDescription;
		    		// Passes -1 as the height (through getFullPackDescrptHTML), so no fixed div
		    		// height is applied and the preview's natural height is what the listener
		    		// records.
		    		String code = getFullPackDescrptHTML(descrptHTML,ROBOTO_LIGHT_NAME,ROBOTO_LIGHT_PATH,getCSSColorValue(R.color.light_blue),padding);
		    		descrWebView.loadDataWithBaseURL(ASSETS_PATH,code,"text/html","utf-8",null);
					
		    		TextView title = (TextView) linearLayout.findViewById(R.id.desc_text);
		    		TextView version = (TextView) linearLayout.findViewById(R.id.desc_version);
		    		// A pack with a null version shows "Version ???".
		    		version.setText(getPackDescriptionVersion(servicePack));

					Util.setTypeface(title, "fonts/Roboto-Regular.ttf");
					Util.setTypeface(version, "fonts/Roboto-Light.ttf");
					
					log.info("WEB VIEW - layout listener");
					
					// Final copies so the anonymous layout listener below can capture them.
					final TextView titleView = title;
					final int shrinkHeightPx = shrinkContentHeightPx;
					
					// Wait for the first layout to know the collapsed height of the description
					descrWebView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
						@Override
						public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
							descrWebView.getWidth();
							int height = descrWebView.getHeight();	
							// Layout can fire before content is measured; zero heights are ignored
							// until a real size arrives.
							if (height > 0) {
								lessWebHeight = height;
								// Removing the listener means the height is recorded once per
								// WebView, so later layouts, such as after expanding, never
								// overwrite lessWebHeight.
								descrWebView.removeOnLayoutChangeListener(this);
								// This call the view only this height
								shrinkDescription(height, shrinkHeightPx, titleView, descrWebView, packDescription);
								// This call the view not to expand the webViewContent
								LinearLayout.LayoutParams tParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
								descrWebView.setLayoutParams(tParams);
							}
						}		
					});
				} else {
					// A recycled description row is reused as-is; its WebView and toggle state
					// carry over.
					linearLayout = (LinearLayout) convertView;
				}

				ret = linearLayout;
			}
				break;
		}
		return ret;
	}

	/**
	 * All text rows share one selector drawable for their pressed and normal backgrounds.
	 */
	private int getBackground() {
		return R.drawable.detail_item_selector;
	}

	public int dpToPx(int dp) {
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
	    // Scales by the physical vertical dpi over 160 (DENSITY_DEFAULT), not by the density
	    // bucket. Example: 34 dp at ydpi 320 gives 68, and at ydpi 240 gives round(51.0) = 51.
	    int px = Math.round(dp * (displayMetrics.ydpi / DisplayMetrics.DENSITY_DEFAULT));       
	    return px;
	}
	
	/**
	 * Returns the description unchanged; callers in this file call length() on it right away.
	 */
	public static String getPackDescription(ServicePack pack) {
		String str = pack.getDescription();
		return str;
	}
	
	/**
	 * Builds the description, two HTML line breaks, then "Version x", using "???" when the version
	 * is null.
	 */
	public static String getPackDescriptionConvertView(ServicePack pack) {
		String version = pack.getVersion();
		if (version == null) {
			version = "???";
		}	
		String str = pack.getDescription() + "<br><br>" + "Version " +  version;
		return str;
	}
	
	/**
	 * Version label with the same "???" fallback, e.g. version null gives "Version ???".
	 */
	public static String getPackDescriptionVersion(ServicePack pack) {
		String version = pack.getVersion();
		if (version == null) {
			version = "???";
		}
		return "Version " + version;
	}
	
	/**
	 * Passes a real height to setWebViewCSS, so the div gets a fixed pixel height and hides
	 * overflow.
	 */
	private String getShrinkPackDescrptHTML(String description, String font_name, String file_path, String color, int height, int padding){
		return "<html>"+setWebViewCSS(font_name, file_path, color, height, padding)+"<body>"+"<div>"+description+"</div>"+
				"</body></html>";
	}
	
    /**
     * The height argument -1 is the sentinel setWebViewCSS uses to leave out the height rule, so
     * the div grows with its text.
     */
    final String getFullPackDescrptHTML(String description, String font_name, String file_path, String color, int padding){
		return "<html>"+setWebViewCSS(font_name, file_path, color, -1, padding)+"<body>"+"<div>"+description+"</div>"+
				"</body></html>";
	}
    
    private String setWebViewCSS(String font_name, String file_path, String color, int height, int padding) {
        String heightString = "";
        // Height is given in dp and converted here, e.g. 34 dp at ydpi 320 becomes
        // "div{height:68px;overflow:hidden;}".
        if(height!=-1){
            heightString = "div{height:"+dpToPx(height)+"px;overflow:hidden;}";
        }else{
            heightString = "";
        }
        // Declares the font from the asset-relative path under the given name, then applies it,
        // the text color and the dp-converted padding to the body.
        String str = "<head><style type=\"text/css\">" +            
        "@font-face {" +            
        "font-family: "+font_name+";"+            
        "src: url("+file_path+")"+            
        "}" +            
        "body {" +            
        "font-family: "+font_name+";"+            
        "color:"+color+";"+            
        "margin:0;" +
        "padding:"+dpToPx(padding)+"}" +            
        heightString+            
        ";</style></head>";
        
        return str;
    }
    
    final String getCSSColorValue(int colorID){
        // Alpha is dropped. Example: 0xFF3399CC becomes "rgb(51,153,204)", in red, green, blue
        // order even though the locals are read red, blue, green.
        int color = context.getResources().getColor(colorID);
        String red = String.valueOf(Color.red(color));
        String blue = String.valueOf(Color.blue(color));
        String green = String.valueOf(Color.green(color));
        String rgb = "rgb(";
        rgb += red + "," + green + "," + blue + ")";
        return rgb;
    }
    
    /**
     * Loads the 60-character preview and, for descriptions over 60 characters, wires a toggle that
     * swaps between the preview and the full text.
     */
    final void shrinkDescription(int height, int padding, final TextView title, WebView content, final String description){
		final String showLess = "Show less";
		final String showMore = "Show more";

        String descrptHTML = "";
		// Uses the same 60-character cut as the first load in getView, so the collapsed preview
		// matches what was shown before the toggle existed.
		descrptHTML =  description.length() > 60 ? description.substring(0,  60) : description;
       
        final String textColor = getCSSColorValue(R.color.light_blue);
        final String code = getFullPackDescrptHTML(descrptHTML,ROBOTO_LIGHT_NAME,ROBOTO_LIGHT_PATH, textColor,  this.padding);

        // Only longer descriptions get a "Show more" / "Show less" toggle
        if (description.length() > 60) {
			title.setText(showMore);
			title.setVisibility(View.VISIBLE);
			descrWebView.loadDataWithBaseURL(ASSETS_PATH,code,"text/html","utf-8",null);
			title.setOnClickListener(new View.OnClickListener() {
				// Belongs to this one listener and starts true, which means the preview is
				// showing; each click flips it.
				boolean shrinkFlag = true;
		        @Override
		        public void onClick(View view) {
		        	if (!shrinkFlag) {
		        		String shrinkDescrpt =  description.length() > 60 ? description.substring(0,  60) : description;
		        		String shrink_code = getFullPackDescrptHTML(shrinkDescrpt, ROBOTO_LIGHT_NAME, ROBOTO_LIGHT_PATH, getCSSColorValue(R.color.light_blue), PackDetailsListAdapter.this.padding);
		        		// Collapsing restores the height recorded at first layout, e.g. 120 px, so
		        		// the view shrinks back instead of keeping the expanded height.
		        		LinearLayout.LayoutParams tParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, lessWebHeight);
		        		descrWebView.setLayoutParams(tParams);
			        	descrWebView.loadDataWithBaseURL(ASSETS_PATH,shrink_code,"text/html","utf-8",null);
			        	title.setText(showMore);			        		        	
		        		shrinkFlag = true;
		        	} else {
		        		String full_code = getFullPackDescrptHTML(description, ROBOTO_LIGHT_NAME, ROBOTO_LIGHT_PATH, getCSSColorValue(R.color.light_blue), PackDetailsListAdapter.this.padding);
		        		descrWebView.loadDataWithBaseURL(ASSETS_PATH,full_code,"text/html","utf-8",null);
		        		// Wrap-content lets the WebView grow to fit the full description.
		        		LinearLayout.LayoutParams tParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		    			descrWebView.setLayoutParams(tParams);
			        	shrinkFlag = false;
			        	title.setText(showLess);			        		        		
		        	}
		        }
		    });

		} else {
			// Descriptions of 60 characters or fewer are already shown in full, so the toggle
			// label is hidden.
			title.setVisibility(View.GONE);
		}
	}

	/**
	 * Row holding plain change text, type 7.
	 */
	public static class ChangeItem extends PackDetailsListAdapter.ListItem {
		String mContent;

		public ChangeItem(String mContent) {
			this.mType = 7;
			this.mContent = mContent;
		}
	}

	/**
	 * Base for rows with a primary and secondary title plus a subclass-defined click action, type
	 * 2.
	 */
	public abstract static class ClickableTwoLiner extends PackDetailsListAdapter.ListItem {
		String mSecondaryTitle;
		String mTitle;

		public ClickableTwoLiner(String str, String str2) {
			this.mTitle = str;
			this.mSecondaryTitle = str2;
			this.mType = 2;
		}

		/**
		 * The row's action; both subclasses here start an activity through their stored Context.
		 */
		public abstract void clicked();
	}

	public static class ContentHeader extends PackDetailsListAdapter.ListItem {
		String mTitle;

		public ContentHeader(String mTitle) {
			this.mTitle = mTitle;
			this.mType = 6;
		}
	}

	public static class DividerItem extends PackDetailsListAdapter.ListItem {
		String mTitle;

		public DividerItem(String mTitle) {
			this.mTitle = mTitle;
			this.mType = 0;
		}
	}

	/**
	 * Divider row; its layout is inflated once per instance and then reused through setTitle.
	 */
	static class DividerView extends RelativeLayout {
		TextView	mTitle;

		public DividerView(Context ctx) {
			super(ctx);
			View.inflate(ctx, R.layout.package_details_list_item_divider, this);
			mTitle = (TextView) findViewById(R.id.packageName);

			Util.setTypeface(mTitle, "fonts/Roboto-Regular.ttf");
		}

		public void setTitle(CharSequence title) {
			mTitle.setText(title);
		}
	}

	/**
	 * Two-liner whose action opens an email chooser addressed to mEmail with mSubject.
	 */
	public static class EmailItem extends PackDetailsListAdapter.ClickableTwoLiner {
		String	mEmail;
		String mSubject;
		Context mContext;

		public EmailItem(Context ctx, String str, String str2, String email, String subject) {
			super(str, str2);
			this.mEmail = email;
			this.mSubject = subject;
			this.mContext = ctx;
		}

		@Override
		public void clicked() {
			// Check if the email address is valid
			if (this.mEmail.trim().length() > 0) {

				// The mailto URI already targets the address; EXTRA_EMAIL is supplied as a single
				// String alongside it.
				final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + this.mEmail));
				intent.putExtra(Intent.EXTRA_EMAIL, this.mEmail);
				intent.putExtra(Intent.EXTRA_SUBJECT, this.mSubject);

				// The chooser lets the user pick a mail app, titled by the str_send_email string.
				// An email that is empty or only spaces does nothing.
				Intent chooser = Intent.createChooser(intent, this.mContext.getString(R.string.str_send_email));

				PackDetailsListAdapter.log.dumpIntent("CallStartActivity", chooser);
				this.mContext.startActivity(chooser);
			}
		}
	}

	/**
	 * Base of all rows. Each subclass constructor sets mType to one of these constants, which must
	 * stay within 0 to 7 to match getViewTypeCount.
	 */
	public abstract static class ListItem {
		static final int TYPE_CHANGE = 7;
		static final int TYPE_CONTENT_HEADER = 6;
		static final int TYPE_DIVIDER = 0;
		public static final int TYPE_PLAY_VIDEO = 3; 
		public static final int TYPE_CLICKABLE_TWOLINER = 2;
		static final int TYPE_ONELINER = 5;
		static final int TYPE_SCREENSHOTS = 4;
		static final int TYPE_WEBVIEW = 1;
		int mType;

		public int getType() {
			return this.mType;
		}
	}

	public static class OneLiner extends PackDetailsListAdapter.ListItem {
		String mTitle;

		public OneLiner(String mTitle) {
			this.mTitle = mTitle;
			this.mType = 5;
		}
	}

	/**
	 * Row whose play action hands mUrl to any app that handles video.
	 */
	public static class PlayVideoItem extends PackDetailsListAdapter.ListItem {
		Context	mContext;
		String	mUrl;

		public PlayVideoItem(Context ctx, String url) {
			this.mUrl = url;
			this.mContext = ctx;
			this.mType = 3;
		}

		public void play() {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse(this.mUrl), "video/*");

			PackDetailsListAdapter.log.dumpIntent("CallStartActivity", intent);
			this.mContext.startActivity(intent);
		}
	}

	static class PlayVideoView extends RelativeLayout {
		final PackDetailsListAdapter adapter;

		public PlayVideoView(PackDetailsListAdapter packDetailsListAdapter, Context context) {
			super(context);
			this.adapter = packDetailsListAdapter;
			LayoutInflater.from(context).inflate(R.layout.package_details_item_playvideo, this);
		}
	}

	/**
	 * Row listing screenshot URLs; getView builds one image per URL and opens ScreenshotViewer on
	 * tap.
	 */
	public static class ScreenshotsItem extends PackDetailsListAdapter.ListItem {
		Context	mContext;

		public ScreenshotsItem(Context ctx) {
			this.mType = 4;
			this.mContext = ctx;
		}

		/**
		 * URLs of all the screenshots.
		 */
		private final Vector<String>	urlAry	= new Vector<String>();

		public void addScreenshotUrl(String str) {
			// Null URLs are dropped, so the vector sent to the viewer never contains null.
			if (str != null) {
				this.urlAry.add(str);
			}
		}

		/**
		 * Returns the field itself, so URLs added later appear in the same vector already passed
		 * to the adapter.
		 */
		public Vector<String> getUrlAry() {
			return this.urlAry;
		}

	}

	/**
	 * Shared row view for one-liners and clickable two-liners; only the l2_title text is set per
	 * bind.
	 */
	static class TextItemView extends RelativeLayout {
		final PackDetailsListAdapter adapter;
		TextView mTitle;

		public TextItemView(PackDetailsListAdapter packDetailsListAdapter, Context context) {
			super(context);
			this.adapter = packDetailsListAdapter;
			LayoutInflater.from(context).inflate(R.layout.package_details_list_item_clickable, this);
			this.mTitle = (TextView) findViewById(R.id.l2_title);

			Util.setTypeface(this.mTitle, "fonts/Roboto-Light.ttf");
		}
	}

	/**
	 * Two-liner whose action opens mUrl in a browser.
	 */
	public static class WebSiteItem extends PackDetailsListAdapter.ClickableTwoLiner {
		Context	mContext;
		String	mUrl;

		public WebSiteItem(Context ctx, String str, String str2, String url) {
			super(str, str2);
			this.mUrl = url;
			this.mContext = ctx;
		}

		@Override
		public void clicked() {
			// Check if the url is valid
			if (this.mUrl.trim().length() > 0) {
				final Intent intent = new Intent(Intent.ACTION_VIEW);

				try {

					if (this.mUrl.startsWith("http://") || this.mUrl.startsWith("https://")) {
						intent.setData(Uri.parse(this.mUrl));
					} else {
						intent.setData(Uri.parse("http://" + this.mUrl));
					}

					PackDetailsListAdapter.log.dumpIntent("CallStartActivity", intent);
					this.mContext.startActivity(intent);

				} catch (Exception e) {
					// url does not have correct prefix
					PackDetailsListAdapter.log.warnWithThrowable("clicked() - ensure website is prefixed by http://; WEBSITE = " + this.mUrl, e);
					Toast.makeText(this.mContext, R.string.website_error, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Row type 1; getView fills it from the adapter's ServicePack description.
	 */
	public static class WebViewItem extends PackDetailsListAdapter.ListItem {
		String mContent;

		public WebViewItem(String mContent) {
			this.mType = 1;
			this.mContent = mContent;
		}
	}
}
