/*
 * Sends persisted report statuses to MTS and keeps a daily wake-up alarm that restarts this same
 * service with the SET_ALARM extra. When the alarm fires, onHandleIntent first reschedules the
 * next alarm through setupAlarm(context, false). It then stops if the app is in standby, flagging
 * that the send should happen on power connect. Otherwise it drains the serializer one wrapper at
 * a time, and sendStatusesToMts either drops or sends each wrapper. Preferences carries the next
 * send time between runs, so a non-initial call can tell whether the stored alarm is still ahead.
 */
package jp.norvemex.mobileid.installer.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import jp.norvemex.mobileid.http.tasks.mts.MTSClient;
import jp.norvemex.mobileid.http.tasks.mts.ReportStatusConsumerTask;
import jp.norvemex.mobileid.http.tasks.util.ContextIdStore;
import jp.norvemex.mobileid.installer.DefaultConfigurationActivtiy;
import jp.norvemex.mobileid.installer.util.Preferences;
import jp.norvemex.mobileid.installer.util.Util;
import jp.norvemex.mobileid.jv.hubble.tasks.reportstatus.ReportStatus;
import jp.norvemex.mobileid.jv.hubble.tasks.reportstatus.ReportStatusSerializer;
import jp.norvemex.mobileid.logging.Logger;

/**
 * An {@link IntentService} that sends persisted report statuses to MTS and
 * schedules the daily send-report alarm.
 */
public class ReportStatusConsumerService extends IntentService {
    /**
     * Used only to render times in debug log messages.
     */
    private static final SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy MMM dd EEE z HH:mm:ss.SSS");
    private static final Logger log = Logger.forClass(ReportStatusConsumerService.class);

    /**
     * Request code of the alarm's PendingIntent; the same code and intent let cancel() and set()
     * act on the one existing alarm.
     */
    public static int REQUEST_ID_SEND_REPORT = 20151218;
    /**
     * Intent extra key; true marks a start that came from the alarm.
     */
    public static String SET_ALARM = "SET_ALARM";

    public ReportStatusConsumerService() {
        super("ReportStatusConsumerService");
    }

    public ReportStatusConsumerService(String name) {
        super(name);
    }

    /**
     * Only the first status in the wrapper decides whether the whole wrapper is discarded or sent.
     */
    private void sendStatusesToMts(ReportStatusSerializer.PersistWrapper wrapper) {
        ArrayList<ReportStatus> rs = (ArrayList<ReportStatus>) wrapper.getStatuses();
        // A report for pack id zero without a version is discarded instead of sent
        if (rs.get(0).getPckId().equals(ReportStatusConsumerTask.packIDZero)
                && rs.get(0).getVer().equals("")) {
            log.debug("sendStatusesToMts() packid == 0 && packVersion == ");
            // Removing the backing file in the serializer's directory drops this report without
            // any request to MTS.
            File file = new File(ReportStatusSerializer.sFilesDir, wrapper.getFileName());
            file.delete();
        } else {
            log.debug("sendStatusesToMts() wrapper = " + wrapper);
            String requestBody = wrapper.formatRequestBody();
            ReportStatusConsumerTask task = new ReportStatusConsumerTask(this, requestBody, wrapper.getIdentifier());
            task.call(ContextIdStore.getContextId(getApplicationContext()));

        }
    }

    public static void setupAlarm(Context context) {
        setupAlarm(context, true);
    }

