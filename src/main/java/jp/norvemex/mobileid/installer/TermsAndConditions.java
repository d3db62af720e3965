/*
 * Shows the terms and conditions for one service pack and returns the user's decision to the
 * calling activity. The pack id and ServicePack come from the starting intent or the saved state.
 * init wires the views and, on an MTS data server, loads the pack's content list, either straight
 * from the ServicePack or through MtsPackContentService. Ticking the T&C box fetches the terms,
 * and all asynchronous replies arrive as Messages on IncomingHandler through mClientMessenger. The
 * agree and decline buttons and the permission box each finish the activity with their own result
 * code, carrying the pack and the update-process category.
 */
package jp.norvemex.mobileid.installer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.text.Html;
import android.text.Spanned;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.Serializable;
import java.util.Set;

import jp.norvemex.mobileid.logging.Logger;
import jp.norvemex.mobileid.installer.interfaces.DataServerFactory;
import jp.norvemex.mobileid.installer.interfaces.DataServerInterface;
import jp.norvemex.mobileid.installer.mts.MtsDataServerManager;
import jp.norvemex.mobileid.installer.mts.MtsPackContentService;
import jp.norvemex.mobileid.installer.pack.model.MtsPackListGson.PackMts.Content;
import jp.norvemex.mobileid.installer.pack.model.ServicePack;
import jp.norvemex.mobileid.installer.pack.model.ServicePackMts;
import jp.norvemex.mobileid.installer.util.Util;
import jp.norvemex.mobileid.installer.widget.AlertDialogFragment;
import jp.norvemex.mobileid.installer.widget.DialogNetworkTAndCError;

public class TermsAndConditions extends ChameleonActivity {
	/**
	 * Message codes handled by IncomingHandler: 0 shows the error dialog, and 1 carries the
	 * general and pack terms as HTML strings under the two EXTRA_ keys.
	 */
	static Logger log = Logger.forClass(TermsAndConditions.class);
	public static final int WHAT_MESSAGE_T_C_ERROR = 0;
	public static final int WHAT_MESSAGE_T_C_COMPLETE = 1;
	public static final String EXTRA_GENERAL_T_C = "extraGeneralTandC";
	public static final String EXTRA_PACK_T_C = "extraPackTandC";
	public static final String CATEGORY_UPDATE_PROCESS = "category.update.process";

	final private String PARAM_GENERAL_TC = "mGeneralTc";
	final private String PARAM_PACK_TC = "mPackTc";

	ServicePack servicePack;
	boolean isUpdateProcess;
	CheckBox checkBoxPermission;
	CheckBox checkBoxTC;
	TextView sub_title;
	/**
	 * Set by showTC and hideTC; onRestoreInstanceState reads it back from the bundle.
	 */
	boolean tcExpanded = false;
	Context context = this;
	/**
	 * Set by messages 104 and 8 and cleared in onPause. While true, loadTCContent reconnects
	 * through the MTS helper instead of starting a new load.
	 */
	boolean retry = false;

	public IncomingHandler incomingHandler = null;
	/**
	 * Built during field initialisation, so its handler already points the shared static activity
	 * field at this instance before onCreate runs.
	 */
	public final Messenger mClientMessenger = new Messenger(new IncomingHandler(this));

	String mPackId;
	WebView mWeb;

	RelativeLayout mFrame;

	/**
	 * Both texts must be non-null before mLoadContent renders them; otherwise it offers a retry
	 * dialog.
	 */
	Spanned mGeneralTc;
	Spanned mPackTc;

	Button mAgree;
	Button mDecline;

	private static final String TAG_DIALOG = "dialog";

	/**
	 * Serializable so onSaveInstanceState can put it in the bundle. The activity field is static
	 * and shared by every instance, so the handler constructed or attached most recently decides
	 * which activity every message reaches, including messages sent through mClientMessenger.
	 */
	public static class IncomingHandler extends Handler implements Serializable {
		private static final long serialVersionUID = 1L;

		static TermsAndConditions activity = null;

		public IncomingHandler(TermsAndConditions activity) {
			IncomingHandler.activity = activity;
		}

		public void attach(TermsAndConditions activity) {
			IncomingHandler.activity = activity;
		}

		public void detach() {
			IncomingHandler.activity = null;
		}

