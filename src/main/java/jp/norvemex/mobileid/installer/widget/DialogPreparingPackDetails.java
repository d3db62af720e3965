/*
 * Shows an indeterminate "preparing" progress dialog and closes the host activity when preparation
 * ends. A broadcast receiver is registered in onResume and unregistered in onPause, so it listens
 * only while the fragment is resumed; it finishes the activity on the ACTION_FINISH_PREPARING
 * action. On dismissal the fragment sends a message with what 104 and an empty bundle to the
 * callback messenger, if one was given, then finishes the activity. The instance is retained
 * across configuration changes.
 */
package jp.norvemex.mobileid.installer.widget;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import jp.norvemex.mobileid.installer.R;
import jp.norvemex.mobileid.installer.util.CustomTextView;
import jp.norvemex.mobileid.logging.Logger;

/**
 * Progress dialog shown while pack details are being prepared.
 */
public class DialogPreparingPackDetails extends DialogFragment {

	private static Logger log = Logger.forClass(DialogPreparingPackDetails.class);

	/** Custom dialog tag. */
	private static final String TAG_DIALOG = "dialog";
	/** Callback messenger notified on dismiss. */
	Messenger callBackMessenger;

	/**
	 * The messenger given here is the only way a dismissal is reported back to the caller.
	 */
	public DialogPreparingPackDetails(Messenger messenger) {

		callBackMessenger = messenger;
	}

	/**
	 * Leaves callBackMessenger null, so a dismissal only finishes the activity.
	 */
	public DialogPreparingPackDetails() {

		// do nothing
	}

	/* (Non Javadoc)
	 * @see android.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		final ProgressDialog progressDialog = new ProgressDialog(getActivity());
		progressDialog.setIndeterminate(true);
		progressDialog.setMessage(getString(R.string.preparing_message));
		// The dialog-level flag is false, but DialogFragment applies its own setCancelable(true)
		// to the dialog once attached. As a result, Back can cancel it, while touching outside
		// cannot.
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		setCancelable(true);
		return progressDialog;
	}

	/* (Non Javadoc)
	 * @see android.app.DialogFragment#onDestroyView()
	 */
	@Override
	public void onDestroyView() {

		// Prevents the retained dialog from being dismissed, and the activity finished, when its
		// view is destroyed on rotation.
		if (getDialog() != null && getRetainInstance()) {
			getDialog().setDismissMessage(null);
		}

		super.onDestroyView();
	}

	/* (Non Javadoc)
	 * @see android.app.DialogFragment#onDismiss(android.content.DialogInterface)
	 */
	@Override
	public void onDismiss(final DialogInterface dialog) {

		super.onDismiss(dialog);
		Message msg = Message.obtain();
		Bundle bundle = new Bundle();
		msg.setData(bundle);
		// 104 is the fixed what code sent to the callback; the bundle carries no data.
		msg.what = 104;
		try {
			if (callBackMessenger != null) {
				log.dumpBundle("Messenger#send instance[" + callBackMessenger.toString() + "]", msg.getData());
				callBackMessenger.send(msg);
			}
		} catch (RemoteException e) {
			// A failed send is only printed, and the activity is still finished below.
			e.printStackTrace();
		}

                getActivity().finish();
	}

	/* (Non Javadoc)
	 * @see android.app.Fragment#onPause()
	 */
	@Override
	public void onPause() {

		super.onPause();

		// Must mirror the registration in onResume; the pair keeps exactly one registration while
		// resumed.
		getActivity().unregisterReceiver(mPreparingReceiver);
	}

	/* (Non Javadoc)
	 * @see android.app.Fragment#onResume()
	 */
	@Override
	public void onResume() {

		super.onResume();

		// Reuses the filter built by DialogInstalling, so this receiver sees the same set of
		// actions.
		IntentFilter intentFilter = DialogInstalling.buildBroadcastFilter(getActivity());

		// RECEIVER_NOT_EXPORTED keeps broadcasts sent by other apps from reaching this receiver.
		getActivity().registerReceiver(mPreparingReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
	}

	/**
	 * Broadcast receiver that closes the activity when preparing has finished.
	 */
	BroadcastReceiver mPreparingReceiver = new BroadcastReceiver() {
		/**
		 * Receive broadcasts.
		 * @param context Context.
		 * @param intent Intent.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			// Other actions matched by the shared filter are ignored.
			if ("jp.norvemex.mobileid.installer.ACTION_FINISH_PREPARING".equals(action)) {

				getActivity().finish();

			}
		}
	};

	/**
	 * Customize dialog fonts.
	 *
	 * @see android.app.DialogFragment#onStart()
	 */
	@Override
	public void onStart() {

		super.onStart();
		Log.d("DIALOG PREPARE", "getting decor view");
		CustomTextView.applyFonts(getDialog().getWindow().getDecorView());
	}
}
