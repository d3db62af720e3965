/*
 * Shows the state of the default service pack download (in progress, failed or ready to install)
 * and lets the user retry, install, dismiss or decline it. onCreate binds the views and handles
 * launches that come from an alarm or a notification. onResume loads the current default pack from
 * DownloadCPHelper and picks a view method by its status string; that method also wires the two
 * buttons to the listeners below. Static helpers schedule and cancel an AlarmManager alarm that
 * relaunches this activity with ACTION_ALARM. Two counters in the default shared preferences limit
 * how often that alarm fires and whether the no-thanks checkbox is offered.
 */
package jp.norvemex.mobileid.installer.mts;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import jp.norvemex.mobileid.installer.ChameleonActivity;
import jp.norvemex.mobileid.installer.R;
import jp.norvemex.mobileid.installer.interfaces.DataServerFactory;
import jp.norvemex.mobileid.installer.pack.model.ServicePack;
import jp.norvemex.mobileid.installer.receiver.MiscReceiver;
import jp.norvemex.mobileid.installer.service.DownloadServicebySDK;
import jp.norvemex.mobileid.installer.util.DownloadCPHelper;
import jp.norvemex.mobileid.installer.util.Util;
import jp.norvemex.mobileid.logging.Logger;

public class MtsDefaultPackActivity extends ChameleonActivity {
    static Logger log = Logger.forClass(MtsDefaultPackActivity.class);

    /**
     * Intent extra key under which createPendingIntent stores the serialized ServicePack and
     * processActions reads it back.
     */
    public static final String EXTRA_SERVICEPACK = "EXTRA_HAS_DEFAULT";
    public static final String ACTION_ALARM = "jp.norvemex.mobileid.installer.ACTION_ALARM";
    public static final String ACTION_NOTIFICATION = "jp.norvemex.mobileid.installer.ACTION_NOTIFICATION";

    /**
     * Default shared preferences key counting alarm launches; it is read and written only in
     * processActions.
     */
    private static final String SP_ALARM_CNT = "DefaultPackActivity.ALARM_CNT";
    /**
     * Default shared preferences key counting no-thanks presses; setViewReadyToInstall reads it
     * and mOnClickNoThanks writes it.
     */
    public static final String SP_DEFAULT_NO_THANKS_CNT = "DefaultConfiguration.DEFAULT_NO_THANKS_CNT";
    public static final String EXTRA_FROM_NOTIFICATION = "DefaultPackActivity.FROM_NOTIFICATION";
    private static final int MAX_ALARM_CNT = 3;
    private static final int MAX_NO_THANKS_CNT = 3;

    /**
     * View references are bound once in onCreate and then reused by the setView methods each time
     * onResume runs.
     */
    TextView mTitle, mBodyState, mBody1, mBody2, mBody3;
    View mBody2Parent;
    Button btCancel, btRetry;
    CheckBox mCheckBox;
    /**
     * The default pack being shown, reloaded on every onResume and refreshed by mOnClickCancel;
     * the click listeners read it after the view has been set up.
     */
    ServicePack mPack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log.debug("onCreate()");
        setContentView(R.layout.activity_mts_download);

        mTitle = (TextView) findViewById(R.id.title);
        mBodyState = (TextView) findViewById(R.id.body_state);
        mBody1 = (TextView) findViewById(R.id.body_1);
        mBody2Parent = findViewById(R.id.body_2_parent);
        mBody2 = (TextView) findViewById(R.id.body_2);
        mBody3 = (TextView) findViewById(R.id.body_3);
        btCancel = (Button) findViewById(R.id.cancel);
        btRetry = (Button) findViewById(R.id.retry);
        mCheckBox = (CheckBox) findViewById(R.id.cp_check);