    /**
     * Cancels any pending alarm, then either keeps the stored time or computes a new hour and
     * minute, and stores the result. Example: at 14:30 with hours=3 and minutes=20, 3 is less than
     * 14, so the alarm is set for tomorrow at 03:20. On an initial call at 01:00 with the same
     * values, it is set for today at 03:20.
     */
    public static void setupAlarm(Context context, boolean isInitial) {
        log.debug("ReportStatusConsumerService setupAlarm");
        long timeNow = new Date().getTime();
        long alarmTimeToUse = Preferences.getNextSendReportTime();
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent pingStartService = new Intent(context, ReportStatusConsumerService.class);
        pingStartService.putExtra(SET_ALARM, true);
        PendingIntent pingStartServicePI = PendingIntent.getService(context,
                REQUEST_ID_SEND_REPORT, pingStartService, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (alarmMgr != null) {
            alarmMgr.cancel(pingStartServicePI);
        }
        // A non-initial call whose stored time is still in the future re-arms that same time
        // rather than moving it.
        if (!isInitial && timeNow <= alarmTimeToUse) {
            log.debug("still NOT need to reset SendReport alarm. current:"
                    + mDateFormat.format(timeNow) + " Next:"
                    + mDateFormat.format(alarmTimeToUse));
        } else {
            log.debug("Initial alarm time set. isInitial:" + isInitial);
            // Hour and minute come from a random generator seeded with the IMEI
            Random rand = Util.getRandomWithIMEI();
            // hours falls in 0..5 and minutes in 0..58, so a computed alarm lands between 00:00
            // and 05:58.
            int hours = rand.nextInt(6);
            int minutes = rand.nextInt(59);

            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(System.currentTimeMillis());
            int currentTime = cal.get(Calendar.HOUR_OF_DAY);
            // Non-initial calls always move to the next day, because they run when the previous
            // alarm fires.
            if (hours < currentTime || (hours == currentTime && minutes <= cal.get(Calendar.MINUTE)) || !isInitial) {
                cal.add(Calendar.DAY_OF_YEAR, 1);
            }
            // Seconds and milliseconds are left as they were in the current time.
            cal.set(Calendar.HOUR_OF_DAY, hours);
            cal.set(Calendar.MINUTE, minutes);
            alarmTimeToUse = cal.getTimeInMillis();
        }
        // RTC_WAKEUP wakes the device at that wall-clock time. The value is saved so the next
        // non-initial call can compare against it.
        alarmMgr.set(AlarmManager.RTC_WAKEUP, alarmTimeToUse, pingStartServicePI);
        Preferences.setNextSendReportTime(alarmTimeToUse);
        if (log.isDebugEnabled())
            log.debug("setupAlarm(): Daily alarm set for: "
                    + mDateFormat.format(new Date(alarmTimeToUse)));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        log.debug("ReportStatusConsumerService onHandleIntent:" + intent);
        boolean isAppStandby = Util.isAppStandby(getApplicationContext());
        // Rescheduling happens before the standby check, so the daily chain continues even when
        // this run sends nothing.
        if (intent.getBooleanExtra(SET_ALARM, false)) {
            setupAlarm(getApplicationContext(), false);
            if (isAppStandby) {
                // Marks that this alarm's send was deferred. The non-standby branch clears the
                // flag once a send actually runs.
                Preferences.setSendReportByPowConnect(true);
            }
        }

        if (isAppStandby) {
            log.debug("onHandleIntent ignore for AppStandby");
            return; // skip, waiting for power connected.
        } else {
            Preferences.setSendReportByPowConnect(false);
        }
        // Initialises the serializer statics, such as the files directory, before an instance is
        // created.
        ReportStatusSerializer.init(getApplicationContext());
        ReportStatusSerializer serializer = new ReportStatusSerializer();
        // When a registration update is pending, the MTS context id is reset before any status is
        // sent.
        boolean firstTime = DefaultConfigurationActivtiy.shouldRegisterUpdate();
        if (firstTime) {
            log.debug("in ReportStatusConsumerService");
            MTSClient client = new MTSClient(getApplicationContext());
            client.resetContextId();
        }
        try {
            ReportStatusSerializer.PersistWrapper persistWrapper;
            // Loops until fetchPersistedWrapper returns null.
            while ((persistWrapper = serializer.fetchPersistedWrapper()) != null) {
                sendStatusesToMts(persistWrapper);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception ends the loop and resets the serializer's fetched modified timestamp.
            // Remaining wrappers are left for a later run.
            serializer.resetFetchedModifiedTimeStamp();
        }
    }

}
