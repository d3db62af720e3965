/*
 * A configurable alert dialog: callers set the title, message, button texts and listeners through
 * setters before showing it, and onCreateDialog builds an AlertDialog from those fields. The
 * positive button forwards to an IAlertDialogFragment callback. A negative button is added only
 * when its text is non-empty. Cancelling is forwarded to an optional cancel listener. The instance
 * is retained, so the setter values survive activity recreation.
 */
package jp.norvemex.mobileid.installer.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import jp.norvemex.mobileid.installer.util.CustomTextView;

public class AlertDialogFragment extends DialogFragment {
	private String							message;

	private String							title;

	private String							positiveButtonText	= "Done";

	DialogInterface.OnClickListener			negativeListener;

	/**
	 * Must be non-null, because onCreateDialog calls length() on it; an empty value leaves the
	 * dialog without a negative button.
	 */
	private String							negativeButtonText	= "";

	DialogInterface.OnCancelListener		mCancelListener		= null;

	// callback for when the "positive" button is clicked, for example 'OK'
	IAlertDialogFragment					iAlertDialogFragment;

	private boolean							isSpinner;

	public interface IAlertDialogFragment {
		abstract void onClickDone();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		Log.d("ALERT DIALOG FRAGMENT", "onCancel");
		if (mCancelListener != null) {
			mCancelListener.onCancel(dialog);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The setter values live only in fields, not in the saved-state Bundle, so retaining the
		// instance is what keeps them when the activity is recreated.
		setRetainInstance(true);

	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog;

		AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(positiveButtonText,
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// With no callback set, the positive button only closes the dialog.
						if (iAlertDialogFragment != null) {
							iAlertDialogFragment.onClickDone();
						}

					}
				});

		if (negativeButtonText.length() > 0) {
			builder.setNegativeButton(negativeButtonText, negativeListener);
		}
		dialog = builder.create();

		// An outside touch does not cancel, but the back key still can, and that path reaches
		// onCancel and mCancelListener.
		dialog.setCanceledOnTouchOutside(false);

		return dialog;
	}

	@Override
	public void onDestroyView() {
		// keep a retained dialog from being dismissed along with the view
		if (getDialog() != null && getRetainInstance())
			getDialog().setDismissMessage(null);
		super.onDestroyView();
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d("ALERT DIALOG FRAGMENT", "getting decor view");
		// Runs in onStart because the dialog window and its decor view exist only after
		// onCreateDialog has built the dialog.
		CustomTextView.applyFonts(getDialog().getWindow().getDecorView());

	}

	// call this to set a cancel listener
	public void setCancelListener(DialogInterface.OnCancelListener mCancelListener) {
		this.mCancelListener = mCancelListener;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setNegativeListener(String text,
			DialogInterface.OnClickListener listener) {
		negativeButtonText = text;
		negativeListener = listener;
	}

	public void setPositiveButtonText(String text) {
		positiveButtonText = text;
	}

	public void setPositiveListener(IAlertDialogFragment listener) {
		iAlertDialogFragment = listener;
	}

	public void setSpinner(boolean isSpinner) {
		this.isSpinner = isSpinner;
	}

	public void setTitle(String title) {
		this.title = title;
	}

}
