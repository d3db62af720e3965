/*
 * Error dialog shown when a downloaded pack fails its checksum. It takes a callback Messenger and
 * the pack in its constructor and can be given an error code through setErrorCode. It builds a
 * non-cancelable dialog whose single button finishes the host activity. Whenever it is dismissed,
 * it sends a message with what=104 to the Messenger, if one was given.
 */
package jp.norvemex.mobileid.installer.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import jp.norvemex.mobileid.installer.R;
import jp.norvemex.mobileid.installer.pack.model.ServicePack;
import jp.norvemex.mobileid.installer.util.Util;
import jp.norvemex.mobileid.logging.Logger;

public class DialogChecksumFailed extends DialogFragment {
	private static Logger	log	= Logger.forClass(DialogChecksumFailed.class);

	/**
	 * Text appended to the message. It stays empty unless setErrorCode receives a non-negative
	 * code before onCreateDialog runs.
	 */
	String					errorCode   = "";

	/** メインからのメッセージの送受に使用するメッセンジャー */
	Messenger				callBackMessenger  = null;

	ServicePack				servicePack = null;

	public DialogChecksumFailed() {
	}

	public DialogChecksumFailed(Messenger messenger, ServicePack servicePack) {
		callBackMessenger = messenger;
		this.servicePack = servicePack;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		log.debug("onCreate()");
		super.onCreate(savedInstanceState);
		// Fields come only from the constructor and setErrorCode, not from arguments, so the
		// instance is retained to keep them across activity recreation.
		setRetainInstance(true);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState){
        //Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		if(servicePack == null){
			log.info("service pack is null");
		}
		log.info("errorcode :" + errorCode);
		// servicePack's title fills the format (empty when servicePack is null), then
		// errorCode is appended.
		String msg = String.format(getResources().getString(R.string.download_failed_msg), servicePack != null ? servicePack.getTitle() : "") + errorCode;
		builder.setTitle(R.string.dialog_title_sw_update)
		.setMessage(msg)
		.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				// This is the dialog's only button, and because the dialog is not cancelable,
				// leaving it means ending the host activity.
				DialogChecksumFailed.this.getActivity().finish();
			}
		});
		log.debug("servicePack:" + servicePack);

		// Create the AlertDialog object and return it
		builder.setCancelable(false);
		AlertDialog alertDialog = builder.create();

		alertDialog.setCanceledOnTouchOutside(false);
		return alertDialog;


	}


	@Override
	public void onDestroyView() {
		// keep a retained dialog from being dismissed along with the view
		if (getDialog() != null && getRetainInstance())
			getDialog().setDismissMessage(null);
		super.onDestroyView();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		Message msg = Message.obtain();
		Bundle b = new Bundle();
		msg.setData(b);
		msg.what = 104;
		try {
			if(callBackMessenger != null){
				log.dumpBundle("Messenger#send " + "instance[" + this.callBackMessenger.toString() + "]" + ",what=[" + msg.what + "]", msg.getData());
				// Sent after super.onDismiss with an empty Bundle. A RemoteException is only
				// printed, so in that case the receiver never learns of the dismissal.
				callBackMessenger.send(msg);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}

	}


	/**
	 * Set the error code for this dialog
	 * @param error
	 */
	public void setErrorCode(int error) {
		if(error >= 0){
			// The code fills the internalerror format string as text; for example, 7 is passed as
			// "7". Negative codes leave errorCode unchanged.
			errorCode =  String.format(Util.getApplication().getResources().getString(R.string.dialog_download_internalerror_message), String.valueOf(error));

		}

	}


}
