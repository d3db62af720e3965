package jp.norvemex.mobileid.installer.widget;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.TypedValue;
import android.widget.TextView;

import jp.norvemex.mobileid.installer.R;
import jp.norvemex.mobileid.installer.pack.model.ServicePack;
import jp.norvemex.mobileid.installer.util.CustomTextView;
import jp.norvemex.mobileid.logging.Logger;

/**
 * Download progress dialog.
 */
public class DialogProgressDownloadPack extends DialogFragment {

	/**
	 * Used by getMessenger and the lifecycle traces.
	 */
	private static final Logger log = Logger.forClass(DialogProgressDownloadPack.class);

	/** Custom dialog tag. */
	private static final String TAG_DIALOG = "dialog";
	/** Service pack being downloaded. */
	ServicePack mPack;
	/** Callback messenger notified on dismiss. */
	Messenger mCallBackMessenger;

	/**
	 * Return callback messenger
	 * @return the messenger or NULL for convenience of caller
	 */
	private Messenger getMessenger()
	{
		if (log.isVerboseEnabled())
		{
			if (mCallBackMessenger == null) log.verbose("getMessenger(): MESSENGER IS NULL; RETURNING NULL");
		}
		return mCallBackMessenger;
	}

	/** Default constructor.*/
	public DialogProgressDownloadPack() {
		// empty
	}

	/**
	 * Creates an instance of the download progress dialog.
	 * @param pack Pack to be downloaded.
	 * @param msr Callback messenger notified on dismiss.
	 * @return The instance of the dialog.
	 */
	public static DialogProgressDownloadPack newInstance(final ServicePack pack,final Messenger msr) {

		// Fields are set directly rather than through arguments. setRetainInstance keeps them
		// across rotation.
		DialogProgressDownloadPack dlg = new DialogProgressDownloadPack();

		dlg.mPack = pack;
		dlg.mCallBackMessenger = msr;

		return dlg;
	}

	/* (Non Javadoc)
	 * @see android.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		log.debug("onCreate()");

		super.onCreate(savedInstanceState);
		// Retained so mPack and the messenger survive configuration changes.
		setRetainInstance(true);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		final ProgressDialog progressDialog = new ProgressDialog(getActivity());


		progressDialog.setTitle(R.string.prog_prep_dlg_box_title);

		// Needs mPack to be non-null; create this dialog through newInstance.
		String msg = String.format(getString(R.string.prog_prep_dlg_box_msg),
				mPack.getTitle());
		progressDialog.setMessage(msg);
		progressDialog.setIcon(R.drawable.ic_notification);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		// Not cancelable by back press or outside touch; it closes only when dismissed from code.
		setCancelable(false);

		return progressDialog;
	}

	/* (Non Javadoc)
	 * @see android.app.DialogFragment#onDestroyView()
	 */
	@Override
	public void onDestroyView() {

		// Stops a rotation from dismissing the retained dialog and sending the callback.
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

		log.debug("onDismiss()");
		super.onDismiss(dialog);
		// Records whether the callback went out; the finally block depends on it.
		boolean sent = false;

		Message msg = Message.obtain();
		Bundle bundle = new Bundle();
		// The pack goes back to the receiver under "sp" with what = 104.
		bundle.putSerializable("sp", mPack);
		msg.setData(bundle);
		msg.what = 104;

		try {
			if (getMessenger() != null) {

				log.dumpBundle("Messenger#send instance[" + mCallBackMessenger.toString() + "],what=[" + msg.what +
						"]", msg.getData());
				getMessenger().send(msg);
				sent = true;

			} else {
				log.debug("onDismiss()messenger NULL; DISMISS not sent");
			}
		} catch (RemoteException e) {
			// A failed send leaves sent false, so the activity is finished instead.
			log.warn("onDismiss()" + e.toString());

		} finally {
			// Close the activity unless the dismissal was delivered to the callback.
			if (!sent && getActivity() != null && ! getActivity().isFinishing()) {
					getActivity().finish();
			}
		}
	}

	/* (Non Javadoc)
	 * @see android.app.Fragment#onPause()
	 */
	@Override
	public void onPause() {

		log.debug("onPause()");
		super.onPause();
	}

	/* (Non Javadoc)
	 * @see android.app.Fragment#onResume()
	 */
	@Override
	public void onResume() {

		log.debug("onResume()");
		super.onResume();

	}

	/**
	 * Customize dialog fonts.
	 *
	 * @see android.app.DialogFragment#onStart()
	 */
	@Override
	public void onStart() {

		super.onStart();
		CustomTextView.applyFonts(getDialog().getWindow().getDecorView());

		// Resized only if the standard message view is found.
		TextView messageTextView = (TextView)getDialog().getWindow().getDecorView().findViewById(android.R.id.message);

		if (messageTextView != null) {
			if (log.isDebugEnabled()) log.debug("onStart(): Found dialog message textview; setting font size.");
			// Sets the message to 18 in dip units.
			messageTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, SP_TEXT_SIZE);
		}
	}

	private static final int SP_TEXT_SIZE = 18;
}
