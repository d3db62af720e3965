/*
 * Shows the details screen for one pack carried in the launching intent: it fills a list and a web
 * view with the pack's description, screenshots, video and support contacts, and sets one action
 * button to get, update, reinstall, cancel or install depending on stored download and install
 * state. onCreate may hand off to EnterpriseActivity when the UI is locked; otherwise it reads the
 * pack and action, and onResume rebuilds the views and button every time the screen returns. While
 * a download runs, a DownloadCallbacksListener registered with MtsDownloadCallbackManager drives
 * the progress bar and switches the button when the batch ends, and onStop unregisters it. The
 * pack, action and progress survive recreation through saved state, and a Messenger handler lets
 * the error dialog close the screen.
 */
package jp.norvemex.mobileid.installer.mts;

import android.app.ActionBar;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import jp.norvemex.mobileid.http.support.ErrorDetail;
import jp.norvemex.mobileid.http.support.HttpError;
import jp.norvemex.mobileid.installer.ChameleonActivity;
import jp.norvemex.mobileid.installer.EnterpriseActivity;
import jp.norvemex.mobileid.installer.R;
import jp.norvemex.mobileid.installer.adapter.PackDetailsListAdapter;
import jp.norvemex.mobileid.installer.adapter.PackDetailsListAdapter.ClickableTwoLiner;
import jp.norvemex.mobileid.installer.adapter.PackDetailsListAdapter.ContentHeader;
import jp.norvemex.mobileid.installer.adapter.PackDetailsListAdapter.DividerItem;
import jp.norvemex.mobileid.installer.adapter.PackDetailsListAdapter.EmailItem;
import jp.norvemex.mobileid.installer.adapter.PackDetailsListAdapter.ListItem;
import jp.norvemex.mobileid.installer.adapter.PackDetailsListAdapter.OneLiner;
import jp.norvemex.mobileid.installer.adapter.PackDetailsListAdapter.PlayVideoItem;
import jp.norvemex.mobileid.installer.adapter.PackDetailsListAdapter.ScreenshotsItem;
import jp.norvemex.mobileid.installer.adapter.PackDetailsListAdapter.WebSiteItem;
import jp.norvemex.mobileid.installer.adapter.PackDetailsListAdapter.WebViewItem;
import jp.norvemex.mobileid.installer.interfaces.DataServerFactory;
import jp.norvemex.mobileid.installer.pack.model.MtsPackListGson.PackMts.Content;
import jp.norvemex.mobileid.installer.pack.model.PackInfo;
import jp.norvemex.mobileid.installer.pack.model.ServicePack;
import jp.norvemex.mobileid.installer.pack.model.ServicePackMts;
import jp.norvemex.mobileid.installer.service.DownloadServicebySDK;
import jp.norvemex.mobileid.installer.util.CustomTextView;
import jp.norvemex.mobileid.installer.util.DownloadCPHelper;
import jp.norvemex.mobileid.installer.util.PackCPHelper;
import jp.norvemex.mobileid.installer.util.Preferences;
import jp.norvemex.mobileid.installer.util.Util;
import jp.norvemex.mobileid.installer.widget.AlertDialogFragment;
import jp.norvemex.mobileid.installer.widget.AlertDialogFragment.IAlertDialogFragment;
import jp.norvemex.mobileid.installer.widget.DialogPackDetailsError;
import jp.norvemex.mobileid.http.tasks.mts.MTSClient;
import jp.norvemex.mobileid.jv.hubble.tasks.reportstatus.ReportStatusHelper;
import jp.norvemex.mobileid.jv.hubble.tasks.reportstatus.ReportStatusHelper.State;
import jp.norvemex.mobileid.logging.Logger;

/**
 * Every dialog here is shown through the inherited changeDialog.
 */
public class MtsPackDetails extends ChameleonActivity {
	
