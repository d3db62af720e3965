/*
 * Reacts to a change of the system clock by checking whether the stored next pack-update time and
 * next report time now lie too far in the future. If a stored time is later than now by more than
 * its allowed window, it is set to 0 and the matching alarm is scheduled again, through AlarmUtil
 * or ReportStatusConsumerService. Both checks compare against one captured current time.
 */
package jp.norvemex.mobileid.installer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Date;

import jp.norvemex.mobileid.installer.service.ReportStatusConsumerService;
import jp.norvemex.mobileid.installer.util.AlarmUtil;
import jp.norvemex.mobileid.installer.util.ConfigItems;
import jp.norvemex.mobileid.installer.util.Preferences;
import jp.norvemex.mobileid.installer.util.Util;
import jp.norvemex.mobileid.logging.Logger;

public class TimeChangeReceiver extends BroadcastReceiver {

	private static final Logger log = Logger.forClass(TimeChangeReceiver.class);

    /**
     * Recomputed on every call from the updateCheckInterval config value plus one extra day.
     */
    private static long ADJUST_UPDATE_CHECK_INTERVAL_DAY;
    
    private void resetPackUpdateAlarm(Context context, long current) {
        ADJUST_UPDATE_CHECK_INTERVAL_DAY = ConfigItems.getValueAsInt("updateCheckInterval") + 1;

        long alarmNextUpdateTime = Preferences.getNextPackUpdateTime();
        // Example: an updateCheckInterval of 7 gives 8 days, and 8 × 86,400,000 = 691,200,000 ms.
        long INTERVAL_MS = 86400000L * ADJUST_UPDATE_CHECK_INTERVAL_DAY;

        log.debug("alarmNextUpdateTime:" + new Date(alarmNextUpdateTime).toString() + " current:" + new Date(current).toString() + " INTERVAL_DAY:" + ADJUST_UPDATE_CHECK_INTERVAL_DAY);

        // Only a stored time beyond the window triggers a reset; a past time, or one within the
        // window, leaves the alarm as it is.
        if(alarmNextUpdateTime - current > INTERVAL_MS){
            log.debug("reset PackUpdateAlarm.");
            Preferences.setNextPackUpdateTime(0L);
            AlarmUtil.setUpdatePackSingle(
                    context,
                    AlarmUtil.REQUEST_ID_PACK_UPDATE,
                    false
                );
        }

    }
    
    private void resetReportAlarm(Context context, long current) {

        long alarmNexSendReportTime = Preferences.getNextSendReportTime();
        // Fixed window of one day; reports read no config value.
        long INTERVAL_MS = 86400000L;

        log.debug("alarmNexSendReportTime:" + new Date(alarmNexSendReportTime).toString() + " current:" + new Date(current).toString() + " INTERVAL_DAY:1");

        if(alarmNexSendReportTime - current > INTERVAL_MS){
            log.debug("reset SendReportAlarm.");
            Preferences.setNextSendReportTime(0L);
            ReportStatusConsumerService.setupAlarm(context);
        }

    }

	@Override
	public void onReceive(Context context, Intent intent) {

	    if (log.isInfoEnabled() && intent != null) {
	        log.info("onReceive(): action = " + intent.getAction());
	    }

	    if(!Util.isWorkProfileUser(context) && intent != null){
	    	if(Intent.ACTION_TIME_CHANGED.equals(intent.getAction())){
                // Captured once so that both checks measure against the same instant.
                long current = new Date().getTime();
                // check / update next update time
                resetPackUpdateAlarm(context, current);
                // check / update next report time
                resetReportAlarm(context, current);

            }
		}
	}
}
