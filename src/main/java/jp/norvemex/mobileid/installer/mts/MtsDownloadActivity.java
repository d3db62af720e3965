/*
 * Runs the download-and-install flow for one MTS service pack, with this activity acting as a
 * controller over background services. The starting intent carries the pack under "sp". Unless
 * terms were already accepted, the terms screen, and possibly an app-permission screen, comes
 * first, and its result re-enters through onActivityResult. prepareMtsDownload then shows a
 * progress dialog and starts MtsPayloadService, passing mClientMessenger so numbered messages can
 * come back. IncomingHandler turns each message code into the next step: a size check and SDK
 * download, a dialog swap, installation, or an error dialog with a status report. isActivityStop,
 * set by onResume and onStop, decides whether installation is started.
 */
package jp.norvemex.mobileid.installer.mts;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import java.util.Set;

import jp.norvemex.mobileid.installer.ChameleonActivity;
import jp.norvemex.mobileid.installer.R;
import jp.norvemex.mobileid.installer.TermsAndConditions;
import jp.norvemex.mobileid.installer.pack.model.MtsPackListGson.PackMts.Content;
import jp.norvemex.mobileid.installer.pack.model.ServicePack;
import jp.norvemex.mobileid.installer.pack.model.ServicePackMts;
import jp.norvemex.mobileid.installer.receiver.ConnectivityChangeReceiver;
import jp.norvemex.mobileid.installer.service.DownloadServicebySDK;
import jp.norvemex.mobileid.installer.service.ReportStatusConsumerService;
import jp.norvemex.mobileid.installer.util.ConfigItems;
import jp.norvemex.mobileid.installer.util.DownloadCPHelper;
import jp.norvemex.mobileid.installer.util.Util;
import jp.norvemex.mobileid.installer.widget.AlertDialogFragment;
import jp.norvemex.mobileid.installer.widget.DialogDownloadPack;
import jp.norvemex.mobileid.installer.widget.DialogInstallErrorNoSpace;
import jp.norvemex.mobileid.installer.widget.DialogNoNetwork;
import jp.norvemex.mobileid.installer.widget.DialogProgressDownloadPack;
import jp.norvemex.mobileid.installer.widget.DialogUseWiFi;
import jp.norvemex.mobileid.jv.hubble.tasks.reportstatus.ReportStatusHelper;
import jp.norvemex.mobileid.logging.Logger;

/**
 * ダウンロード
 *
 */
public class MtsDownloadActivity extends ChameleonActivity {

    /**
     * All error codes are negative: read as 32-bit ints, these hex values run from -17 here up to
     * -1. They therefore never collide with the positive progress codes below. Codes with no case
     * in IncomingHandler.handleMessage fall to its empty default and change nothing.
     */
    public static final int WHAT_MESSAGE_ERROR = 0xFFFFFFEF;

    /**
     * 0xFFFFFFFF is -1, and each following constant is one lower, so these sixteen codes cover -1
     * down to -16.
     */
    public static final int WHAT_MESSAGE_ERROR_HUBBLE_SERVICE = 0xFFFFFFFF;
    public static final int WHAT_MESSAGE_ERROR_DOWNLOAD =  0xFFFFFFFE;
    public static final int WHAT_MESSAGE_ERROR_PAUSED =  0xFFFFFFFD;
    public static final int WHAT_MESSAGE_ERROR_NO_SPACE =  0xFFFFFFFC;
    public static final int WHAT_MESSAGE_ERROR_SERVER =  0xFFFFFFFB;
    public static final int WHAT_MESSAGE_ERROR_NO_NETWORK =  0xFFFFFFFA;
    public static final int WHAT_MESSAGE_ERROR_PAYLOAD =  0xFFFFFFF9;
    public static final int WHAT_MESSAGE_ERROR_PAYLOAD_PREPARE =  0xFFFFFFF8;
    public static final int WHAT_MESSAGE_ERROR_PACK_BY_ID =  0xFFFFFFF7;
    public static final int WHAT_MESSAGE_ERROR_NO_PROVISION =  0xFFFFFFF6;
    public static final int WHAT_MESSAGE_ERROR_REGISTER_REJECT =  0xFFFFFFF5;
    public static final int WHAT_MESSAGE_ERROR_USE_WIFI =  0xFFFFFFF4;
    public static final int WHAT_MESSAGE_ERROR_CHECKSUM_FAILED =  0xFFFFFFF3;
    public static final int WHAT_MESSAGE_ERROR_PAYLOAD_NUMBER_FORMAT_EXCEPTION =  0xFFFFFFF2;
    public static final int WHAT_MESSAGE_ERROR_PAYLOAD_REQUIRE_PERMISSION =  0xFFFFFFF1;
    public static final int WHAT_MESSAGE_ERROR_DUPLICATE_REGISTRATION =  0xFFFFFFF0;