	/**
	 * With a positive EXTRA_TIME_UPDATE_REQUESTED, this action and ACTION_UPDATE_PACK are the only
	 * ones that can still open the screen while the UI is locked.
	 */
	public static final String ACTION_INSTALL_FROM_SCHEME = "action.install_from_scheme";
	/**
	 * Besides its intent role, this string is also the saved-state key under which the current
	 * action is stored and restored.
	 */
	public static final String ACTION_UPDATE_PACK = "action.update.pack";
	/**
	 * Saved-state key for the last download percentage.
	 */
	public static final String PACK_DOWNLOAD_PROGRESS = "progress";
	/**
	 * Base URL for the description HTML, so the relative font URL resolves inside the app's
	 * assets/fonts folder.
	 */
	private final String ASSETS_PATH = "file:///android_asset/fonts/";
	/**
	 * The single quotes are part of the value because it is pasted verbatim into CSS url() and
	 * font-family.
	 */
	private final String ROBOTO_LIGHT_PATH = "'Roboto-Light.ttf'";
	private final String ROBOTO_LIGHT_NAME = "'Roboto-Light'";
	/**
	 * Timestamp extra checked by checkNeedToStartEnterpriseActivity; a missing extra reads as 0
	 * and skips the check.
	 */
	public static final String EXTRA_TIME_UPDATE_REQUESTED = "time_update_requested";
	public static final String EXTRA_SERVICE_PACK = "sp";
	final Logger log = Logger.forClass(MtsPackDetails.class);

	PackDetailsListAdapter mAdapter;
	NotificationManager mNotificationManager;
	ServicePackMts mServicePackMts;
	Button mInstallButton;
	WebView mPackDesc;
	/**
	 * Intent action of the current launch; null when the intent had none, and compared ignoring
	 * case against ACTION_UPDATE_PACK.
	 */
	String action;
	ProgressBar mDownloadProgress;
	TextView mDownloadPercentage;
	/**
	 * Set only when initButton finds a running download; onStop unregisters it when it is
	 * non-null.
	 */
	DownloadCallbacksListener downloadCallbacksListener;
	/**
	 * Last percentage from onBatchProgressUpdate, saved across recreation so initButton can show
	 * it before the next callback arrives.
	 */
	int progress;
	/**
	 * Body padding in dp for the description HTML, converted to pixels by dpToPx.
	 */
	int padding = 4;
	
	/**
	 * Given to DialogPackDetailsError so its messages reach IncomingHandler, which can finish this
	 * activity.
	 */
	Messenger mClientMessenger = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		log.debug("onCreate()");
		
		// Runs before any view or pack setup because the hand-off path finishes and returns at
		// once.
		if (checkNeedToStartEnterpriseActivity()) {
			EnterpriseActivity.startEnterpriseActivity(this);
			finish();
			return;
		}
		mClientMessenger = new Messenger(new IncomingHandler(this));
		
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
		setTheme(R.style.Theme_AppLaunch);
		
		// Window features must be requested before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		requestWindowFeature(Window.FEATURE_PROGRESS);
		
		setContentView(R.layout.activity_pack_details);
		
		setTitle(R.string.app_name_softbank);
		
		Intent intent = getIntent();
		// Only a fresh launch reads the intent; after recreation onRestoreInstanceState fills the
		// pack and action, and it runs before onResume uses them.
		if (savedInstanceState == null) {
			mServicePackMts = (ServicePackMts) intent.getSerializableExtra(
					MtsPackDetails.EXTRA_SERVICE_PACK);
			action = intent.getAction();
			log.debug("onCreate() mServicePackMts PackId = " + mServicePackMts.getPackId());
		}
		Util.setActionBarTitleToDefaultTypeface(this);
		CustomTextView.applyFonts(getWindow().getDecorView().findViewById(android.R.id.content));
		
