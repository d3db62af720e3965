/*
 * Reacts to two package broadcasts for users other than a work profile, handing each to a new
 * background thread so onReceive returns at once. When this app itself is replaced,
 * MyPackageReplacedRunnable calls updateVersionPreferences, which moves the stored current version
 * into the previous slots, stores the installed version, and posts an "app updated" notification
 * unless the version code went down. When any package is added, PackageAddedRunnable calls
 * removeAnyVpls, which checks for an installed "<package>.vpl" and, if found, sets a one-minute
 * alarm that starts UpdateShortcutsService with that package name. The runnables call back into
 * this instance for its logger and methods.
 */
package jp.norvemex.mobileid.installer.receiver;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import java.util.Date;

import jp.norvemex.mobileid.installer.service.UpdateShortcutsService;
import jp.norvemex.mobileid.installer.util.Util;
import jp.norvemex.mobileid.logging.Logger;
import jp.norvemex.mobileid.installer.R;

/**
 * Broadcast receiver that gets info on a newly added apk so that a matching ".vpl" stub
 * can be removed, and upon MY_PACKAGE_REPLACED it updates the stored version information.
 *
 */
public class InstallAPKReceiver extends BroadcastReceiver
{
    /**
     * These four default-preference keys hold two version pairs; updateVersionPreferences reads
     * all four and rewrites them together, so after each replacement the previous pair holds what
     * the current pair held before.
     */
    private static final String PREF_PREV_VERSION_NAME = "InstallAPKReceiver.PREF_PREV_VERSION_NAME";
    private static final String PREF_PREV_VERSION_CODE = "InstallAPKReceiver.PREF_PREV_VERSION_CODE";
    private static final String PREF_CURR_VERSION_NAME = "InstallAPKReceiver.PREF_CURR_VERSION_NAME";
    private static final String PREF_CURR_VERSION_CODE = "InstallAPKReceiver.PREF_CURR_VERSION_CODE";

    /**
     * Package-private rather than private so MyPackageReplacedRunnable and PackageAddedRunnable
     * can log through it.
     */
    final Logger log = Logger.forClass(InstallAPKReceiver.class);
    
    /**
     * Starts the version update on a new thread; context and intent are not passed on, since
     * updateVersionPreferences works from Util.getApplication().
     */
    private void processMyPackageReplaced(Context context, Intent intent)
    {
        if(log.isDebugEnabled())
        {
            log.debug("processMyPackageReplaced()");
        }
        (new Thread(new MyPackageReplacedRunnable(this))).start();
    }

    /**
     * The PACKAGE_ADDED intent goes to the new thread as is; both the stub check and the database
     * updates in PackageAddedRunnable read the package name from its data URI.
     */
    private void processPackageAdded(Context context, Intent intent)
    {
        if(log.isDebugEnabled())
        {
            log.debug("processPackageAdded()");
        }
        (new Thread(new PackageAddedRunnable(this, intent))).start();
    }

