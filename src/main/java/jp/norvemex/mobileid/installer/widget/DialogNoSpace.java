/*
 * A no-storage dialog. Its list button opens ManagePacksActivity. Cancel finishes the host
 * activity. Because onDismiss also finishes the host, any way of closing the dialog ends that
 * activity, including after the pack-management screen has been started.
 */
package jp.norvemex.mobileid.installer.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import jp.norvemex.mobileid.installer.ManagePacksActivity;
import jp.norvemex.mobileid.installer.R;
import jp.norvemex.mobileid.logging.Logger;

public class DialogNoSpace extends DialogFragment {

	static Logger log = Logger.forClass(DialogNoSpace.class);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retained so the same fragment survives recreation; onDestroyView keeps its dialog from
		// closing at that point.
		setRetainInstance(true);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
		.setTitle(getString(R.string.txt_message_noSpace_title))
		.setMessage( getText( R.string.txt_message_noSpace_message)	)
		.setPositiveButton( R.string.txt_list, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

				// パック管理画面の起動
				Intent intentPackDetailsError = new Intent(getActivity(), ManagePacksActivity.class);
		        log.dumpIntent("CallStartActivity", intentPackDetailsError);
		        // The click then dismisses the dialog, so onDismiss finishes this host while the
		        // new screen opens.
		        DialogNoSpace.this.getActivity().startActivity(intentPackDetailsError);
			}
		})
		.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				getActivity().finish();
			}
		})
		.create();
	}

	@Override
	public void onDestroyView() {
		// Without this, a configuration change would dismiss the retained dialog and, through
		// onDismiss, finish the activity.
		if (getDialog() != null && getRetainInstance())
			getDialog().setDismissMessage(null);
		super.onDestroyView();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Runs on every dismissal, so Cancel ends up calling finish twice.
		getActivity().finish();
		super.onDismiss(dialog);
	}
}
