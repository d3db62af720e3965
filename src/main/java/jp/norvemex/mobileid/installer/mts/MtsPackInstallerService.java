/*
 * Runs pack installs one at a time for a started service, keeping the queue, the running flag and
 * the running intent in static fields so they outlive each service instance. onStartCommand drops
 * requests whose pack id is already queued or running, and when nothing is running it takes the
 * next intent and hands it to installPackTask. That method shows the installing dialog and starts
 * a worker thread that calls installPack. installPack installs applications first, blocking on
 * mLockObject until a package-installer result notifies it, then applies the other content types.
 * After that, finishInstall or handleInstallError records the outcome and shows a dialog. A
 * watchdog alarm, re-armed by each dialog, clears the running state when it fires so the queue can
 * move on.
 */
package jp.norvemex.mobileid.installer.mts;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import jp.norvemex.mobileid.installer.BuildConfig;
import jp.norvemex.mobileid.installer.LayoutManager;
import jp.norvemex.mobileid.installer.edge.EdgeLayout;
import jp.norvemex.mobileid.installer.enterprise.BusinessHomeScreenHelper;
import jp.norvemex.mobileid.installer.launcher.IDLauncherFacadeFactory;
import jp.norvemex.mobileid.installer.pack.model.MtsPackListGson;
import jp.norvemex.mobileid.installer.pack.model.PackInfo;
import jp.norvemex.mobileid.installer.pack.model.RingtoneSetting;
import jp.norvemex.mobileid.installer.pack.model.ServicePack;
import jp.norvemex.mobileid.installer.pack.model.ServicePackMts;
import jp.norvemex.mobileid.installer.receiver.SetupWizardListener;
import jp.norvemex.mobileid.installer.service.DownloadServicebySDK;
import jp.norvemex.mobileid.installer.service.ReportStatusConsumerService;
import jp.norvemex.mobileid.installer.util.DownloadCPHelper;
import jp.norvemex.mobileid.installer.util.HomeAppHelper;
import jp.norvemex.mobileid.installer.util.InstallerUtil;
import jp.norvemex.mobileid.installer.util.Preferences;
import jp.norvemex.mobileid.installer.util.Util;
import jp.norvemex.mobileid.jv.hubble.tasks.reportstatus.ReportStatusHelper;
import jp.norvemex.mobileid.logging.Logger;
import jp.norvemex.mobileid.installer.mts.install.AbstractCommonInstallObserver;
import jp.norvemex.mobileid.installer.R;

/**
 * The queue, running flag, running intent and session callback are static, so they survive
 * stopSelf() at the end of installPack and are shared by every instance the platform creates in
 * this process.
 */
public class MtsPackInstallerService extends Service {

    /**
     * Suffix only; getWatchdogAction prefixes the app package name, and onStartCommand compares
     * incoming actions against that full string.
     */
    private static final String ACTION_SHOW_DIALOG_WATCHDOG_TIMEOUT = ".action.show.dialog.watchdog.timeout";
    /**
     * Key for the Serializable ServicePackMts; compareIntent, the queue checks and installPackTask
     * all read the pack and its id from this extra.
     */
    public static final String EXTRA_SERVICE_PACK_MTS = "MtsPackInstallerService.Extra.service.pack";
    /**
     * Request code shared by every watchdog PendingIntent, so the one built for cancel matches the
     * one built for set.
     */
    private static final int ID_SHOW_DIALOG_WATCHDOG = 20160401;
    /**
     * Reason strings stored on content by convertPackageInstallerStatusToInstallReason; any status
     * without its own constant maps to this one.
     */
    private static final String PACKAGE_INSTALLER_STATUS_FAILURE = "P1";
    private static final String PACKAGE_INSTALLER_STATUS_FAILURE_ABORTED = "P3";
    private static final String PACKAGE_INSTALLER_STATUS_FAILURE_BLOCKED = "P2";
    private static final String PACKAGE_INSTALLER_STATUS_FAILURE_CONFLICT = "P5";
    private static final String PACKAGE_INSTALLER_STATUS_FAILURE_INCOMPATIBLE = "P7";
    private static final String PACKAGE_INSTALLER_STATUS_FAILURE_INVALID = "P4";
    private static final String PACKAGE_INSTALLER_STATUS_FAILURE_STORAGE = "P6";
    private static final String PACKAGE_INSTALLER_STATUS_PENDING_USER_ACTION = "P-1";
    /**
     * Blocking pause in milliseconds, used before the delayed dismissal broadcast and before the
     * target folder is deleted in finishInstall.
     */
    private static final int SEND_BROADCAST_DELAY_MS = 2000;
    /**
     * Watchdog delay in milliseconds, added to SystemClock.elapsedRealtime() in setWatchdogAlarm.
     */
    private static final int TIME_SHOW_DIALOG_WATCHDOG = 300000;
    static final Logger log = Logger.forClass(MtsPackInstallerService.class);
    /**
     * Bounded to 20 entries; put() in onStartCommand blocks the caller when the queue is full, and
     * poll() returns null when it is empty.
     */
    private static BlockingQueue<Object> installTaskQueue = new LinkedBlockingQueue<>(20);
    /**
     * Set true when onStartCommand dispatches a pack. It is cleared by popNextIntentInQueue, by
     * the watchdog action, or by the out-of-space branch of handleInstallError.
     */
    private static boolean isInstallationRun = false;
    /**
     * The intent of the pack now installing, or null; onStartCommand rejects a new intent carrying
     * the same pack id.
     */
    private static Intent runningIntent = null;
    /**
     * Created and registered at most once per process, because registerCallback checks for null
     * first.
     */
    private static PackageInstaller.SessionCallback mSessionCallback = null;
    private PowerManager mPowerManager;
    /**
     * Written by the abort receiver and read by the worker through the synchronized accessors;
     * onStartCommand resets it before each new install.
     */
    private boolean mAbortInstall = false;
    /**
     * Monitor that the worker waits on for each application install; packageInstalled and
     * InstallObserver notify it.
     */
    final Object mLockObject = new Object();
    /**
     * The content item being installed, set under mLockObject before installApp so
     * packageInstalled can write the reason code onto it.
     */
    private Object mState = null;

    /**
     * The notification id is derived from the pack id. Any exception, including one from a null
     * pack, is caught and only logged.
     */
    public static void cancelNotification(ServicePack servicePack) {
        try {
            NotificationManager mNotifyMgr = (NotificationManager) Util.getApplication()
                    .getSystemService(NOTIFICATION_SERVICE);

            mNotifyMgr.cancel(DownloadServicebySDK.getNotificationId(servicePack.getId()));
        } catch (Exception e) {

            log.debug("no previous notification");
        }
    }

