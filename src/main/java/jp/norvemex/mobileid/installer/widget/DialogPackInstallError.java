/*
 * An install-error dialog whose title and message are fixed in the arguments bundle by one of two
 * factories. The framework restores arguments on re-creation, so the text survives it.
 * onCreateDialog reads the two strings back. Cancel and every dismissal finish the host activity.
 * onStart applies custom fonts to the shown dialog's views.
 */
package jp.norvemex.mobileid.installer.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import jp.norvemex.mobileid.installer.R;
import jp.norvemex.mobileid.installer.util.CustomTextView;
import jp.norvemex.mobileid.logging.Logger;

public class DialogPackInstallError extends DialogFragment {

	private static Logger log = Logger.forClass(DialogPackInstallError.class);

	/**
	 * Takes a Context because the new fragment is not attached yet. Example: code 500, errCount 2,
	 * cause "timeout" gives a newline, the count line formatted with 2, display_error_code
	 * formatted with "500", then "timeout", all appended directly.
	 */
	public static DialogPackInstallError newInstance(Context context, String packName, int code, String cause, int errCount) {
		if (log.isDebugEnabled()) {
			log.debug("newInstance(): packName = " + packName + " code = " + code + " reason = " + cause + " errorCount = " + errCount);
		}

		DialogPackInstallError dialog = new DialogPackInstallError();
		StringBuilder sbMessage = new StringBuilder();
		String title;

		// Only code 400 gets the plain error title; 380 and every other code use the install-error
		// title with the pack name.
		if (code == 400) {
			title = context.getString(R.string.title_error);
		} else if(code == 380) {
			title = String.format(context.getString(R.string.title_install_error), packName);
		} else {
			title = String.format(context.getString(R.string.title_install_error), packName);
		}

		// errCount 1 adds the retry hint, counts above 1 add the count line, and 0 or less adds
		// neither.
		if (errCount == 1) {
			sbMessage.append("\n").append(context.getString(R.string.message_server_error_retry));
		} else if (errCount > 1) {
			// エラー発生回数表示
			sbMessage.append("\n").append(String.format(context.getString(R.string.message_server_error_count), errCount));
		}

		// エラーコード表示
		sbMessage.append(String.format(context.getString(R.string.display_error_code), String.valueOf(code)));

		// 原因表示
		if (cause != null && cause.length() > 0) {
			// A null or empty cause adds nothing; otherwise it follows the code text with no
			// separator.
			sbMessage.append(cause);
		}

		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("message", sbMessage.toString());
		dialog.setArguments(args);

		return dialog;
	}

	/**
	 * For callers that already have the final text; it stores it unchanged.
	 */
	public static DialogPackInstallError newInstance(String title, String message) {
		DialogPackInstallError dialog = new DialogPackInstallError();

		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("message", message);
		dialog.setArguments(args);

		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// Both keys are set by each factory; a fragment made another way has no arguments and
		// fails here.
		String title = getArguments().getString("title");
		String message = getArguments().getString("message");

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				getActivity().finish();
			}
		});

		AlertDialog dialog = builder.create();
		dialog.setTitle(title);
		dialog.setMessage(message);

		// The back key can close it, which reaches onDismiss and finishes the activity; outside
		// touches cannot.
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	@Override
	public void onDestroyView() {
		if (getDialog() != null && getRetainInstance()) {
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Finishes the host whatever closed the dialog, so Cancel calls finish twice.
		getActivity().finish();
		super.onDismiss(dialog);
	}

	@Override
	public void onStart() {
		super.onStart();

		// set the custom fonts
		log.debug("onStart(): getting decor view");
		// In onStart the dialog exists and its window has a decor view, so the fonts reach the
		// title, message and button views built from the arguments.
		View decorView = getDialog().getWindow().getDecorView();
		CustomTextView.applyFonts(decorView);
	}
}
