/*
 * Shows a one-button alert with the app's title, icon and a message, and ends the host activity
 * once the alert is dismissed. The fragment is retained across configuration changes, and
 * onDestroyView stops that teardown from counting as a dismissal.
 */
package jp.norvemex.mobileid.installer.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import jp.norvemex.mobileid.installer.R;
import jp.norvemex.mobileid.logging.Logger;

/**
 * Tells a work-profile user that the app runs for the device owner only. Every way of closing it
 * finishes the host activity.
 */
public class DialogBYODUseOwnerOnly extends DialogFragment {

	static Logger log = Logger.forClass(DialogBYODUseOwnerOnly.class);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		log.debug("onCreate()");
		super.onCreate(savedInstanceState);
		// Keeps this fragment instance alive when the activity is recreated, which is what the
		// check in onDestroyView depends on.
		setRetainInstance(true);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.app_name)
				.setMessage(R.string.dialog_byod_use_owner_only_message)
				.setIcon(R.drawable.ic_sb_id_logo)
				.setPositiveButton(R.string.ok_label, null)
				.create();
	}

	@Override
	public void onDestroyView() {
		// Clearing the dismiss message keeps view teardown on a retained fragment from sending a
		// dismiss, which would otherwise finish the activity during a configuration change.
		if (getDialog() != null && getRetainInstance())
			getDialog().setDismissMessage(null);
		super.onDestroyView();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// The activity is null when the fragment is detached, so there is nothing to finish then.
		if (getActivity() != null)
			getActivity().finish();
		super.onDismiss(dialog);
	}
}
