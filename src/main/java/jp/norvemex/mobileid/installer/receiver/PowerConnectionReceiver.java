/*
 * On ACTION_POWER_CONNECTED, for users other than a work profile, starts a background thread that
 * waits up to about 30 seconds for a network connection and then, in order, may start the status
 * report service, the pack update service and the enterprise-connection resume service. Each start
 * is gated the same way: a stored next-run time that is nonzero and already passed, or a stored
 * flag asking for the run on power connection. The thread goes on after the wait even if still
 * offline.
 */
package jp.norvemex.mobileid.installer.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.util.Date;

import jp.norvemex.mobileid.installer.mts.MtsPackUpdateService;
import jp.norvemex.mobileid.installer.service.MtsResumeDownloadEnterpriseConnectionService;
import jp.norvemex.mobileid.installer.service.ReportStatusConsumerService;
import jp.norvemex.mobileid.installer.util.Preferences;
import jp.norvemex.mobileid.installer.util.Util;
import jp.norvemex.mobileid.logging.Logger;

/**
 * Checks for any possible updates when power is connected to this device.
 */
public class PowerConnectionReceiver extends BroadcastReceiver {

    private static final Logger log = Logger.forClass(PowerConnectionReceiver.class);

    /**
     * Upper bound on one-second polls in waitUntilNetworkConnected, so the wait lasts at most
     * about 30 seconds.
     */
    private static final int WAIT_MAX_COUNT = 30;

    final void startPackUpdateService(Context context, long now) {
        long alarmNextUpdateTime = Preferences.getNextPackUpdateTime();
        log.debug("isPackUpdateByPowConnect:"+Preferences.isPackUpdateByPowConnect());
        // A stored time of 0 means none is scheduled and never triggers by itself; e.g. next time
        // 1000 and now 1500 starts the service, while now 900 starts it only if the power-connect
        // flag is set.
        if ((0l != alarmNextUpdateTime && (now > alarmNextUpdateTime)) || Preferences.isPackUpdateByPowConnect()) {
            log.debug("Passed NextUpdateTime, so start updateservice. current:"+(new Date(now)).toString()
                    + " > alarmNextUpdateTime:"+(new Date(alarmNextUpdateTime).toString()));
            Intent intent = new Intent();
            intent.setClass(context, MtsPackUpdateService.class);
            // Passes false for the manual_update_check extra, since this run comes from the power
            // event.
            intent.putExtra( "manual_update_check", false );
            context.startService(intent);
        } else {
            log.debug("NOT passed NextUpdateTime. current:"+(new Date(now)).toString()
                    + " <= alarmNextUpdateTime:"+(new Date(alarmNextUpdateTime).toString()));
        }
    }

    final void startRetryConnectVerify(Context context)
    {
        long alarmRetryTime = Preferences.getNextRetryConnectVerifyTime();
        // Unlike the other two checks, this one compares against elapsedRealtime, time since boot,
        // so the stored retry time must be on that clock for the comparison to hold.
        long now =  SystemClock.elapsedRealtime();
        log.debug("isRetryConnectVerifyByPowConnect:"+Preferences.isRetryConnectVerifyByPowConnect());
        if ((0l != alarmRetryTime && (now > alarmRetryTime)) || Preferences.isRetryConnectVerifyByPowConnect()) {
            log.debug("Passed NextRetryConnectVerifyTime, so start ResumeDownloadEnterpriseConnectionService. current:"+now
                    + " > alarmRetryTime:"+alarmRetryTime);
            Intent intent = new Intent();
            intent.setClass(context, MtsResumeDownloadEnterpriseConnectionService.class);
            context.startService(intent);

            // 既にアラームがセットされていれば削除する
            Intent retryAlarmIntent = new Intent();
            retryAlarmIntent.setClass(context, MtsResumeDownloadEnterpriseConnectionService.class);
            // Built with the same component, request code 0 and no action, so it matches an
            // earlier PendingIntent made the same way and cancel removes that alarm; the service
            // has just been started directly.
            PendingIntent am = PendingIntent.getService(context, 0, retryAlarmIntent, PendingIntent.FLAG_IMMUTABLE);
            AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(am);

        } else {
            log.debug("NOT passed NextRetryConnectVerifyTime. current:"+now
                    + " <= alarmRetryTime:"+alarmRetryTime);
        }
    }

    final void startSendReportService(Context context, long now) {
        long alarmNextSendReportTime = Preferences.getNextSendReportTime();
        log.debug("isSendReportByPowConnect:"+Preferences.isSendReportByPowConnect());
        if ((0l != alarmNextSendReportTime && (now > alarmNextSendReportTime)) || Preferences.isSendReportByPowConnect()) {
            log.debug("Passed NexSendReportTime, so start reportstatuservice. current:"+(new Date(now)).toString()
                    + " > alarmNexSendReportTime:"+(new Date(alarmNextSendReportTime).toString()));
            Intent intent = new Intent();
            intent.setClass(context, ReportStatusConsumerService.class);
            intent.putExtra(ReportStatusConsumerService.SET_ALARM, true);
            context.startService(intent);
        } else {
            log.debug("NOT passed NexSendReportTime. current:"+(new Date(now)).toString()
                    + " <= alarmNexSendReportTime:"+(new Date(alarmNextSendReportTime).toString()));
        }
    }

    final void  waitUntilNetworkConnected(Context context ){

        // Returns at once when already connected; otherwise polls once a second until connected or
        // WAIT_MAX_COUNT polls have passed.
        if( !Util.isConnected(context) ){

            int waitCount = 0;

            try{
                while( !Util.isConnected(context) && waitCount < WAIT_MAX_COUNT){
                    Thread.sleep(1 * 1000);
                    waitCount++;
                    log.debug("waitUntilNetworkConnected count:"+waitCount);
                }


            }
            catch( InterruptedException e){
                // An interrupt ends the wait early, and the caller continues as if the wait had
                // timed out.
                ;
            }
        }
    }

    @Override
    public void onReceive(final Context context, Intent intent)
    {
        if(log.isInfoEnabled())
        {
            if( intent != null ) {
                log.info("onReceive(): action = " + intent.getAction());
            }
        }

        if( intent != null ) {
            if (Intent.ACTION_POWER_CONNECTED.equals(intent.getAction())) {

                // The work-profile check sits inside the action check, so other actions are
                // neither handled nor logged as ignored.
                if(Util.isWorkProfileUser(context)) {
                    log.debug("PowerConnectionReceiver intent ignore!");
                    return;
                }

                // The work runs on its own thread because the network wait can sleep for up to 30
                // seconds.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        waitUntilNetworkConnected(context);
                        // One wall-clock reading is shared by the report and pack update checks;
                        // the retry check reads its own clock.
                        long now = (new Date()).getTime();
                        startSendReportService(context, now);
                        startPackUpdateService(context, now);
                        startRetryConnectVerify(context);
                    }
                }
               ).start();
            }
        }
    }
}
