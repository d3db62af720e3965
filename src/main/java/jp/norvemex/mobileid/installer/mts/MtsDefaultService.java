/*
 * Runs as an Android Service that fetches and installs the default service pack, or installs a
 * side-loaded pack handed over in the "sp" extra. On start, it either installs the side-loaded
 * pack or asks MtsPayloadService for the default pack, passing its own Messenger. Replies come
 * back as Messages to IncomingHandler. Code 6 starts the download, 1 drives periodic progress
 * broadcasts, 2 triggers installation, and the listed negative codes show a dialog, broadcast
 * failure and stop the service. The handler, the timer thread and the Preferences flags for
 * setup-wizard and parameter-update runs share the progress value, the download-only flag and
 * those flags.
 */
package jp.norvemex.mobileid.installer.mts;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import java.util.Timer;
import java.util.TimerTask;

import jp.norvemex.mobileid.installer.interfaces.DataParameter;
import jp.norvemex.mobileid.installer.pack.model.ServicePackMts;
import jp.norvemex.mobileid.installer.receiver.ConnectivityChangeReceiver;
import jp.norvemex.mobileid.installer.receiver.SetupWizardListener;
import jp.norvemex.mobileid.installer.service.DownloadServicebySDK;
import jp.norvemex.mobileid.installer.service.ServiceUninstaller;
import jp.norvemex.mobileid.installer.util.ConfigItems;
import jp.norvemex.mobileid.installer.util.DownloadCPHelper;
import jp.norvemex.mobileid.installer.util.Preferences;
import jp.norvemex.mobileid.installer.util.Util;
import jp.norvemex.mobileid.jv.hubble.tasks.reportstatus.ReportStatusHelper;
import jp.norvemex.mobileid.logging.Logger;

/**
 *<P>
 * Description:
 *   This service handles:
 *   1. downloading default service pack 
 *   2. sending the default pack request via MtsPayloadService
 *   3. installing service pack once downloaded
 *</P>
 */
public class MtsDefaultService extends Service {
	
    static Logger log = Logger.forClass(MtsDefaultService.class);

	/** 
	 * intent action to start a pack update.
	 */
	public static final String ACTION_UPDATE_PACK = "action.update.pack";
	
    /** 
	 * intent action to install a service pack that is
	 * provided through the sp in Extra.
	 */
	public static final String ACTION_UPDATE_PACK_FROM_SIDELOAD = "action.update.pack.from.sideload";
	
	
	/**
	 * Whether to download only the update pack without installing.
	 */
	public static final String EXTRA_DOWNLOAD_ONLY = "extra.download.only";
	

	/**
	 * Handed to MtsPayloadService and DownloadServicebySDK so their replies reach IncomingHandler;
	 * the Handler binds to the looper of the thread that builds the service.
	 */
	final Messenger mClientMessenger = new Messenger(new IncomingHandler(this));
	
	/**
	 * Whether to download only the update pack without installing.
	 */
	boolean isDownloadOnly = false;

	
	/** 
	 * The download percentage on terminal.
	 * This will be reported as progress for broadcasted message
	 * */ 
    static volatile int percentage = 0;
    
	/**
	 * Turns each reply code in msg.what into progress broadcasts, an install request, or an error
	 * dialog plus failure broadcast and service stop; each message is expected to carry a
	 * ServicePackMts under "sp".
	 */
	static class IncomingHandler extends Handler {
		
		final MtsDefaultService service;

		/**
		 * Created on the first progress message and cancelled when a completion or listed error
		 * code arrives.
		 */
		Timer timer = null;
	
		IncomingHandler(MtsDefaultService service) {
			this.service = service;
		}
		
