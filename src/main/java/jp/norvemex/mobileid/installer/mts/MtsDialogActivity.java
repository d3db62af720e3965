/*
 * Shows one dialog, chosen by the action of the Intent that started the activity, then waits for
 * that dialog to report back. onCreate calls showDialog once. showDialog reads the service pack,
 * error code and reason extras, builds the dialog for the action and passes it to changeDialog.
 * Dialogs given mClientMessenger send messages to IncomingHandler, which finishes the activity and
 * sets RESULT_OK first for what 105. getErrorCode turns a numeric code into the text appended to
 * error messages. During the setup wizard flow no dialog is built unless the
 * setupWizardWithDialogs config item is true.
 */
package jp.norvemex.mobileid.installer.mts;

import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

import java.io.File;

import jp.norvemex.mobileid.installer.ChameleonActivity;
import jp.norvemex.mobileid.installer.PackUninstaller;
import jp.norvemex.mobileid.installer.R;
import jp.norvemex.mobileid.installer.pack.model.ServicePackMts;
import jp.norvemex.mobileid.installer.util.ConfigItems;
import jp.norvemex.mobileid.installer.util.Util;
import jp.norvemex.mobileid.installer.widget.AlertDialogFragment;
import jp.norvemex.mobileid.installer.widget.AlertDialogFragment.IAlertDialogFragment;
import jp.norvemex.mobileid.installer.widget.DialogBYODUseOwnerOnly;
import jp.norvemex.mobileid.installer.widget.DialogChecksumFailed;
import jp.norvemex.mobileid.installer.widget.DialogConfirmUninstall;
import jp.norvemex.mobileid.installer.widget.DialogContentsDownloadError;
import jp.norvemex.mobileid.installer.widget.DialogDefaults;
import jp.norvemex.mobileid.installer.widget.DialogDownloadError;
import jp.norvemex.mobileid.installer.widget.DialogFinished;
import jp.norvemex.mobileid.installer.widget.DialogInstallErrorInvalidContent;
import jp.norvemex.mobileid.installer.widget.DialogInstalling;
import jp.norvemex.mobileid.installer.widget.DialogLimitedAccessToPackDetailsError;
import jp.norvemex.mobileid.installer.widget.DialogNoNetwork;
import jp.norvemex.mobileid.installer.widget.DialogNoSpace;
import jp.norvemex.mobileid.installer.widget.DialogPackDetailsError;
import jp.norvemex.mobileid.installer.widget.DialogPackInstallErrorWithRetry;
import jp.norvemex.mobileid.installer.widget.DialogPreparingPackDetails;
import jp.norvemex.mobileid.installer.widget.DialogServerError;
import jp.norvemex.mobileid.installer.widget.DialogUseWiFi;
import jp.norvemex.mobileid.logging.Logger;

/**
 * The activity's lifetime is tied to the dialog: the dialog listeners below and IncomingHandler
 * call finish once the user has answered.
 */
public class MtsDialogActivity extends ChameleonActivity {

    static Logger log = Logger.forClass(MtsDialogActivity.class);

    /**
     * Action strings that showDialog matches case-insensitively, one per dialog kind, set on the
     * Intent that starts this activity. The install-with-errors and offer-defaults actions are
     * matched as literal strings instead of fields.
     */
    public static String ACTION_SHOW_DIALOG_FAIL_NETWORK = "MtsDialogActivity.show.dialog.fail.network";

    public static String ACTION_SHOW_DIALOG_SERVER_ERROR = "MtsDialogActivity.show.dialog.server.error";

    public static String ACTION_SHOW_DIALOG_CONTENTS_DOWNLOAD_ERROR = "MtsDialogActivity.show.dialog.contents.download.error";

    public static String ACTION_SHOW_DIALOG_USE_WIFI = "MtsDialogActivity.show.dialog.use.wifi";

    public static String ACTION_SHOW_DIALOG_CHECKSUM_FAILED = "MtsDialogActivity.show.dialog.checksum.failed";