    /**
     * Positive codes for the normal path. 4 is not assigned here, and 104, which handleMessage
     * treats as a plain finish, is not declared as a constant.
     */
    public static final int WHAT_MESSAGE_DOWNLOAD_PROGRESS = 1;
    public static final int WHAT_MESSAGE_DOWNLOAD_COMPLETE = 2;
    public static final int WHAT_MESSAGE_USER_CANCLE_DOWNLOAD = 3;
    public static final int WHAT_MESSAGE_RETRY_DOWNLOAD = 5;
    public static final int WHAT_MESSAGE_PAYLOAD_COMPLETE = 6;
    public static final int WHAT_MESSAGE_PACK_BY_ID_COMPLETE = 7;
    public static final int WHAT_MESSAGE_RETRY_TAndC = 8;

    /**
     * -1 is the arg1 value that getCannotConnectToServerErrorExtraCode singles out for
     * WHAT_MESSAGE_ERROR_SERVER, choosing "(E)" or "(F)" instead of "(G)" or "(H)".
     */
    public static final int REASON_MESSAGE_ERROR_JSON_PARSE = -1;
    public static final int REASON_MESSAGE_ERROR_HTTP_CODE = -2;

    /**
     * Custom result code, distinct from RESULT_OK (-1) and RESULT_CANCELED (0). Whichever started
     * screen returns it, onActivityResult opens the app-permission screen instead of downloading.
     */
    public static final int RESULT_SHOW_APP_PERMISSION = 125;

    /**
     * Key under which the pack travels to the terms and permission screens. onActivityResult reads
     * the pack back from the result intent's extras under this same key.
     */
    public static final String EXTRA_TC_SERVICE_PACK = "extra.tc.ServicePack";
    /**
     * Read by handleNewIntent; an absent extra counts as false, so the terms screen is shown.
     */
    public static final String EXTRA_SKIP_TC = "extra.skip.tc";

    /**
     * Marks an update rather than a fresh install. It is added to the payload, terms and
     * permission intents and read back from result intents, so the flag survives the round trip
     * through those screens.
     */
    public static final String CATEGORY_UPDATE_PROCESS = "category.update.process";

    // ダイアログFragmentのタグ
    private static final String TAG_DIALOG = "dialog";
    /**
     * Tell onActivityResult which screen returned. RESULT_OK from either one leads to the same
     * prepareMtsDownload call.
     */
    private static final int REQUEST_SHOW_TERMS_AND_CONDITIONS = 223;
    private static final int REQUEST_SHOW_APP_PERMISSION = 225;

    static Logger log = Logger.forClass(MtsDownloadActivity.class);
    /* package (Inner class より直接参照するため)  */ boolean mBound = false;
    /**
     * True until the first onResume and again after each onStop. installServicePack starts the
     * installer service only while it is false.
     */
    private boolean isActivityStop = true;

    /* package (Inner class より直接参照するため)  */ Messenger mClientMessenger = null;

