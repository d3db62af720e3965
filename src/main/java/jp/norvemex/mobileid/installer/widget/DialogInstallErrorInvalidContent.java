/*
 * Shows a retained install-error dialog whose OK button sets RESULT_CANCELED on the host activity
 * and finishes it; an optional error code text is appended to the body after a space.
 */
package jp.norvemex.mobileid.installer.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import jp.norvemex.mobileid.installer.R;
import jp.norvemex.mobileid.installer.util.Util;

/**
 *
 * This class displays the error dialog and adds a button listener to OK
 * button of a dialog.
 *
 */
public class DialogInstallErrorInvalidContent extends DialogFragment {
	
	/**
	 * Stays empty unless setErrorCode gets a code of zero or more, in which case the body ends
	 * with just a trailing space.
	 */
	String errorCode = "";	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setRetainInstance(true);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle(getString(R.string.DIALOG_INSTALL_ERROR_TITLE))
				.setMessage(getText(R.string.DIALOG_INSTALL_ERROR_BODY) + " "+ errorCode)
				.setNegativeButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								getActivity().setResult(Activity.RESULT_CANCELED);
								getActivity().finish();
							}
						}).create();
	}
	
	
	@Override
	public void onDestroyView() {
		// keep the retained dialog from being dismissed when its view is destroyed
		if (getDialog() != null && getRetainInstance())
			getDialog().setDismissMessage(null);
		super.onDestroyView();
	}	
		
	/**
	 * Fills the ERR_MSG_CODE template with the code as a string, so 7 is inserted as "7"; a
	 * negative code leaves the text unchanged. Call this before the dialog is built, because
	 * onCreateDialog reads the field once.
	 */
	public void setErrorCode(int code){		
		
		if (0<= code){
			String error = Util.getApplication().getResources().getString(R.string.ERR_MSG_CODE);
			errorCode = String.format(error, String.valueOf(code));
		} 
	}

}
