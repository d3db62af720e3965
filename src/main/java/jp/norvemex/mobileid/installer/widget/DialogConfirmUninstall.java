/*
 * Confirmation dialog for uninstalling a pack. The uninstall button reaches the host in one of two
 * ways: directly through OnRemovePackageClickListener when the attached activity implements it, or
 * otherwise by sending what=105 through the callback Messenger. With neither, the click does
 * nothing. Cancel only closes the dialog. Each dismissal sends what=104 through the Messenger when
 * one was supplied.
 */
package jp.norvemex.mobileid.installer.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import jp.norvemex.mobileid.installer.R;
import jp.norvemex.mobileid.installer.util.CustomTextView;
import jp.norvemex.mobileid.logging.Logger;

public class DialogConfirmUninstall extends DialogFragment {
	static Logger log = Logger.forClass(DialogConfirmUninstall.class);

	/* An activity that implements this interface receives the
	 * remove button click directly. */
	public interface OnRemovePackageClickListener {
		public void onRemovePackageClicked();
	}

	/** Instance of this interface */
	OnRemovePackageClickListener mListener;
	/** メインアクティビティからのメッセージの送受に使用する */
	Messenger callBackMessenger;

	public DialogConfirmUninstall() {
		super();
	}

	/**
	 * メインアクティビティのメッセージ受領用
	 * @param messenger
	 */
	public DialogConfirmUninstall(Messenger messenger) {
		super();
		callBackMessenger = messenger;
	}

	/**
	 * Uses the no-argument constructor, so the fragment has no Messenger and the uninstall click
	 * works only through an activity that implements the listener.
	 */
	public static DialogConfirmUninstall newInstance(){
		DialogConfirmUninstall fragment = new DialogConfirmUninstall();

		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// When set, the listener takes precedence over the Messenger in the uninstall click
		// handler.
		if (activity instanceof OnRemovePackageClickListener) {
			this.mListener = (OnRemovePackageClickListener) activity;
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		log.debug("onCreate()");
		super.onCreate(savedInstanceState);
		// The Messenger is held only in a field, so the instance is retained to keep it when the
		// activity is recreated.
		setRetainInstance(true);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {


		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.dialog_title_confirm_uninstall);
		builder.setIcon(R.drawable.icon_warning);
		builder.setMessage(R.string.dialog_msg_warining_for_uninstall);
		builder.setPositiveButton(R.string.dialog_btn_uninstall, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if (mListener != null) {
					mListener.onRemovePackageClicked();
				} else {
					Message msg = Message.obtain();
					Bundle b = new Bundle();
					msg.setData(b);
					// 105 is sent only when no listener is attached, and the Bundle is empty, so
					// the receiver gets only the code.
					msg.what = 105;
					try {
						if (callBackMessenger != null) {
							log.dumpBundle("Messenger#send " + "instance[" + callBackMessenger.toString() + "]" + ",what=[" + msg.what + "]", msg.getData());
							callBackMessenger.send(msg);
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		});
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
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
		// Unlike the click path, this runs even when a listener is attached, so a Messenger
		// receiver also gets 104 after an uninstall click. The message is sent before
		// super.onDismiss.
		Message msg = Message.obtain();
		Bundle b = new Bundle();
		msg.setData(b);
		msg.what = 104;
		try {
			if (callBackMessenger != null) {
				log.dumpBundle("Messenger#send " + "instance["
						+ this.callBackMessenger.toString() + "]"
						+ ",what=[" + msg.what + "]", msg.getData());
				callBackMessenger.send(msg);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		super.onDismiss(dialog);

	}

	@Override
	public void onStart() {
		super.onStart();
		CustomTextView.applyFonts(getDialog().getWindow().getDecorView());

	}


}
