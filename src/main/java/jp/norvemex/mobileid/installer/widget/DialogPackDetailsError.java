/*
 * A generic pack-details error dialog built from the pack-details string resources, with the error
 * code set by setErrorCode appended to the message. Cancel finishes the host activity, and every
 * dismissal sends what = 104 to the callback Messenger passed at construction. The retained
 * instance keeps messenger, pack and code across activity recreation, and the pack is only logged.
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

public class DialogPackDetailsError extends DialogFragment {

    private static Logger log = Logger.forClass(DialogPackDetailsError.class);

	/**
	 * Empty until setErrorCode gets a non-negative value, leaving the message with a trailing
	 * space.
	 */
	String errorCode = "";
	Messenger callBackMessenger = null;
	ServicePack servicePack = null;

	/**
	 * Framework re-creation path; the null messenger means dismissal notifies no one.
	 */
	public DialogPackDetailsError(){
	}

    public DialogPackDetailsError(Messenger m, ServicePack sp){
        this.callBackMessenger = m;
        this.servicePack = sp;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    log.debug("onCreate()");
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        if( servicePack == null){
            log.debug("service pack is null");
        }

        log.debug("errorcode: "+errorCode);
        // Formatting without arguments only resolves escapes in the resource text. One space then
        // separates it from the code.
        String msg2 = String.format(getResources().getString(R.string.message_packdetailserror))+" "+errorCode;

		String title = String.format( getResources().getString(R.string.title_packdetailserror) );
		builder.setTitle( title )
				.setMessage( msg2 )

			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					getActivity().finish();
				}
			});

		builder.setIcon(R.drawable.ic_sb_id_logo);
		log.debug("servicePack:"+servicePack);

		builder.setCancelable(false);

		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		// This overrides the builder's false, so the back key can close the dialog; outside
		// touches cannot.
		dialog.setCancelable(true);
		return dialog;
	}

	@Override
	public void onDestroyView() {
		// Prevents the retained dialog from being dismissed when its view is destroyed on
		// rotation.
		if (getDialog() != null && getRetainInstance())
			getDialog().setDismissMessage(null);
		super.onDestroyView();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);

		// Sent after each dismissal, by Cancel or back key, with an empty bundle; RemoteException
		// is only printed.
		Message msg = Message.obtain();
		Bundle b = new Bundle();
		msg.setData(b);
		msg.what = 104;
		try{
			if (callBackMessenger != null) {
				log.dumpBundle("Messenger#send instance[" + callBackMessenger.toString() + "]," + "what=[" + msg.what + "]", msg.getData());
				callBackMessenger.send(msg);
			}
        }
        catch (RemoteException e) {
            e.printStackTrace();
        }
	}

	/**
	 * For error 7, errorCode becomes display_error_code formatted with "7"; negative input keeps
	 * the old value. Call it before the dialog is built, and use the application's resources so
	 * the fragment need not be attached.
	 */
	public void setErrorCode(int error){
		if(error >= 0){
			String ecode = Util.getApplication().getResources().getString( R.string.display_error_code );
			this.errorCode = String.format(ecode, String.valueOf(error));
        }
	}
}
