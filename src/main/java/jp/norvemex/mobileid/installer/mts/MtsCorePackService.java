/*
 * Runs the core pack download and install as a started service and turns the status messages of
 * the services it delegates to into dialogs, setup wizard broadcasts and preference changes. A
 * sideload start hands the pack from the intent straight to CorePackInstallerService; any other
 * start launches MtsPayloadService with a Messenger that wraps an IncomingHandler. That handler
 * drives the rest: payload code 6 either skips the download or starts DownloadServicebySDK, code 2
 * starts the installer, code 102 moves on to the default pack, and negative codes end the run. The
 * handler's follow flag and the setup wizard and parameter update preferences decide whether
 * defaultProcess installs the default pack.
 */
package jp.norvemex.mobileid.installer.mts;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.widget.Toast;

import java.io.File;

import jp.norvemex.mobileid.installer.interfaces.DataParameter;
import jp.norvemex.mobileid.installer.interfaces.DataServerFactory;
import jp.norvemex.mobileid.installer.mts.install.CorePackInstallerService;
import jp.norvemex.mobileid.installer.pack.model.MtsPackListGson.PackMts.Content;
import jp.norvemex.mobileid.installer.pack.model.ServicePackMts;
import jp.norvemex.mobileid.installer.receiver.SetupWizardListener;
import jp.norvemex.mobileid.installer.service.DownloadServicebySDK;
import jp.norvemex.mobileid.installer.util.ConfigItems;
import jp.norvemex.mobileid.installer.util.DownloadCPHelper;
import jp.norvemex.mobileid.installer.util.Preferences;
import jp.norvemex.mobileid.installer.util.Util;
import jp.norvemex.mobileid.jv.hubble.tasks.reportstatus.ReportStatusHelper;
import jp.norvemex.mobileid.logging.Logger;
import jp.norvemex.mobileid.installer.R;

/**
 * Service that downloads and installs the core pack.
 *
 */
public class MtsCorePackService extends Service {

    /**
     * When this action starts the service, the handler's follow flag is set to true, so reaching
     * defaultProcess installs the default pack even when neither preference flag is set.
     */
    public static final String ACTION_INSTALL_WHEN_LAUNCHING = "action.install.when.launching";

    /**
     * This action sets the follow flag to false and adds the "category.update.process" category to
     * the intent sent to MtsPayloadService.
     */
    public static final String ACTION_UPDATE_PACK = "action.update.pack";

    /**
     * This action skips the payload service: the pack under the "sp" extra goes directly to the
     * installer.
     */
    public static final String ACTION_UPDATE_PACK_FROM_SIDELOAD = "action.update.pack.from.sideload";

    /**
     * Static so that the static nested IncomingHandler can log through it as well.
     */
    static Logger log = Logger.forClass(MtsCorePackService.class);

    /**
     * Created during service construction on the main thread, so it is bound to the main looper;
     * updateFromSideLoad uses it to show a Toast from the helper thread.
     */
    private final Handler mHandler = new Handler();

    /**
     * This handler receives the status messages of the delegated services.
     */
    private static class IncomingHandler extends Handler {
        /**
         * Static nested class with an explicit back reference; every outcome is routed through
         * package methods of this service.
         */
        final MtsCorePackService service;

        // whether the default pack is installed after the core pack
        boolean isFollowByDefaultPack = false;

        IncomingHandler(final MtsCorePackService service) {
            this.service = service;
        }

