/*
 * Decides what the launch screen shows and where the user goes next. When a downloading default
 * pack record exists, its status string selects an in-progress, failed or ready-to-install view,
 * and the view method rewires the two buttons. When no record exists, it checks core pack files, a
 * pending default-pack check and changed device parameters. It then starts a service, sends a
 * broadcast, or forwards to another screen and finishes. Download listeners registered with
 * MtsDownloadCallbackManager, and a local "missingFilesRestored" broadcast, close the activity;
 * onDestroy removes both.
 */
package jp.norvemex.mobileid.installer;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Locale;

import jp.norvemex.mobileid.http.support.ErrorDetail;
import jp.norvemex.mobileid.installer.interfaces.DataParameter;
import jp.norvemex.mobileid.installer.interfaces.DataServerFactory;
import jp.norvemex.mobileid.installer.interfaces.DataServerInterface;
import jp.norvemex.mobileid.installer.mts.MtsCorePackService;
import jp.norvemex.mobileid.installer.mts.MtsDialogActivity;
import jp.norvemex.mobileid.installer.mts.MtsDownloadCallbackManager;
import jp.norvemex.mobileid.installer.mts.MtsSchemeGetPackDetailsService;
import jp.norvemex.mobileid.installer.pack.model.ServicePack;
import jp.norvemex.mobileid.installer.pack.model.ServicePackMts;
import jp.norvemex.mobileid.installer.util.ConfigItems;
import jp.norvemex.mobileid.installer.util.DownloadCPHelper;
import jp.norvemex.mobileid.installer.util.Preferences;
import jp.norvemex.mobileid.installer.util.Util;
import jp.norvemex.mobileid.installer.widget.AlertDialogFragment;
import jp.norvemex.mobileid.logging.Logger;

public class DefaultConfigurationActivtiy extends ChameleonActivity {
	/**
	 * Static so the nested DownloadCallbacksListener can log through the same logger without
	 * holding a reference.
	 */
	static Logger log = Logger.forClass(DefaultConfigurationActivtiy.class);
	Button btCancel;
	Button btRetry;

	/**
	 * Set in setViewInProgress and replaced in retryDownloadDefaultPack; they stay null if neither
	 * ran, and onDestroy passes them to removeListerner regardless.
	 */
	DownloadCallbacksListener downloadCallbacksListenerDefault;
	DownloadCallbacksListener downloadCallbacksListenerCore;

	TextView mTitle;
	TextView mBodyState;
	TextView mBody1;
	TextView mBody2;
	TextView mBody3;
	View mBody2Parent;
	/**
	 * onCreate overwrites this with getStringExtra, which yields null when the extra is absent, so
	 * startPackProcess tests for both null and "".
	 */
	String scheme = "";
	String packid;
	/**
	 * Static, so one value is shared by every instance; onCreate sets it from the "splashEnabled"
	 * config item before startPackProcess reads it.
	 */
	public static boolean isShowSplashScreen=false;

	/**
	 * Null means DownloadCPHelper found no downloading default pack; otherwise its status string
	 * drives setupView and the Cancel behaviour.
	 */
	ServicePack defaultPack;