        // A launch from an alarm or a notification first updates the alarm counter or clears the
        // notification; any other action just shows the screen.
        final Intent from = getIntent();
        if (from != null) {
            final String intentAction = from.getAction();
            if (intentAction != null
                    && (intentAction.equals(ACTION_ALARM) || intentAction.equals(ACTION_NOTIFICATION))) {
                processActions(intentAction);
            }
        }
        // Fonts are loaded from asset paths, with the regular face for the title, buttons and
        // checkbox and the light face for the body text.
        Util.setTypeface(mTitle, "fonts/Roboto-Regular.ttf");
        Util.setTypeface(btCancel, "fonts/Roboto-Regular.ttf");
        Util.setTypeface(btRetry, "fonts/Roboto-Regular.ttf");
        Util.setTypeface(mBody1, "fonts/Roboto-Light.ttf");
        Util.setTypeface(mBody2, "fonts/Roboto-Light.ttf");
        Util.setTypeface(mBody3, "fonts/Roboto-Light.ttf");
        Util.setTypeface(mCheckBox, "fonts/Roboto-Regular.ttf");
        Util.setActionBarTitleToDefaultTypeface(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        log.debug("onResume()");
        // Headless clients show a title built from the carrier name; other clients show the
        // generic app name.
        if (Util.isHeadlessClient()) {
            getActionBar().setTitle(String.format(getText(R.string.action_bar_title).toString(), Util.getCarrier()));
            mTitle.setText(String.format(getText(R.string.action_bar_title).toString(), Util.getCarrier()));
        } else {
            getActionBar().setTitle(getText(R.string.generic_app_name));
            mTitle.setText(String.format(getText(R.string.regular_title).toString(), getText(R.string.generic_app_name)));
        }
        // Visibility is reset here because a previous view method may have hidden these rows; the
        // checkbox stays hidden unless setViewReadyToInstall shows it.
        mBody1.setVisibility(View.VISIBLE);
        mBody2Parent.setVisibility(View.VISIBLE);
        mCheckBox.setVisibility(View.GONE);

        mPack = DownloadCPHelper.getDownloadingDefaultPack(getApplicationContext());
        if (mPack != null) {
            log.debug("onResume(): status = " + mPack.getStatus());
            // Any status that starts with FAIL, including FAILED_NETWORK, gets the failed view.
            // Only READY_TO_INSTALL and the three in-progress statuses get their own views, and
            // any other status also falls back to the failed view.
            if (mPack.getStatus().startsWith("FAIL")) {
                setViewFailedDownload();
            } else {
                if ("READY_TO_INSTALL".equals(mPack.getStatus())) {
                    setViewReadyToInstall();
                } else if ("INITIATED".equals(mPack.getStatus()) || "STARTED".equals(mPack.getStatus())
                        || "DOWNLOADING".equals(mPack.getStatus())) {
                    setViewInProgress();
                } else {
                    setViewFailedDownload();
                }
            }
        } else {
            // With no default pack recorded there is nothing to show, so the activity closes.
            finish();
        }
    }

    private void processActions(final String action) {
        // The pack comes from the launching intent, not from mPack, because onResume has not run
        // yet when onCreate calls this.
        final ServicePack pack = (ServicePack) getIntent().getSerializableExtra(EXTRA_SERVICEPACK);
        if (action.equals(ACTION_ALARM)) {
            // The stored count starts at 0, so the third alarm launch makes count 3 and removes
            // the alarm. The count is still saved afterwards, and any later launch at or past 3
            // removes the alarm again.
            int count = getAlarmCount() + 1;
            if (count >= MAX_ALARM_CNT) {
                // The alarm has fired enough times; stop it.
                removeDefaultPackAlarm(pack);
            }
            setAlarmCount(count);
        } else if (action.equals(ACTION_NOTIFICATION)) {
            log.debug("processActions(): status = " + pack.getStatus());
            // Clears the download notification; its id is derived from the pack id, so it must
            // match the id used when the notification was posted.
            NotificationManager nm = (NotificationManager) getApplicationContext().getSystemService(
                    Context.NOTIFICATION_SERVICE);
            nm.cancel(DownloadServicebySDK.getNotificationId(pack.getId()));
        }
    }

    private int getAlarmCount() {
        int count = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getInt(SP_ALARM_CNT, 0);
        log.debug("getAlarmCount(): Returning count = " + count);
        return count;
    }