    public static String ACTION_SHOW_DIALOG_PROVISIONING = "MtsDialogActivity.show.dialog.provisioning";

    public static String ACTION_SHOW_DIALOG_PREPARING = "MtsDialogActivity.show.dialog.preparing";

    public static String ACTION_SHOW_DIALOG_FAIL_INSTALL = "MtsDialogActivity.show.dialog.fail.install";

    public static String ACTION_SHOW_DIALOG_FAIL_INSTALL_NO_SPACE = "MtsDialogActivity.show.dialog.fail.install.no.space";

    public static String ACTION_SHOW_DIALOG_SCHEME = "MtsDialogActivity.show.dialog.scheme.failed.pack.id";

    public static String ACTION_SHOW_DIALOG_PREPARING_PACK_DETAILS = "MtsDialogActivity.show.dialog.preparing.pack.details";

    public static String ACTION_SHOW_DIALOG_INSTALLING = "MtsDialogActivity.show.dialog.installing";

    public static String ACTION_SHOW_DIALOG_FINISHED = "MtsDialogActivity.show.dialog.finished";

    public static String ACTION_SHOW_DIALOG_PAYLOAD_NUMBER_FORMAT_EXCEPTION = "MtsDialogActivity.show.dialog.payload.number.format.exception";

    public static String ACTION_SHOW_DIALOG_DUPLICATE_REGISTRATION = "MtsDialogActivity.show.dialog.duplicate.registration";

    public static String ACTION_SHOW_DIALOG_PROGRESS = "MtsDialogActivity.show.dialog.progress";

    public static String ACTION_SHOW_DIALOG_CONFIRM_REMOVE = "MtsDialogActivity.show.dialog.confirm.remove";

    public static String ACTION_SHOW_DIALOG_LIMITED_ACCESS = "MtsDialogActivity.show.dialog.limited.access.pack.id";

    /**
     * Read as a Serializable and cast to ServicePackMts, so a sender must put a ServicePackMts
     * under this key or the cast fails. The installing, finished and offer-defaults branches call
     * getTitle on it, so those actions need it present.
     */
    public static String EXTRA_INTENT_SERVICE_PACK = "MtsDialogActivity.extra.service.pack";

    /**
     * Read with -1 as the default. getErrorCode returns an empty string for any negative code, so
     * when the code is absent the message shows only its prefix.
     */
    public static String EXTRA_DIALOG_ERROR_CODE = "MtsDialogActivity.extra.dialog.error.code";

    /**
     * Read with 0 as the default and passed as the second argument of setErrorCode in the
     * no-network, server-error and contents-download branches.
     */
    public static String EXTRA_DIALOG_ERROR_REASON = "MtsDialogActivity.extra.dialog.error.reason";

    public static String ACTION_SHOW_DIALOG_BYOD_USE_OWNER_ONLY = "MtsDialogActivity.show.dialog.byod.use.owner.only";

    /**
     * Handed to dialogs, directly or as the callBackMessage fragment argument, so they can post
     * results back. The Handler is created during field initialisation, so it is bound to the
     * looper of the thread that constructs the activity.
     */
    final Messenger mClientMessenger = new Messenger(new IncomingHandler());

