/*
 * Shows a confirmation dialog naming a service pack and reports its dismissal back through a
 * Messenger. newInstance stores the pack both in a field and in the arguments, and onCreate falls
 * back to the arguments when the field is empty. onDismiss sends message 104 carrying the pack. If
 * that message cannot be sent, the hosting activity is finished instead.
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
import android.widget.TextView;

import jp.norvemex.mobileid.installer.R;
import jp.norvemex.mobileid.installer.pack.model.ServicePack;
import jp.norvemex.mobileid.installer.util.CustomTextView;
import jp.norvemex.mobileid.logging.Logger;

/**
 * ドメイン パックの動作を選択するDialogFragment
 *
 */
public class DialogDownloadPack extends DialogFragment {
    final static Logger log = Logger.forClass( DialogDownloadPack.class );

	private static final String TAG_DIALOG = "dialog";

	ServicePack mPack;
	

	Messenger mCallBackMessenger = null;

	/**
	 * Wraps the field so that a missing messenger is logged at verbose level; callers must still
	 * check the result for null.
	 */
	private Messenger getMessenger() {
		if (log.isVerboseEnabled() && mCallBackMessenger == null) log
				.verbose("getMessenger(): MESSENGER IS NULL; RETURNING NULL");
		return mCallBackMessenger;
	}

	/**
	 * The pack and messenger are set as fields; the pack is also kept in arguments. Retaining the
	 * instance keeps them across configuration changes.
	 */
	public static DialogDownloadPack newInstance(ServicePack sp,Messenger
			messenger) {
		DialogDownloadPack frag = new DialogDownloadPack();
		frag.mPack = sp;
		Bundle args = new Bundle();
		args.putSerializable("sp", sp);
		frag.setArguments(args);
		frag.mCallBackMessenger = messenger;
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
        log.debug("onCreate()");
		super.onCreate(savedInstanceState);
		// Restores the pack from the arguments when the field is empty, such as after the system
		// recreated the fragment through its no-argument constructor.
		if (mPack == null && getArguments() != null) {
			mPack = (ServicePack) getArguments().getSerializable("sp");
		}
		setRetainInstance(true);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener
				() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				getActivity().finish();
			}
		});
		AlertDialog dialog;

		dialog = builder.create();
		dialog.setTitle(R.string
				.domain_ib_confirm_title);
		// The pack title fills the format placeholder of the confirmation text, so mPack must be
		// set before the dialog is built.
		dialog.setMessage(String.format(getString(R.string
				.domain_ib_confirm_content1),mPack.getTitle()));
		// This call on the created dialog takes the negative slot, replacing the text and listener
		// given to the builder above, so pressing it only logs before the dialog closes.
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button),
	            new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int which) {
				log.debug("onClick()");
	                }
	            });

		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		setCancelable(true);

		dialog.setIcon(R.drawable.spisc);

        return dialog;
	}

    @Override
    public void onDestroyView() {
	    // dialog.setDismissMessage(null) if retain instance
        if (getDialog()!=null) {
            if (getRetainInstance()) {
                getDialog().setDismissMessage(null);
                }
        }
        super.onDestroyView();
	}

    @Override
    public void onDismiss(DialogInterface dialog) {
        log.debug("onDismiss()");
        super.onDismiss(dialog);
		Message m = Message.obtain();

		Bundle bundle = new Bundle();
		bundle.putSerializable("sp", mPack);
		m.setData(bundle);
		m.what = 104;
		// Records success so the finally block can finish the activity when there is no messenger
		// or send threw a RemoteException, unless the activity is gone or already finishing.
		boolean bSent = false;
		try {
			if (getMessenger() != null) {
				log.dumpBundle("Messenger#send instance[" + mCallBackMessenger
						.toString() + "],what=[" + m.what + "]", m
						.getData());
				getMessenger().send(m);
				bSent = true;
			} else
				log.debug("onDismiss()messenger NULL; DISMISS not sent");
        }
		catch (RemoteException e) {
			log.warn("onDismiss()" + e.toString());
        }
		finally {
			if (!bSent && getActivity() != null && !getActivity()
					.isFinishing())
				getActivity().finish();
		}

    }

	@Override
	public void onPause() {
		log.debug("onPause()");
		super.onPause();
    }

	@Override
	public void onResume() {
		log.debug("onResume()");
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Fonts are applied here because the dialog's window and decor view exist once the dialog
		// has started.
		CustomTextView.applyFonts(getDialog().getWindow().getDecorView());
		// debugging
		TextView tv = (TextView) getDialog().getWindow().getDecorView
				().findViewById(android.R.id.message);
		if (tv != null) {
			log.debug("onStart(): FOUND THE MESSAGE; text size = " + tv
					.getTextSize());
		} else
			log.debug("onStart(): DID NOT FIND THE MESSAGE");
	}
}