        /**
         * Every message is expected to carry its pack under "sp" in the data bundle. Negative
         * codes show a dialog (only when "setupWizardWithDialogs" is true or the wizard flag is
         * unset), broadcast a failure, clear the wizard and parameter update flags and stop the
         * service. Codes 2, 6 and 102 continue the flow, and any other code is ignored.
         */
        @Override
        public void handleMessage(final Message msg) {

            if (log.isDebugEnabled()) {
                log.debug("handleMessage(): what: " + msg.what);
            }
            // Read for every code, including 102, which does not use it.
            final ServicePackMts pack = (ServicePackMts) msg.getData().getSerializable("sp");
            switch (msg.what) {
                // Unlike the other failure cases, this one passes arg1 as the dialog's error
                // reason instead of the message code.
                case -5:
                    if (ConfigItems.isTrue("setupWizardWithDialogs")
                            || !Preferences.wasSetUpWizardExecuted()) {
                        this.service.showDialog(MtsDialogActivity.ACTION_SHOW_DIALOG_SERVER_ERROR, pack,
                                20, msg.arg1);
                    }

                    SetupWizardListener.broadcastDownloadFailed();
                    Preferences.setSetUpWizardExecuted(false);
                    if (Preferences.wasParamUpdateExecuted()) {
                        Preferences.setParamUpdateExecuted(false);
                    }
                    this.service.stopSelf();
                    break;
                // All three network codes use dialog code 20 and the message code as the reason,
                // for example -7 gives code 20 with reason -7.
                case -8:
                case -7:
                case -6:

                    log.warn("Try CORE PACK next attempt...current error = " + msg.what);
                    if (ConfigItems.isTrue("setupWizardWithDialogs")
                            || !Preferences.wasSetUpWizardExecuted()) {
                        this.service.showDialog(MtsDialogActivity.ACTION_SHOW_DIALOG_FAIL_NETWORK, pack,
                                20, msg.what);
                    }

                    SetupWizardListener.broadcastDownloadFailed();
                    Preferences.setSetUpWizardExecuted(false);
                    if (Preferences.wasParamUpdateExecuted()) {
                        Preferences.setParamUpdateExecuted(false);
                    }
                    this.service.stopSelf();
                    break;
                // Content download failures use the same code 20 and reason scheme as the network
                // case, but with a different dialog action.
                case -2:
                case -1:
                    log.warn("Try CORE PACK next attempt...current error = " + msg.what);
                    if (ConfigItems.isTrue("setupWizardWithDialogs")
                            || !Preferences.wasSetUpWizardExecuted()) {
                        this.service.showDialog(MtsDialogActivity.ACTION_SHOW_DIALOG_CONTENTS_DOWNLOAD_ERROR, pack,
                                20, msg.what);
                    }

                    SetupWizardListener.broadcastDownloadFailed();
                    Preferences.setSetUpWizardExecuted(false);
                    if (Preferences.wasParamUpdateExecuted()) {
                        Preferences.setParamUpdateExecuted(false);
                    }
                    this.service.stopSelf();
                    break;

                // stop processing for duplicate registration error
                case -16:
                    log.warn("duplicate registration error = " + msg.what);
                    if (ConfigItems.isTrue("setupWizardWithDialogs") ||
                            !Preferences.wasSetUpWizardExecuted()) {
                        this.service.showDialog(MtsDialogActivity.ACTION_SHOW_DIALOG_DUPLICATE_REGISTRATION,
                                pack, 22);
                    }

                    SetupWizardListener.broadcastDownloadFailed();
                    Preferences.setSetUpWizardExecuted(false);
                    if (Preferences.wasParamUpdateExecuted()) {
                        Preferences.setParamUpdateExecuted(false);
                    }
                    this.service.stopSelf();
                    break;
                // The only case that broadcasts "Retry". It clears the parameter update flag
                // without checking it, which ends in the same state as the conditional clear used
                // elsewhere.
                case -11:
                    if (ConfigItems.isTrue("setupWizardWithDialogs") || !Preferences.wasSetUpWizardExecuted()) {
                        this.service.showDialog(MtsDialogActivity.ACTION_SHOW_DIALOG_PREPARING,
                                pack, 30);
                    }

                    SetupWizardListener.broadcastDownloadFailed("Retry");
                    Preferences.setSetUpWizardExecuted(false);
                    Preferences.setParamUpdateExecuted(false);
                    this.service.stopSelf();
                    break;
                // The only case that broadcasts "Fatal", with dialog code 10.
                case -10:
                    if (ConfigItems.isTrue("setupWizardWithDialogs") || !Preferences.wasSetUpWizardExecuted()) {
                        this.service.showDialog(MtsDialogActivity.ACTION_SHOW_DIALOG_PROVISIONING,
                                pack, 10);
                    }

                    SetupWizardListener.broadcastDownloadFailed("Fatal");
                    Preferences.setSetUpWizardExecuted(false);
                    if (Preferences.wasParamUpdateExecuted()) {
                        Preferences.setParamUpdateExecuted(false);
                    }
                    this.service.stopSelf();
                    break;
                // Cases -15, -13 and -14 share the preparing dialog action but differ in code:
                // 220, 20 with reason -13, and 40.
                case -15:
                    if (ConfigItems.isTrue("setupWizardWithDialogs") || !Preferences.wasSetUpWizardExecuted()) {
                        this.service.showDialog(MtsDialogActivity.ACTION_SHOW_DIALOG_PREPARING,
                                pack, 220);
                    }
                    SetupWizardListener.broadcastDownloadFailed();
                    Preferences.setSetUpWizardExecuted(false);
                    if (Preferences.wasParamUpdateExecuted()) {
                        Preferences.setParamUpdateExecuted(false);
                    }
                    this.service.stopSelf();
                    break;
                case -13:
                    if (ConfigItems.isTrue("setupWizardWithDialogs") || !Preferences.wasSetUpWizardExecuted()) {
                        this.service.showDialog(MtsDialogActivity.ACTION_SHOW_DIALOG_PREPARING,
                                pack, 20, msg.what);
                    }

                    SetupWizardListener.broadcastDownloadFailed();
                    Preferences.setSetUpWizardExecuted(false);
                    if (Preferences.wasParamUpdateExecuted()) {
                        Preferences.setParamUpdateExecuted(false);
                    }
                    this.service.stopSelf();
                    break;
                case -14:
                    if (ConfigItems.isTrue("setupWizardWithDialogs") || !Preferences.wasSetUpWizardExecuted()) {
                        this.service.showDialog(MtsDialogActivity.ACTION_SHOW_DIALOG_PREPARING,
                                pack, 40);
                    }
                    SetupWizardListener.broadcastDownloadFailed();
                    Preferences.setSetUpWizardExecuted(false);
                    if (Preferences.wasParamUpdateExecuted()) {
                        Preferences.setParamUpdateExecuted(false);
                    }
                    this.service.stopSelf();
                    break;
                // For this action, showDialog adds the pack title, the error count and the first
                // failed content's code and reason instead of the plain code 300.
                case -103:
                    // install finished with errors
                    if (ConfigItems.isTrue("setupWizardWithDialogs") || !Preferences.wasSetUpWizardExecuted()) {
                        this.service.showDialog("jp.norvemex.mobileid.installer.ACTION_FINISHED_INSTALL_WITH_ERRORS",
                                pack, 300);
                    }
                    SetupWizardListener.broadcastDownloadFailed();
                    Preferences.setSetUpWizardExecuted(false);
                    if (Preferences.wasParamUpdateExecuted()) {
                        Preferences.setParamUpdateExecuted(false);
                    }
                    this.service.stopSelf();
                    break;
                // Passing this handler makes the installer's status messages come back to
                // handleMessage.
                case 2:
                    if (log.isDebugEnabled()) {
                        log.debug("handleMessage(): WHAT_MESSAGE_DOWNLOAD_COMPLETE isUpdateProcess:"
                                + pack.isUpdateProcess());
                    }
                    this.service.installCorePack(pack, this);
                    break;
                // The follow flag set in onStartCommand decides here whether a default pack
                // install is triggered when no preference flag applies.
                case 102:
                    this.service.defaultProcess(isFollowByDefaultPack);
                    break;
                // Three outcomes. The special core pack id gets no download: TOS and config are
                // removed and the default process runs. A pack whose version and id match the
                // stored core pack is downloaded only if its files are reported missing. Anything
                // else is downloaded; for example, a stored version of null (nothing installed)
                // always falls through to the download.
                case 6:
                    final String currentCorePackVersion = DownloadCPHelper.getCorePackVersion();
                    final Long packId = Long.valueOf(pack.getPackId());
                    // Compared as a long against DataParameter.CORE_PACK_ID, while the stored-id
                    // check below uses equals on the raw id.
                    if (packId.longValue() == DataParameter.CORE_PACK_ID) {
                        if (log.isDebugEnabled()) {
                            log.debug("MWHAT_MESSAGE_PAYLOAD_COMPLETE packId:"
                                    + pack.getPackId());
                        }
                        SetupWizardListener.broadcastNoAction();
                        // Both removals run before defaultProcess, so the default pack step starts
                        // without the existing TOS and config.
                        CorePackInstallerService.removeExistingTOS();
                        CorePackInstallerService.removeConfig();
                        this.service.defaultProcess(isFollowByDefaultPack);

                    } else if (currentCorePackVersion != null
                            && currentCorePackVersion.equals(pack.getVersion())
                            && DownloadCPHelper.getCorePackId().equals(pack.getPackId())) {

                        // The received pack has the same id and version as the current core pack.
                        if (!Preferences.isCorePackFilesMissing()) {
                            /*
                             * The core pack files are still there, so the core pack is not
                             * downloaded again and processing simply proceeds.
                             */
                            SetupWizardListener.broadcastNoAction();
                            this.service.defaultProcess(isFollowByDefaultPack);

                        } else {
                            /*
                             * Core pack files are missing, so download the core pack again.
                             */
                            ReportStatusHelper.reset(pack.getPackId());
                            this.service.downloadCorePack(pack, this);
                        }
                    } else {
                        // Report status for this pack id is reset before each new download
                        // request, matching the missing-files branch above.
                        ReportStatusHelper.reset(pack.getPackId());
                        this.service.downloadCorePack(pack, this);
                    }
                    break;
                default:
                    break;
            }
        }