    /**
     * Registered in onCreate before any branching and unregistered in onDestroy, so it closes this
     * screen whenever the app broadcasts "missingFilesRestored".
     */
    private final BroadcastReceiver finishActivity = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };
	
	private Spanned createCustomBodyText() {
		// Wraps three string resources in font tags, giving the middle one a different colour and
		// surrounding spaces; Html.fromHtml turns the markup into styled text for a TextView.
		String imeiText = new StringBuilder().append("<font color=\"#7f7f7f\">").append(getText(R.string.description_2_1)).append("</font>")
			.append("<font color=\"#fed000\"> ").append(getText(R.string.description_2_2)).append(" </font>")
			.append("<font color=\"#7f7f7f\">").append(getText(R.string.description_2_3)).append("</font>").toString();

		return Html.fromHtml(imeiText);
	}

	private void hideContentForJa() {
		// Compares only the language code, so every Japanese region variant hides these views;
		// mBodyState and the buttons stay visible.
		if (Locale.getDefault().getLanguage().equals("ja")) {
			mTitle.setVisibility(View.GONE);
			mBody1.setVisibility(View.GONE);
			mBody2Parent.setVisibility(View.GONE);
			mBody2.setVisibility(View.GONE);
			mBody3.setVisibility(View.GONE);
		}
	}

	private void initView() {
		// Must run before any setView method, because those dereference the view fields looked up
		// here.
		setContentView(R.layout.activity_about);

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.about_actionbar);

		mTitle = (TextView) findViewById(R.id.title);
		mBodyState = (TextView) findViewById(R.id.body_state);
		mBody1 = (TextView) findViewById(R.id.body_1);
		mBody2Parent = findViewById(R.id.body_2_parent);
		mBody2 = (TextView) findViewById(R.id.body_2);
		mBody3 = (TextView) findViewById(R.id.body_3);
		btCancel = (Button) findViewById(R.id.button1);
		btRetry = (Button) findViewById(R.id.button2);

		Util.setTypeface(mTitle, "fonts/Roboto-Regular.ttf");
		Util.setTypeface(btCancel, "fonts/Roboto-Regular.ttf");
		Util.setTypeface(btRetry, "fonts/Roboto-Regular.ttf");

		Util.setTypeface(mBody1, "fonts/Roboto-Light.ttf");
		Util.setTypeface(mBody2, "fonts/Roboto-Light.ttf");
		Util.setTypeface(mBody3, "fonts/Roboto-Light.ttf");

		// Headless clients put the carrier name into both the product title and the main title;
		// other clients show the product name instead.
		if (Util.isHeadlessClient()) {
			((TextView) findViewById(R.id.title_product)).setText(String.format(getText(R.string.set_up_mobile_id_msg_1).toString(), Util.getCarrier()));
			mTitle.setText(String.format(getText(R.string.set_up_mobile_id_msg_1).toString(), Util.getCarrier()));
		} else {
			((TextView) findViewById(R.id.title_product)).setText(R.string.product_name);
			mTitle.setText(String.format(getText(R.string.set_up_mobile_id_msg_1_other_carriers).toString(), getText(R.string.product_name)));
		}
		// Initial Cancel handler only; each setView method may later replace this button's text
		// and listener.
		btCancel.setOnClickListener(mOnClickCancel);
	}

	View.OnClickListener mOnClickCancel = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// On a status starting with "FAIL", Cancel quietly retries in the background before
			// closing, except for "FAILED_NETWORK", which just closes.
			if (defaultPack != null && defaultPack.getStatus().startsWith("FAIL")) {
				if (!"FAILED_NETWORK".equals(defaultPack.getStatus()))
					retryDownloadDefaultPack(defaultPack);
			}
			finish();
		}
	};

	/**
	 * Shows a toast, asks the data server to retry, then re-creates both listeners. The old ones
	 * are removed first so repeated retries don't leave duplicate listeners that would finish the
	 * activity more than once.
	 */
	final void retryDownloadDefaultPack(ServicePack defaultPack) {
		log.debug("retryDownloadDefaultPack()");
		Toast.makeText(this, R.string.set_up_mobile_id_in_progress_msg_1, Toast.LENGTH_LONG).show();
		DataServerFactory.getInstance(this).retryDownloadDefaultPack(this, defaultPack);

		ServicePackMts servicePackMts = new ServicePackMts();
		// Pack ids come from DataParameter constants converted to strings; the default listener is
		// flagged as default pack and the core listener as CORE type.
		servicePackMts.setId(String.valueOf(DataParameter.DEFAULT_PACK_ID));
		servicePackMts.setDefaultPack(true);
		servicePackMts.setUpdateProcess(false);
		MtsDownloadCallbackManager.getInstance().removeListerner(downloadCallbacksListenerDefault);
		MtsDownloadCallbackManager.getInstance().removeListerner(downloadCallbacksListenerCore);
		downloadCallbacksListenerDefault = new DownloadCallbacksListener(this, servicePackMts);
		MtsDownloadCallbackManager.getInstance().registerListener(downloadCallbacksListenerDefault);

		servicePackMts = new ServicePackMts();
		servicePackMts.setId(String.valueOf(DataParameter.CORE_PACK_ID));
		servicePackMts.setPackType(ServicePack.PackType.CORE);
		servicePackMts.setUpdateProcess(false);
		downloadCallbacksListenerCore = new DownloadCallbacksListener(this, servicePackMts);
		MtsDownloadCallbackManager.getInstance().registerListener(downloadCallbacksListenerCore);
	}

	View.OnClickListener mOnClickRetry = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Retries only when both a data network and an internet connection are present;
			// otherwise it shows an error dialog whose positive button opens system settings.
			if (Util.isAnyDataNetworkAvailable(DefaultConfigurationActivtiy.this) && Util.internetConnectionPresent(DefaultConfigurationActivtiy.this)) {
				setProgressVisibility(true);
				retryDownloadDefaultPack(defaultPack);

			} else {
				AlertDialogFragment dialog = new AlertDialogFragment();
				dialog.setTitle(getString(R.string.alert_error_title));
				dialog.setMessage(getString(R.string.alert_network_error_msg_1));
				dialog.setCancelable(true);
				dialog.setPositiveButtonText(getString(R.string.alert_button_settings));
				dialog.setPositiveListener(new AlertDialogFragment.IAlertDialogFragment() {

					@Override
					public void onClickDone() {
						Intent intent = new Intent(new Intent(android.provider.Settings.ACTION_SETTINGS));
						log.dumpIntent("CallStartActivity", intent);
						startActivity(intent);
					}
				});

				changeDialog(dialog);
			}
		}
	};

	View.OnClickListener mOnClickNoThanks = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			finish();
		}
	};

	View.OnClickListener mOnClickInstall = new View.OnClickListener() {
		@Override
		public void onClick(View view) {

			try {
				// Hands the stored install intent and pack id to startInstallerFromDB and closes
				// the screen; a null pack does nothing, and any exception is logged with the
				// activity left open.
				if (defaultPack != null) {
					DataServerFactory.getInstance(DefaultConfigurationActivtiy.this).startInstallerFromDB(DefaultConfigurationActivtiy.this,
							defaultPack.installIntent, defaultPack.getId());
					finish();
				}
			} catch (Exception e) {
				log.errorWithThrowable("Failed to parse the Pack Install intent URI", e);
			}
		}
	};

	View.OnClickListener mOnClickOk = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			finish();
		}
	};

	final void setProgressVisibility(boolean show) {
		// The progress view may not exist in the layout, so it is looked up and null-checked
		// before its visibility is changed.
		if (findViewById(R.id.progress) != null)
			findViewById(R.id.progress).setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * Expects a non-null defaultPack because its status is read below; setupView only calls this
	 * with a pack.
	 */
	private void setViewFailedDownload() {
		log.debug("setViewFailedDownload()");
		btRetry.setText(R.string.screen_button_retry);
		btRetry.setVisibility(View.VISIBLE);
		btRetry.setOnClickListener(mOnClickRetry);
		// "FAILED_NETWORK" selects the network-error text; every other status gets the
		// download-failed text, both formatted with the carrier name.
		if ("FAILED_NETWORK".equals(defaultPack.getStatus()))
			mBodyState.setText(String.format(getText(R.string.set_up_mobile_id_msg_state_network_error).toString(), Util.getCarrier()));
		else
			mBodyState.setText(String.format(getText(R.string.set_up_mobile_id_msg_state_download_failed).toString(), Util.getCarrier()));
		// Headless clients hide the explanatory bodies; others show product text and the
		// highlighted description.
		if (Util.isHeadlessClient()) {
			mBody1.setVisibility(View.GONE);
			mBody2Parent.setVisibility(View.GONE);
		} else {
			mBody1.setText(String.format(getText(R.string.set_up_mobile_id_msg_2).toString(), getText(R.string.product_name)));
			mBody1.setVisibility(View.VISIBLE);
			mBody2.setText(createCustomBodyText());
			mBody2.setVisibility(View.VISIBLE);
		}
		mBody3.setVisibility(View.GONE);

		hideContentForJa();
	}

	/**
	 * Used both for an active download and when no pack record exists. OK just closes the screen,
	 * Retry is hidden, and the two listeners registered below close the screen when the batch
	 * completes.
	 */
	private void setViewInProgress() {
		log.debug("setViewInProgress()");
		mBodyState.setText(String.format(getText(R.string.set_up_mobile_id_msg_state_in_progress).toString(), Util.getCarrier()));
		mBody1.setText(String.format(getText(R.string.set_up_mobile_id_msg_2).toString(), getText(R.string.product_name)));
		mBody1.setVisibility(View.VISIBLE);
		if(Util.isHeadlessClient()) {
			mBody2Parent.setVisibility(View.GONE);
		} else {
			mBody2.setText(createCustomBodyText());
			mBody2.setVisibility(View.VISIBLE);
		}
		mBody3.setVisibility(View.GONE);
		btCancel.setText(R.string.screen_button_ok);
		btCancel.setOnClickListener(mOnClickOk);

		btRetry.setVisibility(View.GONE);
		hideContentForJa();

		ServicePackMts servicePackMts = new ServicePackMts();
		servicePackMts.setId(String.valueOf(DataParameter.DEFAULT_PACK_ID));
		servicePackMts.setDefaultPack(true);
		servicePackMts.setUpdateProcess(false);

		// Default-pack listener: per DownloadCallbacksListener.onBatchComplete, any completed
		// batch, with or without error, finishes this activity.
		downloadCallbacksListenerDefault = new DownloadCallbacksListener(this, servicePackMts);
		MtsDownloadCallbackManager.getInstance().registerListener(downloadCallbacksListenerDefault);

		servicePackMts = new ServicePackMts();
		servicePackMts.setId(String.valueOf(DataParameter.CORE_PACK_ID));
		servicePackMts.setPackType(ServicePack.PackType.CORE);
		servicePackMts.setUpdateProcess(false);
		// Core-pack listener: it finishes the activity only when the batch reports an error.
		downloadCallbacksListenerCore = new DownloadCallbacksListener(this, servicePackMts);
		MtsDownloadCallbackManager.getInstance().registerListener(downloadCallbacksListenerCore);
	}

	private void setViewReadyToInstall() {
		// Headless clients skip the install prompt entirely and close the screen.
		if (Util.isHeadlessClient()) {
			finish();
		} else {
			log.debug("setViewReadyToInstall(): ");
			mBodyState.setText(String.format(getText(R.string.set_up_mobile_id_msg_state_ready_to_install).toString(), Util.getCarrier()));
			mBody1.setText(String.format(getText(R.string.set_up_mobile_id_msg_2).toString(), getText(R.string.product_name)));
			mBody2.setText(createCustomBodyText());
			mBody2.setVisibility(View.VISIBLE);
			mBody3.setText(String.format(getText(R.string.set_up_mobile_id_msg_3).toString(), Util.getCarrier()));
			mBody3.setVisibility(View.VISIBLE);

			// When install is forced, Cancel is hidden, so Install is the only action offered.
			if(Util.forceDefaultPackInstall()) {
				btCancel.setVisibility(View.GONE);
			} else {
				btCancel.setText(R.string.screen_button_no_thanks);
				btCancel.setOnClickListener(mOnClickNoThanks);
			}

			btRetry.setText(R.string.screen_button_install);
			btRetry.setOnClickListener(mOnClickInstall);
			btRetry.setVisibility(View.VISIBLE);
			hideContentForJa();
		}
	}

	/**
	 * Dispatch order matters because the "FAIL" prefix is tested before exact matches. Null leads
	 * to in-progress; "READY_TO_INSTALL" leads to ready; INITIATED, STARTED and DOWNLOADING lead
	 * to in-progress; any other status, such as "PAUSED", falls to the failed view. That last case
	 * leaves the progress indicator as startPackProcess set it.
	 */
	private void setupView(ServicePack defaultPack) {
		if (defaultPack == null) {
			setViewInProgress();

		} else if (defaultPack.getStatus().startsWith("FAIL")) {
			setProgressVisibility(false);
			setViewFailedDownload();

		} else if ("READY_TO_INSTALL".equals(defaultPack.getStatus())) {
			setProgressVisibility(false);
			setViewReadyToInstall();

		} else if ("INITIATED".equals(defaultPack.getStatus()) ||
				"STARTED".equals(defaultPack.getStatus()) ||
				"DOWNLOADING".equals(defaultPack.getStatus())) {

			setViewInProgress();

		} else {
			setViewFailedDownload();
		}
	}

	/**
	 * Compares stored device attributes with current ones in a fixed order and returns true at the
	 * first difference without saving anything, so the old values persist until a pass where all
	 * match. Only then are the current values written back. IllegalArgumentException or
	 * NameNotFoundException is logged and yields false.
	 */
	public static boolean shouldRegisterUpdate() {
		try {
			TelephonyManager tm = (TelephonyManager) Util.getApplication().getSystemService(Context.TELEPHONY_SERVICE);

			String preferencesCarrier = Preferences.getDeviceCarrier();
			String preferencesColor = Preferences.getDeviceColor();
			String preferencesMake = Preferences.getDeviceMake();
			String preferencesModel = Preferences.getDeviceModel();
			String preferencesMEID = Preferences.getDeviceMEID();
			String preferencesMDN = Preferences.getDeviceMDN();
			String preferencesOSVersion = Preferences.getDeviceOSVersion();
			String preferencesFirmwareVersion = Preferences.getDeviceFirmwareVersion();
			String preferencesIDVersion = Preferences.getDeviceIDVersion();

			// Read from a system property, defaulting to "" when unset; the colour property
			// defaults to "00".
			String deviceCarrier = Util.getAndroidProp("ro.home.operator.carrierid", "");
			// equalsIgnoreCase with a null argument returns false, so a null current value counts
			// as a change, e.g. when getDeviceId returns null.
			if (!preferencesCarrier.equalsIgnoreCase(deviceCarrier)) {
				if (log.isDebugEnabled())
					log.debug("shouldRegisterUpdate(): CARRIER changed");
				return true;
			}

			String deviceColor = Util.getAndroidProp("ro.device.color.prof", "00");
			if (!preferencesColor.equalsIgnoreCase(deviceColor)) {
				if (log.isDebugEnabled())
					log.debug("shouldRegisterUpdate(): COLOR changed");
				return true;
			}

			String deviceMake = Build.MANUFACTURER;
			if (!preferencesMake.equalsIgnoreCase(deviceMake)) {
				if (log.isDebugEnabled())
					log.debug("shouldRegisterUpdate(): MAKE changed");
				return true;
			}

			String deviceModel = Build.DEVICE;
			if (!preferencesModel.equalsIgnoreCase(deviceModel)) {
				if (log.isDebugEnabled())
					log.debug("shouldRegisterUpdate(): MODEL changed");
				return true;
			}

			String deviceMEID = tm.getDeviceId();
			if (!preferencesMEID.equalsIgnoreCase(deviceMEID)) {
				if (log.isDebugEnabled())
					log.debug("shouldRegisterUpdate(): DEVICEID changed");
				return true;
			}

			String deviceMDN = tm.getLine1Number();
			// With an empty stored MDN, a change is reported only when the device now reports a
			// non-empty number; stored "" against a null or "" device number counts as unchanged.
			if (preferencesMDN.length() > 0) {
				if (!preferencesMDN.equalsIgnoreCase(deviceMDN)) {
					if (log.isDebugEnabled())
						log.debug("shouldRegisterUpdate(): MDN changed");
					return true;
				}
			} else if ((deviceMDN != null) && (deviceMDN.length() > 0)) {
				if (log.isDebugEnabled())
					log.debug("shouldRegisterUpdate(): MDN changed");
				return true;
			}

			// Compared as text, e.g. SDK_INT 33 becomes "33".
			String deviceOSVersion = String.valueOf(Build.VERSION.SDK_INT);
			if (!preferencesOSVersion.equalsIgnoreCase(deviceOSVersion)) {
				if (log.isDebugEnabled())
					log.debug("shouldRegisterUpdate(): OS VERSION changed");
				return true;
			}

			String deviceFirmwareVersion = Build.ID;
			if (!preferencesFirmwareVersion.equalsIgnoreCase(deviceFirmwareVersion)) {
				if (log.isDebugEnabled())
					log.debug("shouldRegisterUpdate(): BUILD.ID changed");
				return true;
			}

			// Uses this app's versionCode from PackageManager; a NameNotFoundException here is
			// caught below.
			String deviceIDVersion = String.valueOf(Util.getApplication().getPackageManager().getPackageInfo(Util.getApplication().getPackageName(), PackageManager.GET_ACTIVITIES).versionCode);
			if (!preferencesIDVersion.equalsIgnoreCase(deviceIDVersion)) {
				if (log.isDebugEnabled())
					log.debug("shouldRegisterUpdate(): ID VERSION changed");
				return true;
			}

			// Reached only when nothing differed, so this rewrites equivalent values, possibly
			// with different letter case.
			Preferences.setDeviceCarrier(deviceCarrier);
			Preferences.setDeviceColor(deviceColor);
			Preferences.setDeviceMake(deviceMake);
			Preferences.setDeviceModel(deviceModel);
			Preferences.setDeviceMEID(deviceMEID);
			Preferences.setDeviceMDN(deviceMDN);
			Preferences.setDeviceOSVersion(deviceOSVersion);
			Preferences.setDeviceFirmwareVersion(deviceFirmwareVersion);
			Preferences.setDeviceIDVersion(deviceIDVersion);
		} catch (IllegalArgumentException e) {
			log.errorWithThrowable("shouldRegisterUpdate(): ", e);
		} catch (PackageManager.NameNotFoundException e) {
			log.errorWithThrowable("shouldRegisterUpdate(): ", e);
		}

		return false;
	}

	private void startPackProcess() {
		// The spinner is shown first; setupView hides it only for the failed and ready states.
		setProgressVisibility(true);
		if (defaultPack != null) {
			log.debug("startPackProcess() status = " + defaultPack.getStatus());
			setupView(defaultPack);
		} else {
			// Check for missing files from the Core Pack
			if (DownloadCPHelper.getCorePackId() != null) {
				// Any missing content path sets the flag; onCreate cleared it, so it reflects this
				// launch plus any value set elsewhere since.
				String[] fileNames = DownloadCPHelper.getPackContentPaths(DownloadCPHelper.getCorePackId());
				for (String file : fileNames) {
					File fileToInstall = new File(file);
					if (!fileToInstall.exists()) {
						log.debug("startPackProcess() lost file:" + fileToInstall.getAbsolutePath());
						Preferences.setCorePackFilesMissing(true);
					}
				}
			}
			log.debug("startPackProcess() NO default pack to install found. Checking if need to downlaod..");
			// Missing core files and a due default-pack check both start MtsCorePackService with
			// the same action and show the in-progress view. The activity stays open until a
			// listener or broadcast closes it.
			if (Preferences.isCorePackFilesMissing()) {
				log.debug("startPackProcess() isCorePackFilesMissing()");
				Intent intent = new Intent();
				intent.setClass(this, MtsCorePackService.class);
				intent.setAction("action.install.when.launching");
				log.dumpIntent("CallStartService", intent);
				startService(intent);
				setupView(null);
			} else if (Util.shouldMakeDefaultPackCheck()) {
				log.debug("startPackProcess() Making Default Pack check via starting MtsCorePackService...");
				Intent intent = new Intent();
				intent.setClass(this, MtsCorePackService.class);
				intent.setAction("action.install.when.launching");
				log.dumpIntent("CallStartService", intent);
				startService(intent);
				setupView(null);
			} else {
				boolean isShouldRegisterUpdate = shouldRegisterUpdate();

				log.debug("startPackProcess() shouldRegisterUpdate: " + isShouldRegisterUpdate);
				if (isShouldRegisterUpdate) {
					// Changed device parameters are announced by broadcast, and the screen stays
					// open in the in-progress view.
					Intent intent = new Intent("chameleon.intent.action.PARAM_UPDATED_INTERNAL");

					log.dumpIntent("CallSendBroadcast", intent);
					sendBroadcast(intent);
					setupView(null);

				} else {
					// Priority order: splash, first launch, terms update, a non-empty scheme,
					// locked UI, then the home screen.
					if(isShowSplashScreen){
						Intent intent = new Intent();
						intent.setClass(this, TermsOfServices.class);
						intent.putExtra("showSplash", true);
						intent.putExtra("scheme", scheme);
						intent.putExtra("UpdatePackId", packid);
						log.dumpIntent("CallStartActivity", intent);
						startActivity(intent);
					} else 
					if (Preferences.isFirstLaunch()) {
						Intent intent = new Intent();
						intent.setClass(this, TermsOfServices.class);
						log.dumpIntent("CallStartActivity", intent);
						startActivity(intent);
					} else if (Preferences.isTosUpdated()) {
						Intent intent = new Intent();
						intent.setClass(this, TermsOfServices.class);
						intent.putExtra("tos update available", true);
						log.dumpIntent("CallStartActivity", intent);
						startActivity(intent);
					} else if(scheme !=null && !scheme.equals("")){
						Intent i= new Intent(this, MtsSchemeGetPackDetailsService.class);
						i.putExtra("UpdatePackId", packid);
						i.putExtra("scheme", scheme);
						log.dumpIntent("CallStartService", i);
						startService(i);
					} else {
						// A locked UI goes to EnterpriseActivity and returns early, skipping the
						// shared finish() below.
						if(Preferences.isUILocked()) {
							EnterpriseActivity.startEnterpriseActivity(this);
							finish();
							return;
						}
						Intent intent = new Intent();
						intent.setClass(this, MobileIdHomeActivity.class);
						log.dumpIntent("CallStartActivity", intent);
						startActivity(intent);
					}
					// Every path in this branch except the locked-UI one closes the screen here.
					finish();
				}
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		log.debug("onCreate()");

		DataServerInterface dataServerImpl = DataServerFactory.getInstance(this);
		// Cleared on each launch so startPackProcess recomputes it from the file check.
		Preferences.setCorePackFilesMissing(false);		
		// Registered before branching so the unconditional unregister in onDestroy matches on
		// every path; RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
		registerReceiver(finishActivity, new IntentFilter("missingFilesRestored"), RECEIVER_NOT_EXPORTED);
		
		// Work-profile users get an owner-only dialog and non-MTS servers go straight home; only
		// the MTS path builds this screen.
		if (Util.isWorkProfileUser(this)) {
			Intent intent = new Intent();
			intent.setAction(MtsDialogActivity.ACTION_SHOW_DIALOG_BYOD_USE_OWNER_ONLY);
			intent.setClass(this, MtsDialogActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			log.dumpIntent("CallStartActivity", intent);
			startActivity(intent);
			finish();
		} else if (!dataServerImpl.isMTS()) {
			Intent intent = new Intent();
			intent.setClass(this, MobileIdHomeActivity.class);
			log.dumpIntent("CallStartActivity", intent);
			startActivity(intent);
			finish();
		} else {			
			// Order matters: the splash flag, views, defaultPack, packid and scheme must all be
			// set before startPackProcess reads them.
			isShowSplashScreen=ConfigItems.isTrue("splashEnabled");
			initView();

			Util.setActionBarTitleToDefaultTypeface(DefaultConfigurationActivtiy.this);
			defaultPack = DownloadCPHelper.getDownloadingDefaultPack(getApplicationContext());
			packid = getIntent().getStringExtra("UpdatePackId");
			scheme=getIntent().getStringExtra("scheme");
			startPackProcess();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(finishActivity);
		// Both fields may still be null here if no in-progress view or retry ever ran.
		MtsDownloadCallbackManager.getInstance().removeListerner(downloadCallbacksListenerDefault);
		MtsDownloadCallbackManager.getInstance().removeListerner(downloadCallbacksListenerCore);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Hides the spinner on pause; onResume does not show it again.
		setProgressVisibility(false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		log.debug("onResume()");
	}

	/**
	 * Holds a strong reference to the activity; of all the callbacks, only onBatchComplete acts.
	 */
	static class DownloadCallbacksListener implements MtsDownloadCallbackManager.MtsDownloadCallbacks {
		ServicePackMts servicePackMts;
		final DefaultConfigurationActivtiy activity;

		DownloadCallbacksListener(DefaultConfigurationActivtiy activity, ServicePackMts servicePackMts) {
			this.activity = activity;
			this.servicePackMts = servicePackMts;
		}

		@Override
		public void onBatchPaused(long batchId) {
		}

		@Override
		public void onBatchProgressUpdate(long batchId, int progress) {
		}

		@Override
		public void onBatchComplete(long batchId, ErrorDetail error) {
			DefaultConfigurationActivtiy.log.debug("onBatchComplete() batchId:"+batchId);
			// An error closes the screen for both pack types; a successful batch closes it only
			// for the default-pack listener.
			if (error != null) {
				DefaultConfigurationActivtiy.log.debug("onBatchComplete() handle error:" + error.getError().getMessage());
				activity.finish();
				return;
			}
			if (servicePackMts.isDefaultPack()) {
				activity.finish();
			}
		}

		@Override
		public void onProgressUpdate(long contentID, int progress) {
		}

		@Override
		public void onDownloadComplete(long contentID, ErrorDetail error) {
		}

		@Override
		public void onDownloadPaused(long contentID) {
		}

		/**
		 * Fixed values not derived from servicePackMts.
		 */
		@Override
		public long getBatchID() {
			return -1L;
		}

		@Override
		public long getContentID() {
			return 0L;
		}

		/**
		 * Delegates to the ServicePackMts flags set when the listener was created: CORE pack type
		 * for the core listener, and the default-pack flag for the other.
		 */
		@Override
		public boolean isCorePack() {
			return servicePackMts.isCorePack();
		}

		@Override
		public boolean isDefaultPack() {
			return servicePackMts.isDefaultPack();
		}
	}
}
