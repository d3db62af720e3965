/*
 * Links the setup wizard and the pack installer in both directions. Incoming ACTION_DOWNLOAD and
 * ACTION_INSTALL broadcasts start ActionDownloadRunnable or ActionInstallRunnable on new threads.
 * Static helpers send progress and results back, and each helper restricts its broadcast to
 * receivers holding the PACK_ACTIVITY permission. The wizard-executed flag in Preferences is
 * shared state: the download and install paths set it, the download runnable clears it on success,
 * and the install-failure helper broadcasts only while it is set.
 */
package jp.norvemex.mobileid.installer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.norvemex.mobileid.http.tasks.mts.MTSClient;
import jp.norvemex.mobileid.installer.DefaultConfigurationActivtiy;
import jp.norvemex.mobileid.installer.util.Preferences;
import jp.norvemex.mobileid.installer.util.Util;
import jp.norvemex.mobileid.logging.Logger;

public class SetupWizardListener extends BroadcastReceiver {

	/**
	 * Package-visible so that both runnables can log through listener.log.
	 */
	static final Logger log = Logger.forClass(SetupWizardListener.class);

	private static final String ACTION_DOWNLOAD = "jp.norvemex.mobileid.ACTION_DOWNLOAD";
	private static final String ACTION_INSTALL = "jp.norvemex.mobileid.ACTION_INSTALL";

	/**
	 * Sends STATUS_INSTALLING with the progress as a decimal string extra, so 42 becomes "42".
	 */
	public static void braodcastInstalling (int progress) {
        final Intent intent = new Intent("jp.norvemex.mobileid.STATUS_INSTALLING");
        intent.putExtra("jp.norvemex.mobileid.EXTRA_STATUS", Integer.toString(progress));
        Util.getApplication().sendBroadcast(intent, "jp.norvemex.mobileid.permission.PACK_ACTIVITY");
        if (log.isInfoEnabled()) {
            log.info("Sending broadcast to setup wizard: " + intent.getAction());
            // Debug output is nested inside the info check, so it appears only when info logging
            // is also enabled.
            if (log.isDebugEnabled()) {
                log.debug("Intent: " + intent.toUri(0));
                log.dumpIntent("CallSendBroadcast", intent);
            }
        }
	}

	/**
	 * Sends no extra; the overload below adds a status string under EXTRA_STATUS.
	 */
	public static void broadcastDownloadFailed() {
		 final Intent intent = new Intent("jp.norvemex.mobileid.STATUS_DOWNLOAD_FAILED");
		 Util.getApplication().sendBroadcast(intent, "jp.norvemex.mobileid.permission.PACK_ACTIVITY");
		 if (log.isInfoEnabled()) {
		     log.info("Sending broadcast to setup wizard: " + intent.getAction());
		     if (log.isDebugEnabled()) {
		         log.debug("Intent: " + intent.toUri(0));
		         log.dumpIntent("CallSendBroadcast", intent);
		     }
		 }
	}

	public static void broadcastDownloadFailed(String status) {
		 final Intent intent = new Intent("jp.norvemex.mobileid.STATUS_DOWNLOAD_FAILED");
		 intent.putExtra("jp.norvemex.mobileid.EXTRA_STATUS", status);
		 Util.getApplication().sendBroadcast(intent, "jp.norvemex.mobileid.permission.PACK_ACTIVITY");
		 if (log.isInfoEnabled()) {
		     log.info("Sending broadcast to setup wizard: " + intent.getAction());
		     if (log.isDebugEnabled()) {
		         log.debug("Intent: " + intent.toUri(0));
		         log.dumpIntent("CallSendBroadcast", intent);
		     }
		 }
	}

	public static void broadcastDownloadSuccess() {
	   final Intent intent = new Intent("jp.norvemex.mobileid.STATUS_DOWNLOAD_SUCCESS");
	   Util.getApplication().sendBroadcast(intent, "jp.norvemex.mobileid.permission.PACK_ACTIVITY");
	   if (log.isInfoEnabled()) {
	       log.info("Sending broadcast to setup wizard: " + intent.getAction());
	       if (log.isDebugEnabled()) {
	           log.debug("Intent: " + intent.toUri(0));
	           log.dumpIntent("CallSendBroadcast", intent);
	       }
	   }
	}

	/**
	 * Sent when there is no ready pack to install, or when the default pack is the same version.
	 */
	public static void broadcastNoAction() {
	   final Intent intent = new Intent("jp.norvemex.mobileid.STATUS_DOWNLOAD_NO_ACTION");
	   Util.getApplication().sendBroadcast(intent, "jp.norvemex.mobileid.permission.PACK_ACTIVITY");
	   if (log.isInfoEnabled()) {
	       log.info("Sending broadcast to setup wizard: " + intent.getAction());
	       if (log.isDebugEnabled()) {
	           log.debug("Intent: " + intent.toUri(0));
	           log.dumpIntent("CallSendBroadcast", intent);
	       }
	   }
    }

