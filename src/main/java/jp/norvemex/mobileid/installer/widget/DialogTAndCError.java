/*
 * Presents a retained alert that cannot be dismissed by back or by an outside touch, and reports
 * the button the user picks to whoever holds the Messenger given at construction. onCreateDialog
 * connects both buttons to send, which wraps the pack in a Bundle and posts it through that
 * Messenger before the dialog is dismissed. onDestroyView keeps a retained instance's dialog from
 * dismissing itself during view teardown.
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
import jp.norvemex.mobileid.logging.Logger;

/**
 * Terms-unavailable dialog. Retry reports message 8 with the pack under "sp", cancel reports
 * message 104; one of the two buttons must be chosen.
 */
public class DialogTAndCError extends DialogFragment {
	static Logger log = Logger.forClass(DialogTAndCError.class);

	ServicePack servicePack;
	Messenger mClientMessenger;

	/**
	 * The framework rebuilds fragments through this constructor, and both fields stay null after
	 * it, so send then posts nothing.
	 */
	public DialogTAndCError() {
	}

	public DialogTAndCError(ServicePack servicePack, Messenger mClientMessenger) {
		this.servicePack = servicePack;
		this.mClientMessenger = mClientMessenger;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		log.debug("onCreate()");
		super.onCreate(savedInstanceState);
		// Retains the instance, and the messenger in its field, across configuration changes.
		setRetainInstance(true);
		// This blocks the back key at the fragment level, and the builder and touch-outside
		// settings below block the other ways to dismiss.
		setCancelable(false);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.terms_and_conditions);
		builder.setMessage(R.string.appUnavailable);
		builder.setPositiveButton(R.string.title_btn_retry, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				send(8);
				// The dismiss runs whether or not the send reached the client.
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				send(104);
				dialog.dismiss();
			}
		});
		builder.setIcon(R.drawable.ic_sb_id_logo);
		builder.setCancelable(false);

		Dialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	/**
	 * A null messenger silently drops the message, and a RemoteException is only printed, so the
	 * caller of send never learns of a failure.
	 */
	void send(int what) {
		Message msg = Message.obtain();
		Bundle b = new Bundle();
		b.putSerializable("sp", servicePack);
		msg.setData(b);
		msg.what = what;
		try {
			if (mClientMessenger != null) {
				log.dumpBundle("Messenger#send instance[" + mClientMessenger.toString() + "]," + "what=[" + msg.what + "]", msg.getData());
				mClientMessenger.send(msg);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroyView() {
		// Keeps a view teardown on configuration change from dismissing and removing the retained
		// fragment.
		if (getDialog() != null && getRetainInstance())
			getDialog().setDismissMessage(null);
		super.onDestroyView();
	}
}