		@Override
		public void handleMessage(Message msg) {
			if(log.isDebugEnabled()) {
				log.debug("handleMessage(): what: " + msg.what);
			}
			
			ServicePackMts mts = (ServicePackMts) msg.getData().getSerializable("sp");
					
			switch (msg.what) {			
			/***************************
			 * Downloading status 
			 ***************************/
			case 1:
				// Kept in a static volatile field so the Timer thread always broadcasts the latest
				// value written here on the handler thread.
				percentage = mts.downloadPercent;
				mts.getVersion();
				// Only the first progress message starts the timer; later ones just update the
				// percentage it reads.
				if(timer == null) {
					timer = new Timer();
					// Fires immediately and then at the fixed period read from the
					// "statusBroadcastInterval" config item.
					timer.scheduleAtFixedRate(new TimerTask(){
						public void run() {
							SetupWizardListener.broadcastDownloading(percentage);						
						}
				   }, 0, ConfigItems.getValueAsInt("statusBroadcastInterval"));
				}
				break;
				
			case 2:
				if(timer != null) {
					timer.cancel();
					timer = null;
				} 
				
				// Reset first so the flag is true only when the check below matches the recorded
				// default pack.
				Preferences.setDefaultPackSameVersion(false);
				// Only when latest default pack installed already, do not need to install for same version		
				if( (DownloadCPHelper.getDefaultPackVersion() != null) 
						&& DownloadCPHelper.getDefaultPackVersion().equals(mts.getVersion())
						&& DownloadCPHelper.getDefaultPackId().equals(mts.getPackId()) ) 
				{
					// Version and pack id both equal the recorded default pack, so no install is
					// needed for this download.
					Preferences.setDefaultPackSameVersion(true);
					
					SetupWizardListener.broadcastNoAction();
				}
				else if (Long.valueOf(mts.getPackId()) == DataParameter.DEFAULT_PACK_ID) {
					// Long.valueOf throws NumberFormatException when the pack id is not a decimal
					// number.
					SetupWizardListener.broadcastNoAction();
				} else {				
					SetupWizardListener.broadcastDownloadSuccess();
				}
				
				// Install unless only a download was requested and no parameter update is pending.
				if(Preferences.wasParamUpdateExecuted() || !service.isDownloadOnly){					
					service.installServicePack(mts);
					// Cleared after requesting install so a later download-only run is not forced
					// to install.
					Preferences.setParamUpdateExecuted(false);
				} else {
					// Download-only request with no pending parameter update: stop without
					// installing.
					service.stopSelf();
				}
				// Cleared on every completion so the next run is treated as outside the setup
				// wizard unless set again.
				Preferences.setSetUpWizardExecuted(false);
				
				if (log.isDebugEnabled()) {
					log.debug("IncomingHandler() saveDownloadedPack: (wait for install from setup wizard) " +  mts.toString());
				}

				break;
				
			case 6:
				// The payload reply carries the pack to fetch; downloading is handed to
				// DownloadServicebySDK.
				service.downloadDefaultPack(mts);
			break;
			
			/***************************
			 * Error status 
			 ***************************/
			case -5:
				if(timer != null) {
					timer.cancel();
		        }
				
				// Dialogs are shown only when enabled for the setup wizard or outside the setup wizard flow.
		        if(ConfigItems.isTrue("setupWizardWithDialogs") || !Preferences.wasSetUpWizardExecuted()) {
		        	// Unlike the other error cases, this one passes msg.arg1 rather than msg.what
		        	// as the error reason.
		        	service.showDialog(MtsDialogActivity.ACTION_SHOW_DIALOG_SERVER_ERROR, mts, 20, msg.arg1);	
		        }
		        SetupWizardListener.broadcastDownloadFailed();
		        Preferences.setSetUpWizardExecuted(false);
		        Preferences.setParamUpdateExecuted(false);

				service.stopSelf();				
			break;	
			
			case -2:
				// When no helper exists for this pack id, status reporting is skipped and only the
				// -1 handling below runs.
				ReportStatusHelper reportStatusHelper = ReportStatusHelper.getInstance(mts.getPackId());
				if (null != reportStatusHelper) {
					reportStatusHelper.setErrorOccurredDuringDownload();
					reportStatusHelper.logReportStatuses(mts, false);
				}
				// falls through
			case -1:
				if(timer != null) {
					timer.cancel();
		        }
				
		        if(ConfigItems.isTrue("setupWizardWithDialogs") || !Preferences.wasSetUpWizardExecuted()) {
		        	// The reason passed is msg.what, so the dialog receives -1 or -2 depending on
		        	// the entry point.
		        	service.showDialog(MtsDialogActivity.ACTION_SHOW_DIALOG_CONTENTS_DOWNLOAD_ERROR, mts, 20, msg.what);
		        }
		        SetupWizardListener.broadcastDownloadFailed();
		        Preferences.setSetUpWizardExecuted(false);
		        Preferences.setParamUpdateExecuted(false);

				service.stopSelf();				
			break;
			
			// Codes -6, -7 and -8 share the network-failure dialog.
			case -8:
			case -7:
			case -6:
				if(timer != null) {
					timer.cancel();
		        }
		        if(ConfigItems.isTrue("setupWizardWithDialogs") || !Preferences.wasSetUpWizardExecuted()) {
		        	service.showDialog(MtsDialogActivity.ACTION_SHOW_DIALOG_FAIL_NETWORK, mts, 20, msg.what);
		        }
		        SetupWizardListener.broadcastDownloadFailed();
		        Preferences.setSetUpWizardExecuted(false);
		        Preferences.setParamUpdateExecuted(false);

				service.stopSelf();				
			break;
			
			case -13:
				if(timer != null) {
		           timer.cancel();
		        }
				
		        if(ConfigItems.isTrue("setupWizardWithDialogs") || !Preferences.wasSetUpWizardExecuted()) {
		           // Uses the three-argument overload, so no error reason extra is added.
		           service.showDialog(MtsDialogActivity.ACTION_SHOW_DIALOG_PREPARING, mts, 20);
		        }
		        SetupWizardListener.broadcastDownloadFailed();
		        Preferences.setSetUpWizardExecuted(false);
		        Preferences.setParamUpdateExecuted(false);

				service.stopSelf();
			break;
			
			// Unlike the other errors, the setup-wizard and parameter-update flags are kept here,
			// and a "Retry" failure is broadcast after enabling the connectivity receiver.
			case -11:
				if(timer != null) {
		           timer.cancel();
		        }
		        if(ConfigItems.isTrue("setupWizardWithDialogs") || !Preferences.wasSetUpWizardExecuted()) {
		           service.showDialog(MtsDialogActivity.ACTION_SHOW_DIALOG_PREPARING, mts, 30);
		        }
		        // Retry once the connectivity changes
		        ConnectivityChangeReceiver.enable(Util.getApplication());
		        SetupWizardListener.broadcastDownloadFailed("Retry");

				service.stopSelf();
			break;
			
			case -10:
				// Codes -10, -15 and -16 also skip the timer cancel and broadcast "Fatal"; they
				// differ only in dialog action and type.
				if(ConfigItems.isTrue("setupWizardWithDialogs") || !Preferences.wasSetUpWizardExecuted()) {
					service.showDialog(MtsDialogActivity.ACTION_SHOW_DIALOG_PROVISIONING, mts, 
						10);
		        }
		        SetupWizardListener.broadcastDownloadFailed("Fatal");
		        Preferences.setSetUpWizardExecuted(false);
		        Preferences.setParamUpdateExecuted(false);

				service.stopSelf();
			break;
			
			/**
			 * Duplicate registration
			 */
			case -16:
				
				if(ConfigItems.isTrue("setupWizardWithDialogs") || !Preferences.wasSetUpWizardExecuted()) {
					service.showDialog(MtsDialogActivity.ACTION_SHOW_DIALOG_DUPLICATE_REGISTRATION, mts, 
						22);
		        }
		        SetupWizardListener.broadcastDownloadFailed("Fatal");
		        Preferences.setSetUpWizardExecuted(false);
		        Preferences.setParamUpdateExecuted(false);

				service.stopSelf();
			break;
			
			case -15:
				
				if(ConfigItems.isTrue("setupWizardWithDialogs") || !Preferences.wasSetUpWizardExecuted()) {
					service.showDialog(MtsDialogActivity.ACTION_SHOW_DIALOG_PREPARING, mts, 
						220);
		        }
		        SetupWizardListener.broadcastDownloadFailed("Fatal");
		        Preferences.setSetUpWizardExecuted(false);
		        Preferences.setParamUpdateExecuted(false);

				service.stopSelf();
			break;
			
			// Any unlisted code is ignored, leaving the timer and service running.
			default:
			break;
			}
		}
	}
	