		if (mServicePackMts != null) {
			// Clears any status-report state left over for this pack so the button setup can
			// record a fresh state.
			ReportStatusHelper.reset(mServicePackMts.getPackId());
		}
	}
	
	/**
	 * Decides the hand-off to EnterpriseActivity: it is only ever needed while the UI is locked.
	 * For the two install/update actions, it follows whether
	 * Preferences.checkAndUpdateLastUpdateTime rejected the timestamp; any other action always
	 * hands off. Example: locked, ACTION_UPDATE_PACK, timestamp 0 means checked stays false, so
	 * the screen is shown.
	 */
	private boolean checkNeedToStartEnterpriseActivity() {
		// Check Enterprise Activity
		boolean need = false;
		Intent intent = getIntent();
		String action = intent.getAction();
		if (action != null) {
			log.debug("checkNeedToStartEnterpriseActivity() action = " + action);
		} else {
			log.debug("checkNeedToStartEnterpriseActivity() action = null.");
		}
		boolean checked = false;
		if (MtsPackDetails.ACTION_INSTALL_FROM_SCHEME.equals(action)
				|| MtsPackDetails.ACTION_UPDATE_PACK.equals(action)) {
			// Zero or negative means no timestamp, leaving checked false.
			long timeCreated = intent.getLongExtra(EXTRA_TIME_UPDATE_REQUESTED, 0);
			if (timeCreated > 0) {
				// true => force EnterpriseActivity
				checked = !Preferences.checkAndUpdateLastUpdateTime(timeCreated);
			}
		}
		// When the UI is unlocked, need stays false whatever the action or timestamp.
		if (Preferences.isUILocked()) {
			if (MtsPackDetails.ACTION_INSTALL_FROM_SCHEME.equals(action)
					|| MtsPackDetails.ACTION_UPDATE_PACK.equals(action)) {
				need = checked;
			} else {
				need = true;
			}
		}
		return need;
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		log.debug("onNewIntent()");
		
		// Only the fields change; the onResume that follows rebuilds the views and button for the
		// new pack.
		mServicePackMts = (ServicePackMts) intent.getSerializableExtra(MtsPackDetails.EXTRA_SERVICE_PACK);
		action = intent.getAction();
	}
	@Override
	protected void onResume() {
		super.onResume();
		if(log.isDebugEnabled()){
			log.debug("onResume() ");
		}
		
		if (Preferences.isUILocked()) {
			// A false stack check sends the user to EnterpriseActivity and skips the view setup
			// below.
			if (!Util.checkStack(this)) {
				log.debug("This activity has already removed.");
								
				EnterpriseActivity.startEnterpriseActivity(this);
				finish();

				return;
			}
		}
		// Valid packs get their views and button rebuilt on every resume, so a download that ended
		// while away is reflected; invalid ones get the error dialog, wired to mClientMessenger.
		if (mServicePackMts.passesMinimumValidation()) {
			log.debug("mServicePackMts passesMinimumValidation");
			initView();
			initButton();
		} else {
			// show the pack details error dialog
			DialogPackDetailsError frag = new DialogPackDetailsError(mClientMessenger, null);
			frag.setErrorCode(502);
			changeDialog(frag);
		}
	}

	/**
	 * Must run before initButton, which uses the button and the progress views looked up here;
	 * mPackDesc is looked up before setListView because its presence chooses how the description
	 * is shown.
	 */
	private void initView() {			
		ActionBar actionBar = getActionBar();
		actionBar.setTitle(mServicePackMts.getTitle());
		
		ListView listView = (ListView) findViewById(R.id.listView1);
		mInstallButton = (Button) findViewById(R.id.install);
		mPackDesc = (WebView) findViewById(R.id.pack_desc_webview);
		
		setListView();
		mDownloadProgress = (ProgressBar) findViewById(R.id.downloadBar);
		// A maximum of 100 lets callback percentages be passed straight to setProgress.
		mDownloadProgress.setMax(100);
		mDownloadPercentage = (TextView) findViewById(R.id.textPercentage);
		
	}
	
	/**
	 * Rebuilds the list from scratch with a new adapter on each call, in the order: description
	 * (only without the web view), screenshots, video, provider, website, email. Section dividers
	 * are added even when the matching value is null, leaving a header with no row under it. Does
	 * nothing once the activity is finishing.
	 */
	private void setListView(){
		if (!isFinishing()){
		
			ActionBar actionBar = getActionBar();
			actionBar.setTitle(mServicePackMts.getTitle());
			String supportName = mServicePackMts.getSupportName();
			actionBar.setSubtitle((supportName == null) ? this
					.getString(R.string.application_information_vendor_default) : supportName);
		
			ListView listView = (ListView) findViewById(R.id.listView1);
			
			mAdapter = new PackDetailsListAdapter(this, mServicePackMts);
			listView.setAdapter(mAdapter);
			listView.setOnItemClickListener(mItemClicked);
			// Set the pack description
			mAdapter.clearAll();
			
			// Layouts without pack_desc_webview get the description as list rows; otherwise it is
			// rendered as styled HTML in the separate web view.
			if(mPackDesc == null){
				mAdapter.addElement(new ContentHeader(getString(R.string.application_information_description_convertview)));
				mAdapter.addElement(new WebViewItem(mServicePackMts.getDescription()));
			}else{
				// Set the pack description
				String packDescription = getFullPackDescrptHTML(PackDetailsListAdapter.getPackDescriptionConvertView(mServicePackMts), 
						ROBOTO_LIGHT_NAME, ROBOTO_LIGHT_PATH,getCSSColorValue(R.color.text), padding);
				
				mPackDesc.getSettings().setDefaultFontSize(14);
				mPackDesc.loadDataWithBaseURL(ASSETS_PATH, packDescription, "text/html", "utf-8", null);
			}
			
			
			// Add the ScreenShots 
			mAdapter.addElement(new DividerItem(
					getString(R.string.application_information_screenshots)));
			ScreenshotsItem screenshots = new ScreenshotsItem(this);
			for (Content screenshot : mServicePackMts.getScreenshotList()) {
				log.debug("setListView() ScreenshotsItem URL:" + screenshot.getURL());
				screenshots.addScreenshotUrl(screenshot.getURL());
			}
			mAdapter.addElement(screenshots);
			
			// If there is a demonstration video, include it
			String videoPath = mServicePackMts.getVideoUrl();
			// A null or empty URL leaves out the whole video section, divider included.
			if (videoPath != null && videoPath.length()>0) {
				mAdapter.addElement(new DividerItem(
						getString(R.string.application_information_videos)));
				mAdapter.addElement(new PlayVideoItem(this, mServicePackMts.getVideoUrl()));
			}
			
			mAdapter.addElement(new DividerItem(
					getString(R.string.application_information_provider)));
			
			String vendor = mServicePackMts.getSupportName();
			if (vendor != null)
				mAdapter.addElement(new OneLiner(vendor));
			
			
			mAdapter.addElement(new DividerItem(
					getString(R.string.application_information_website)));
			
			String vendorlink = mServicePackMts.getSupportWebsite();
			if (vendorlink != null)
				mAdapter.addElement(new WebSiteItem(this, getString(R.string.application_information_website_start), vendorlink, vendorlink));
			
			mAdapter.addElement(new DividerItem(
					getString(R.string.application_information_email)));
			
			String vendorEmail = mServicePackMts.getSupportEmail();
			if (vendorEmail != null)
				mAdapter.addElement(new EmailItem(this, getString(R.string.application_information_email_sofbank_title), vendorEmail ,  vendorEmail, mServicePackMts.getTitle()));
				
			// Once the list is filled, hides the title-bar spinner and enables the install button.
			setProgressBarIndeterminateVisibility(false);
			mInstallButton.setEnabled(true);
		}
	}
	
	/**
	 * Converts dp to pixels with the screen's vertical dpi over the 160 dpi baseline, rounded; for
	 * example 4 dp at a ydpi of 320 gives 8 px.
	 */
	public int dpToPx(int dp) {
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		int px = Math.round(dp * (displayMetrics.ydpi / DisplayMetrics.DENSITY_DEFAULT));       
		return px;
	}
	
	private String setWebViewCSS(String font_name, String font_path, String text_color,
			int screen_width, int padding) {
		StringBuilder builder = new StringBuilder();
		builder.append("<head><style type=\"text/css\">@font-face {");
		builder.append("font-family: ");
		builder.append(font_name);
		builder.append(";src: url(");
		builder.append(font_path);
		builder.append(")}");
		builder.append("body {font-family: ");
		builder.append(font_name);
		builder.append(";color:");
		builder.append(text_color);
		builder.append(";margin:0;padding:");
		builder.append(dpToPx(padding));
		builder.append("}");
		
		// -1 means no fixed height for the div
		if(screen_width != -1){
		builder.append("div{height:" + dpToPx(screen_width) + "px;overflow:hidden;}");}
		builder.append(";</style></head>");
		
		return builder.toString();
	}
	
	/**
	 * Turns a colour resource into a CSS rgb() string, dropping alpha; for example 0xFF336699
	 * becomes rgb(51,102,153).
	 */
	private String getCSSColorValue(int id) {
		int colorInt = getResources().getColor(id);
		StringBuilder builder = new StringBuilder();
		builder.append("rgb(");
		builder.append(Color.red(colorInt));
		builder.append(",");
		builder.append(Color.green(colorInt));
		builder.append(",");
		builder.append(Color.blue(colorInt));
		builder.append(")");
		return builder.toString();
	}
	
	/**
	 * Wraps the description in html, body and div around the style head, passing -1 so the div has
	 * no fixed height; the description is inserted as is, so its markup is rendered.
	 */
	private String getFullPackDescrptHTML(String packDescription, String font_name, 
			String font_path, String colors, int padding) {
		StringBuilder builder = new StringBuilder();
		builder.append("<html>");
		builder.append(setWebViewCSS(font_name, font_path, colors, 
				-1, padding));
		builder.append("<body>");
		builder.append("<div>");
		builder.append(packDescription);
		builder.append("</div>");
		builder.append("</body>");
		builder.append("</html>");
		
		return builder.toString();
	}
	
	/**
	 * Dispatches taps by the item's type code: type 2 is cast to ClickableTwoLiner and type 3 to
	 * PlayVideoItem, so any item reporting those codes must be of that class. Every other type is
	 * ignored.
	 */
	AdapterView.OnItemClickListener mItemClicked = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			ListItem item = mAdapter.getElement(position);
			
			switch (item.getType()) {
			case 2:
				((ClickableTwoLiner)	item).clicked();
				break;
			case 3:
				((PlayVideoItem) item).play();
				break;
			default:
				// Unhandled list item view
				break;
			}
			
		}
	};
	
	/**
	 * Sets up the install button according to the download and install state of the pack.
	 */
	private void initButton() {
		log.debug("MtsPackDetails initButton");
		// Status is looked up by getId, while the report helpers below are keyed by getPackId.
		String downloadStatus = DownloadCPHelper.queryDownloadStatus(this, mServicePackMts.getId());
		if (log.isDebugEnabled()) {
			log.debug("initButton(): downloadStatus = " + downloadStatus);
		}
		
		// Default listener; only the downloading and reinstall branches replace it, so the update
		// and get states both start a download.
		mInstallButton.setOnClickListener(mInstall);
		// Branch order sets precedence: a running download wins over the update action, which wins
		// over an installed pack, and the get state is the fallback.
		if (downloadStatus != null && downloadStatus.equalsIgnoreCase("DOWNLOADING")) {
			mInstallButton.setText(R.string.application_information_cancel_download);
			mInstallButton.setOnClickListener(mCancel_download);
			mDownloadProgress.setVisibility(View.VISIBLE);
			// Shows the last known percentage until the next progress callback.
			mDownloadPercentage.setText(progress+"%");
			mDownloadPercentage.setVisibility(View.VISIBLE);
			// A fresh listener is registered each time a running download is found; onStop removes
			// the one held in the field.
			downloadCallbacksListener = new DownloadCallbacksListener(this, mServicePackMts);
			MtsDownloadCallbackManager mtsDownloadCallbackManager = MtsDownloadCallbackManager.getInstance();
			log.debug("initButton() mtsDownloadCallbackManager.registerListener(downloadCallbacksListener);");
			mtsDownloadCallbackManager.registerListener(downloadCallbacksListener);
		} else if (action != null && action.equalsIgnoreCase(ACTION_UPDATE_PACK)) {
			mInstallButton.setText(R.string.application_information_update);
			mDownloadProgress.setVisibility(View.GONE);
			mDownloadPercentage.setVisibility(View.GONE);
			ReportStatusHelper reportStatusHelper = ReportStatusHelper.getInstance(mServicePackMts.getPackId());
			// The helper may be null, in which case no state is recorded.
			if (reportStatusHelper != null) {
				reportStatusHelper.setStateOnlyOnce(State.UPDATE);
			}
		} else if (PackCPHelper.loadPackDetails(this, mServicePackMts.getId()) != null) {
			//If there is a pack details installed, then replace the UI for Install with Reinstall
			mInstallButton.setText(R.string.application_information_reinstall);
			// Reinstall asks for confirmation before downloading.
			mInstallButton.setOnClickListener(mReInstall);
			mDownloadProgress.setVisibility(View.GONE);
			mDownloadPercentage.setVisibility(View.GONE);
			ReportStatusHelper reportStatusHelper = ReportStatusHelper.getInstance(mServicePackMts.getPackId());
			if (reportStatusHelper != null) {
				reportStatusHelper.setStateOnlyOnce(State.REINSTALL);
			}
		} else {
			mInstallButton.setText(R.string.application_information_get);
			mDownloadProgress.setVisibility(View.GONE);
			mDownloadPercentage.setVisibility(View.GONE);
			ReportStatusHelper reportStatusHelper = ReportStatusHelper.getInstance(mServicePackMts.getPackId());
			if (reportStatusHelper != null) {
				reportStatusHelper.setStateOnlyOnce(State.INITIAL_INSTALL);
			}
		}
	}
	
	/**
	 * Plain get or update: goes straight to the download screen.
	 */
	final View.OnClickListener mInstall = new View.OnClickListener() {
		public void onClick(View v) {
			downloadPack();
		}
	};
	
	
	/**
	 * Confirms a reinstall in a dialog whose message is the formatted string with its HTML markup
	 * stripped to plain text; only the positive button starts downloadPack.
	 */
	final View.OnClickListener mReInstall = new View.OnClickListener() {
		public void onClick(View v) {
			AlertDialogFragment frag = new AlertDialogFragment();
			frag.setTitle(getString(R.string.application_information_install_notification_title));
			
			String message = getString(R.string.msg_install_additional_pack);
			message = String.format(message, mServicePackMts.getTitle());
			message = Html.fromHtml(message).toString();

			frag.setMessage(message);
			frag.setCancelable(true);
	
			int id = R.string.application_information_install_notification_reinstall;						
			frag.setPositiveButtonText(getString(id));
			frag.setPositiveListener(new IAlertDialogFragment() {
				@Override
				public void onClickDone() {
					downloadPack();					
				}
			});
			
			frag.setNegativeListener(getString(android.R.string.cancel), null);
			 
			changeDialog(frag);
		}
	};
	
	
	/**
	 * Starts the installer for every ready-to-install pack whose id matches this pack's id,
	 * ignoring case; with no match, the click does nothing.
	 */
	final View.OnClickListener mReadyToInstall = new View.OnClickListener() {
		public void onClick(View v) {
			for (ServicePack servicePack : DownloadCPHelper.getReadyToInstallPacks(MtsPackDetails.this)) {
				if (servicePack.getId().equalsIgnoreCase(mServicePackMts.getId())) {
					PackInfo info = new PackInfo();
					info.id = servicePack.getId();
					info.installIntent = servicePack.installIntent;
					DataServerFactory.getInstance(MtsPackDetails.this)
					.startInstallerFromDB(MtsPackDetails.this, info.installIntent, info.id);
				}
			}
		}
	};
	
	/**
	 * With a download client, cancels the batch whose id is the pack id parsed as a long; a
	 * non-numeric id throws there, is caught and logged, and the progress views stay visible.
	 * Without a client, clears the stored download records, removes the download notification and
	 * resets the button to get.
	 */
	final View.OnClickListener mCancel_download = new View.OnClickListener() {
		public void onClick(View v) {
			MTSClient discoverClient = MtsDownloadClientManager.getInstance().getClient(mServicePackMts.getId());
			if (discoverClient != null) {
				try {
					discoverClient.cancelBatchByID(Long.valueOf(mServicePackMts.getId()));
					mDownloadProgress.setVisibility(View.GONE);
					mDownloadPercentage.setVisibility(View.GONE);
					ReportStatusHelper.reset(mServicePackMts.getId());
				} catch (Exception e) {
					log.errorWithThrowable("Click cancel download", e);
				}
			} else {
				log.debug("switch to DiscoveryClient is null");
				mDownloadProgress.setVisibility(View.GONE);
				mDownloadPercentage.setVisibility(View.GONE);
				DownloadCPHelper.clearDownloadsForPack(MtsPackDetails.this,
						mServicePackMts.getId());
				mNotificationManager.cancel(DownloadServicebySDK.getNotificationId(mServicePackMts.getId()));
				// Switch the button back to install on the UI thread
				runOnUiThread(new Runnable() {	
					@Override
					public void run() {
						log.debug("switch to new installation page");
						mInstallButton.setText(R.string.application_information_get);
						mInstallButton.setOnClickListener(mInstall);
					}
				});
				ReportStatusHelper.reset(mServicePackMts.getId());
			}
		}
	};
	
	
	/**
	 * Hands the pack to MtsDownloadActivity with extra.skip.tc set to false; for an update launch
	 * it also adds the update category. This activity stays open underneath.
	 */
	final void downloadPack() {
		Intent startDownloadActivity = new Intent();
		startDownloadActivity.setClass(this, MtsDownloadActivity.class);
		startDownloadActivity.putExtra(EXTRA_SERVICE_PACK, mServicePackMts);
		startDownloadActivity.putExtra("extra.skip.tc", false);
		if (action != null && action.equalsIgnoreCase(ACTION_UPDATE_PACK)) {
			startDownloadActivity.addCategory("category.update.process");
		}
		
		log.dumpIntent("CallStartActivity" , startDownloadActivity);
		startActivity(startDownloadActivity);
	}
	
	
	/**
	 * Builds an update prompt whose message format gets the pack title for two placeholders before
	 * markup is stripped; its positive button runs no action of its own.
	 */
	private void initUpdateDialog() {
		AlertDialogFragment frag = new AlertDialogFragment();

		frag.setTitle(getString(R.string.application_information_pack_update_title));
		
		String message = getString(R.string.application_information_pack_update_message);
		message = String.format(message,
				mServicePackMts.getTitle(),mServicePackMts.getTitle());
		message = Html.fromHtml(message).toString();

		frag.setMessage(message);
		frag.setCancelable(true);

		frag.setPositiveButtonText(getString(R.string.application_information_pack_update_dialog_message));
		frag.setPositiveListener(new IAlertDialogFragment() {

			@Override
			public void onClickDone() {
			}					
		});

		changeDialog(frag);
	}

	/**
	 * Bridges batch download events to this screen through a held activity reference; only the two
	 * batch callbacks act, and the per-request and pause callbacks do nothing.
	 */
	class DownloadCallbacksListener implements MtsDownloadCallbackManager.MtsDownloadCallbacks {
		ServicePackMts servicePackMts;
		final MtsPackDetails activity;
		DownloadCallbacksListener(MtsPackDetails activity, ServicePackMts servicePackMts) {
			this.activity = activity;
			this.servicePackMts = servicePackMts;
		}
		@Override
		public void onDownloadComplete(long requestId, ErrorDetail errorDetail) {
		}

		@Override
		public void onProgressUpdate(long requestId, int percentComplete) {
		}

		@Override
		public void onDownloadPaused(long requestId) {

		}

		@Override
		public void onBatchPaused(long batchId) {
		}

		/**
		 * An error resets the button to get, clearing the stored download records first when the
		 * error carries REASON_FLAG_I. Success pauses one second, hides the progress views,
		 * switches the button to install via mReadyToInstall, and starts the installer for the
		 * matching ready pack, as that button would.
		 */
		@Override
		public void onBatchComplete(long requestId, ErrorDetail theError) {
			activity.log.debug("onBatchComplete() at MtsPackDetails batchId:" + requestId);
			if (theError != null) {
				activity.log.debug("onBatchComplete() handle error:" + theError.getError().getErrorCode());
				if (theError.getError().hasReasonFlag(HttpError.REASON_FLAG_I)) {
					DownloadCPHelper.clearDownloadsForPack(activity, servicePackMts.getId());
				}
				activity.runOnUiThread(new Runnable() {	
					@Override
					public void run() {
						activity.mInstallButton.setText(R.string.application_information_get);
						activity.mInstallButton.setOnClickListener(activity.mInstall);
					}
				});
				
			} else {			
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}	
						activity.mDownloadProgress.setVisibility(View.GONE);
						activity.mDownloadPercentage.setVisibility(View.GONE);
						activity.mInstallButton.setText(R.string.application_information_install);
						activity.mInstallButton.setOnClickListener(activity.mReadyToInstall);
						for (ServicePack servicePack : DownloadCPHelper.getReadyToInstallPacks(activity)) {
							if (servicePack.getId().equalsIgnoreCase(activity.mServicePackMts.getId())) {
								PackInfo info = new PackInfo();
								info.id = servicePack.getId();
								info.installIntent = servicePack.installIntent;
								DataServerFactory.getInstance(activity)
								.startInstallerFromDB(activity, info.installIntent, info.id);
							}
						}
					}
				});			
			}
		}

		/**
		 * Stores the percentage for saved state and initButton, then updates the views; for
		 * example 42 sets the bar to 42 of 100 and shows "42%" in white.
		 */
		@Override
		public void onBatchProgressUpdate(long batchId, int percentComplete) {
			if (activity.log.isVerboseEnabled()) {
				activity.log.verbose("onBatchProgressUpdate() batchId: " + batchId 
						+ " percentComplete: " + percentComplete);
			}
			activity.progress = percentComplete;
			activity.mDownloadProgress.setProgress(percentComplete);
			activity.mDownloadPercentage.setText(percentComplete+"%");
			activity.mDownloadPercentage.setTextColor(Color.WHITE);
		}

		@Override
		public long getContentID() {
			return 0;
		}

		@Override
		public long getBatchID() {
			// Same number that the cancel listener passes to cancelBatchByID; a non-numeric pack
			// id throws here.
			return Long.valueOf(servicePackMts.getId());
		}

		@Override
		public boolean isDefaultPack() {
			return servicePackMts.isDefaultPack();
		}

		@Override
		public boolean isCorePack() {
			return servicePackMts.isCorePack();
		}		
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {	
		super.onRestoreInstanceState(savedInstanceState);
		log.debug("onRestoreInstanceState is callled");
		if (savedInstanceState != null) {
			// Reads the same three keys written by onSaveInstanceState; this happens before
			// onResume, which needs mServicePackMts.
			progress = savedInstanceState.getInt(PACK_DOWNLOAD_PROGRESS);
			action = savedInstanceState.getString(ACTION_UPDATE_PACK);
			mServicePackMts = (ServicePackMts) savedInstanceState.getSerializable(MtsPackDetails.EXTRA_SERVICE_PACK);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {	
		super.onSaveInstanceState(outState);
		log.debug("onSaveInstanceState is callled");
		// The action is stored under the ACTION_UPDATE_PACK string as its key.
		outState.putString(ACTION_UPDATE_PACK, action);
		outState.putSerializable(MtsPackDetails.EXTRA_SERVICE_PACK, mServicePackMts);
		outState.putInt(PACK_DOWNLOAD_PROGRESS, progress);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (log.isDebugEnabled()) {
			log.debug("onPause() ");
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Unregistering stops batch callbacks from touching this screen's views while it is not
		// visible; onResume registers again if the download is still running.
		if (downloadCallbacksListener != null) {
			MtsDownloadCallbackManager mtsDownloadCallbackManager = MtsDownloadCallbackManager.getInstance();
			mtsDownloadCallbackManager.removeListerner(downloadCallbacksListener);
		}
	}
	
	/**
	 * Receives messages from the error dialog through mClientMessenger; message code 104 finishes
	 * the held activity, and any other code is ignored.
	 */
	static class IncomingHandler extends Handler {
		private final Logger log = Logger.forClass(IncomingHandler.class);
		Activity mActivity = null;
		
		public IncomingHandler(Activity activity){
			mActivity = activity;
		}
		
		@Override
		public void handleMessage(Message msg) {
			log.debug("IncomingHandler.handleMessage() what:" + msg.what);
			switch (msg.what) {
				// close this screen
				case 104:
					mActivity.finish();
					break;
				default:
					break;
			}
		}
	}
}
