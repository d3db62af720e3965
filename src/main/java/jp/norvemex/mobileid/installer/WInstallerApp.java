/*
 * Runs once per process to prepare the installer. Utilities, logging and config come first; then,
 * except for work profile users, it sets up ID enablement, launcher detection, the request manager
 * thread, connectivity watching, the pack update alarm and the report status service. A boolean in
 * the default shared prefs marks progress: it is cleared at the start and set true only after
 * launcher detection in the full path, so work profile processes leave it false. The detected
 * launcher strategy is kept in a static field that other code reads through getLauncherStrategy
 * and can replace through setlauncherStrategy.
 */
package jp.norvemex.mobileid.installer;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.HandlerThread;
import android.preference.PreferenceManager;

import jp.norvemex.mobileid.installer.env.LauncherStrategy;
import jp.norvemex.mobileid.installer.env.LauncherStrategyFactory;
import jp.norvemex.mobileid.installer.interfaces.DataServerFactory;
import jp.norvemex.mobileid.installer.launcher.IDLauncherFacadeFactory;
import jp.norvemex.mobileid.installer.launcher.model.LauncherFacadeException;
import jp.norvemex.mobileid.installer.launcher.model.LauncherInfo;
import jp.norvemex.mobileid.installer.receiver.ConnectivityChangeReceiver;
import jp.norvemex.mobileid.installer.service.ReportStatusConsumerService;
import jp.norvemex.mobileid.installer.util.AlarmUtil;
import jp.norvemex.mobileid.installer.util.ConfigItems;
import jp.norvemex.mobileid.installer.util.DownloadCPHelper;
import jp.norvemex.mobileid.installer.util.Util;
import jp.norvemex.mobileid.jv.hubble.dm.RequestManager;
import jp.norvemex.mobileid.jv.hubble.tasks.reportstatus.ReportStatusSerializer;
import jp.norvemex.mobileid.logging.Logger;

/**
 * Installer application class.
 *
 */
public class WInstallerApp extends Application {

    /**
     * Assigned in onCreate only after Logger is initialized, and null before that.
     */
    Logger log;

    /**
     * Shared process-wide; null until onCreate resolves a strategy or setlauncherStrategy is
     * called, and it stays null if getLauncherInfo throws.
     */
    private static LauncherStrategy launcher;

    /** A boolean flag in the default shared prefs, set once application initialization has completed. */
    public static final String PREF_INIT_COMPLETE = "WInstallerApp.PREF_INIT_COMPLETE";