    private void setAlarmCount(int cnt) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // commit() writes synchronously and returns whether the write succeeded; the result is
        // only logged.
        boolean commit = sharedPref.edit().putInt(SP_ALARM_CNT, cnt).commit();
        log.debug("incrementAlarmCount(): count = " + cnt + " Result = " + commit);
    }

    private int getNoThanksCount() {
        int count = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getInt(SP_DEFAULT_NO_THANKS_CNT, 0);
        log.debug("getNoThanksCount(): Returning NoThanks count = " + count);
        return count;
    }

    final void setNoThanksCount(int cnt) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean commit = sharedPref.edit().putInt(SP_DEFAULT_NO_THANKS_CNT, cnt).commit();
        log.debug("setNoThanksCount(): count = " + cnt + " Result = " + commit);
    }

    /**
     * Builds the second body line from three string resources, with the middle name in a highlight
     * colour between grey text. The spaces inside the middle font tag keep the words apart, and
     * Html.fromHtml turns the markup into styled text.
     */
    private Spanned createCustomBodyText() {
        String formattedText = "<font color=\"#7f7f7f\">" + getText(R.string.body_2_normal) + "</font>"
                + "<font color=\"#fed000\"> " + getText(R.string.our_name) + " </font>"
                + "<font color=\"#7f7f7f\">" + getText(R.string.body_2_normal_2) + "</font>";
        return Html.fromHtml(formattedText);
    }

    /**
     * Schedules the alarm that relaunches this activity. On devices matched by the first two Util
     * checks, it is scheduled only once the matching MiscReceiver flag shows that setup has
     * finished; until then nothing is scheduled and only a log line is written. Forced installs
     * get a single alarm, and all other cases get a daily repeating one.
     */
    public static void addDefaultPackAlarm(final ServicePack pack) {
        if (Util.isHtcDevice()) {
            log.debug("addDefaultPackAlarm(): device is HTC");
            if (MiscReceiver.htcLoadCompleteReceived()) {
                log.debug("addDefaultPackAlarm(): HTC OOBE complete received; adding notify alarm for default pack.");
                if (Util.forceDefaultPackInstall()) {
                    MtsDefaultPackActivity.addAlarm(Util.getApplication(), pack);
                } else {
                    MtsDefaultPackActivity.addAlarmRepeat(Util.getApplication(), pack);
                }
            } else {
                log.debug("addDefaultPackAlarm(): HTC load complete NOT received yet...");
            }
        } else if (Util.deviceImplementsAndr262()) {
            log.debug("addDefaultPackAlarm(): Device broadcasts setup intent");
            if (MiscReceiver.sprintSetupCompleteReceived()) {
                log.debug("addDefaultPackAlarm(): Setup intent received; adding notify alarm for default pack.");
                if (Util.forceDefaultPackInstall()) {
                    MtsDefaultPackActivity.addAlarm(Util.getApplication(), pack);
                } else {
                    MtsDefaultPackActivity.addAlarmRepeat(Util.getApplication(), pack);
                }
            } else {
                log.debug("addDefaultPackAlarm(): Setup intent NOT received yet...");
            }
        } else {
            log.debug("addDefaultPackAlarm(): Adding notify alarm for default pack.");
            if (Util.forceDefaultPackInstall()) {
                MtsDefaultPackActivity.addAlarm(Util.getApplication(), pack);
            } else {
                MtsDefaultPackActivity.addAlarmRepeat(Util.getApplication(), pack);
            }
        }
    }

    /**
     * Each caller builds the same activity intent with request code 0, so a later call for the
     * same action refers to the same PendingIntent. Extras do not count in that match, and
     * FLAG_UPDATE_CURRENT replaces the stored pack extra with the newest one. NEW_TASK is needed
     * because the intent may be started from outside an activity, and CLEAR_TOP reuses an existing
     * instance of this activity in the task.
     */
    public static PendingIntent createPendingIntent(Context context, ServicePack servicePack, String action) {
        Intent intent = new Intent(context, MtsDefaultPackActivity.class);
        intent.setAction(action);
        if (servicePack != null)
            intent.putExtra(MtsDefaultPackActivity.EXTRA_SERVICEPACK, servicePack);

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        log.debug("createPendingIntent(): intent = " + intent.toString());
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static void addAlarm(Context context, ServicePack servicePack) {
        PendingIntent pendingIntent = createPendingIntent(context, servicePack, ACTION_ALARM);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // A one-shot RTC alarm set to the current time fires at once, or on next wake if the
        // device is asleep.
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis(), pendingIntent);
    }

    private static void addAlarmRepeat(Context context, ServicePack servicePack) {
        PendingIntent pendingIntent = createPendingIntent(context, servicePack, ACTION_ALARM);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Repeats daily, starting now. Because processActions cancels the alarm on the third alarm
        // launch, this normally shows the screen on three days.
        alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), AlarmManager.INTERVAL_DAY,
                pendingIntent);
    }

    /**
     * Cancels through removeAlarm using the application context.
     */
    public static void removeDefaultPackAlarm(final ServicePack pack) {
        if (Util.forceDefaultPackInstall())
            MtsDefaultPackActivity.removeAlarm(Util.getApplication(), pack);
        else
            MtsDefaultPackActivity.removeAlarm(Util.getApplication(), pack);
    }

    public static void removeAlarm(Context context, ServicePack servicePack) {
        // The cancel matches the scheduled alarm because createPendingIntent builds the same
        // intent; the servicePack passed here does not affect the match.
        PendingIntent pendingIntent = createPendingIntent(context, servicePack, ACTION_ALARM);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    /**
     * The Retry button runs a connectivity check. Cancel may still restart a failed download: see
     * mOnClickCancel.
     */
    private void setViewFailedDownload() {
        btCancel.setText(R.string.cancel_button_txt);
        btCancel.setOnClickListener(mOnClickCancel);
        btRetry.setText(R.string.retry_button_txt);
        btRetry.setVisibility(View.VISIBLE);
        btRetry.setOnClickListener(mOnClickRetry);
        // FAILED_NETWORK gets the no-network message, and every other failure gets the generic
        // failure message; both are formatted with the carrier name.
        if ("FAILED_NETWORK".equals(mPack.getStatus())) {
            mBodyState.setText(String.format(getText(R.string.no_network_msg).toString(),
                    Util.getCarrier()));
        } else {
            mBodyState.setText(String.format(getText(R.string.fail_download_msg).toString(),
                    Util.getCarrier()));
        }
        // Headless clients show only the state line and the buttons.
        if (Util.isHeadlessClient()) {
            mBody1.setVisibility(View.GONE);
            mBody2Parent.setVisibility(View.GONE);
        } else {
            mBody1.setText(String.format(getText(R.string.tagline_message2).toString(), getText(R.string.generic_app_name)));
            mBody1.setVisibility(View.VISIBLE);
            mBody2.setText(createCustomBodyText());
            mBody2.setVisibility(View.VISIBLE);
        }
        mBody3.setVisibility(View.GONE);
    }

    /**
     * While the download runs, the Cancel button is relabelled OK and only closes the screen, and
     * Retry is hidden.
     */
    private void setViewInProgress() {
        mBodyState.setText(String.format(getText(R.string.download_state_txt).toString(), Util.getCarrier()));
        mBody1.setText(String.format(getText(R.string.tagline_message2).toString(), getText(R.string.generic_app_name)));
        mBody1.setVisibility(View.VISIBLE);
        if (Util.isHeadlessClient()) {
            mBody2Parent.setVisibility(View.GONE);
        } else {
            mBody2.setText(createCustomBodyText());
            mBody2.setVisibility(View.VISIBLE);
        }
        mBody3.setVisibility(View.GONE);
        btCancel.setText(android.R.string.ok);
        btCancel.setOnClickListener(mOnClickOk);
        btRetry.setVisibility(View.GONE);
    }

    private void setViewReadyToInstall() {
        // Headless clients show nothing for a ready pack and close straight away.
        if (Util.isHeadlessClient()) {
            finish();
            return;
        }
        log.debug("setViewReadyToInstall(): ");
        mBodyState.setText(String.format(getText(R.string.install_state_txt).toString(), Util.getCarrier()));
        mBody1.setText(String.format(getText(R.string.tagline_message2).toString(), getText(R.string.generic_app_name)));
        mBody2.setText(createCustomBodyText());
        mBody2.setVisibility(View.VISIBLE);
        mBody3.setText(String.format(getText(R.string.tap_install_btn_txt).toString(), Util.getCarrier()));
        mBody3.setVisibility(View.VISIBLE);

        // A forced install hides the decline button, so Install is the only choice left. Otherwise
        // the checkbox is shown while the no-thanks count is 3 or less; for example, counts 0
        // through 3 show it and 4 hides it.
        if (Util.forceDefaultPackInstall()) {
            btCancel.setVisibility(View.GONE);
        } else {
            btCancel.setText(R.string.nothanks_button_txt);
            btCancel.setOnClickListener(mOnClickNoThanks);
            if (getNoThanksCount() <= MAX_NO_THANKS_CNT)
                mCheckBox.setVisibility(View.VISIBLE);
        }

        btRetry.setText(R.string.install_btn_txt);
        btRetry.setOnClickListener(mOnClickInstall);
        btRetry.setVisibility(View.VISIBLE);
    }

    View.OnClickListener mOnClickCancel = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Reloads the pack by id so the decision uses the latest status. For example, status
            // FAILED_NETWORK just closes the screen, while any other FAIL status starts a retry
            // first.
            mPack = DownloadCPHelper.retrieveDownload(MtsDefaultPackActivity.this, mPack.getId());
            if (mPack != null && mPack.getStatus().startsWith("FAIL")
                    && !"FAILED_NETWORK".equals(mPack.getStatus())) {
                retryDownloadDefaultPack(mPack);
            }
            finish();
        }
    };

    View.OnClickListener mOnClickRetry = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The connectivity checks run on a worker thread, and all UI work (the retry toast and
            // the dialogs) is posted back with runOnUiThread.
            Thread checkConnectivityThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    if (Util.isAnyDataNetworkAvailable(MtsDefaultPackActivity.this)) {
                        // A data network is present, but the internet check failed, so the user is
                        // offered the system Settings screen instead of a retry.
                        if (Util.internetConnectionPresent(MtsDefaultPackActivity.this)) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    retryDownloadDefaultPack(mPack);
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    new AlertDialog.Builder(MtsDefaultPackActivity.this).setMessage(
                                            R.string.cp_prompt_no_connection_txt).setPositiveButton(getString(R.string.setting_label),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    Intent intentSettings = new Intent(new Intent(Settings.ACTION_SETTINGS));
                                                    log.dumpIntent("CallStartActivity", intentSettings);
                                                    startActivity(intentSettings);
                                                }
                                            }).show();
                                }
                            });
                        }
                    } else {
                        // No data network at all; the same Settings prompt is shown.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                new AlertDialog.Builder(MtsDefaultPackActivity.this).setMessage(
                                        R.string.cp_prompt_no_connection_txt).setPositiveButton(R.string.setting_label,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Intent intentSettings = new Intent(new Intent(Settings.ACTION_SETTINGS));
                                                log.dumpIntent("CallStartActivity", intentSettings);

                                                startActivity(intentSettings);
                                            }
                                        }).show();
                            }
                        });
                    }
                }
            });
            checkConnectivityThread.start();
        }
    };

    /**
     * Shows a toast and hands the pack to the DataServerFactory instance to restart the download;
     * it is called from both mOnClickCancel and mOnClickRetry.
     */
    final void retryDownloadDefaultPack(final ServicePack pack) {
        log.debug("downloadDefaultPack()");

        Toast.makeText(MtsDefaultPackActivity.this, R.string.resuming_download_txt, Toast.LENGTH_LONG).show();
        DataServerFactory.getInstance(MtsDefaultPackActivity.this).retryDownloadDefaultPack(MtsDefaultPackActivity.this, pack);
    }

    View.OnClickListener mOnClickNoThanks = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int noThanksCnt = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                    .getInt(SP_DEFAULT_NO_THANKS_CNT, 0);
            // The count changes only when the checkbox was shown. If it is checked, the count goes
            // up by one, for example from 2 to 3, and the prompt can come back. If it is
            // unchecked, the count jumps to 4 so the checkbox stays hidden from then on, and the
            // notification and alarm are cancelled. If the checkbox is hidden, the button just
            // closes the screen.
            if (mCheckBox.getVisibility() == View.VISIBLE) {
                if (mCheckBox.isChecked())
                    setNoThanksCount(++noThanksCnt);
                else {
                    setNoThanksCount(MAX_NO_THANKS_CNT + 1);
                    MtsPackInstallerService.cancelNotification(mPack);
                    MtsDefaultPackActivity.removeDefaultPackAlarm(mPack);
                }
            }
            finish();
        }
    };

    View.OnClickListener mOnClickInstall = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // The alarm is removed only after the installer has been started without an
                // exception; if it throws, the error is logged and the screen stays open with the
                // alarm still set.
                if (mPack != null) {
                    DataServerFactory.getInstance(MtsDefaultPackActivity.this).startInstallerFromDB(
                            MtsDefaultPackActivity.this,
                            mPack.installIntent, mPack.getId());
                    MtsDefaultPackActivity.removeDefaultPackAlarm(mPack);
                    finish();
                }
            } catch (Exception e) {
                log.errorWithThrowable("Failed to parse the Pack Install intent URI", e);
            }
        }
    };

    /**
     * Used in the in-progress view; it only closes the screen, and the download continues.
     */
    View.OnClickListener mOnClickOk = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };
}