        /**
         * Called on the helper thread before the Messenger is handed to any service, so the flag
         * is set before a status message can arrive.
         */
        public void setFollowByDefaultPack(final boolean value) {
            this.isFollowByDefaultPack = value;
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IBinder onBind(final Intent intent) {
        // No binding is offered; callers start the service with intents, and replies travel
        // through Messengers.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate() {
        log.debug("onCreate() ");
    }

    /**
     * Starts the core pack processing for the received action on a helper thread.
     *
     * @param intent  parameter intent
     * @param flags   parameter flags
     * @param startId parameter startId
     * @return parameter
     * {@inheritDoc}
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        log.debug("onStartCommand() ");
        int rc;
        // With a null intent the service stops itself at once and START_STICKY is returned.
        if (intent == null) {
            /*
             * Nothing to do, shut down service for safety.
             */
            this.stopSelf();
            rc = START_STICKY;
        } else {
            /*
             * Process intent from a helper thread; the handler receives the status
             * messages of the delegated services.
             */
            final IncomingHandler msgHandler = new MtsCorePackService.IncomingHandler(this);

            // The IncomingHandler is built before this thread on the calling main thread, so its
            // messages are handled on the main looper while the intent dispatch runs here.
            final Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    final String action = intent.getAction();

                    /*
                     * Intent Type #A: update from sideload . install core pack from sideload.
                     */
                    if (MtsCorePackService.ACTION_UPDATE_PACK_FROM_SIDELOAD.equals(action)) {
                        // Sideload installs never continue into a default pack install through the
                        // follow flag.
                        msgHandler.setFollowByDefaultPack(false);
                        updateFromSideLoad(intent, msgHandler);
                    } else {
                        /*
                         * Intent Type #B: normal pack installation.
                         */
                        final Intent sendIntent = new Intent();

                        // Matched case-insensitively, unlike the sideload check. A null or unknown
                        // action keeps the follow flag false and adds no category but still starts
                        // the payload service.
                        if (ACTION_INSTALL_WHEN_LAUNCHING.equalsIgnoreCase(action)) {
                            msgHandler.setFollowByDefaultPack(true);

                        } else if (ACTION_UPDATE_PACK.equalsIgnoreCase(action)) {

                            msgHandler.setFollowByDefaultPack(false);
                            // The category is the only thing that tells the payload service this
                            // is an update run.
                            sendIntent.addCategory("category.update.process");
                        }

                        /*
                         * Pass a copy of the service messenger object to delegated services.
                         */
                        final Messenger msgr = new Messenger(msgHandler);
                        /*
                         * Create an intent to the payload service and start processing.
                         */
                        sendIntent.setClass(MtsCorePackService.this, MtsPayloadService.class);
                        // The payload service gets the messenger under "extra.client.messenger";
                        // its replies arrive in handleMessage.
                        sendIntent.setAction("eaction.core.pack");
                        sendIntent.putExtra("extra.client.messenger", msgr);
                        log.dumpIntent("CallStartService", sendIntent);
                        startService(sendIntent);
                    }
                }
            });

            t.start();
            // START_NOT_STICKY means the system does not recreate the service with a null intent
            // if it is killed during a run.
            rc = START_NOT_STICKY;
        }
        return rc;
    }

    /**
     * Starts DownloadServicebySDK with the pack and a Messenger around the given handler, so
     * download status reaches handleMessage. With a null pack only a warning is logged, and
     * nothing stops the service.
     */
    final void downloadCorePack(final ServicePackMts bundle, final Handler handler) {

        // construct a Messenger so that the status report gets through
        final Messenger msgr = new Messenger(handler);

        if (bundle != null) {
            final Intent sendIntent = new Intent();
            sendIntent.setClass(this, DownloadServicebySDK.class);
            sendIntent.putExtra("extra.Pack.mts", bundle); // pack object
            sendIntent.putExtra("extra.Client.Messenger", msgr); // messenger for status reports
            log.dumpIntent("CallStartService", sendIntent);
            startService(sendIntent);
        } else {
            log.warn("downloadCorePack(): ServicePack is NULL; Check issues downloading manifest.");
        }

    }

    /**
     * @return the TOS directory.
     */
    public static File getTosDir() {
        // The directory is "tos" directly under the application's files directory.
        final File packRoot = new File(Util.getApplication().getFilesDir()
                .getAbsolutePath()
                + File.separatorChar + "tos");

        // mkdir is attempted only when the path is not already a directory and creates that single
        // level. On failure a warning is logged and the same File is still returned.
        if (!packRoot.isDirectory() && !packRoot.mkdir()) {
            log.warn("getTosDir(): Problem creating TOS directory:" + packRoot.toString());
        } else if (log.isVerboseEnabled()) {
            log.verbose("getTosDir(): TOS directory exists or created successfully");
        }
        return packRoot;
    }

    /**
     * Starts CorePackInstallerService with the pack and a Messenger around the given handler, so
     * install results are reported back to handleMessage.
     */
    final void installCorePack(final ServicePackMts sp, final Handler handler) {
        final Messenger msgr = new Messenger(handler);

        final Intent sendIntent = new Intent();
        sendIntent.setClass(this, CorePackInstallerService.class);

        sendIntent.putExtra("extra.Client.Messenger", msgr); // messenger for status reports

        sendIntent.putExtra("MtsPackInstallerService.Extra.service.pack", sp); // pack object
        log.dumpIntent("CallStartService", sendIntent);
        startService(sendIntent);
    }

    /**
     * Installs the default pack after the setup wizard, a parameter update or when asked to.
     *
     */
    final void defaultProcess(final boolean isFollowByDefaultPack) {
        // The checks run in priority order: the setup wizard flag installs with true, then the
        // parameter update flag or the follow flag installs with false. If none holds, nothing is
        // installed.
        if (Preferences.wasSetUpWizardExecuted()) {
            DataServerFactory.getInstance(this)
                    .installDefaultPack(this, true);

        } else if (Preferences.wasParamUpdateExecuted()) {
            DataServerFactory.getInstance(this)
                    .installDefaultPack(this, false);
            
        } else if (isFollowByDefaultPack) {
            DataServerFactory.getInstance(this)
                    .installDefaultPack(this, false);
        }
    }

    /**
     * Passing reason 0 means the dialog intent gets no reason extra.
     */
    final void showDialog(final String action, final ServicePackMts pack, final int errorCode) {
        showDialog(action, pack, errorCode, 0);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service context, not
     * from an activity.
     */
    final void showDialog(final String action, final ServicePackMts pack, final int errorCode, final int errorReason) {

        final Intent intent = new Intent();
        intent.setAction(action);
        intent.setClass(this, MtsDialogActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(MtsDialogActivity.EXTRA_INTENT_SERVICE_PACK, pack);
        // This action gets pack-specific extras under installer keys instead of the
        // MtsDialogActivity code and reason extras.
        if ("jp.norvemex.mobileid.installer.ACTION_FINISHED_INSTALL_WITH_ERRORS".equals(action)) {

            intent.putExtra("jp.norvemex.mobileid.installer.PACK_NAME", pack.getTitle());
            intent.putExtra("jp.norvemex.mobileid.installer.ERROR_COUNT", pack.getContentInstallErrorCount());

            // The first failed content's own reason code and reason replace the errorCode argument
            // when one exists.
            final Content errorContent = pack.getFirstError();
            if (pack.getFirstError() != null) {
                intent.putExtra("jp.norvemex.mobileid.installer.ERROR_CODE", errorContent.getInstallReasonCode());
                intent.putExtra("jp.norvemex.mobileid.installer.ERROR_REASON", errorContent.getInstallReason());
            } else {
                // With no recorded failed content, the caller's code is used, which is 300 from
                // the -103 case.
                intent.putExtra("jp.norvemex.mobileid.installer.ERROR_CODE", errorCode);
            }
        } else {

            intent.putExtra(MtsDialogActivity.EXTRA_DIALOG_ERROR_CODE, errorCode);
            // For example, case -16 calls the three-argument overload, so only the code 22 extra
            // is set.
            if (errorReason != 0) {
                intent.putExtra(MtsDialogActivity.EXTRA_DIALOG_ERROR_REASON, errorReason);
                }
        }

        log.dumpIntent("CallStartActivity", intent);
        startActivity(intent);
    }

    /**
     * Starts this service for the given action.
     *
     * @param pack parameter pack
     * @param packActionServices parameter packActionServices
     */
    public static void startMyService(final ServicePackMts pack, final String packActionServices) {
        // create an intent to this service and start processing
        final Intent sendIntent = new Intent(packActionServices);
        // The given string becomes the intent action that onStartCommand branches on, and the pack
        // goes under "sp", which updateFromSideLoad reads.
        sendIntent.setClass(Util.getApplication(), MtsCorePackService.class);
        sendIntent.putExtra("sp", pack); // pack object

        if (log.isDebugEnabled()) {
            log.debug("startMyService(): Starting MtsCorePackService for action = " + packActionServices);
        }
        log.dumpIntent("CallStartService", sendIntent);
        // Started through the application context, so this static method works even when no
        // instance of the service exists.
        Util.getApplication().startService(sendIntent);
    }

    /*
     * package access. this method is for side load process. install core pack from sideload process.
     *
     * @param intent parameter intent
     */
    final void updateFromSideLoad(final Intent intent, final Handler handler) {

        // Reads the same "sp" extra that startMyService writes.
        final ServicePackMts pack = (ServicePackMts) intent.getSerializableExtra("sp");

        installCorePack(pack, handler);

        // This method runs on the helper thread, so the Toast is posted to mHandler to be shown on
        // the main looper.
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                // sideload install started message
                Toast.makeText(MtsCorePackService.this, R.string.toast_sideload_install_started, Toast.LENGTH_LONG).show();
            }
        });
    }
}