    /**
     * Offers new defaults only for a CONTENTOVERLAY pack that produced a wallpaper or any ringtone
     * default. In that case the offer dialog is launched and setSuccessStatus is not called here.
     * Every other case dismisses the progress dialog, records success and shows the finished
     * dialog.
     */
    private void changeFinishDialog(ServicePackMts pack, File mDefaultWallpaper, RingtoneSetting ringtoneSetting) {

        if (log.isDebugEnabled()) {
            log.debug("changeFinishDialog(): ");
        }

        log.debug("changeFinishDialog(): mDefaultWallpaper:"
                + mDefaultWallpaper);

        // The ringtoneSetting fields are read only when the wallpaper is null, so that argument
        // may be null only when a wallpaper is present.
        if (pack != null
                && ServicePack.PackType.CONTENTOVERLAY.get().equals(pack.getPackType().get())
                && (mDefaultWallpaper != null
                || ringtoneSetting.mDefaultAlarm != null
                || ringtoneSetting.mDefaultNotification != null
                || ringtoneSetting.mDefaultRingtone != null)
                ) {

            log.debug("changeFinishDialog(): offerDefaults()");
            offerDefaults(mDefaultWallpaper, ringtoneSetting, pack);
        } else {

            Intent dismissDialogIntent = new Intent("jp.norvemex.mobileid.installer.ACTION_DISMISS_DIALOG");

            log.dumpIntent("CallSendBroadcast", dismissDialogIntent);
            sendBroadcast(dismissDialogIntent);
            setSuccessStatus(pack);
            showDialog(MtsDialogActivity.ACTION_SHOW_DIALOG_FINISHED, pack);
        }
    }

    /**
     * Intents count as equal by pack id alone. Example: two intents whose packs both have id "A"
     * match even if every other extra differs. A null intent or a missing pack extra gives false.
     */
    private boolean compareIntent(Intent intent1, Intent intent2) {
        if (intent1 == null || intent2 == null) {
            return false;
        }

        ServicePackMts servicePack1 = (ServicePackMts) intent1.getSerializableExtra(
                EXTRA_SERVICE_PACK_MTS);
        ServicePackMts servicePack2 = (ServicePackMts) intent2.getSerializableExtra(
                EXTRA_SERVICE_PACK_MTS);

        if (servicePack1 != null && servicePack2 != null && servicePack1.getPackId().equals(
                servicePack2.getPackId())) {
            log.debug(
                    "compareIntent() two intents have same PackId of " + servicePack1.getPackId());
            return true;
        }

        return false;
    }

    /**
     * STATUS_SUCCESS becomes its own number as text, "0"; each failure constant gets its P-code.
     * Example: STATUS_FAILURE_STORAGE gives "P6", and an unknown status falls through to default
     * and gives "P1".
     */
    private String convertPackageInstallerStatusToInstallReason(int status) {
        switch (status) {
        case PackageInstaller.STATUS_SUCCESS:
            return String.valueOf(status);
        case PackageInstaller.STATUS_FAILURE_ABORTED:
            return PACKAGE_INSTALLER_STATUS_FAILURE_ABORTED;
        case PackageInstaller.STATUS_FAILURE_BLOCKED:
            return PACKAGE_INSTALLER_STATUS_FAILURE_BLOCKED;
        case PackageInstaller.STATUS_FAILURE_CONFLICT:
            return PACKAGE_INSTALLER_STATUS_FAILURE_CONFLICT;
        case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
            return PACKAGE_INSTALLER_STATUS_FAILURE_INCOMPATIBLE;
        case PackageInstaller.STATUS_FAILURE_INVALID:
            return PACKAGE_INSTALLER_STATUS_FAILURE_INVALID;
        case PackageInstaller.STATUS_FAILURE_STORAGE:
            return PACKAGE_INSTALLER_STATUS_FAILURE_STORAGE;
        case PackageInstaller.STATUS_PENDING_USER_ACTION:
            return PACKAGE_INSTALLER_STATUS_PENDING_USER_ACTION;
        case PackageInstaller.STATUS_FAILURE:
        default:
            return PACKAGE_INSTALLER_STATUS_FAILURE;
        }
    }