	/**
	 * When a different default pack id was recorded earlier, uninstall of that pack is started
	 * first; then DownloadServicebySDK is started with this pack and the client Messenger for its
	 * replies.
	 */
	final void downloadDefaultPack(ServicePackMts defaultPackMts){
		// need to cleanup previous default pack, if exists
		String prevDefaultPack = DownloadCPHelper.getDefaultPackId();
		String currentDefaultPack = defaultPackMts.getId();
		// A null previous id means none is recorded; an equal id means the same pack, so no
		// cleanup.
		if ( (prevDefaultPack != null) && !prevDefaultPack.equals(currentDefaultPack)) {
			Intent cleanupIntent = ServiceUninstaller.buildUninstallIntent(MtsDefaultService.this, true, 
					prevDefaultPack, null, null, null, null, null, false);
			
			log.dumpIntent("CallStartService", cleanupIntent);
			startService(cleanupIntent);
		}
		
		Intent dl = new Intent();
		dl.setClass(MtsDefaultService.this, DownloadServicebySDK.class);
		dl.putExtra("extra.Pack.mts", defaultPackMts);
		dl.putExtra("extra.Client.Messenger", mClientMessenger);
		
		log.dumpIntent("CallStartService", dl);
		startService(dl);
	}
	
	/**
	 * Only default packs are passed to MtsPackInstallerService; for any other pack nothing is
	 * started, and the service stops in both cases.
	 */
	final void installServicePack(ServicePackMts pack) {
		log.debug("installServicePack() isDefaultPack:" + pack.isDefaultPack());
		Intent intent = new Intent();		
		intent.putExtra("MtsPackInstallerService.Extra.service.pack", pack);
		intent.setClass(this, MtsPackInstallerService.class);
		
		boolean isDefaultPack = pack.isDefaultPack();
		
		if(isDefaultPack){
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			log.dumpIntent("CallStartService", intent);
			startService(intent);
		}
		stopSelf();
	}
	