    // サービスとのBindに使うConnection
    private final ServiceConnection mConnection = new ServiceConnection() {

        // Sets mBound so that onStop knows it must unbind this connection.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            log.debug("UseServiceMessage() onServiceConnected() ");
            Messenger mServiceMessenger =  new Messenger(service);
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Cleared when the service connection drops, so onStop does not call unbindService for
            // it.
            mBound = false;
        }
    };

    /**
     * Chooses the first step for a freshly created activity. A null category set counts as "not an
     * update". With the skip flag set, the pack goes straight to the download; otherwise it goes
     * to the terms screen, whose answer arrives in onActivityResult.
     */
    private void handleNewIntent(Intent intent) {
        Set<String> categories = intent.getCategories();
        final boolean isUpdateProcess = (categories == null) ? false : categories.contains(CATEGORY_UPDATE_PROCESS);
        log.info("handleNewIntent() isUpdateProcess = " + isUpdateProcess);
        /*
         * 利用規約がすでに同意されている場合は EXTRA_SKIP_TC が true で渡されるので、
         * すぐに prepareMtsDownload() を呼ぶ。
         */
        ServicePackMts sp = (ServicePackMts) intent.getSerializableExtra("sp");
        final boolean skipTc = intent.getBooleanExtra(EXTRA_SKIP_TC, false);
        if (skipTc) {
            prepareMtsDownload(sp, isUpdateProcess);
        } else {
            showTermsAndConditions(sp, isUpdateProcess);
        }
    }

    /**
     * Starts MtsPackInstallerService with the pack only between onResume and onStop. The activity
     * finishes either way, so a completion that arrives while stopped ends the flow without
     * starting the installer here.
     */
    final void installServicePack(final ServicePackMts servicePack) {
        Intent intent = new Intent();
        intent.putExtra("MtsPackInstallerService.Extra.service.pack", servicePack);
        intent.setClass(this, MtsPackInstallerService.class);
        if (!isActivityStop) {
            log.dumpIntent("CallStartService", intent);
            startService(intent);
        }
        finish();
    }

    /**
     * MTSパックをダウンロードする
     *
     * @param mtsPack　ダウンロードするMTSパック
     * @param isUpdateProcess アップデート処理かどうか
     */
    private void prepareMtsDownload(ServicePackMts mtsPack, final boolean isUpdateProcess) {
        log.info("prepareMtsDownload()");
        // The preparing dialog is shown first. The DOWNLOAD_PROGRESS case later replaces it only
        // if it is still the fragment under TAG_DIALOG.
        changeDialog(DialogProgressDownloadPack.newInstance(mtsPack, getMessenger()));
        log.info("prepareMtsDownload() changeDialog");
        Intent intent = new Intent();
        intent.setClass(this, MtsPayloadService.class);

        // ダウンロードするパックの種類（デフォルト/デフォルト以外）を判定する
        if (mtsPack.isDefaultPack()) {
            intent.setAction("eaction.default.pack");
        } else {
            intent.setAction("eaction.nondefault.pack");
        }

        // The update flag is passed twice, as a category and as a boolean extra.
        if (isUpdateProcess) {
            intent.addCategory(MtsDownloadActivity.CATEGORY_UPDATE_PROCESS);
            intent.putExtra("jp.norvemex.mobileid.installer.IS_UPDATE_PROCESS", true);
        }

        // The messenger is how MtsPayloadService can reply to IncomingHandler. The pack id is sent
        // as a boxed Long.
        intent.putExtra("extra.client.messenger", getMessenger());
        intent.putExtra("extra.pack.id", Long.valueOf(mtsPack.getId()));
        log.dumpIntent("CallStartService", intent);
        startService(intent);
        log.info("prepareMtsDownload() startService");
        return;

    }

    /**
     * 利用規約の画面に遷移する
     *
     * @param packForInstall  利用規約の同意を求めるパック
     * @param isUpdateProcess アップデート処理かどうか
     */
    private void showTermsAndConditions(ServicePack packForInstall, final boolean isUpdateProcess) {
        // The whole pack goes in the bundle and its id under "packId". onActivityResult later
        // needs the pack back under EXTRA_TC_SERVICE_PACK in the result intent.
        Bundle extra = new Bundle();
        extra.putSerializable(EXTRA_TC_SERVICE_PACK, packForInstall);
        Intent intent = new Intent(this, TermsAndConditions.class);
        intent.putExtra("packId", packForInstall.getId());
        intent.putExtras(extra);
        if (isUpdateProcess) {
            intent.addCategory(CATEGORY_UPDATE_PROCESS);
        }
        log.dumpIntent("CallStartActivityForResult", intent);
        startActivityForResult(intent,
                REQUEST_SHOW_TERMS_AND_CONDITIONS);
    }

    /**
     * The messenger is created before handleNewIntent because prepareMtsDownload hands it to the
     * dialog and service. Its handler is built on the thread running onCreate, the main thread, so
     * replies are handled there. When savedInstanceState is present, the activity is being
     * recreated and the flow is not started again.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        log.debug("onCreate()");
        mClientMessenger = new Messenger(new IncomingHandler(this));

        if (savedInstanceState == null) {
            handleNewIntent(getIntent());
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        log.debug("onDestroy()");
        super.onDestroy();
    }

    /**
     * Static nested handler that reaches the activity through mActivity. Every message sent to
     * mClientMessenger is dispatched here.
     */
    static class IncomingHandler extends Handler {
        /* package (内部(およびInner)クラスの処理上)  */ MtsDownloadActivity mActivity = null;

        IncomingHandler(MtsDownloadActivity activity) {
            super();
            mActivity = activity;
        }

        /**
         * The pack comes from the "sp" entry of the message data and is null if the sender put
         * none. Cases that set logFailedPackReportStatus get a status report in the finally block,
         * which runs even if the case throws. errorOccurredDuringDownload additionally flags the
         * failure as a download-phase error. Progress, completion, cancel, paused, Wi-Fi, retry,
         * payload-complete, register-reject and 104 send no report.
         */
        @Override
        public void handleMessage(Message msg) {
            log.debug("IncomingHandler() what:" + msg.what);
            boolean logFailedPackReportStatus = false;
            boolean errorOccurredDuringDownload = false;
            ServicePackMts servicePack = (ServicePackMts) msg.getData().getSerializable("sp");
            try {
                switch (msg.what) {
                // Swaps dialogs only while the preparing dialog is the one under TAG_DIALOG. Once
                // it has been replaced, further progress messages change nothing here.
                case WHAT_MESSAGE_DOWNLOAD_PROGRESS :
                    FragmentManager fm =  mActivity.getFragmentManager();
                    Fragment f = fm.findFragmentByTag(TAG_DIALOG);
                    /*
                     * 準備中のダイアログが表示されていれば、
                     * ダウンロード進捗のダイアログに切り替える
                     */
                    if (f != null && f instanceof DialogProgressDownloadPack) {
                        final DialogDownloadPack dialog = DialogDownloadPack.newInstance(servicePack, mActivity.mClientMessenger);
                        final boolean result = mActivity.changeDialog(dialog);
                        if (log.isDebugEnabled()) {
                            log.debug("handleMessage(): removed dialog = "
                                    + f.getClass().getName() + "; result = " + result);
                        }
                    }
                    break;
                // installServicePack also finishes the activity, so nothing after completion runs
                // in this activity.
                case WHAT_MESSAGE_DOWNLOAD_COMPLETE:
                    log.debug("MtsDownloadActivity handleMessage WHAT_MESSAGE_DOWNLOAD_COMPLETE");
                    mActivity.installServicePack(servicePack);
                    break;
                case WHAT_MESSAGE_USER_CANCLE_DOWNLOAD:
                    mActivity.finish();
                    break;
                // Dismisses whichever of the two download dialogs is showing and records
                // "FAILED_NETWORK" for the pack id through DownloadCPHelper. It then leaves the
                // error display to MtsDialogActivity with code 210. servicePack.getId() is called
                // here, so a message without "sp" throws. finally still runs but reports nothing,
                // since the pack is null.
                case WHAT_MESSAGE_ERROR_CHECKSUM_FAILED:
                    log.debug("MtsDownloadActivity handleMessage WHAT_MESSAGE_ERROR_CHECKSUM_FAILED");
                    logFailedPackReportStatus = true;
                    errorOccurredDuringDownload = true;
                    FragmentManager fmchecksum =  mActivity.getFragmentManager();
                    Fragment checksum = fmchecksum.findFragmentByTag(TAG_DIALOG);
                    if (checksum != null && checksum instanceof DialogDownloadPack) {
                        ((DialogDownloadPack) checksum).getDialog().dismiss();
                    } else {
                        if (checksum != null && checksum instanceof DialogProgressDownloadPack) {
                            ((DialogProgressDownloadPack) checksum).getDialog().dismiss();
                        }
                    }
                    DownloadCPHelper.updateDownloadStatus(Util.getApplication(), servicePack.getId(), "FAILED_NETWORK");
                    Intent intent = new Intent();
                    intent.setAction(MtsDialogActivity.ACTION_SHOW_DIALOG_CHECKSUM_FAILED);
                    intent.setClass(mActivity, MtsDialogActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra(MtsDialogActivity.EXTRA_DIALOG_ERROR_CODE, 210);
                    intent.putExtra(MtsDialogActivity.EXTRA_INTENT_SERVICE_PACK, servicePack);
                    log.dumpIntent("CallStartActivity", intent);
                    mActivity.startActivity(intent);
                    break;
                // Shows the register-reject text with code 220 and no suffix. It is reported, but
                // not flagged as a download error.
                case WHAT_MESSAGE_ERROR_PAYLOAD_REQUIRE_PERMISSION:
                    logFailedPackReportStatus = true;
                    mActivity.changeDialog(mActivity.buildAlertDialogFragment(
                            R.string.dialog_title_error_504,
                            mActivity.getString(R.string.dialog_message_error_register_reject) + mActivity.getErrorCode(220, "")));
                    break;
                // The suffix depends on the pack. For a pack that is neither core nor default, it
                // is "(J)", so getErrorCode fills its template with "20(J)". A core or default
                // pack gives "20(I)".
                case WHAT_MESSAGE_ERROR_DOWNLOAD:
                    log.debug("MtsDownloadActivity handleMessage WHAT_MESSAGE_ERROR_DOWNLOAD");
                    logFailedPackReportStatus = true;
                    errorOccurredDuringDownload = true;
                    mActivity.changeDialog(mActivity.buildAlertDialogFragment(
                            R.string.dialog_title_error_504,
                            mActivity.getString(R.string.dialog_message_ERROR_DOWNLOAD_FAILED) + mActivity.getErrorCode(20,
                                    getCannotConnectToServerErrorExtraCode(msg.what, servicePack, 0))));
                    break;
                // Same text and code as the download error, but the suffix is "(K)" or "(L)". It
                // is reported without the download-phase flag.
                case WHAT_MESSAGE_ERROR_HUBBLE_SERVICE:
                    mActivity.changeDialog(mActivity.buildAlertDialogFragment(
                            R.string.dialog_title_error_504,
                            mActivity.getString(R.string.dialog_message_ERROR_DOWNLOAD_FAILED) + mActivity.getErrorCode(20,
                                    getCannotConnectToServerErrorExtraCode(msg.what, servicePack, 0))));
                    logFailedPackReportStatus = true;
                    break;
                // Code 20 with an empty suffix, under the payload-prepare title.
                case WHAT_MESSAGE_ERROR_PAYLOAD_PREPARE:
                    log.debug("MtsDownloadActivity handleMessage WHAT_MESSAGE_ERROR_PAYLOAD_PREPARE");
                    logFailedPackReportStatus = true;
                    mActivity.changeDialog(mActivity.buildAlertDialogFragment(R.string.dialog_title_payload_prepare_error,
                            mActivity.getString(R.string.dialog_message_error_register_reject) + mActivity.getErrorCode(20, "")));
                    break;
                // getCannotConnectToServerErrorExtraCode always returns "(A)" here, so the dialog
                // shows code "20(A)".
                case WHAT_MESSAGE_ERROR_PAYLOAD:
                    log.debug("MtsDownloadActivity handleMessage WHAT_MESSAGE_ERROR_PAYLOAD");
                    logFailedPackReportStatus = true;
                    mActivity.changeDialog(mActivity.buildAlertDialogFragment(R.string.dialog_title_payload_error,
                            mActivity.getString(R.string.dialog_message_payload_error) + mActivity.getErrorCode(20,
                                    getCannotConnectToServerErrorExtraCode(msg.what, servicePack, 0))));
                    break;
                // The dialog text is whatever string the sender put under EXTRA_ERROR_MESSAGE. No
                // error code is added and no report is sent.
                case WHAT_MESSAGE_ERROR_PAUSED:
                    mActivity.changeDialog(mActivity.buildAlertDialogFragment(R.string.dialog_title_error_503,
                            msg.getData().getString(DownloadServicebySDK.EXTRA_ERROR_MESSAGE)));
                    break;
                // DialogInstallErrorNoSpace gets the pack id and this activity's messenger. The
                // case is reported, but not flagged as a download error.
                case WHAT_MESSAGE_ERROR_NO_SPACE:
                    log.debug("MtsDownloadActivity handleMessage WHAT_MESSAGE_ERROR_NO_SPACE");
                    logFailedPackReportStatus = true;
                    DialogInstallErrorNoSpace dialog = new DialogInstallErrorNoSpace(
                            servicePack.getId(), mActivity.getMessenger());
                    mActivity.changeDialog(dialog);
                    break;
                // arg1 selects the suffix. For example, arg1 -1 with a default pack gives "(E)",
                // any other arg1 with that pack gives "(G)", and a null pack gives "(D)".
                case WHAT_MESSAGE_ERROR_SERVER:
                    log.debug("MtsDownloadActivity handleMessage WHAT_MESSAGE_ERROR_SERVER");
                    logFailedPackReportStatus = true;
                    errorOccurredDuringDownload = true;
                    mActivity.changeDialog(mActivity.buildAlertDialogFragment(R.string.dialog_title_error_generic,
                            mActivity.getString(R.string.dialog_message_ERROR_DOWNLOAD_FAILED) + mActivity.getErrorCode(20,
                                    getCannotConnectToServerErrorExtraCode(msg.what, servicePack, msg.arg1))));
                    break;
                // After the payload step, the pack goes through the mobile-network size check
                // before any download starts.
                case WHAT_MESSAGE_PAYLOAD_COMPLETE:
                    mActivity.startDownloadNonDefaultPack(servicePack);
                    break;
                // Goes straight to downloadMtsPack and skips the size check in
                // startDownloadNonDefaultPack.
                case WHAT_MESSAGE_RETRY_DOWNLOAD:
                    mActivity.downloadMtsPack(servicePack);
                    break;
                // Code 30, no suffix, and no status report.
                case WHAT_MESSAGE_ERROR_REGISTER_REJECT:
                    // 登録拒否の時は接続状態の変化を受信するようにする
                    ConnectivityChangeReceiver.enable(Util.getApplication());
                    mActivity.changeDialog(mActivity.buildAlertDialogFragment(
                            R.string.dialog_title_error_504,
                            mActivity.getString(R.string.dialog_message_error_register_reject) + mActivity.getErrorCode(30, "")));
                    break;
                // The Wi-Fi prompt is left to MtsDialogActivity. This activity does not finish, so
                // later messages still reach the handler.
                case WHAT_MESSAGE_ERROR_USE_WIFI:
                    Intent useWifi = new Intent();
                    useWifi.setAction(MtsDialogActivity.ACTION_SHOW_DIALOG_USE_WIFI);
                    useWifi.setClass(mActivity, MtsDialogActivity.class);
                    useWifi.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    log.dumpIntent("CallStartActivity", useWifi);
                    mActivity.startActivity(useWifi);
                    break;
                // DialogNoNetwork receives code 20 and the raw message code (-6). It also receives
                // the pack re-read from the message data.
                case WHAT_MESSAGE_ERROR_NO_NETWORK:
                    log.debug("MtsDownloadActivity handleMessage WHAT_MESSAGE_ERROR_NO_NETWORK");
                    logFailedPackReportStatus = true;
                    errorOccurredDuringDownload = true;
                    servicePack = (ServicePackMts) msg.getData().getSerializable("sp");
                    DialogNoNetwork networkdialog = new DialogNoNetwork(mActivity.getMessenger(), servicePack);
                    networkdialog.setErrorCode(20, msg.what);
                    mActivity.changeDialog(networkdialog);
                    break;
                // 104 ends the activity exactly like a user cancel.
                case 104:
                    mActivity.finish();
                    break;
                default:
                }
            } finally {
                log.debug("MtsDownloadActivity finally logFailedPackReportStatus = " + logFailedPackReportStatus);
                log.debug("MtsDownloadActivity finally msg.what = " + msg.what);
                // A report needs both a pack and a ReportStatusHelper registered under its
                // getPackId() value. If either is missing, nothing is logged and
                // ReportStatusConsumerService is not started.
                if (logFailedPackReportStatus && servicePack != null) {
                    final ReportStatusHelper reportStatusHelper = ReportStatusHelper.getInstance(servicePack.getPackId());
                    if (reportStatusHelper != null) {
                        if (errorOccurredDuringDownload) {
                            reportStatusHelper.setErrorOccurredDuringDownload();
                        }
                        reportStatusHelper.logReportStatuses(servicePack, false);
                        Intent reportStatusIntent = new Intent(Util.getApplication(), ReportStatusConsumerService.class);
                        log.dumpIntent("CallStartService", reportStatusIntent);
                        Util.getApplication().startService(reportStatusIntent);
                    }
                }
            }
        }
    }

    /**
     * Builds the suffix appended to error code 20, picked by message code and by whether the pack
     * is core or default. Codes without a case return "", as does a checksum failure for a pack
     * that is neither core nor default. The download, hubble and checksum cases call methods on
     * servicePack without a null test, so a pack must be passed there. The server and no-network
     * cases accept null.
     */
    public static String getCannotConnectToServerErrorExtraCode(final int msgWhat, final ServicePackMts servicePack, final int msgArg) {
        String errorExtraCode = "";
        switch (msgWhat) {
        case MtsDownloadActivity.WHAT_MESSAGE_ERROR_DOWNLOAD:
            if (!servicePack.isCorePack() && !servicePack.isDefaultPack()) {
                errorExtraCode = "(J)";
            } else {
                errorExtraCode = "(I)";
            }
            break;
        case MtsDownloadActivity.WHAT_MESSAGE_ERROR_HUBBLE_SERVICE:
            if (!servicePack.isCorePack() && !servicePack.isDefaultPack()) {
                errorExtraCode = "(L)";
            } else {
                errorExtraCode = "(K)";
            }
            break;
        case MtsDownloadActivity.WHAT_MESSAGE_ERROR_CHECKSUM_FAILED:
            if (servicePack.isCorePack() || servicePack.isDefaultPack()) {
                errorExtraCode = "(M)";
            }
            break;
        // Worked cases: null pack gives "(D)", arg -1 with a core pack gives "(E)", and arg 3 with
        // a pack that is neither core nor default gives "(H)".
        case MtsDownloadActivity.WHAT_MESSAGE_ERROR_SERVER:
            if (servicePack == null) {
                errorExtraCode = "(D)";
            } else if (msgArg == -1) {
                if (!servicePack.isCorePack() && !servicePack.isDefaultPack()) {
                    errorExtraCode = "(F)";
                } else {
                    errorExtraCode = "(E)";
                }
            } else if (!servicePack.isCorePack() && !servicePack.isDefaultPack()) {
                errorExtraCode = "(H)";
            } else {
                errorExtraCode = "(G)";
            }
            break;
        // Only the presence of the pack matters here; its type is ignored.
        case MtsDownloadActivity.WHAT_MESSAGE_ERROR_NO_NETWORK:
            if (servicePack == null) {
                errorExtraCode = "(B)";
            } else {
                errorExtraCode = "(C)";
            }
            break;
        case MtsDownloadActivity.WHAT_MESSAGE_ERROR_PAYLOAD:
            errorExtraCode = "(A)";
            break;
        default:
        }
        return errorExtraCode;
    }

    /**
     * Starts DownloadServicebySDK with the pack and the messenger. These extra keys use different
     * capitalisation from the payload service's keys ("extra.Client.Messenger" versus
     * "extra.client.messenger"). They are distinct keys and must match what each service reads.
     */
    final void downloadMtsPack(ServicePackMts servicePack) {
        log.debug("downloadMtsPack()  ");
        Intent intent = new Intent();
        intent.setClass(this, DownloadServicebySDK.class);
        intent.putExtra("extra.Pack.mts", servicePack);
        intent.putExtra("extra.Client.Messenger", getMessenger());
        log.dumpIntent("CallStartService", intent);
        startService(intent);
    }

    /**
     * Returns true when Util.findDownloadTargetAvailabale gives 1 or 2, and false for any other
     * result.
     */
    private boolean findDownloadTargetAvailabale(int size) {
        boolean result = false;
        log.debug("findDownloadTargetAvailabale() packSize:" + size);
        switch(Util.findDownloadTargetAvailabale(size)) {
        case 1:
            result = true;
            break;
        case 2:
            result = true;
            break;
        default:
        }
        return result;
    }

    /*package (内部Classから直接参照するため)*/ final void startDownloadNonDefaultPack(ServicePackMts servicePack) {
        // The limit comes from the "maxMobileNetworkPackSize" config value through
        // Integer.parseInt, so a missing or non-numeric value throws NumberFormatException. The
        // limit and getPackFileSize are both compared in whole megabytes.
        long maxMobileNetworkSize = 0;
        maxMobileNetworkSize = Integer.parseInt(ConfigItems.getValue("maxMobileNetworkPackSize"));
        log.debug("config value pack size: "+maxMobileNetworkSize);
        int  packSize = getPackFileSize(servicePack);
        log.debug("Mts pack size: "+packSize);
        // Prompts only when a mobile network is available and the pack is strictly larger than the
        // limit. With a limit of 50, a 53,000,000-byte pack truncates to 50 MB and downloads
        // directly. A 55,000,000-byte pack gives 52 MB and shows DialogUseWiFi.
        if (Util.isMobileNetworkAvailable(getApplicationContext())
                && (getPackFileSize(servicePack) > maxMobileNetworkSize)) {
            changeDialog(new DialogUseWiFi(getMessenger(), servicePack));
        } else {
            downloadMtsPack(servicePack);
        }
    }

    /*
     *  パックの合計ファイルサイズをMB単位で返す
     */
    public static int getPackFileSize(ServicePackMts pack) {
        // Sums the byte sizes of all four lists, each parsed as a decimal string. A non-numeric
        // size throws NumberFormatException, and every list is iterated, so none may be null.
        int packSize = 0;

        // コンテンツファイル
        for (Content content : pack.getContentList()){
            packSize += Integer.parseInt(content.getSize());
        }
        // ロゴファイル
        for (Content content : pack.getLogoList()){
            packSize += Integer.parseInt(content.getSize());
        }
        // アイコンファイル
        for (Content content : pack.getIconList()){
            packSize += Integer.parseInt(content.getSize());
        }
        // スクリーンショットファイル
        for (Content content : pack.getScreenshotList()){
            packSize += Integer.parseInt(content.getSize());
        }
        log.debug("getPackFileSize() packSize:" + packSize);
        // Integer division by 1048576 (1024 × 1024) truncates. For example, 1,500,000 + 700,000 =
        // 2,200,000 bytes gives 2.
        return packSize/1048576;
    }

    /**
     * Both the done button and cancelling finish the activity, so every error dialog built here
     * ends the flow.
     */
    final AlertDialogFragment buildAlertDialogFragment(final int titleId, final String message) {
        AlertDialogFragment dialog = new AlertDialogFragment();
        dialog.setTitle(getString(titleId));
        dialog.setMessage(message);
        dialog.setCancelable(true);
        dialog.setPositiveButtonText(getString(R.string.button_done));
        dialog.setPositiveListener(new AlertDialogFragment.IAlertDialogFragment() {
            @Override public void onClickDone() {
                finish();
            }
        });
        dialog.setCancelListener(new DialogInterface.OnCancelListener() {
            @Override public void onCancel(final DialogInterface dialog) {
                finish();
            }
        });
        return dialog;
    }

    /**
     * Fills the dialog_message_error_code template with the code followed by its suffix. For
     * example, 20 and "(A)" give "20(A)", and 30 with "" gives "30". A negative code yields an
     * empty string, so nothing is appended.
     */
    final String getErrorCode(final int errorCode, final String extra) {
        if (errorCode >= 0) {
            return (String.format(Util.getApplication().getResources().getString(R.string.dialog_message_error_code), String.valueOf(errorCode) + extra));
        } else {
            return "";
        }
    }

    /**
     * Branches on the result code before the request code. RESULT_SHOW_APP_PERMISSION from any
     * request opens the permission screen, and RESULT_OK from either known request starts the
     * download. RESULT_CANCELED finishes, and other codes are ignored. The first two cases read
     * data's categories and extras, so those results must come with an intent carrying the pack.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        log.debug("onActivityResult() requestCode:" + requestCode + " resultCode:" + resultCode);
        switch (resultCode) {
        case RESULT_SHOW_APP_PERMISSION:
            /*
             * アプリ権限の画面を表示する場合
             */
            Set<String> categories = data.getCategories();
            boolean isUpdateProcess = (categories == null)
                    ? false : categories.contains(CATEGORY_UPDATE_PROCESS);
            ServicePackMts	mtsPackTc = (ServicePackMts) data.getExtras()
                    .getSerializable(EXTRA_TC_SERVICE_PACK);

            final Intent intent = new Intent();
            intent.setClass(this, MtsAppPermissionActivity.class);
            if (isUpdateProcess) {
                intent.addCategory(CATEGORY_UPDATE_PROCESS);
            }
            intent.putExtra(EXTRA_TC_SERVICE_PACK, mtsPackTc);
            log.dumpIntent("CallStartActivityForResult", intent);
            startActivityForResult(intent, REQUEST_SHOW_APP_PERMISSION);

            break;
        // The categories and pack variables declared in the case above are reused here, as they
        // share the switch's scope.
        case RESULT_OK:
            categories = data.getCategories();
            isUpdateProcess = (categories == null)
                    ? false : categories.contains(CATEGORY_UPDATE_PROCESS);
            mtsPackTc = (ServicePackMts) data.getExtras()
                    .getSerializable(EXTRA_TC_SERVICE_PACK);

            switch (requestCode) {
            case REQUEST_SHOW_TERMS_AND_CONDITIONS:
                prepareMtsDownload(mtsPackTc, isUpdateProcess);
                break;
            case REQUEST_SHOW_APP_PERMISSION:
                prepareMtsDownload(mtsPackTc, isUpdateProcess);
                break;
            default:
            }
            break;
        // A cancelled terms or permission screen ends the flow without downloading.
        case RESULT_CANCELED:
            finish();
            break;
        default:
        }
    }

    // For Activity
    @Override protected void onResume() {
        log.debug("onResume()");
        super.onResume();
        // Cleared after super.onResume(), from which point installServicePack may start the
        // installer.
        isActivityStop = false;
    }
    @Override protected void onPause() {
        log.debug("onPause()");
        super.onPause();
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Marks the activity stopped before unbinding, so a completion message handled later finishes
     * without starting the installer.
     */
    @Override protected void onStop() {
        log.debug("onStop()");
        super.onStop();
        isActivityStop = true;
        if (mBound) {
            unbindService(mConnection);
            mBound = false;
        }
    }

    /**
     * Returns the messenger created in onCreate. It is null before onCreate runs.
     */
    final Messenger getMessenger() {
        return mClientMessenger;
    }
}
