package jp.norvemex.mobileid.installer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import jp.norvemex.mobileid.installer.mts.MtsDefaultPackActivity;
import jp.norvemex.mobileid.installer.pack.model.ServicePack;
import jp.norvemex.mobileid.installer.util.DownloadCPHelper;
import jp.norvemex.mobileid.installer.util.Util;
import jp.norvemex.mobileid.logging.Logger;

/**
 * Gets miscellaneous intents, such as the setup complete intent and the HTC loading complete intent.
 */
public class MiscReceiver extends BroadcastReceiver {
    public static final String INTENT_ACTION_SETUP_COMPLETED = "jp.norvemex.android.ACTION_SETUP_COMPLETED";
    
    // Whether the HTC Load Complete intent was received.  Stored across processes
    // and boot instances by using SharedPreferences.
    public static final String  PREF_HTC_LOADING_COMPLETE_RECEIVED = "MiscReceiver.htc.loading.complete.received";

    // Whether the Setup Complete intent was received.  Stored across
    // processes and boot instances by using SharedPreferences.
    public static final String  PREF_ACTION_SETUP_COMPLETED_RECEIVED = "MiscReceiver.softbank.setup.completed.received";

    //  Sent by the HTC launcher when its loading is complete
    public static final String INTENT_HTC_LOADING_COMPLETE = "com.htc.launcher.intent.LOADING_COMPLETE";

    private static Logger log = Logger.forClass(MiscReceiver.class);
    
    /**
     * Set per broadcast; a null intent leaves it null, and then neither action branch runs.
     */
    private String mCurrentAction = null;
    
    /**
     * Reads a boolean flag from the default shared preferences; setPreference writes the same
     * store.
     */
    public static boolean getPreference(String name, boolean defValue)
    {
        log.debug("getPreference()");
        return PreferenceManager.getDefaultSharedPreferences(Util.getApplication()).getBoolean(name, defValue);
    }

    public static boolean htcLoadCompleteReceived()
    {
        return getPreference(PREF_HTC_LOADING_COMPLETE_RECEIVED, false);
    }

    /**
     * Runs at most once across processes and boots. The flag is set before any work, so a failure
     * afterwards is not retried.
     */
    public static void processActionSetupComplete(Context context, String action)
    {
        // Protect against multiple delivery of the action
        if(getPreference(PREF_ACTION_SETUP_COMPLETED_RECEIVED, false)) {
            log.info("processActionSetupComplete(): " + action + " intent already processed; ignoring.");
            return;
        }
        setPreference(PREF_ACTION_SETUP_COMPLETED_RECEIVED, true);

        /*
         * On HTC devices the default pack is handled when the 'load complete' Broadcast arrives.
         */
        if(!Util.isHtcDevice()) {
            ServicePack defServicePack = DownloadCPHelper.getDownloadingDefaultPack(context);
            if(defServicePack != null) {
                log.debug("processActionSetupComplete(): Found default pack to install; status = " + defServicePack.getStatus());
                // Only a pack in state READY_TO_INSTALL gets an alarm; any other status is only
                // logged.
                if("READY_TO_INSTALL".equals(defServicePack.getStatus())) {
                    MtsDefaultPackActivity.addDefaultPackAlarm(defServicePack);
                }
            } else {
                log.debug("processActionSetupComplete(): NO default pack found to install");
            }
        }
    }
    
    /**
     * Also runs at most once, and its flag is likewise set before the pack lookup.
     */
    public static void processHtcLoadingComplete(Context context, String action)
    {
        // Protect against multiple delivery of the action
        if(getPreference(PREF_HTC_LOADING_COMPLETE_RECEIVED, false)) {
            log.info("processHtcLoadingComplete(): " + action + " intent already processed; ignoring.");
            return;
        }
        // Writes the same key the check above reads, so this matches setPreference with that key.
        setHtcLoadComplete(true);

        ServicePack servicePack = DownloadCPHelper.getDownloadingDefaultPack(Util.getApplication());
        if(servicePack != null) {
            log.debug("processHtcLoadingComplete(): Found default pack to install; status = " + servicePack.getStatus());
            if("READY_TO_INSTALL".equals(servicePack.getStatus())) {
                // Create an alarm for installing the default pack.
                MtsDefaultPackActivity.addDefaultPackAlarm(servicePack);
            }
        } else {
            log.debug("processHtcLoadingComplete(): NO default pack found to install");
        }
    }

    /**
     * commit() is synchronous, so the flag is stored before the caller continues.
     */
    public static void setHtcLoadComplete(boolean value)
    {
        log.debug("setHtcLoadComplete(): value = " + value);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(Util.getApplication()).edit();
        editor.putBoolean(PREF_HTC_LOADING_COMPLETE_RECEIVED, value).commit();
    }
    
    public static void setPreference(String name, boolean value)
    {
        log.debug("setPreference(): name = " + name + " value = " + value);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(Util.getApplication()).edit();
        editor.putBoolean(name, value).commit();
    }
    
    /**
     * Return true if we know that the setup complete intent has been received.
     * This is just a convenience method.
     */
    public static boolean sprintSetupCompleteReceived()
    {
    	return getPreference(PREF_ACTION_SETUP_COMPLETED_RECEIVED, false);  
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if(intent != null) {
            mCurrentAction = intent.getAction();
        }

        if(log.isLoggable(Log.DEBUG))
        {
            if(intent == null) {
                log.debug("onReceive(): intent action NULL");
            } else{
                log.debug("onReceive(): intent action = " + mCurrentAction);
            }
        }

        if(Util.isWorkProfileUser(context)) {
            return;
        }
        // The HTC action is tested first. Any action other than these two is ignored without
        // logging.
        if(INTENT_HTC_LOADING_COMPLETE.equals(mCurrentAction)) {
            processHtcLoadingComplete(context, mCurrentAction);
        } else {
            if(INTENT_ACTION_SETUP_COMPLETED.equals(mCurrentAction))
                processActionSetupComplete(context, mCurrentAction);
        }
    }
}