		@Override
		public void handleMessage(Message msg) {
			log.debug("IncomingHandler() what:" + msg.what);
			// onDestroy detaches, so messages that arrive after the activity is gone are dropped
			// here.
			if (activity == null) {
				log.debug("handleMessage() TermsAndConditions activity == null");
				return;
			}
			switch (msg.what) {
			case -15:
				activity.setProgressVisibility(false);
				break;
			case 7:
				// The reply carries the loaded pack under "sp"; it replaces servicePack and may
				// reveal the permission section.
				ServicePackMts sp = (ServicePackMts)msg.getData().getSerializable("sp");
				activity.loadPermissionComplete(sp);
				break;
			case -9:
				activity.setProgressVisibility(false);
				// The server could not be reached. Both OK and cancelling the dialog end the
				// activity.
				AlertDialogFragment dialog = new AlertDialogFragment();
				dialog.setTitle(activity.getString(R.string.cant_connect_server_title));
				dialog.setMessage(activity.getString(R.string.cant_connect_server_message));
				dialog.setCancelable(true);
				dialog.setPositiveButtonText(activity.getString(R.string.confirm_ok));
				dialog.setPositiveListener(new AlertDialogFragment.IAlertDialogFragment() {
					@Override
					public void onClickDone() {
						activity.finish();
					}
				});
				dialog.setCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						activity.finish();
					}
				});
				activity.changeDialog(dialog);
				break;
			case WHAT_MESSAGE_T_C_ERROR:
				activity.setProgressVisibility(false);
				activity.hideTC();
				activity.showTAndCErrorDialog(activity.servicePack, activity.mClientMessenger);
				break;
			case WHAT_MESSAGE_T_C_COMPLETE:
				// A missing extra falls back to "", which gives an empty Spanned rather than null,
				// so mLoadContent will render instead of showing its retry dialog.
				activity.mGeneralTc = Html.fromHtml(msg.getData().getString(EXTRA_GENERAL_T_C, ""));
				activity.mPackTc = Html.fromHtml(msg.getData().getString(EXTRA_PACK_T_C, ""));
				// The handler was created on the UI thread, so runOnUiThread runs the renderer
				// immediately rather than posting it.
				activity.runOnUiThread(activity.mLoadContent);
				break;
				case 104:
					activity.hideTC();
					activity.mAgree.setEnabled(true);
					// falls through
				case 8:
					// Reached both for 8 and, after hiding the terms and re-enabling Agree, for
					// 104; the next loadTCContent then takes the reconnect path.
					activity.retry = true;
				default:
					break;
			}
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		log.debug("onCreate()");

		super.onCreate(savedInstanceState);

		boolean isIncomingHandlerRestored;
		// A fresh start reads the intent; a recreation reads the bundle, which holds a handler
		// only when both texts had been loaded.
		if (savedInstanceState == null) {
			handleNewIntent(getIntent());
		} else {		
			restoreIntent(savedInstanceState);
			incomingHandler = (IncomingHandler)savedInstanceState.getSerializable("incomingHandler");
		}
		if (null == incomingHandler){
			incomingHandler = new IncomingHandler(this);
			isIncomingHandlerRestored = false;
		} else {
			// A restored handler therefore means the terms are already loaded, and the T&C
			// checkbox listener will not fetch them again.
			isIncomingHandlerRestored = true;
			log.debug("isIncomingHandlerRestored = true");
		}
		
		init(isIncomingHandlerRestored);

		Util.setActionBarTitleToDefaultTypeface(this);

	}

	private void init(boolean isIncomingHandlerRestored) {
		log.info("init()");
		setContentView(R.layout.terms_conditions);
		setProgressVisibility(false);
		sub_title= (TextView) findViewById(R.id.sub_title);
		mFrame = (RelativeLayout) findViewById(R.id.frame);
		checkBoxPermission = (CheckBox) findViewById(R.id.checkBoxPermission);
		// Initial check of the box so onResume resets it each time the screen comes back; see
		// permissionCheckChang.
		checkBoxPermission.setOnCheckedChangeListener(permissionCheckChang);

		checkBoxTC = (CheckBox) findViewById(R.id.checkBoxTC);
		checkBoxTC.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					showTC();
					// Fetches only on the first expansion: texts already present, or a handler
					// restored with them, skip the load. With no data network, a network error
					// dialog is shown instead.
					if (mGeneralTc == null && !isIncomingHandlerRestored){
						if(Util.isAnyDataNetworkAvailable(TermsAndConditions.this)){
							loadTCContent();
						}else{
							DialogNetworkTAndCError dialog = new DialogNetworkTAndCError(mClientMessenger);
							changeDialog(dialog);
						}
					}
				} else
					hideTC();

			}
		});
		
		DataServerInterface dataServerInterface = DataServerFactory.getInstance(context);
		dataServerInterface.initTandC(this);
		// On MTS, the pack's content must be loaded first so the permission section and the T&C
		// checkbox state can be decided.
		if (dataServerInterface.isMTS()) {
			loadPackContent();
		}

		mAgree = (Button)findViewById(R.id.button_agree);
		mAgree.setOnClickListener(mAgreeClicked);

		mWeb = (WebView)findViewById(R.id.web);
		mWeb.setWebViewClient(mWebClient);

		mDecline = (Button)findViewById(R.id.button_cancel);
		mDecline.setOnClickListener(mDeclineClicked);


		//set font here
		Util.setTypeface(checkBoxTC,"fonts/Roboto-Regular.ttf");
		Util.setTypeface(checkBoxPermission,"fonts/Roboto-Regular.ttf");
		Util.setTypeface(sub_title,"fonts/Roboto-Light.ttf");
		Util.setTypeface(mAgree, "fonts/Roboto-Regular.ttf");
		Util.setTypeface(mDecline,"fonts/Roboto-Regular.ttf");
		// Runs last so the checkbox exists; loadPermissionComplete calls it again when the content
		// arrives later.
		checkEnablecheckBoxTC();
		
	}

	private void checkEnablecheckBoxTC() {
		//如果移服務pack沒有tc,則disable 這個checkbox
		if (servicePack instanceof ServicePackMts ){
			ServicePackMts servicePackMts= (ServicePackMts)servicePack;

			if (servicePackMts.getTandCList() != null && servicePackMts.getTandCList().size() > 0){
				checkBoxTC.setEnabled(true);
			} else {
				checkBoxTC.setEnabled(false);
			}
		}

	}

	private void loadPackContent(){
		setProgressVisibility(true);

		if (DataServerFactory.getInstance(context).isMTS()) {
			// On MTS, servicePack must be a ServicePackMts, or these casts throw.
			log.debug("loadPackContent() getContentList.size:" + ((ServicePackMts)servicePack).getContentList().size());
			// Content already in the pack is used at once, and the progress indicator is hidden
			// again without starting the service.
			if (((ServicePackMts)servicePack).getContentList().size() > 0){
				loadPermissionComplete((ServicePackMts)servicePack);
				return;
			}

		}

		Intent intent = new Intent();
		intent.setClass(TermsAndConditions.this, MtsPackContentService.class);
		intent.putExtra("extra.client.messenger", mClientMessenger);
		intent.putExtra("extra.pack.id", Long.valueOf(servicePack.getId()));
		log.dumpIntent("CallStartService", intent);
		// The service's replies reach IncomingHandler through the messenger passed in the extras.
		startService(intent);
	}

	private boolean hasAppPermission(ServicePackMts servicePackMts){
		// True at the first entry of type "application" (any case) with a non-null permission
		// list. An empty content list gives false.
		for(Content content : servicePackMts.getContentList()){
			if (content.getType().equalsIgnoreCase("application") && content.getPermissionsList() != null)
				return true;
		}
		return false;
	}

	@Override
	protected void onSaveInstanceState(Bundle bundle) {
		log.debug("onSaveInstanceState()");

		super.onSaveInstanceState(bundle);

		bundle.putString("packId", mPackId);

		// Texts and handler are saved only as a pair, which is what lets onCreate treat a restored
		// handler as "terms already loaded".
		if ((mPackTc != null) && (mGeneralTc != null)) {
			bundle.putString(PARAM_PACK_TC, Html.toHtml(mPackTc));
			bundle.putString(PARAM_GENERAL_TC, Html.toHtml(mGeneralTc));

			bundle.putSerializable("incomingHandler", incomingHandler);
		}
		bundle.putSerializable("extra.tc.ServicePack", servicePack);
		bundle.putBoolean("isUpdateProcess", isUpdateProcess);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		log.debug("onRestoreInstanceState()");
		super.onRestoreInstanceState(savedInstanceState);

		String general = savedInstanceState.getString(PARAM_GENERAL_TC);

		if (general != null) {
			mGeneralTc = Html.fromHtml(general);
		}
		String pack = savedInstanceState.getString(PARAM_PACK_TC);
		if (pack != null) {
			mPackTc = Html.fromHtml(pack);
		}

		tcExpanded = savedInstanceState.getBoolean("tcExpanded");


		// Re-renders into the new WebView only when both texts survived. Otherwise the user must
		// tick the box again to reload.
		if ((mGeneralTc != null) && (mPackTc != null)){
			log.debug("onRestoreInstanceState mLoadContent.run() ");
			mLoadContent.run();
		}

		// Brings the panel's visibility in line with the restored checkbox state.
		if (checkBoxTC.isChecked())
			showTC();
		else
			hideTC();

	}

	private void handleNewIntent(Intent intent) {
		log.info("T&C handle new intent");

		mPackId = intent.getStringExtra("packId");
		// Without a pack id there is nothing to show, so the activity finishes. isUpdateProcess is
		// true only if the intent carries CATEGORY_UPDATE_PROCESS.
		if (mPackId == null) {
			finish();
		} else {
			Set<String> cat = intent.getCategories();
			isUpdateProcess = (cat == null) ? false : cat.contains(CATEGORY_UPDATE_PROCESS);
			servicePack = (ServicePack) intent.getExtras().getSerializable("extra.tc.ServicePack");
		}

	}

	private void restoreIntent(Bundle savedInstanceState) {
		log.info("T&C restore saved intent");

		mPackId = savedInstanceState.getString("packId");

		isUpdateProcess = savedInstanceState.getBoolean("isUpdateProcess");
		servicePack = (ServicePack)savedInstanceState.getSerializable("extra.tc.ServicePack");
	}

	private final CompoundButton.OnCheckedChangeListener permissionCheckChang = new CompoundButton.OnCheckedChangeListener(){
		@Override
		public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
			// when checked, return to the caller with result code 125
			if (b) {
				Bundle bundle = new Bundle();
				bundle.putSerializable("extra.tc.ServicePack", servicePack);
				Intent data = new Intent();
				data.putExtras(bundle);
				if (isUpdateProcess)
					data.addCategory(CATEGORY_UPDATE_PROCESS);
				setResult(125, data);
				finish();
			}
		}
	};

	final View.OnClickListener mAgreeClicked = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Bundle bundle = new Bundle();
			bundle.putSerializable("extra.tc.ServicePack", servicePack);
			Intent data = new Intent();
			data.putExtras(bundle);
			if (isUpdateProcess)
				data.addCategory(CATEGORY_UPDATE_PROCESS);
			// Same payload as decline and the permission box; only the result code differs.
			setResult(RESULT_OK, data);
			finish();
		}
	};

	final View.OnClickListener mDeclineClicked = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Bundle bundle = new Bundle();
			bundle.putSerializable("extra.tc.ServicePack", servicePack);
			Intent data = new Intent();
			data.putExtras(bundle);
			if (isUpdateProcess)
				data.addCategory(CATEGORY_UPDATE_PROCESS);
			setResult(RESULT_CANCELED, data);
			finish();
		}
	};

	final WebViewClient mWebClient = new WebViewClient() {
		@Override
		public void onPageFinished(WebView view, String url) {
			// Agree is enabled once the WebView finishes a page, as well as straight after
			// rendering in mLoadContent.
			mAgree.setEnabled(true);
		}
	};

	final Runnable mLoadContent = new Runnable() {
		@Override
		public void run() {
			// A reply can arrive after finish(), and a dialog must not be shown then.
			if (TermsAndConditions.this.isFinishing())
				return;

			setProgressVisibility(false);

			if ((mGeneralTc == null) || (mPackTc == null)) {
				// terms could not be loaded: offer a retry or cancel
				AlertDialogFragment dialog = new AlertDialogFragment();
				dialog.setTitle(getString(R.string.install_failed_title));
				dialog.setMessage(getString(R.string.install_failed_msg));
				dialog.setPositiveButtonText(getString(R.string.error_no_3));
				dialog.setPositiveListener(new AlertDialogFragment.IAlertDialogFragment(){
					@Override
					public void onClickDone() {
						loadTCContent();
					}
				});
				dialog.setNegativeListener(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						setResult(RESULT_CANCELED);
						finish();
					}
				});
				dialog.setCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						setResult(RESULT_CANCELED);
						finish();
					}
				});
				changeDialog(dialog);
				return;
			}

			// The terms are wrapped in a style block with fonts taken from the app assets, and the
			// general text is placed before the pack text, separated by a paragraph.
			String web = "<style type=\"text/css\">" +
					
					"@font-face {font-family: Roboto; src: url(\"file:///android_asset/fonts/Roboto-Light.ttf\")} @font-face {font-family: Roboto-Bold; src: url(\"file:///android_asset/fonts/Roboto-Bold.ttf\")} body {font-family: Roboto;} b {font-family: Roboto-Bold} " +
					
					"</style><span style=\"color:#414141;\">" + Html.toHtml(mGeneralTc)+"<p>" + Html.toHtml(mPackTc)+"</span>";

			// A null base URL loads the HTML as inline data.
			mWeb.loadDataWithBaseURL(null,web, "text/html", "utf-8", null);
			mAgree.setEnabled(true);

		}
	};

	void showTC() {
		tcExpanded = true;

		mWeb.setVisibility(View.VISIBLE);
		mFrame.setVisibility(View.VISIBLE);

		// Slides the WebView down from one full own height above its place to its place, over 100
		// ms.
		TranslateAnimation ta = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
				0f, Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF, 0f);
		ta.setDuration(100);
		mWeb.setAnimation(ta);
	}

	/**
	 * Called both directly from loadPackContent and through message 7. It may make the permission
	 * section visible and re-evaluates whether the T&C box can be ticked.
	 */
	void loadPermissionComplete(ServicePackMts servicePackMts){
		setProgressVisibility(false);
		servicePack = servicePackMts;
		if(hasAppPermission((ServicePackMts) servicePack)){
			((ViewGroup) findViewById(R.id.ll_permission)).setVisibility(View.VISIBLE);

		}
		checkEnablecheckBoxTC();

	}


	void	loadTCContent(){
		setProgressVisibility(true);
		// Agree stays disabled until mLoadContent or the WebView client re-enables it.
		mAgree.setEnabled(false);

		String termConditionUrl = null;
		if(servicePack instanceof ServicePackMts) {
			// firstElement throws on an empty list; checkEnablecheckBoxTC disables the box in that
			// case, so this path is reached only when a URL exists. Non-MTS packs pass a null URL.
			termConditionUrl = ((ServicePackMts) servicePack).getTandCList().firstElement().getURL();
		}

		DataServerInterface dataServerInterface = DataServerFactory.getInstance(context);
		// A retry reuses the static MTS helper when one exists; any other case starts a normal
		// load whose replies come back through mClientMessenger.
		if (retry && MtsDataServerManager.mtsTermAndConditionHelper != null){
			MtsDataServerManager.mtsTermAndConditionHelper.connect(termConditionUrl, Long.valueOf(servicePack.getId()));
		}
		else
			dataServerInterface.loadTermsAndConditions(mPackId, termConditionUrl,mClientMessenger,this);
	}

	void hideTC() {
		// Hides both the WebView and its frame and records the collapsed state.
		tcExpanded = false;

		mWeb.setVisibility(View.GONE);
		mFrame.setVisibility(View.GONE);

		TranslateAnimation ta = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
				0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -1f);
		ta.setDuration(200);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Clears the flag, so loads made after the screen returns use the normal path.
		retry = false;
	}

	public void setProgressVisibility(boolean visiable) {
		// The indicator is looked up on every call, and the call does nothing if the layout lacks
		// it.
		if (findViewById(R.id.loading_indicator) != null)
			findViewById(R.id.loading_indicator).setVisibility(visiable ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void onDestroy() {
		log.debug("onDestroy()");

		super.onDestroy();
		// The null check keeps the teardown to a single run. detach clears the shared static
		// field, so later messages are ignored.
		if (mWeb != null) {
			mFrame.removeAllViews();
			mWeb.destroy();
			mWeb = null;
			
			incomingHandler.detach();
		}
	}

	@Override
	protected void onResume() {
		log.debug("onResume()");
		super.onResume();
		// Starts every visit with the permission box unticked; since unchecking does nothing in
		// its listener, this cannot finish the activity.
		checkBoxPermission.setChecked(false);
	}


}