	/**
	 * Static so installer code can call it without a service instance; it marks the default pack
	 * installed and sets its next status to "INSTALLING".
	 */
	public static void recordDefaultPackInstalled(Context context, String packId) {
		log.debug("recordDefaultPackInstalled(): packId = " + packId);
		Preferences.setDefaultPackInstalled(true); 
		DownloadCPHelper.setDefaultPackNextStatus(context, packId, "INSTALLING");
		ConnectivityChangeReceiver.disable(context);  // preventing auto update performed again when mobile network is available
	}
	
	final void showDialog(String action, ServicePackMts mts, int errorDialogType) {
		showDialog(action, mts, errorDialogType, 0);
	}
	
	/**
	 * An errorCode of 0 means no reason extra is added, so a real code of 0 cannot be delivered to
	 * the dialog.
	 */
	final void showDialog(String action, ServicePackMts mts, int errorDialogType, int errorCode) {
		Intent intent = new Intent();
		intent.setAction(action);
		intent.setClass(this, MtsDialogActivity.class);
		// FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a Service context.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(MtsDialogActivity.EXTRA_INTENT_SERVICE_PACK, mts);
		intent.putExtra(MtsDialogActivity.EXTRA_DIALOG_ERROR_CODE, errorDialogType);
		// Tells the dialog whether the setup-wizard flow is active.
		intent.putExtra("jp.norvemex.mobileid.installer.SETUP_WIZARD_FLOW", Preferences.wasSetUpWizardExecuted());
		if(errorCode != 0) {
			intent.putExtra(MtsDialogActivity.EXTRA_DIALOG_ERROR_REASON, errorCode);
		}
		log.dumpIntent("CallStartActivity", intent);
		startActivity(intent);
	}
	
	/**
	 * This method allows other components to easily start/trigger MtsDefaultService
	 * with the correct parameters.
	 * 
	 * @param mts
	 * @param action
	 */
	public static void startMyService(ServicePackMts mts, String action) {
		// Uses the application context so any component can call this; the pack goes under "sp",
		// the key that updateFromSideLoad and the handler read.
		Intent intent = new Intent(action);
        intent.setClass(Util.getApplication(), MtsDefaultService.class);
        intent.putExtra("sp", mts);
        if(log.isDebugEnabled()) {
			log.debug("startMyService(): Starting MtsDefaultService for action = " + action);
		}
        log.dumpIntent("CallStartService", intent);
	    Util.getApplication().startService(intent);		
	}
    
	final void updateFromSideLoad(Intent i) {
		// Skips the payload request and download and goes straight to installation; called on the
		// worker thread started in onStartCommand.
		ServicePackMts mts = (ServicePackMts) i.getSerializableExtra("sp");
			
		installServicePack(mts);
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		// Binding is not supported; clients talk to this service only through start intents.
		return null;
	}
	
	@Override
	public void onCreate() {
		log.debug("onCreate() ");
	}
		
	@Override
	public int onStartCommand(Intent startIntent, int flags, int startId) {
		log.debug("onStartCommand() ");
		// A null intent means the system restarted the service without redelivering one, so there
		// is no request to serve.
		if (startIntent == null) { 
			// Restarted without an intent. Nothing to do here
			stopSelf();
			
			return START_STICKY;
		}
		
		// Read later by the handler; each new start overwrites it, so the most recent start
		// decides whether to install.
		isDownloadOnly = startIntent.getBooleanExtra(EXTRA_DOWNLOAD_ONLY, false);
		
		// Work runs on a new thread per start; replies still arrive on the handler's looper.
		new Thread(new Runnable() {
			public void run() {
				String action = startIntent.getAction();
				if(ACTION_UPDATE_PACK_FROM_SIDELOAD.equals(action)) {
					updateFromSideLoad(startIntent);
				}
				else {
					Intent payloadIntent = new Intent();
					payloadIntent.setClass(MtsDefaultService.this, MtsPayloadService.class);
					payloadIntent.setAction("eaction.default.pack");
					// The update category is added only for ACTION_UPDATE_PACK, matched
					// case-insensitively; any other action, including null, requests the default
					// pack without it.
					if(ACTION_UPDATE_PACK.equalsIgnoreCase(action))
						payloadIntent.addCategory("category.update.process");
					payloadIntent.putExtra("extra.client.messenger", mClientMessenger);		
					
					log.dumpIntent("CallStartService", payloadIntent);
					startService(payloadIntent);
				}
			}
		}).start();
		
		// If the process is killed, the system does not recreate the service unless start intents
		// are still pending.
		return START_NOT_STICKY;
	}	
}