    /**
     * If the added package has a matching ".vpl" stub installed, schedule the removal
     * of that stub.
     *
     * @param intent PACKAGE_ADDED intent whose data URI holds the added package name.
     */
    final void removeAnyVpls(Intent intent)
    {
        String currentPkgName;

        if(log.isDebugEnabled())
        {
            if(intent.getData() != null )
            {
                currentPkgName = intent.getData().getSchemeSpecificPart();
                log.debug("removeAnyVpls(): package = " + currentPkgName);
            }
        }

        Context app = Util.getApplication();

        try
        {
            // A missing EXTRA_UID yields the default 0, so such intents are skipped along with a
            // real uid of 0.
            int uid = intent.getIntExtra(Intent.EXTRA_UID, 0);

            // Packages with a uid of 0 are not processed.
            if(uid != 0)
            {
                PackageManager packageManager = Util.getApplication().getPackageManager();
                // A package broadcast's data URI has the form package:<name>, so the
                // scheme-specific part is the bare name, e.g. package:com.example.app gives
                // com.example.app.
                String packagaName = intent.getData().getSchemeSpecificPart();

                if (packagaName != null)
                {
                    // getPackageInfo throws NameNotFoundException if the package is gone by the
                    // time this thread runs; that lands in the catch below and skips the stub
                    // check. The label is only logged.
                    String appName = (String) packageManager.getPackageInfo(packagaName,
                            PackageManager.GET_ACTIVITIES ).applicationInfo.loadLabel( packageManager );
                    log.debug("removeAnyVpls(): appName = " + appName);

                    // The stub is looked up by appending the suffix to the package name, e.g.
                    // com.example.app.vpl; if it is not installed nothing is scheduled.
                    if(Util.hasInstall(packagaName + ".vpl", Util.getApplication()))
                    {
                        removeStub(app, packagaName);
                    }
                }
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            /* no point propagating it up */
            log.warn("removeAnyVpls(): Exception: "  + e.getMessage());
        }
    }

    private void removeStub(Context context, String pkgName)
    {
        // The request code is derived from the package name, so each package gets its own
        // pending alarm and FLAG_UPDATE_CURRENT only replaces an alarm for the same package.
        int requestCode = pkgName.hashCode();
        // Wall-clock milliseconds, as the RTC_WAKEUP alarm in setAlertSingle expects.
        long when =  new Date().getTime() + 60000;  // give timer a extra minute
        setAlertSingle(context, requestCode, when, pkgName);
    }

    private void sendBroadcast()
    {
        if(log.isDebugEnabled())
        {
            log.debug("sendBroadcast()");
        }

        /*
         * For Headless pack, don't create Notification.
         */
        if(!Util.isHeadlessClient())
        {
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(Util.getApplication());
            mBuilder.setContentTitle(Util.getApplication().getText(R.string.app_updated_title));
            mBuilder.setContentText(Util.getApplication().getText(R.string.app_updated_text));
            mBuilder.setTicker(Util.getApplication().getText(R.string.app_updated_text));
            mBuilder.setSmallIcon(R.drawable.ic_app_updated);
            // Below SDK 21 a bitmap is taken from R.drawable.ic_app_updated, the same id passed just
            // above; the cast throws ClassCastException if that drawable is not a BitmapDrawable.
            if(android.os.Build.VERSION.SDK_INT >= 21){
                mBuilder.setColor(Color.rgb(0x92, 0xC4, 0xDD));
            }else{
                mBuilder.setLargeIcon(((BitmapDrawable)Util.getApplication().getResources().getDrawable(R.drawable.ic_app_updated)).getBitmap());
            }
            NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
            bigStyle.bigText(Util.getApplication().getString(R.string.app_updated_text));
            mBuilder.setStyle(bigStyle);

        	mBuilder.setAutoCancel(true);

            NotificationManager mNotification = (NotificationManager) Util.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
            // Cancelling id 5 first means each replacement leaves a single update notice under
            // that id, posted anew.
            mNotification.cancel( 5);
            // The compat notification is turned back into a platform Notification.Builder so a
            // channel id from Util.getNotificationChannel can be set on it before posting.
            mNotification.notify(5, Notification.Builder.recoverBuilder(Util.getApplication(), mBuilder.build()).setChannelId(Util.getNotificationChannel(Util.getApplication())).build());
        }
    }

    final void updateVersionPreferences()
    {
        SharedPreferences verPrefs =
                PreferenceManager.getDefaultSharedPreferences(Util.getApplication());

        // Absent keys fall back to "NA" and 0, the state on the first run; with a stored current
        // code of 0, any installed code passes the check below.
        String prevVerName   = verPrefs.getString(PREF_PREV_VERSION_NAME,"NA");
        int prevVerCode      = verPrefs.getInt(PREF_PREV_VERSION_CODE, 0);
        String currVerName   = verPrefs.getString(PREF_CURR_VERSION_NAME,"NA");
        int currVerCode      = verPrefs.getInt(PREF_CURR_VERSION_CODE, 0);

        if(log.isDebugEnabled())
        {
            log.debug("updateVersionPreferences(): CURRENT SETTING = "
                    + "Prev = " + prevVerCode + " - " + prevVerName
                    + " Curr = " + currVerCode + " - " + currVerName);
        }

        try
        {
            PackageInfo pinfo = Util.getApplication().getPackageManager().
                    getPackageInfo(Util.getApplication().getPackageName(), 0);

            if(pinfo != null)
            {
                String latestVerName = pinfo.versionName;
                int latestVerCode    = pinfo.versionCode;

                SharedPreferences.Editor editor = verPrefs.edit();
                editor.putString(PREF_PREV_VERSION_NAME, currVerName);
                editor.putInt(PREF_PREV_VERSION_CODE, currVerCode);
                editor.putString(PREF_CURR_VERSION_NAME, latestVerName);
                editor.putInt(PREF_CURR_VERSION_CODE, latestVerCode);
                // commit writes synchronously and its result is only logged; the notification
                // decision below does not depend on it.
                boolean prefsWritten = editor.commit();

                log.debug("updateVersionPreferences(): "
                        + "Result committing version shared preferences below: " + prefsWritten);
                log.debug("updateVersionPreferences(): "
                        + "Prev = " + currVerCode + " - " + currVerName
                        + " Curr = " +  latestVerCode + " - " + latestVerName);

                // Equal or higher codes notify, lower ones do not: stored 5 and installed 6 gives
                // prev 5, curr 6 and a notification; stored 6 and installed 5 still rewrites both
                // pairs but posts nothing.
                if(latestVerCode >= currVerCode)
                {
                    sendBroadcast();
                }
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            log.warnWithThrowable("updateVersionPreferences(): ", e);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        log.debug("onReceive(): action = " + action);

        // Work-profile users are turned away before any action is examined, so neither thread is
        // started for them.
        if(Util.isWorkProfileUser(context)) {
            return;
        }

        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            processMyPackageReplaced(context, intent);
        }
        else if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
            processPackageAdded(context, intent);
        }
        else {
            log.warn("onReceive(): Unhandled action = " + action);
        }
    }

    /**
     * A single alarm which occurs at a particular time.
     * @param c A context
     * @param when The time the alarm should go off
     */
    public void setAlertSingle(Context c, int requestCode, long when, String pkgName)
    {
        // The alarm targets UpdateShortcutsService with ACTION_PACKAGE_ADDED and the package name
        // under the "packageName" extra.
        Intent i = new Intent(c, UpdateShortcutsService.class);
        i.setAction(Intent.ACTION_PACKAGE_ADDED);
        i.putExtra("packageName", pkgName);
        // FLAG_UPDATE_CURRENT refreshes the extras of a matching existing PendingIntent instead of
        // keeping the old ones; FLAG_IMMUTABLE keeps holders of it from altering the intent.
        PendingIntent pi = PendingIntent.getService(c, requestCode, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Schedule the alarm!
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP wakes the device at the given wall-clock time; since API 19 such alarms may
        // be delivered later than requested. Setting an alarm for the same PendingIntent again
        // replaces the earlier one.
        am.set(AlarmManager.RTC_WAKEUP, when, pi);
    }
}