    /**
     * Builds at most one dialog per call. The if-else chain stops at the first matching action,
     * and an action that matches none of them shows nothing and leaves the activity open. A null
     * intent returns at once, but a non-null intent must carry an action because equalsIgnoreCase
     * is called on it.
     */
    private void showDialog() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }

        ServicePackMts servicePack = (ServicePackMts) intent.getSerializableExtra(EXTRA_INTENT_SERVICE_PACK);

        int extraErrorCode = intent.getIntExtra(EXTRA_DIALOG_ERROR_CODE, -1);

        // SetupWizard中はダイアログを出さず、ホーム画面を起動して終了する
        if (intent.getBooleanExtra("jp.norvemex.mobileid.installer.SETUP_WIZARD_FLOW", false)
            && !ConfigItems.isTrue("setupWizardWithDialogs")) { // とはいえ config で ダイアログ出すことができる
            // This check runs before the action dispatch, so in the setup wizard flow every action
            // ends here, not only the finished one. changeDialog gets null instead of a dialog,
            // the home screen is started, and return skips every branch below.
            changeDialog(null);
            Util.startHomeScreen(this);
            finish();
            return;
        }

        String action = intent.getAction();

        if (action.equalsIgnoreCase(ACTION_SHOW_DIALOG_FAIL_NETWORK)) {

            // No-networkエラー
            DialogNoNetwork noNetwork = new DialogNoNetwork(mClientMessenger, servicePack);
            noNetwork.setErrorCode(extraErrorCode, intent.getIntExtra(EXTRA_DIALOG_ERROR_REASON, 0));
            changeDialog(noNetwork);

        } else if (action.equalsIgnoreCase(ACTION_SHOW_DIALOG_SERVER_ERROR)) {

            // Server-communication-errorエラー
            int reason = intent.getIntExtra(EXTRA_DIALOG_ERROR_REASON, 0);
            DialogServerError serverError = new DialogServerError(mClientMessenger, servicePack);

            serverError.setErrorCode(extraErrorCode, reason);
            changeDialog(serverError);

        } else if (action.equalsIgnoreCase(ACTION_SHOW_DIALOG_CONTENTS_DOWNLOAD_ERROR)) {

            // Contents-Download-errorエラー
            int reason = intent.getIntExtra(EXTRA_DIALOG_ERROR_REASON, 0);
            DialogContentsDownloadError contentsDownloadError = new DialogContentsDownloadError(mClientMessenger, servicePack);

            contentsDownloadError.setErrorCode(extraErrorCode, reason);
            changeDialog(contentsDownloadError);

        } else if (action.equalsIgnoreCase(ACTION_SHOW_DIALOG_DUPLICATE_REGISTRATION)) {

            // 重複登録エラー
            AlertDialogFragment duplicateRegistrationDialog = new AlertDialogFragment();

            duplicateRegistrationDialog.setTitle(getString(R.string.dialog_duplicate_regsitration_title));
            // The message is the prefix followed by getErrorCode's text. For example, a missing
            // code (-1) adds nothing, while 7 adds the error_code_format string filled with "7".
            duplicateRegistrationDialog.setMessage(getString(R.string.dialog_duplicate_regsitration_message_prefix) + getErrorCode(extraErrorCode));
            duplicateRegistrationDialog.setPositiveButtonText(getString(R.string.dialog_duplicate_regsitration_button));

            // Both pressing the button and cancelling the dialog finish the activity, so closing
            // the dialog either way also closes the activity.
            duplicateRegistrationDialog.setPositiveListener(new IAlertDialogFragment() {
                @Override
                public void onClickDone() {
                    finish();
                }
            });
            duplicateRegistrationDialog.setCancelListener(new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
            changeDialog(duplicateRegistrationDialog);

        } else if (action.equalsIgnoreCase(ACTION_SHOW_DIALOG_USE_WIFI)) {

            // Wifi推奨メッセージ
            DialogUseWiFi dialog = new DialogUseWiFi();
            changeDialog(dialog);

        } else if (action.equalsIgnoreCase(ACTION_SHOW_DIALOG_PROVISIONING)) {

            // プロビジョニングエラー
            AlertDialogFragment provisioningDialog = new AlertDialogFragment();

            provisioningDialog.setTitle(getString(R.string.dialog_provisioning_title));
            // Reuses the duplicate-registration message prefix. This dialog differs from the
            // duplicate-registration one in its title, setCancelable(true) and the OK button
            // label.
            provisioningDialog.setMessage(getString(R.string.dialog_duplicate_regsitration_message_prefix) + getErrorCode(extraErrorCode));
            provisioningDialog.setCancelable(true);
            provisioningDialog.setPositiveButtonText(getString(R.string.ok_label));

            provisioningDialog.setPositiveListener(new IAlertDialogFragment() {
                @Override
                public void onClickDone() {
                    finish();
                }
            });

            provisioningDialog.setCancelListener(new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
            changeDialog(provisioningDialog);

        } else if (action.equalsIgnoreCase(ACTION_SHOW_DIALOG_PREPARING)) {

            // preparingメッセージ
            AlertDialogFragment preparingDialog = new AlertDialogFragment();

            // Both the title and the message prefix come from the duplicate-registration strings.
            preparingDialog.setTitle(getString(R.string.dialog_duplicate_regsitration_title));

            // For code 20 with a core or default pack, a suffix from
            // MtsDownloadActivity.getCannotConnectToServerErrorExtraCode is added after the digits
            // by getErrorCode. The code is tested first, so servicePack is read only when the code
            // is 20, and it must then be non-null.
            if (extraErrorCode == 20
                && (servicePack.isCorePack() || servicePack.isDefaultPack()) ) {
                preparingDialog.setMessage(getString(R.string.dialog_duplicate_regsitration_message_prefix) + getErrorCode(extraErrorCode,
                        MtsDownloadActivity.getCannotConnectToServerErrorExtraCode(-13, servicePack, 0)));
            } else {
                preparingDialog.setMessage(getString(R.string.dialog_duplicate_regsitration_message_prefix) + getErrorCode(extraErrorCode));
            }

            preparingDialog.setCancelable(true);
            preparingDialog.setPositiveButtonText(getString(R.string.ok_label));

            preparingDialog.setPositiveListener(new IAlertDialogFragment() {
                @Override
                public void onClickDone() {
                    finish();
                }
            });
            preparingDialog.setCancelListener(new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
            changeDialog(preparingDialog);

        } else if (action.equalsIgnoreCase(ACTION_SHOW_DIALOG_FAIL_INSTALL)) {

            // インストールエラーダイアログ表示
            DialogInstallErrorInvalidContent installFailDialog = new DialogInstallErrorInvalidContent();

            // This dialog takes only the code; this branch does not read the reason extra.
            installFailDialog.setErrorCode(extraErrorCode);
            changeDialog(installFailDialog);

        } else if (action.equalsIgnoreCase(ACTION_SHOW_DIALOG_FAIL_INSTALL_NO_SPACE)) {

            // 容量不足エラーダイアログ表示
            Intent broadcastIntent = new Intent("jp.norvemex.mobileid.installer.ACTION_DISMISS_DIALOG");
            log.dumpIntent("CallSendBroadcast", broadcastIntent);
            sendBroadcast(broadcastIntent);
            changeDialog(new DialogNoSpace());

        } else if (action.equalsIgnoreCase("jp.norvemex.mobileid.installer.ACTION_FINISHED_INSTALL_WITH_ERRORS")) {

            // インストールエラーダイアログ表示
            // とりあえず dismiss のブロードキャストを出しておく
            Intent broadcastIntent = new Intent("jp.norvemex.mobileid.installer.ACTION_DISMISS_DIALOG");
            log.dumpIntent("CallSendBroadcast", broadcastIntent);
            sendBroadcast(broadcastIntent);

            // This branch reads its own installer extras instead of EXTRA_DIALOG_ERROR_CODE. The
            // title and reason are null when absent, the code defaults to 300 and the count to -1.
            // All four go with servicePack to the retry dialog's constructor.
            String title = intent.getStringExtra("jp.norvemex.mobileid.installer.PACK_NAME");
            String reason = intent.getStringExtra("jp.norvemex.mobileid.installer.ERROR_REASON");
            int errorCode = intent.getIntExtra("jp.norvemex.mobileid.installer.ERROR_CODE", 300);
            int count = intent.getIntExtra("jp.norvemex.mobileid.installer.ERROR_COUNT", -1);
            DialogPackInstallErrorWithRetry installFailDialog = new DialogPackInstallErrorWithRetry(title, errorCode, reason, count, servicePack);
            changeDialog(installFailDialog);

        } else if (action.equalsIgnoreCase(ACTION_SHOW_DIALOG_CHECKSUM_FAILED)) {

            // チェックサムエラーダイアログ表示
            DialogChecksumFailed dialog = new DialogChecksumFailed(mClientMessenger, servicePack);

            dialog.setErrorCode(extraErrorCode);
            changeDialog(dialog);

        } else if (action.equalsIgnoreCase(ACTION_SHOW_DIALOG_SCHEME)) {

            // Packdetailエラーダイアログ表示
            DialogPackDetailsError dialog = new DialogPackDetailsError(mClientMessenger, null);

            // No pack is passed here or in the limited-access branch; the dialog gets only the
            // error code.
            dialog.setErrorCode(extraErrorCode);
            changeDialog(dialog);

        } else if (action.equalsIgnoreCase(ACTION_SHOW_DIALOG_LIMITED_ACCESS)) {

            // limited access
            DialogLimitedAccessToPackDetailsError dialog = new DialogLimitedAccessToPackDetailsError(mClientMessenger, null);

            dialog.setErrorCode(extraErrorCode);
            changeDialog(dialog);

        } else if (action.equalsIgnoreCase(ACTION_SHOW_DIALOG_INSTALLING)) {

            // Installingダイアログ表示
            DialogInstalling dialog = new DialogInstalling(servicePack, servicePack.getTitle(), mClientMessenger);
            // servicePack must be non-null for this action, since its title is read both for the
            // dialog and for this log line.
            log.debug("ACTION_SHOW_DIALOG_INSTALLING Title == " + servicePack.getTitle());
            changeDialog(dialog);

        } else if (action.equalsIgnoreCase(ACTION_SHOW_DIALOG_PREPARING_PACK_DETAILS)) {

            // PreparingPackDetailsダイアログ表示
            changeDialog(new DialogPreparingPackDetails(mClientMessenger));

        } else if (action.equalsIgnoreCase(ACTION_SHOW_DIALOG_FINISHED)) {

            // SetupWizard中はダイアログを出さず、ホーム画面を起動して終了する
            if (intent.getBooleanExtra("jp.norvemex.mobileid.installer.SETUP_WIZARD_FLOW", false)
                && !ConfigItems.isTrue("setupWizardWithDialogs")) { // とはいえ config で ダイアログ出すことができる
                changeDialog(null);
                Util.startHomeScreen(this);
                finish();
                return;
            }

            // インストール完了ダイアログ表示
            DialogFinished dialog = new DialogFinished();
            // The pack, title and messenger are set as fragment arguments under the keys sp, name
            // and callBackMessage. The offer-defaults branch uses the same three keys plus four
            // resource extras.
            Bundle bundle = new Bundle();
            bundle.putSerializable("sp", servicePack);
            bundle.putString("name", servicePack.getTitle());
            bundle.putParcelable("callBackMessage", mClientMessenger);
            dialog.setArguments(bundle);
            changeDialog(dialog);

        } else if (action.equalsIgnoreCase(ACTION_SHOW_DIALOG_PAYLOAD_NUMBER_FORMAT_EXCEPTION)) {
            // Payload数値変換エラー
            changeDialog(new DialogDownloadError(mClientMessenger));

        } else if (action.equalsIgnoreCase("jp.norvemex.mobileid.installer.ACTION_OFFER_DEFAULTS")) {

            // リソースの設定を行うダイアログ
            File mWallpaperUri = (File) intent.getSerializableExtra("jp.norvemex.mobileid.installer.EXTRA_WALLPAPER_URI");
            // The wallpaper comes as a Serializable File and the other three as Strings. Each is
            // copied into the arguments under the key it had on the Intent, so an absent extra
            // becomes a null argument.
            String mRingtoneUri = intent.getStringExtra("jp.norvemex.mobileid.installer.EXTRA_RINGTONE_URI");
            String mNotificationUri = intent.getStringExtra("jp.norvemex.mobileid.installer.EXTRA_NOTIFICATION_URI");
            String mAlarmUri = intent.getStringExtra("jp.norvemex.mobileid.installer.EXTRA_ALARM_URI");
            DialogDefaults dialog = new DialogDefaults();
            // servicePack.getTitle() below means this action also needs a pack on the Intent.
            Bundle bundle = new Bundle();
            bundle.putSerializable("sp", servicePack);
            bundle.putString("name", servicePack.getTitle());
            bundle.putParcelable("callBackMessage", mClientMessenger);
            bundle.putSerializable("jp.norvemex.mobileid.installer.EXTRA_WALLPAPER_URI", mWallpaperUri);
            bundle.putString("jp.norvemex.mobileid.installer.EXTRA_RINGTONE_URI", mRingtoneUri);
            bundle.putString("jp.norvemex.mobileid.installer.EXTRA_NOTIFICATION_URI", mNotificationUri);
            bundle.putString("jp.norvemex.mobileid.installer.EXTRA_ALARM_URI", mAlarmUri);
            dialog.setArguments(bundle);
            getFragmentManager().beginTransaction();
            changeDialog(dialog);

        } else if (action.equalsIgnoreCase(ACTION_SHOW_DIALOG_PROGRESS)) {
            // パックアンインストール「しばらくお待ちください」のダイアログ
            changeDialog(new PackUninstaller.ProgressDialog());

        } else if (action.equalsIgnoreCase(ACTION_SHOW_DIALOG_CONFIRM_REMOVE)) {
            // パックアンインストール時のConfirmダイアログ
            changeDialog(new DialogConfirmUninstall(mClientMessenger));

        } else if (action.equalsIgnoreCase(ACTION_SHOW_DIALOG_BYOD_USE_OWNER_ONLY)) {
            // BYODパック取得時のConfirmダイアログ
            changeDialog(new DialogBYODUseOwnerOnly());
        }
    }

    /**
     * Shorthand for the two-argument form with no extra suffix.
     */
    public String getErrorCode(int errorCode) {
        return getErrorCode(errorCode, null);
    }

    /**
     * Returns an empty string for negative codes, so callers can always append the result. Zero
     * and above are substituted into R.string.error_code_format. A non-null extra is appended to
     * the decimal digits before formatting, so code 20 with extra "X" fills the format with "20X".
     */
    public String getErrorCode(int errorCode, String extraErrorCode) {
        String errorCodeString = "";
        if (errorCode >= 0) {
            String format = Util.getApplication().getResources().getString(R.string.error_code_format);
            if (extraErrorCode != null) {
                errorCodeString = String.format(format, String.valueOf(errorCode)+extraErrorCode);
            } else {
                errorCodeString = String.format(format, String.valueOf(errorCode));
            }
        }
        return errorCodeString;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        log.debug("onCreate()");
        super.onCreate(savedInstanceState);
        // The dialog is chosen once, after the base class's onCreate has run; the action bar title
        // typeface is set afterwards.
        showDialog();
        // フォント設定
        Util.setActionBarTitleToDefaultTypeface(this);
    }

    @Override
    protected void onDestroy() {
        log.debug("onDestroy()");
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        log.debug("onPause()");
        super.onPause();
    }

    @Override
    protected void onResume() {
        log.debug("onResume()");
        // Only logs the action; nothing here builds the dialog again.
        String action = getIntent().getAction();
        log.debug("onResume action is " + action);

        super.onResume();

    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    /**
     * Receives the messages that dialogs send through mClientMessenger. As an inner class it calls
     * setResult and finish on this activity. A what value other than 104 or 105 is logged and
     * otherwise ignored.
     */
    class IncomingHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            log.debug("IncomingHandler() what:" + msg.what);
            switch (msg.what) {
                // ダイアログからのアクティビティ結果
                case 105:
                    // For 105, RESULT_OK is set before finish so the calling activity receives it.
                    setResult(RESULT_OK);
                    finish();
                    break;

                case 104:
                    // For 104 the activity finishes without setting a result, so any earlier
                    // result stands, or RESULT_CANCELED by default.
                    finish();
                    break;
            }
        }
    }

}
