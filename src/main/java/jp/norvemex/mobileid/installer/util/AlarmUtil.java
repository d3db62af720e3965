package jp.norvemex.mobileid.installer.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;
import java.util.Date;

import jp.norvemex.mobileid.logging.Logger;
import jp.norvemex.mobileid.installer.mts.MtsPackUpdateService;

public class AlarmUtil {

  private static Logger log = Logger.forClass(AlarmUtil.class);
  /**
   * Request code for the PendingIntent; alarms registered with the same code replace one another.
   */
  public static int REQUEST_ID_PACK_UPDATE = 20140519;

  private static long getPackUpdateStartTime() {

    int TIME_UPDATE_HOUR  = ConfigItems.getValueAsInt("updateCheckStartHour");
    int UPDATE_WINDOW = ConfigItems.getValueAsInt("updateCheckWindow");
    int UPDATE_INTERVAL = ConfigItems.getValueAsInt("updateCheckInterval");

    Calendar c = Calendar.getInstance();
    // The hour offset is counted from the current time, minutes included. With a start hour of 3
    // at 22:xx the offset is 24-22+3=5. At 01:xx the check below gives 3-1=2>1, so the offset is
    // 2. At 02:xx the difference of 1 is not >1, so the offset is 24-2+3=25.
    int updatePerDiffer = 24 - c.get(Calendar.HOUR_OF_DAY) + TIME_UPDATE_HOUR;
    if (TIME_UPDATE_HOUR - c.get(Calendar.HOUR_OF_DAY) > 1) {
      updatePerDiffer = TIME_UPDATE_HOUR - c.get(Calendar.HOUR_OF_DAY);
    }

    // A random extra of 0 to window-1 hours spreads the checks across devices.
    c.add(Calendar.HOUR, updatePerDiffer + Util.getRandomWithIMEI().nextInt(UPDATE_WINDOW));

    // The interval days are added on top of the hour offset, so this time is always at least one
    // interval away.
    c.add(Calendar.DAY_OF_MONTH, UPDATE_INTERVAL);

    return c.getTimeInMillis();

  }

  private static void registerUpdatePackAlarm(Context context,int resource_id,long time, boolean autoupdate) {
    Intent it = new Intent();
    it.setClass(context, MtsPackUpdateService.class);
    it.putExtra("manual_update_check", autoupdate);
    PendingIntent pi = PendingIntent.getService(context, resource_id, it,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    AlarmManager uAlarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

    // Cancelling first, together with FLAG_UPDATE_CURRENT, leaves exactly one pending alarm for
    // this request code, carrying the latest extras.
    uAlarmMgr.cancel(pi);

    uAlarmMgr.set(AlarmManager.RTC_WAKEUP, time, pi);

    log.debug("registerUpdatePackAlarm alarmTime:" + new Date(time).toString());
    // Storing the time lets later calls keep a future alarm instead of pushing it back.
    Preferences.setNextPackUpdateTime(time);
  }

  public static void setUpdatePackSingle(Context context, int resource_id,
      boolean shouldUpdateNow) {

    long timeBetweenBackgroundCheck = getPackUpdateStartTime();
    // 24L makes the day-to-millisecond product long arithmetic, so it cannot overflow as an int.
    long UPDATE_INTERVAL_TIME = ConfigItems.getValueAsInt("updateCheckInterval") * 24L * 60 * 60 * 1000;
    long current = new Date().getTime();

    long alarmNextUpdateTime = Preferences.getNextPackUpdateTime();
    long alarmLastUpdateTime = Preferences.getLastPackUpdateTime();

    if (current > alarmNextUpdateTime) {
      log.debug("setUpdatePackSingle() current:" + current + "> alarmNextUpdateTime:"
          + alarmNextUpdateTime);
    }
    else {
      log.debug("setUpdatePackSingle() current:" + current + "<= alarmNextUpdateTime:"
          + alarmNextUpdateTime);
    }

    log.debug("setUpdatePackSingle() current-alarmLastUpdateTime="
        + (current - alarmLastUpdateTime) + " updateTime:" + timeBetweenBackgroundCheck);

    if ((current - alarmLastUpdateTime) > UPDATE_INTERVAL_TIME && shouldUpdateNow) {
      // last update is older than the interval and an update is requested: fire in 20s.
      registerUpdatePackAlarm(context, resource_id, current + 20*1000, true);
    }
    else if ((current - alarmNextUpdateTime) > 0) {
      // alarm is past, register next alarm
      registerUpdatePackAlarm(context, resource_id, timeBetweenBackgroundCheck, false);
    }
    else {
      // The stored next time is still in the future, so the same time is registered again.
      registerUpdatePackAlarm(context, resource_id, alarmNextUpdateTime, false);
    }
  }
}