	/**
	 * Progress is sent as a string extra, in the same way as braodcastInstalling.
	 */
	public static void broadcastDownloading (int progress) {
        final Intent intent = new Intent("jp.norvemex.mobileid.STATUS_DOWNLOADING");
        intent.putExtra("jp.norvemex.mobileid.EXTRA_STATUS", Integer.toString(progress));
        Util.getApplication().sendBroadcast(intent, "jp.norvemex.mobileid.permission.PACK_ACTIVITY");
        if (log.isInfoEnabled()) {
            log.info("Sending broadcast to setup wizard: " + intent.getAction());
            if (log.isDebugEnabled()) {
                log.debug("Intent: " + intent.toUri(0));
                log.dumpIntent("CallSendBroadcast", intent);
            }
        }
	}

	/**
	 * Sends only while the wizard-executed flag is set, then clears the flag. A failure outside a
	 * wizard run, or a second failure in the same run, sends nothing.
	 */
	public static void broadcastInstallFailed() {
	   if (Preferences.wasSetUpWizardExecuted()) {
		   final Intent intent = new Intent("jp.norvemex.mobileid.STATUS_INSTALL_FAILED");
		   Util.getApplication().sendBroadcast(intent, "jp.norvemex.mobileid.permission.PACK_ACTIVITY");
		   if (log.isInfoEnabled()) {
		       log.info("Sending broadcast to setup wizard: " + intent.getAction());
		       if (log.isDebugEnabled()) {
		           log.debug("Intent: " + intent.toUri(0));
		           log.dumpIntent("CallSendBroadcast", intent);
		       }
		   }
		   Preferences.setSetUpWizardExecuted(false);
		}
	}

	public static void broadcastInstallSuccess() {
	   final Intent intent = new Intent("jp.norvemex.mobileid.STATUS_INSTALL_SUCCESS");
	   Util.getApplication().sendBroadcast(intent, "jp.norvemex.mobileid.permission.PACK_ACTIVITY");
	   if (log.isInfoEnabled()) {
	       log.info("Sending broadcast to setup wizard: " + intent.getAction());
	       if (log.isDebugEnabled()) {
	           log.debug("Intent: " + intent.toUri(0));
	           log.dumpIntent("CallSendBroadcast", intent);
	       }
	   }
	}

	/**
	 * Runs the install off the receiver's thread; onReceive returns right after the thread starts.
	 */
	private void processActionInstall(Context context) {
        Thread thread = new Thread(new ActionInstallRunnable(this));
        thread.start();
    }

	private void startDefaultProcess() {
        Thread thread = new Thread(new ActionDownloadRunnable(this));
        thread.start();
	}

	/**
	 * Uses the same STATUS_INSTALLING action as braodcastInstalling; receivers tell the two apart
	 * by an "updating" extra versus a number.
	 */
	public static void broadcastIdUpdating () {
        final Intent intent = new Intent("jp.norvemex.mobileid.STATUS_INSTALLING");
        intent.putExtra("jp.norvemex.mobileid.EXTRA_STATUS", "updating");
        Util.getApplication().sendBroadcast(intent,
                "jp.norvemex.mobileid.permission.PACK_ACTIVITY");
        if (log.isInfoEnabled()) {
            log.info("Sending broadcast to setup wizard: " + intent.getAction());
            if (log.isDebugEnabled()) {
                log.debug("Intent: " + intent.toUri(0));
                log.dumpIntent("CallSendBroadcast", intent);
            }
        }
    }

	@Override
	public void onReceive(final Context context, Intent intent) {

	    if (log.isInfoEnabled() && intent != null) {
	        log.info("onReceive(): action = " + intent.getAction());
	    }

	    // Null intents are rejected here, because the null check above only guards the log line;
	    // work profile users get no handling.
	    if(!Util.isWorkProfileUser(context) && intent != null) {
	    	if(ACTION_DOWNLOAD.equals(intent.getAction())){
                // Both flags are written on the receiving thread before the worker starts, so the
                // runnable and any failure broadcast find the wizard marked as running.
                Preferences.setSetUpWizardExecuted(true);
                Preferences.setParamUpdateExecuted(false);
                if (DefaultConfigurationActivtiy.shouldRegisterUpdate()) {
                    // The context id reset happens only when shouldRegisterUpdate is true, and it
                    // runs synchronously before the download thread starts.
                    new MTSClient(context).resetContextId();
                }
                startDefaultProcess();
	    	}
	    	else if(ACTION_INSTALL.equals(intent.getAction())){
	    		processActionInstall(context);
		    }
	    	else {
	    	    log.warn("onReceive(): Unhandled action = " + intent.getAction());
	    	}
	    }
	}
}
