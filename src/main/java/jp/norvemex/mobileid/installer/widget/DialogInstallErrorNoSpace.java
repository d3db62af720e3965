/*
 * Tells the user there is not enough space for a pack and offers two choices: open
 * ManagePacksActivity with the current pack excluded, or finish the host activity. On dismissal it
 * sends a message with what 104 to the caller's messenger, if one was given. The pack id travels
 * in the fragment arguments, while the messenger lives only in the field.
 */
package jp.norvemex.mobileid.installer.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import jp.norvemex.mobileid.installer.ManagePacksActivity;
import jp.norvemex.mobileid.installer.R;
import jp.norvemex.mobileid.installer.util.Util;
import jp.norvemex.mobileid.logging.Logger;

public class DialogInstallErrorNoSpace extends DialogFragment {
	static Logger log = Logger.forClass(DialogInstallErrorNoSpace.class);
	
	/**
	 * Null when the dialog comes from the empty constructor; onDismiss then sends nothing.
	 */
	Messenger callBackMessenger;
	String packId;
	private String errorCode = "";

	/**
	 * Used by the system when it restores the dialog: the pack id comes back from the arguments,
	 * and there is no messenger.
	 */
	public DialogInstallErrorNoSpace() {
	}

	public DialogInstallErrorNoSpace(String packId, Messenger messenger) {
		Bundle args = new Bundle();
		args.putString("packId", packId);
		setArguments(args);
		callBackMessenger = messenger;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read from the arguments, not kept from the constructor, so the id is present whenever
		// the arguments were set.
		packId = getArguments().getString("packId");

		setRetainInstance(true);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
			.setTitle(getString(R.string.NO_SPACE_HEADER))
			.setMessage(getText(R.string.NO_SPACE_BODY) + errorCode)
			.setPositiveButton(R.string.MANAGE_APPS,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							// start manage items activity
							Intent startMainpack = new Intent(getActivity(),
									ManagePacksActivity.class);
							startMainpack.putExtra("jp.norvemex.mobileid.installer.EXTRA_EXCLUDE_PACK_ID", packId);							
							log.dumpIntent("CallStartActivity", startMainpack);
							// The dialog and activity are left as they are here; only the cancel
							// button finishes the activity.
							startActivity(startMainpack);
						}
					})
					
			.setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							getActivity().finish();
						}
					}).create();

	}

	@Override
	public void onDestroyView() {
		/* keep the retained dialog from being dismissed when its view is destroyed */
		if (getDialog() != null && getRetainInstance())
			getDialog().setDismissMessage(null);
		super.onDestroyView();
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);

		Message msg = Message.obtain();
		Bundle data = new Bundle();
		msg.setData(data);
		msg.what = 104;
		try {
			if(callBackMessenger != null) {
				log.dumpBundle("Messenger#send instance["+ callBackMessenger.toString()+ "],what=[" + msg.what + "]", msg.getData());
				callBackMessenger.send(msg);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	public void setErrorCode(int code){
		
	
		// A negative code keeps errorCode empty, so the body shows only the no-space text.
		if (0 <= code){
			String error = Util.getApplication().getResources().getString(R.string.ERR_MSG_CODE);
			errorCode = String.format(error, String.valueOf(code));
		} 
	
	}
}
