/*
 * Download error dialog that reuses the fields and retry listener of DialogNoNetwork.
 * onCreateDialog shows the contents-download error text followed by errorCode. For a default or
 * CORE pack, it adds a title with the carrier and an OK button that finishes the host activity.
 * For any other pack, it shows no title and a reload button wired to mRetryListener. setErrorCode
 * builds errorCode from an error type and an extra code.
 */
package jp.norvemex.mobileid.installer.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Messenger;

import jp.norvemex.mobileid.installer.R;
import jp.norvemex.mobileid.installer.mts.MtsDownloadActivity;
import jp.norvemex.mobileid.installer.pack.model.ServicePack.PackType;
import jp.norvemex.mobileid.installer.pack.model.ServicePackMts;
import jp.norvemex.mobileid.installer.util.Util;
import jp.norvemex.mobileid.logging.Logger;

public class DialogContentsDownloadError extends DialogNoNetwork{
    private static Logger log = Logger.forClass(DialogContentsDownloadError.class);

    public DialogContentsDownloadError(){
        callBackMessenger = null;
        servicePack = null;
    }

    public DialogContentsDownloadError(Messenger messenger, ServicePackMts servicePack) {
        callBackMessenger = messenger;
        this.servicePack = servicePack;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(getResources().getString(R.string.dialog_message_contents_download_error)
                + errorCode);
        log.debug("servicePack:" + servicePack);
        // A null pack takes the reload branch.
        if(servicePack != null && (servicePack.isDefaultPack()||servicePack.getPackType()==PackType.CORE)){
            builder.setTitle(String.format((getText(R.string.dialog_title_sw_update).toString()),
                    Util.getCarrier())).setPositiveButton(R.string.btn_ok,new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    DialogContentsDownloadError.this.getActivity().finish();
                }
            });
        }else{
            builder.setPositiveButton(R.string.reload_confirm_btn,
                    mRetryListener);
        }

        // Create the AlertDialog object and return it
        builder.setCancelable(false);
        AlertDialog alertDialog = builder.create();

        alertDialog.setCanceledOnTouchOutside(false);
        return alertDialog;
    }

    /**
     * Set the error code for this dialog
     * @param errorType
     * @param extraCode
     */
    @Override
    public void setErrorCode(int errorType, int extraCode) {
        // Negative types leave errorCode as it was. Otherwise, the value from
        // getCannotConnectToServerErrorExtraCode is concatenated directly after the digits of
        // errorType, with no separator, and the result fills the internalerror format string.
        if(errorType >= 0){
            errorCode =  String.format(Util.getApplication().getResources().getString(R.string.dialog_download_internalerror_message), String.valueOf(errorType) +
                    MtsDownloadActivity.getCannotConnectToServerErrorExtraCode(extraCode, servicePack,0));

        }
    }

}