    /**
     * An explicit intent to this service with the package-scoped watchdog action. getService with
     * the same request code and an equal intent yields a matching PendingIntent, which lets
     * AlarmManager.cancel remove the alarm that setWatchdogAlarm set.
     */
    private PendingIntent createWatchdogIntent() {
        Intent intent = new Intent(getWatchdogAction());
        intent.setClass(this, MtsPackInstallerService.class);
        return PendingIntent.getService(this, ID_SHOW_DIALOG_WATCHDOG, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Runs on the worker thread after the content loop. The checks run in a fixed order: layout
     * errors, then empty content, then install errors or failed validation, and finally the
     * success path that applies the layout.
     */
    private void finishInstall(LayoutManager.Layout layout,
            String edgeLayoutFilePath, RingtoneSetting ringtoneSetting,
            ServicePackMts pack) {
        File mDefaultWallpaper = null;

        log.debug("finishInstall(): ");

        // getInstance may return null for this pack id, so every use is guarded.
        ReportStatusHelper helper = ReportStatusHelper.getInstance(pack.getPackId());

        if (helper != null) {
            helper.logReportStatuses(pack);
        }

        if (pack.packHasLayoutErrors()) {
            log.debug("finishInstall(): packHasLayoutErrors");
            handleInstallError(pack);
        } else if (pack.getContentList().size() == 0) {
            log.debug("finishInstall(): getContentList().size() == 0");
            Intent dismissDialogIntent = new Intent("jp.norvemex.mobileid.installer.ACTION_DISMISS_DIALOG");

            sendBroadcastDelayed(dismissDialogIntent);
            setSuccessStatus(pack);
            popNextIntentInQueue();
        } else if (pack.packHasInstallErrors() || !pack.passesMinimumValidation()) {
            log.debug("finishInstall(): handleInstallError()");
            handleInstallError(pack);
        } else {
            // installPack passes its initial path value unless a layout content item was parsed,
            // so edge-layout parsing runs only in that case.
            if (!edgeLayoutFilePath.equals("")) {
                EdgeLayout edgelayout = new EdgeLayout();
                edgelayout.parseAndApplyEdgeLayout(new File(edgeLayoutFilePath));
            }

            // Records a global UI-lock flag together with the id of the pack that set it.
            if (pack.packContainsUiLockingApp()) {
                Preferences.setUILockedFlag(true);
                Preferences.setEnterprisePackid(pack.getPackId());
            }

            // The pack is written to the database first. The home screen is configured only if the
            // UI is unlocked or this pack itself locks the app UI; otherwise the finished dialog
            // is shown directly.
            if (layout != null) {
                log.debug("finishInstall(): layout != null");
                MtsServicePackParser.packIntoDB(pack, this, false);
                if (Preferences.isUILocked() && !pack.getLockAppUi()) {


                    Intent dismissDialogIntent = new Intent("jp.norvemex.mobileid.installer.ACTION_DISMISS_DIALOG");

                    if (log.isDebugEnabled()) {
                        log.debug("finishInstall(): Broadcasted intent = " + dismissDialogIntent
                                .toUri(0));
                        log.dumpIntent("CallSendBroadcast", dismissDialogIntent);
                    }
                    sendBroadcast(dismissDialogIntent);
                    setSuccessStatus(pack);
                    showDialog(MtsDialogActivity.ACTION_SHOW_DIALOG_FINISHED, pack);
                } else {
                    // configureHomeScreen may return a default wallpaper file, which
                    // changeFinishDialog uses to decide whether to offer defaults.
                    mDefaultWallpaper = InstallerUtil.configureHomeScreen(layout, pack, this);
                    changeFinishDialog(pack, mDefaultWallpaper, ringtoneSetting);
                }
            } else if (pack.getPackType().get().equals(ServicePack.PackType.CONTENTONLY.get())
                    || pack.isUpdateProcess() || layout == null) {
                // Active pack info is saved only when the home-app helper has home-app data for
                // this pack.
                if (HomeAppHelper.instance().packHasHomeAppInfo(pack.getId())) {
                    MtsServicePackParser.saveActivePackInfo(pack, this, true);
                }
                MtsServicePackParser.packIntoDB(pack, this, false);

                Intent dismissDialogIntent = new Intent("jp.norvemex.mobileid.installer.ACTION_DISMISS_DIALOG");

                if (log.isDebugEnabled()) {
                    log.debug("finishInstall(): Broadcasted intent = " + dismissDialogIntent
                            .toUri(0));
                    log.dumpIntent("CallSendBroadcast", dismissDialogIntent);
                }
                sendBroadcast(dismissDialogIntent);
                setSuccessStatus(pack);
                showDialog(MtsDialogActivity.ACTION_SHOW_DIALOG_FINISHED, pack);
            }
        }
        // Every branch ends here: a 2-second pause, then deletion of the pack's target folder. An
        // interrupt cuts the pause short, but the folder is still deleted.
        try {
            Thread.sleep(SEND_BROADCAST_DELAY_MS);
            InstallerUtil.deleteTargetFolder(this, pack);
        } catch (InterruptedException e) {
            InstallerUtil.deleteTargetFolder(this, pack);
        }

    }

    /**
     * Returns the shared static queue itself, so callers see and change the same instance that
     * onStartCommand uses.
     */
    public static BlockingQueue<Object> getInstallTaskQueue() {
        return installTaskQueue;
    }

    /**
     * Null whenever no pack is installing.
     */
    public static Intent getRunningIntent() {
        return runningIntent;
    }

    /**
     * Produces "<package name>.action.show.dialog.watchdog.timeout", which keeps the action
     * private to this app's package.
     */
    private String getWatchdogAction() {
        return getPackageName() + ACTION_SHOW_DIALOG_WATCHDOG_TIMEOUT;
    }

    /**
     * Builds and launches the error dialog for a finished pack that has errors. A null pack only
     * logs. A default pack with a new version also tells the setup wizard the install failed and
     * clears its flags.
     */
    private void handleInstallError(ServicePackMts pack) {
        Intent errorIntent;

        if (log.isDebugEnabled()) {
            log.debug("handleInstallError(): packID = " + ((pack == null)
                    ? "PACK IS NULL"
                    : pack.getId()));
        }

        if (pack != null) {
            if (pack.isDefaultPack() && !Preferences.isDefaultPackSameVersion()) {
                SetupWizardListener.broadcastInstallFailed();
                Preferences.setSetUpWizardExecuted(false);
                Preferences.setDefaultPackInstalled(false);
            }
            cancelNotification(pack);

            int errorCount = pack.getContentInstallErrorCount();

            if (log.isDebugEnabled()) {
                log.debug("handleInstallError(): Pack install errors found = " + errorCount);
            }
            errorIntent = new Intent("jp.norvemex.mobileid.installer.ACTION_FINISHED_INSTALL_WITH_ERRORS");
            errorIntent.putExtra("jp.norvemex.mobileid.installer.PACK_ID", pack.getId());
            // The pack title is used only if the pack passes minimum validation; otherwise the
            // generic name "Pack" is sent.
            if (pack.passesMinimumValidation()) {
                errorIntent.putExtra("jp.norvemex.mobileid.installer.PACK_NAME", pack.getTitle());
            } else {
                errorIntent.putExtra("jp.norvemex.mobileid.installer.PACK_NAME", "Pack");
            }

            errorIntent.putExtra("jp.norvemex.mobileid.installer.ERROR_COUNT", errorCount);
            errorIntent.putExtra(MtsDialogActivity.EXTRA_INTENT_SERVICE_PACK, pack);

            // first layout error, later replaced by the first install error
            MtsPackListGson.PackMts.Content contentWithError = pack.getFirstLayoutError();

            // With no layout error and a valid pack, the pack is still recorded as installed and
            // stored; the dialog then reports the first error of any kind.
            if (contentWithError == null && pack.passesMinimumValidation()) {
                DownloadCPHelper.setUpdateAvaiable(pack.getId(), false);
                DownloadCPHelper.updateDownloadStatus(this, pack.getId(), "INSTALLED");

                MtsServicePackParser.packIntoDB(pack, this, true);

                Intent dismissDialogIntent = new Intent("jp.norvemex.mobileid.installer.ACTION_DISMISS_DIALOG");

                log.dumpIntent("CallSendBroadcast", dismissDialogIntent);
                sendBroadcast(dismissDialogIntent);

                contentWithError = pack.getFirstError();

                if (contentWithError != null) {
                    errorIntent.putExtra("jp.norvemex.mobileid.installer.ERROR_CODE", contentWithError.getInstallReasonCode());
                    errorIntent.putExtra("jp.norvemex.mobileid.installer.ERROR_REASON", contentWithError.getInstallReason());

                    // Code 311 is set by packageInstalled on STATUS_FAILURE_STORAGE and by
                    // InstallObserver for its storage case. It switches to the no-space dialog,
                    // clears the running state and drops every queued intent, so those packs are
                    // not installed.
                    if (contentWithError.getInstallReasonCode() == 311) {
                        errorIntent.setAction(MtsDialogActivity.ACTION_SHOW_DIALOG_FAIL_INSTALL_NO_SPACE);

                        isInstallationRun = false;
                        runningIntent = null;
                        log.debug("handleInstallError():  clear installation queue ");
                        // clear installation queue
                        while (!installTaskQueue.isEmpty()) {
                            installTaskQueue.poll();
                        }
                    }
                } else {
                    // Used when getFirstError finds nothing: code 300 and an empty reason.
                    errorIntent.putExtra("jp.norvemex.mobileid.installer.ERROR_CODE", 300);
                    errorIntent.putExtra("jp.norvemex.mobileid.installer.ERROR_REASON", "");
                }

                errorIntent.setClass(this, MtsDialogActivity.class);
                errorIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                log.dumpIntent("CallStartActivity", errorIntent);

                startActivity(errorIntent);
            } else {
                // Reached on a layout error or failed validation; in both cases the pack is
                // unregistered.
                Intent dismissDialogIntent = new Intent("jp.norvemex.mobileid.installer.ACTION_DISMISS_DIALOG");

                log.dumpIntent("CallSendBroadcast", dismissDialogIntent);
                sendBroadcast(dismissDialogIntent);

                if (contentWithError != null) {
                    errorIntent.putExtra("jp.norvemex.mobileid.installer.ERROR_CODE", contentWithError.getInstallReasonCode());
                    errorIntent.putExtra("jp.norvemex.mobileid.installer.ERROR_REASON", contentWithError.getInstallReason());
                    InstallerUtil.unRegisterPack(pack.getId(), Util.getApplication());
                }

                // putExtra replaces an existing key, so when a layout error and failed validation
                // occur together, 380 overwrites the content's error code.
                if (!pack.passesMinimumValidation()) {
                    errorIntent.putExtra("jp.norvemex.mobileid.installer.ERROR_CODE", 380);
                    InstallerUtil.unRegisterPack(pack.getId(), Util.getApplication());
                }
                errorIntent.setClass(this, MtsDialogActivity.class);
                errorIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                log.dumpIntent("CallStartActivity", errorIntent);
                startActivity(errorIntent);
            }
            // In the first branch, contentWithError now holds getFirstError, so this second
            // dismissal is sent only when that also returned null.
            if (contentWithError == null) {
                Intent dismissDialogIntent = new Intent("jp.norvemex.mobileid.installer.ACTION_DISMISS_DIALOG");

                log.dumpIntent("CallSendBroadcast", dismissDialogIntent);
                sendBroadcast(dismissDialogIntent);
            }
            // Download records for the pack are cleared on every non-null path.
            DownloadCPHelper.clearDownloadsForPack(Util.getApplication(), pack.getId());
        }
    }

    /**
     * Synchronized with setAbortedInstall, so the worker sees a flag set on the receiver's thread.
     */
    private synchronized boolean hasAbortedInstall() {
        return mAbortInstall;
    }

    /**
     * First pass over the content list. It registers applications that are already installed and
     * installs the rest one at a time, waiting for each result. It returns the updated item count
     * so that installPack's progress carries on from it.
     */
    private float installApksFirst(Context context, ServicePackMts pack, float itemsInstalled) {
        int percentInstalled;
        float numberOfItems = pack.getContentList().size();
        MtsPackInstallerService.InstallObserver observer = new MtsPackInstallerService.InstallObserver(this, pack);

        for (MtsPackListGson.PackMts.Content content : pack.getContentList()) {
            // The reason code is reset to 0 before the abort check, so a stale code from an
            // earlier attempt cannot block registration below.
            content.setInstallReasonCode(0);
            if (hasAbortedInstall()) {
                log.debug("installApksFirst(): hasAbortedInstall");
                break;
            }

            if (log.isDebugEnabled()) {
                log.debug("installApksFirst(): install app: " + content.getStoredPath());
            }

            if (content.getIsInstalled() && "application".equalsIgnoreCase(content.getType())) {
                InstallerUtil.registerApp(pack, content, context);
            } else if (content.getType().equalsIgnoreCase("application")
                    && content.getStoredPath() != null && content.getStoredPath().length() > 0) {
                itemsInstalled++;
                // Float division over the whole list. Example: the 2nd counted item of 5 gives
                // (2/5)*100 = 40. The loop never runs on an empty list, so there is no division by
                // zero.
                percentInstalled = (int) ((itemsInstalled / numberOfItems) * 100);
                boolean bNeedInstall = false;
                try {
                    bNeedInstall = InstallerUtil.isNeedInstall(content, pack, percentInstalled,
                            context);
                    log.debug("installPack()  isNeedInstall:" + bNeedInstall);
                } catch (PackageManager.NameNotFoundException e1) {
                    // If the package is not found, it is marked 310 and installed anyway; a
                    // successful result does not clear 310.
                    content.setInstallReasonCode(310);
                    bNeedInstall = true;
                }

                if (bNeedInstall) {
                    // installApp is called while this thread holds the monitor. A result arriving
                    // on another thread blocks at its synchronized block until wait() releases the
                    // monitor, so its notify cannot land before the wait begins.
                    synchronized (mLockObject) {
                        mState = content;
                        observer.setState(content);
                        InstallerUtil.installApp(content, pack, observer, this);

                        try {
                            // wait until the install result notifies the lock
                            log.debug("installApksFirst(): lock wait");
                            // No timeout, so each installApp must eventually lead to a result that
                            // notifies this monitor. An interrupt is logged and the loop moves on.
                            mLockObject.wait();
                            log.debug("installApksFirst(): lock notified, install continues");
                        } catch (InterruptedException e) {
                            log.error(
                                    "installApksFirst(): Something really bad happen while installing this app "
                                            + e.toString());
                        }
                    }
                }
                log.debug("installApksFirst(): content.getInstallReasonCode():" + content.getInstallReasonCode());
                // Applications whose result was 310 or 311 are left unregistered; every other
                // code, including 0, is registered.
                if ((content.getInstallReasonCode() != 310) &&
                        (content.getInstallReasonCode() != 311)) {
                    InstallerUtil.registerApp(pack, content, context);
                }
            }
        }

        return itemsInstalled;
    }

    /**
     * Runs on the worker thread while holding the launcher facade's monitor. It registers an abort
     * receiver, holds a full wake lock and saves the current layout. It installs applications,
     * then applies the other content, then either cleans up after an abort or calls finishInstall.
     * The finally block always reports status and stops the service.
     */
    final void installPack(ServicePackMts pack) {
        boolean success = false;
        BroadcastReceiver abortReceiver = null;
        PowerManager.WakeLock wakeLock = null;
        try {
            abortReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    setAbortedInstall(true);
                }
            };
            // Registered as not exported, so only broadcasts from this app can set the abort flag.
            registerReceiver(abortReceiver, new IntentFilter(
                    "jp.norvemex.mobileid.installer.ACTION_ABORT_INSTALL"), RECEIVER_NOT_EXPORTED);
            // FULL_WAKE_LOCK keeps the device awake for the whole install; the finally block
            // releases it if it is still held.
            wakeLock = mPowerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK,
                    Logger.getTag());
            wakeLock.acquire();
            RingtoneSetting ringtoneSetting = new RingtoneSetting();

            updateStatus(getString(R.string.status_installing_pack));
            log.debug("installPack(): saveCurrentLayout");
            InstallerUtil.saveCurrentLayout(this);
            log.debug("installPack(): updateVersion");
            updateVersion(pack.getVersion());

            // The denominator counts every content item, applications included, so percentages
            // from both passes share one scale.
            float numberOfItems = pack.getContentList().size();

            log.debug("installPack()  install content list size:" + pack.getContentList().size());
            float itemsInstalled = 0;
            //firstly to install all App then other content
            itemsInstalled = installApksFirst(this, pack, itemsInstalled);

            int percentInstalled;
            LayoutManager.Layout layout = null;
            String edgeLayoutFilePath = "";
            for (MtsPackListGson.PackMts.Content content : pack.getContentList()) {
                if (hasAbortedInstall()) {
                    log.debug("installPack(): INSTALL CANCELED");
                    break;
                }

                if (log.isDebugEnabled()) {
                    log.debug("installPack(): content id = " + content.getId()
                            + ", content.getType():" + " " + content.getType() + "" + " itemsInstalled: "
                            + itemsInstalled + "/" + numberOfItems);
                }

                // The count is incremented and then undone for applications. Example: 5 items with
                // 2 applications installed in the first pass start here at 2; a wallpaper then
                // makes it 3, which gives 60%.
                itemsInstalled++;
                percentInstalled = (int) ((itemsInstalled / numberOfItems) * 100);

                if (content.getType().equalsIgnoreCase("application")) {
                    itemsInstalled--;
                    continue;
                } else {
                    // Content with a send-to URI is handed to the business home screen helper and
                    // skips the rest of this iteration, including the bookmark, preferred-activity
                    // and error checks.
                    if (content.containsSentToUri()) {
                        if (log
                                .isDebugEnabled()) {
                            log.debug("installPack(): BHS use content; id = " + content.getId());
                        }

                        // if it was sent to URI, then don't try to manipulate file
                        BusinessHomeScreenHelper.instance().sendFile(content);
                        continue;
                    }

                    // Set wallpaper
                    if (content.getType().equalsIgnoreCase(
                            "wallpaper")) {
                        InstallerUtil.installWallpaper(content, percentInstalled,
                                pack, this);
                    }

                    // Set Thumb wallpaper
                    if (content.getType().equalsIgnoreCase(
                            "thumb")) {
                        InstallerUtil.installWallpaper(content,
                                percentInstalled, pack, this);
                    }

                    // Set default ringtone and notification sounds
                    if (content.getType().equalsIgnoreCase(
                            "ringtone")) {
                        // Only non-null fields overwrite the collected settings. A later ringtone
                        // item therefore keeps earlier defaults unless it sets the same field.
                        RingtoneSetting mRingtoneSetting = InstallerUtil.installRingtone(
                                content, percentInstalled, pack, this);
                        if (mRingtoneSetting != null
                                && mRingtoneSetting.mDefaultAlarm != null) {
                            ringtoneSetting.mDefaultAlarm = mRingtoneSetting.mDefaultAlarm;
                        }
                        if (mRingtoneSetting != null
                                && mRingtoneSetting.mDefaultNotification != null) {
                            ringtoneSetting.mDefaultNotification = mRingtoneSetting.mDefaultNotification;
                        }
                        if (mRingtoneSetting != null
                                && mRingtoneSetting.mDefaultRingtone != null) {
                            ringtoneSetting.mDefaultRingtone = mRingtoneSetting.mDefaultRingtone;
                        }
                    }

                    try {
                        // Parse layout
                        if (content.getType().equalsIgnoreCase("layout")) {
                            log.debug("content id " + content.getContentId() + " at mstpackinstallerservice " + content.getIsInstalled());
                            // An already-installed layout resets layout to null even if an earlier
                            // item was parsed, so the last layout item in the list decides the
                            // outcome.
                            if (content.getIsInstalled()) {
                                layout = null;
                            } else {

                                layout = InstallerUtil.getLayout(pack, percentInstalled, this);
                                edgeLayoutFilePath = InstallerUtil.getEdgeLayoutPath(pack);
                            }

                        }

                    } catch (Exception e) {
                        if (log.isDebugEnabled()) {
                            log.debugWithThrowable("installPack(): ", e);
                        }
                        // Any exception while reading the layout marks this item 400, and layout
                        // keeps its previous value.
                        content.setInstallReasonCode(400);
                    }
                }

                // When the build flag is set, bookmark content is skipped entirely.
                if (!BuildConfig.UNSUPPORT_BOOKMARK) {
                    // Set bookmarks
                    if (content.getType().equalsIgnoreCase("bookmark")) {
                        InstallerUtil.parseAndAddBookmarks(content, pack.getId(),
                                percentInstalled, this);
                    }
                }

                //Preferred Activity
                if (content.getType().equalsIgnoreCase("PREFERREDACTIVITY")) {
                    InstallerUtil.parsePreferredActivities(content, pack.getId(),
                            percentInstalled, this);
                }

                if (content.getInstallReasonCode() > 0) {
                    if (log.isDebugEnabled()) {
                        log.debug("installPack(): Content id = " + content.getId()
                                + " has install error = " + content.getInstallReasonCode());
                    }
                }
            }

            // On abort the pack is unregistered, its downloads and folder are removed and its
            // notification is cancelled. The queue then advances without calling finishInstall, so
            // success stays false.
            if (hasAbortedInstall()) {
                log.debug("installPack(): INSTALL CANCELED");

                InstallerUtil.unRegisterPack(pack.getId(), this);

                DownloadCPHelper.clearDownloadsForPack(this, pack.getId());
                InstallerUtil.deleteTargetFolder(this, pack);
                cancelNotification(pack);

                log.debug("installPack(): Cancel button intent was genearated and sent ");

                popNextIntentInQueue();
            } else {
                log.debug("installPack(): INSTALL NOT CANCELED");
                if (log.isDebugEnabled()) {
                    log.debug("installPack(): INSTALL NOT CANCELED; setting homeapp default and finishing install.");
                }

                // The home app is made the default unless another pack holds the UI lock.
                if (!Preferences.isUILocked() || pack.getLockAppUi()) {
                    Util.setHomeAppAsDefault(pack.getPackId());
                }
                finishInstall(layout, edgeLayoutFilePath, ringtoneSetting, pack);
                // Set once finishInstall returns, even when finishInstall took its error path.
                success = true;
            }
        } finally {
            // Runs after a normal finish, an abort or an exception. It logs the report with the
            // success flag and starts the consumer service to send it.
            ReportStatusHelper helper = ReportStatusHelper.getInstance(pack.getPackId());

            if (helper != null) {
                log.debug("installPack():  helper:" + helper);
                helper.logReportStatuses(pack, Boolean.valueOf(success));
                Intent reportIntent = new Intent(Util.getApplication(),
                        ReportStatusConsumerService.class);
                log.dumpIntent("CallStartService", reportIntent);
                Util.getApplication().startService(reportIntent);
            }
            if (abortReceiver != null) {
                try {
                    // The IllegalArgumentException from unregistering an unregistered receiver is
                    // deliberately ignored.
                    unregisterReceiver(abortReceiver);
                } catch (IllegalArgumentException _ex) {
                }
            }
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }

            // Stops this instance; the static queue and flags remain in place for the next start.
            stopSelf();
        }
    }

    /**
     * Static, so other components can check whether an install is in progress.
     */
    public static boolean isInstallationRun() {
        return isInstallationRun;
    }

    /**
     * BlockingQueue has no test by pack id, so the queue is drained into a temporary queue and
     * refilled in the same order. The result is true only if some queued intent matches the
     * incoming intent's pack id.
     */
    private boolean isIntentInQueue(Intent intent) {
        boolean result = false;
        BlockingQueue<Object> tempQueue = new LinkedBlockingQueue<>(20);

        while (!installTaskQueue.isEmpty()) {
            Intent tempIntent = (Intent) installTaskQueue.poll();

            try {
                tempQueue.put(tempIntent);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (compareIntent(tempIntent, intent)) {
                ServicePackMts pack = (ServicePackMts) intent
                        .getSerializableExtra(MtsPackInstallerService.EXTRA_SERVICE_PACK_MTS);

                if (pack != null) {
                    result = true;
                    log.debug("isIntentInQueue() intent with PackId " + pack.getPackId()
                            + " is already in queue");
                }
            }
        }

        // Restores the drained intents to the shared queue in their original order.
        while (!tempQueue.isEmpty()) {
            try {
                installTaskQueue.put(tempQueue.poll());
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Starts the dialog activity with the pack, the wallpaper File and the three ringtone
     * defaults; any of those values may be null.
     */
    private void offerDefaults( File mDefaultWallpaper,
                               RingtoneSetting ringtoneSetting, ServicePackMts pack) {
        Intent offerDefaults = new Intent();
        offerDefaults.setAction("jp.norvemex.mobileid.installer.ACTION_OFFER_DEFAULTS");
        offerDefaults.setClass(this, MtsDialogActivity.class);
        offerDefaults.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        offerDefaults.putExtra(MtsDialogActivity.EXTRA_INTENT_SERVICE_PACK,
                pack);
        offerDefaults.putExtra("jp.norvemex.mobileid.installer.EXTRA_WALLPAPER_URI",
                mDefaultWallpaper);
        offerDefaults.putExtra("jp.norvemex.mobileid.installer.EXTRA_RINGTONE_URI",
                ringtoneSetting.mDefaultRingtone);
        offerDefaults.putExtra("jp.norvemex.mobileid.installer.EXTRA_NOTIFICATION_URI",
                ringtoneSetting.mDefaultNotification);
        offerDefaults.putExtra("jp.norvemex.mobileid.installer.EXTRA_ALARM_URI",
                ringtoneSetting.mDefaultAlarm);
        log.dumpIntent("CallStartActivity", offerDefaults);
        startActivity(offerDefaults);
    }

    /**
     * Binding is not supported; clients can only start this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Handles the status intent delivered through onStartCommand on the main thread. A missing
     * status defaults to STATUS_FAILURE, giving code 310 and reason "P1". Every non-success
     * status, including pending user action, marks the content and releases the worker.
     */
    private void packageInstalled(Intent intent) {
        // These literal keys are the values of PackageInstaller's EXTRA_SESSION_ID, EXTRA_STATUS
        // and EXTRA_PACKAGE_NAME constants.
        int sessionID = intent.getIntExtra("android.content.pm.extra.SESSION_ID", 0);

        int returnCode = intent.getIntExtra("android.content.pm.extra.STATUS", PackageInstaller.STATUS_FAILURE);

        String packageName = intent.getStringExtra("android.content.pm.extra.PACKAGE_NAME");

        log.debug("packageInstalled() sessionID:" + sessionID + " packageName:" + packageName + " status:" + returnCode);
        log.debug("packageInstalled() message:" + intent.getStringExtra("android.content.pm.extra.STATUS_MESSAGE"));

        switch (returnCode) {
            case PackageInstaller.STATUS_SUCCESS:
                log.debug("packageInstalled() package " + packageName + " installed successfully");
                break;
            case PackageInstaller.STATUS_FAILURE_STORAGE:
                log.error("packageInstalled()STATUS_FAILURE_STORAGE for package:" + packageName);
                // mState is the content that installApksFirst stored before calling installApp;
                // any other object is ignored.
                if (mState instanceof MtsPackListGson.PackMts.Content) {
                    ((MtsPackListGson.PackMts.Content) mState).setInstallReasonCode(311);
                }
                break;
            default:
                log.error("packageInstalled()Installation failed (" + returnCode + ") for pkg=" + packageName);
                if (mState instanceof MtsPackListGson.PackMts.Content) {
                    ((MtsPackListGson.PackMts.Content) mState).setInstallReasonCode(310);
                }
                break;
        }

        // Example: STATUS_FAILURE_STORAGE leaves the content with code 311 and reason "P6".
        String reason = convertPackageInstallerStatusToInstallReason(returnCode);

        log.debug("packageInstalled() reason:" + reason);
        if (mState instanceof MtsPackListGson.PackMts.Content) {
            ((MtsPackListGson.PackMts.Content) mState).setInstallReason(reason);
        }
        if (log.isDebugEnabled()) {
            log.debug("packageInstalled()Ready to notify lock.");
        }

        // Entering the monitor also waits until the worker is inside wait(), and notifyAll then
        // wakes it.
        synchronized (mLockObject) {
            mLockObject.notifyAll();
        }
    }

    /**
     * Clears the running state, then restarts the service with a BUTTON_INTENT extra.
     * onStartCommand does not enqueue that intent and only polls the next queued pack.
     */
    private void popNextIntentInQueue() {
        isInstallationRun = false;
        runningIntent = null;
        Intent startMtsPackInstallService = new Intent(this, MtsPackInstallerService.class);
        startMtsPackInstallService.putExtra("BUTTON_INTENT", "Yes");
        log.dumpIntent("CallStartService", startMtsPackInstallService);
        startService(startMtsPackInstallService);
    }

    /**
     * The null check on the static field means the callback is registered once per process, not
     * once per install. Every callback method only logs.
     */
    private void registerCallback(final PackageInstaller pi) {
        if (mSessionCallback == null) {
            mSessionCallback = new PackageInstaller.SessionCallback() {
                final String sessionCallbackTag = "PackageInstaller.SessionCallback";

                @Override
                public void onActiveChanged(int sessionID, boolean active) {
                    log.debug("PackageInstaller.SessionCallback#onActiveChanged(" + sessionID + ", " + active + ")");
                }

                @Override
                public void onBadgingChanged(int sessionID) {
                    log.debug("PackageInstaller.SessionCallback#onBadgingChanged(" + sessionID + ")");
                }

                @Override
                public void onCreated(int sessionID) {
                    log.debug("PackageInstaller.SessionCallback#onCreated(" + sessionID + ")");
                }

                @Override
                public void onFinished(int sessionID, boolean success) {
                    log.debug("PackageInstaller.SessionCallback#onFinished(" + sessionID + ", " + success + ")");
                }

                @Override
                public void onProgressChanged(int sessionID, float progress) {
                    // Progress is a fraction; for example, 0.456 is logged as 45.
                    log.debug("PackageInstaller.SessionCallback#onProgressChanged(" + sessionID + ", " +
                            (int) (progress * 100) + ")");
                }
            };
            pi.registerSessionCallback(mSessionCallback);
        }
    }

    /**
     * Blocks the calling thread for 2 seconds before broadcasting. An interrupt is logged and the
     * broadcast goes out at once.
     */
    private void sendBroadcastDelayed(Intent intent) {
            log.debug("sendBroadcastDelayed()");
        try {
            Thread.sleep(SEND_BROADCAST_DELAY_MS);
        } catch (InterruptedException e) {
            log.errorWithThrowable("sendBroadcastDelayed() ", e);
        }
        log.debug("sendBroadcastDelayed() after sleep.");
        log.dumpIntent("CallSendBroadcast", intent);
        sendBroadcast(intent);
    }

    /**
     * Synchronized with hasAbortedInstall, because the abort receiver and the worker run on
     * different threads.
     */
    final synchronized void setAbortedInstall(boolean abort) {
        mAbortInstall = abort;
    }

    public static void setInstallationRun(boolean isRun) {
        isInstallationRun = isRun;
    }

    public static void setRunningIntent(Intent intent) {
        runningIntent = intent;
    }

    /**
     * For a default pack with a new version, it tells the setup wizard the install succeeded and
     * resets its flag. Any default pack is also recorded as installed. Every pack then has its
     * notification cancelled, its download marked INSTALLED and its downloads cleared.
     */
    private void setSuccessStatus(ServicePackMts pack) {
        if (log.isInfoEnabled()) {
            log.info("setSuccessStatus() isDefaultPack:" + pack.isDefaultPack() + " wasSetUpWizardExecuted:" + Preferences.wasSetUpWizardExecuted());
        }

        if (pack != null) {
            if (pack.isDefaultPack() && !Preferences.isDefaultPackSameVersion()) {
                SetupWizardListener.broadcastInstallSuccess();

                Preferences.setSetUpWizardExecuted(false);
            }

            if (pack.isDefaultPack()) {
                log.verbose("setSuccessStatus() - setting default pack install to TRUE");
                MtsDefaultService.recordDefaultPackInstalled(this, pack.getId());
                Util.storeRegisterInfo();
            }
            cancelNotification(pack);
            DownloadCPHelper.setUpdateAvaiable(pack.getId(), false);
            DownloadCPHelper.updateDownloadStatus(this, pack.getId(), "INSTALLED");

            DownloadCPHelper.clearDownloadsForPack(this, pack.getId());
        }
    }

    /**
     * Posted to the main looper. Every dialog shown, installing or finished, re-arms the
     * five-minute watchdog. The setup-wizard flag is read when the post runs, so the install
     * thread records a success (setSuccessStatus) before it shows the finished dialog.
     */
    private void showDialog(final String action, final ServicePackMts pack) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.setAction(action);
                intent.setClass(MtsPackInstallerService.this, MtsDialogActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(MtsDialogActivity.EXTRA_INTENT_SERVICE_PACK,
                        pack);
                intent.putExtra("jp.norvemex.mobileid.installer.SETUP_WIZARD_FLOW",
                        Preferences.wasSetUpWizardExecuted());
                log.dumpIntent("CallStartActivity", intent);
                startActivity(intent);
                MtsPackInstallerService.this.setWatchdogAlarm();
            }
        });
        log.debug("new Handler().post() called.");
    }

    /**
     * Shares the ACTION_UPDATE_STATUS action with updateVersion and differs only in carrying
     * EXTRA_STATUS.
     */
    private void updateStatus(String status) {
        Intent updateStatus = new Intent(
                "jp.norvemex.mobileid.installer.ACTION_UPDATE_STATUS");
        updateStatus.putExtra("jp.norvemex.mobileid.installer.EXTRA_STATUS", status);
        log.dumpIntent("CallSendBroadcast", updateStatus);
        sendBroadcast(updateStatus);
    }

    /**
     * Same action as updateStatus, but carries the pack version under EXTRA_VERSION.
     */
    private void updateVersion(String version) {
        Intent intent = new Intent("jp.norvemex.mobileid.installer.ACTION_UPDATE_STATUS");
        intent.putExtra("jp.norvemex.mobileid.installer.EXTRA_VERSION", version);
        log.dumpIntent("CallSendBroadcast", intent);
        sendBroadcast(intent);
    }

    /**
     * Cancels the alarm only because createWatchdogIntent rebuilds an equal PendingIntent.
     */
    public void cancelWatchdogAlarm() {
        log.debug("cancelWatchdogAlarm()");
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        am.cancel(createWatchdogIntent());
    }

    /**
     * Called on the main thread from onStartCommand. The pack must be non-null, which holds
     * because only intents with a pack are enqueued. The power manager is fetched before the
     * thread starts, since installPack uses it. Locking on the facade instance serializes
     * installPack with any other code that locks that same object.
     */
    public void installPackTask(Intent intent) {
        final ServicePackMts servicePack = (ServicePackMts) intent.getSerializableExtra(
                EXTRA_SERVICE_PACK_MTS);

        final ReportStatusHelper helper = ReportStatusHelper.getInstance(servicePack.getPackId());
        if (helper != null) {
            // setStateOnlyOnce records the pack's state as it was before the install began.
            helper.setStateOnlyOnce(
                    PackInfo.determineState(getApplicationContext(), servicePack));
        }
        mPowerManager = (PowerManager) getSystemService(POWER_SERVICE);

        log.debug("installPackTask() installing packId of " + servicePack.getPackId());
        showDialog(MtsDialogActivity.ACTION_SHOW_DIALOG_INSTALLING, servicePack);
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (IDLauncherFacadeFactory.getFacadeInstance()) {
                    installPack(servicePack);
                }
            }
        }).start();
    }

    /**
     * Package-installer results are handled first and return early. The watchdog action clears the
     * running state and then falls through, so the next queued pack starts.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent.getAction() != null) {
            if (intent.getAction().equals("jp.norvemex.mobileid.installer.action.CALL_FROM_INTENT_SENDER")) {
                log.debug("ACTION_CALL_FROM_INTENT_SENDER received.");
                packageInstalled(intent);
                return START_NOT_STICKY;
            } else if (intent.getAction().equals(getWatchdogAction())) {
                isInstallationRun = false;
                runningIntent = null;
            }
        }

        // Example: if pack "A" is queued or running, a second intent for "A" is ignored entirely.
        // An intent without a pack matches nothing and passes this check.
        if (!isIntentInQueue(intent) && (runningIntent == null
                || !compareIntent(runningIntent, intent))) {
            // The BUTTON_INTENT restart is never enqueued, and intents without a pack extra are
            // not enqueued either.
            if (!intent.hasExtra("BUTTON_INTENT")) {
                try {
                    ServicePackMts pack = (ServicePackMts) intent
                            .getSerializableExtra(EXTRA_SERVICE_PACK_MTS);

                    if (pack != null) {
                        log.debug("put intent of PackId " + pack.getPackId() + " in queue");
                        installTaskQueue.put(intent);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
            if (isInstallationRun) {
                log.debug("Another installation is running, please wait until it's done");
            } else {
                // Any armed watchdog is cancelled before the next pack starts; the installing
                // dialog arms it again.
                cancelWatchdogAlarm();
                Intent interntForTask = (Intent) installTaskQueue.poll();

                if (interntForTask != null) {
                    ServicePackMts servicePack = (ServicePackMts) interntForTask
                            .getSerializableExtra(EXTRA_SERVICE_PACK_MTS);

                    log.debug("next packId = " + servicePack.getPackId());
                    registerCallback(Util.getApplication().getPackageManager().getPackageInstaller());
                    // Reset before the worker thread starts; Thread.start makes this write visible
                    // to that thread.
                    mAbortInstall = false;
                    isInstallationRun = true;
                    runningIntent = interntForTask;
                    installPackTask(interntForTask);
                } else {
                    log.debug("installTaskQueue is empty");
                }
            }
        }
        // START_NOT_STICKY means the platform will not restart the service with a null intent
        // after killing it.
        return START_NOT_STICKY;
    }

    public void setWatchdogAlarm() {
        log.debug("setWatchdogAlarm()");
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        // ELAPSED_REALTIME_WAKEUP fires even while the device sleeps. set() replaces any alarm
        // with an equal PendingIntent, so each dialog pushes the deadline back.
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + TIME_SHOW_DIALOG_WATCHDOG,
                createWatchdogIntent());
    }

    /**
     * Result handler passed to InstallerUtil.installApp. It maps integer return codes onto the
     * current content and then wakes the worker. It keeps its own mState, set through setState,
     * separate from the service's field.
     */
    static class InstallObserver  extends AbstractCommonInstallObserver {

        final MtsPackInstallerService service;

        public InstallObserver(MtsPackInstallerService service, ServicePackMts pack) {
            super(pack);
            this.service = service;
        }

        private Object mState = null;


        @Override
        public void packageInstalled(String packageName, int returnCode) {

            if(MtsPackInstallerService.log.isDebugEnabled()) MtsPackInstallerService.log.debug("packageInstalled(): returnCode:"+returnCode+" packageName:"+packageName);

            // Only 1 counts as success. The storage case gets 311, and every other code gets 310.
            switch (returnCode) {
                case 1:
                    MtsPackInstallerService.log.debug("packageInstalled(): InstallObserver() package " + packageName + " installed successfully");
                    break;
                case -1:
                    MtsPackInstallerService.log.error("packageInstalled(): INSTALL_FAILED_ALREADY_EXISTS for package:" + packageName);
                    if (mState instanceof MtsPackListGson.PackMts.Content) {
                        ((MtsPackListGson.PackMts.Content) mState).setInstallReasonCode(310);
                    }
                    break;

                case -4:
                    MtsPackInstallerService.log.error("packageInstalled(): INSTALL_FAILED_INSUFFICIENT_STORAGE for package:" + packageName);
                    if (mState instanceof MtsPackListGson.PackMts.Content) {
                        ((MtsPackListGson.PackMts.Content) mState).setInstallReasonCode(311);
                    }
                    break;
                case -3:
                    MtsPackInstallerService.log.error("packageInstalled(): Invalid uri for package:" + packageName);
                    if (mState instanceof MtsPackListGson.PackMts.Content) {
                        ((MtsPackListGson.PackMts.Content) mState).setInstallReasonCode(310);
                    }
                    break;
                default:
                    MtsPackInstallerService.log.error("packageInstalled(): Installation failed (" + returnCode + ") for pkg=" + packageName);
                    if (mState instanceof MtsPackListGson.PackMts.Content) {
                        ((MtsPackListGson.PackMts.Content) mState).setInstallReasonCode(310);
                    }
                    break;
            }
            // The reason stored is the raw return code as text; for example, -4 is stored as "-4"
            // alongside code 311.
            if (mState instanceof MtsPackListGson.PackMts.Content) {
                ((MtsPackListGson.PackMts.Content) mState).setInstallReason(String.valueOf(returnCode));
            }

            if (MtsPackInstallerService.log.isDebugEnabled()) MtsPackInstallerService.log.debug("packageInstalled(): Ready to notify lock.");
            // The base class handles the result before the worker is woken, so that work is done
            // before installApksFirst continues.
            super.packageInstalled(packageName, returnCode);
            synchronized (service.mLockObject) {
                service.mLockObject.notifyAll();
            }

        }

        /**
         * installApksFirst calls this under mLockObject before each installApp, pointing it at the
         * content item being installed.
         */
        public void setState(Object mState) {
            this.mState = mState;
        }


    }
}