    @Override
    public void onCreate() {
        super.onCreate();

        // Util.init runs before any other Util call in this method.
        Util.init(this);

        // commit writes synchronously, so the flag is false in storage before the rest of startup
        // runs.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(PREF_INIT_COMPLETE, false).commit();

        String packageName = getString(R.string.logger_tag);
        // Logger is initialized before the class logger is obtained
        if (Util.isDebuggableBuild()) {
            // Debuggable builds get level 2 and a verbose startup line; other builds get level 3
            // and an info line.
            Logger.initWithLevel(this, packageName, 2);
            log = Logger.forClass(WInstallerApp.class);
            log.verbose("onCreate(): Logger initialized; android:debuggable set to TRUE in AndroidManifest");
        }
        else {
            Logger.initWithLevel(this, packageName, 3);
            log = Logger.forClass(WInstallerApp.class);
            log.info("onCreate(): Logger initialized; prior to checking INFO on/off flag.");
        }

        ConfigItems.init();

        // skip the remaining initialization for work profile users
        if (!Util.isWorkProfileUser(this)) {
            // The infoLogsOn config item is consulted only on builds that are neither debuggable
            // nor snapshot, and ConfigItems.init above must run first so it can be read.
            if (!Util.isDebuggableBuild() && !Util.isSnapshotBuild()) {
                // Always show INFO logs on debuggable or snapshot builds
                // infoLogsOn flag won't affect on debuggable or snapshot builds
                if (ConfigItems.isTrue("infoLogsOn")) {
                    log.info("onCreate(): INFO messages will be shown.");
                } else {
                    log.info("onCreate(): INFO messages will be suppressed.");
                    Logger.disableInfoLogging();
                }
            }
            // Guarded so the config string is only built when verbose output is on.
            if (log.isVerboseEnabled()) {
                log.verbose("onCreate(): " + ConfigItems.instance().toStringLite());
            }

            performStartupHousekeeping();

            try {
                //Get Launcher Info
                LauncherInfo launcherInfo = IDLauncherFacadeFactory.getFacadeInstance().getLauncherInfo();

                if (launcherInfo.getLauncher() != null) {
                    log.debug("onCreate(): facade.getLauncherInfo().getLauncher() = " + launcherInfo.getLauncher());
                } else {
                    log.debug("onCreate(): facade.getLauncherInfo().getLauncher() = null.");
                }
                // A strategy is chosen from the reported launcher even when that value is null,
                // and it is replaced through setlauncherStrategy when a component name is found.
                launcher = LauncherStrategyFactory.getLauncherStrategy(launcherInfo.getLauncher());
                if (launcher.getComponentName() != null) {
                    // not null
                    log.debug("onCreate(): Found Launcher: " + launcher.getComponentName().toString());
                    setlauncherStrategy(launcher.getComponentName());
                } else {
                    // null
                    log.error("onCreate(): Could not get the Launcher ComponentName");
                }
            } catch (LauncherFacadeException e) {
                log.error("onCreate(): Could not get the Launcher ComponentName");
            }

            // Set after launcher detection whether or not it succeeded, including when
            // getLauncherInfo threw.
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(PREF_INIT_COMPLETE, true).commit();

            // A dedicated HandlerThread supplies RequestManager's looper, so that looper is
            // separate from the main thread's.
            HandlerThread thread = new HandlerThread("RequestManager");
            thread.start();
            RequestManager.init(this, thread.getLooper());

            ConfigItems.refresh();

            // Enable connectivity receiver, if required
            if(!Util.isConnected(getApplicationContext()) &&
                    DownloadCPHelper.getMtsDownloadingPacks(getApplicationContext()).length != 0){
                // Enabled only when the device is offline and at least one pack is listed as
                // downloading.
                ConnectivityChangeReceiver.enable(this);
            }

            // schedule the pack update alarm
            AlarmUtil.setUpdatePackSingle(this, AlarmUtil.REQUEST_ID_PACK_UPDATE, false);

            //initialize ReportStatus client, and the consumer service.
            ReportStatusSerializer.init(getApplicationContext());
            // Besides setting up the alarm, the consumer service is also started right away below.
            ReportStatusConsumerService.setupAlarm(getApplicationContext());

            //Start the report status consumer service
            Intent intent = new Intent(getApplicationContext(), ReportStatusConsumerService.class);
            log.dumpIntent("CallStartService", intent);
            getApplicationContext().startService(intent);

            // check that ID needs to be updated itself
            DataServerFactory.getInstance(this).AfterIDUpdateItself(this);
        }
        
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    public static LauncherStrategy getLauncherStrategy() {
        return launcher;
    }

    private void performStartupHousekeeping() {
        determineHeadlessClient();
    }

    private void determineHeadlessClient() {
        // Runs on every full startup: headless clients get ID disabled, and all others get it
        // enabled.
        if (Util.isHeadlessClient()) {
            log.debug("determineHeadlessClient(): Headless device; disabling ID");
            Util.disableId();
        }
        else {
            log.debug("determineHeadlessClient(): Non-Headless device; enabling ID");
            Util.enableId();
        }
    }

    /**
     * Replaces the shared strategy for the whole process; onCreate also calls it once a launcher
     * component is found.
     */
    public static void setlauncherStrategy(ComponentName cn) {
        launcher = LauncherStrategyFactory.getLauncherStrategy(cn);
    }


}
