/*
 * Shows a non-cancelable alert after a pack install fails, built from the failure count, error
 * code and reason passed to the constructor. Retry opens MtsDownloadActivity with the pack and
 * resets MtsPackInstallerService's static state, including its task queue. Cancel resets the same
 * state, then starts that service with a "BUTTON_INTENT" extra. A pause without an orientation
 * change does the same as Cancel. Both buttons and any dismissal finish the host activity, and the
 * fragment is retained across configuration changes so its constructor values survive.
 */
package jp.norvemex.mobileid.installer.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import jp.norvemex.mobileid.installer.R;
import jp.norvemex.mobileid.installer.mts.MtsDownloadActivity;
import jp.norvemex.mobileid.installer.mts.MtsPackInstallerService;
import jp.norvemex.mobileid.installer.pack.model.ServicePackMts;
import jp.norvemex.mobileid.installer.util.CustomTextView;
import jp.norvemex.mobileid.installer.util.Util;
import jp.norvemex.mobileid.logging.Logger;

public class DialogPackInstallErrorWithRetry extends DialogFragment {

	static Logger log = Logger.forClass(DialogPackInstallErrorWithRetry.class);

	/**
	 * Taken from Util.getApplication() at construction, so message strings do not depend on the
	 * fragment's current activity.
	 */
	private final Context ctx;
	private final String reason;
	private final int errorCount;
	private final int code;
	/**
	 * A value of 0 means no orientation has been recorded yet; onPause compares against it to tell
	 * a rotation from a real pause.
	 */
	private int prevOritentation = 0;
	private final String mPackName;
	final ServicePackMts servicePackMts;

	/**
	 * Needed when the framework recreates the fragment; with these values no count line is added,
	 * the code shows as "0" and Retry sends a null pack.
	 */
	public DialogPackInstallErrorWithRetry() {
		this(null, 0, null, 0, null);
	}

	public DialogPackInstallErrorWithRetry(String packName, int code, String reason, int errCount, final ServicePackMts pack) {

		mPackName = packName;
		this.code = code;
		this.reason = reason;
		errorCount = errCount;
		ctx = Util.getApplication();
		servicePackMts = pack;

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Retaining the instance keeps every field, including prevOritentation, across a rotation
		// instead of resetting it through the no-arg constructor.
		setRetainInstance(true);

		// The guard keeps the first recorded orientation if onCreate runs again.
		if (prevOritentation == 0) {
			prevOritentation = getResources().getConfiguration().orientation;
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		String title = String.format(Util.getApplication().getString(R.string.sim_switching_mts_pack_install_done_title), mPackName);
		StringBuilder message = new StringBuilder();

		// errorCount 1 adds display_error_message_3, while 2 or more adds display_error_message_4
		// with the count (for example 3). Zero or a negative count adds no line, and each added
		// line starts with a newline.
		if (errorCount == 1) {
			message.append("\n");
			message.append(ctx.getString(R.string.display_error_message_3));
		}
		else if (errorCount > 1) {
			message.append("\n");
			message.append(String.format(ctx.getString(R.string.display_error_message_4), errorCount));
		}

		// The code is always shown; code 500, for example, is inserted as the string "500".
		message.append(String.format(ctx.getString(R.string.display_error_message_2), String.valueOf(code)));

		// The reason is appended as-is, and only when it is non-empty.
		if (reason != null && reason.length() > 0) {
			message.append(reason);
		}

		return new AlertDialog.Builder(getActivity()).setTitle(title).setCancelable(false).setMessage(message.toString())
				.setPositiveButton(R.string.retry_install, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {

						// Relaunches the download flow with the pack under "sp" and
						// "extra.skip.tc" set to true.
						Intent servicePackIntent = new Intent();

						servicePackIntent.setClass(Util.getApplication(), MtsDownloadActivity.class);
						servicePackIntent.putExtra("sp", servicePackMts);
						servicePackIntent.putExtra("extra.skip.tc", true);

						log.dumpIntent("CallStartActivity", servicePackIntent);

						startActivity(servicePackIntent);

						// The installer service's static run flag and running intent are cleared
						// after the activity is started. The queue is then drained so no earlier
						// install task is left pending.
						MtsPackInstallerService.setInstallationRun(false);
						MtsPackInstallerService.setRunningIntent(null);

						while (!MtsPackInstallerService.getInstallTaskQueue().isEmpty()) {
							MtsPackInstallerService.getInstallTaskQueue().poll();
						}

						getActivity().setResult(Activity.RESULT_CANCELED);
						getActivity().finish();
					}
				}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {

						// Cancel does the same state reset as Retry but leaves the install queue
						// untouched, then hands control back to the service.
						getActivity().setResult(Activity.RESULT_CANCELED);
						MtsPackInstallerService.setInstallationRun(false);
						MtsPackInstallerService.setRunningIntent(null);
						Intent intent = new Intent(getActivity(), MtsPackInstallerService.class);
						intent.putExtra("BUTTON_INTENT", "Yes");

						log.dumpIntent("CallStartService", intent);

						getActivity().startService(intent);
						getActivity().finish();
					}
				}).create();

	}

	@Override
	public void onDestroyView() {

		// Clearing the dismiss message stops the retained dialog from being dismissed while its
		// view is torn down on rotation. Otherwise onDismiss would run and finish the activity.
		if (getDialog() != null && getRetainInstance()) {
			getDialog().setDismissMessage(null);
		}

		super.onDestroyView();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {

		// Any dismissal finishes the host activity before the superclass handles it.
		log.debug("onDismiss at retryandcancel was called");
		getActivity().finish();
		super.onDismiss(dialog);
	}

	@Override
	public void onPause() {

		int currentOrientation = getResources().getConfiguration().orientation;
		log.debug("currentOrientation = " + currentOrientation + " prevOritentation " + prevOritentation);

		// A changed orientation is treated as rotation, so only the stored value is updated. An
		// unchanged one is treated as leaving the screen and repeats the Cancel reset and service
		// start.
		if (currentOrientation != prevOritentation) {
			log.debug("isRotation true at onPause(), DialogPackInstallErrorWithRetry class");
			prevOritentation = currentOrientation;
		} else {
			log.debug("isRotation false at onPause(), DialogPackInstallErrorWithRetry class");
			MtsPackInstallerService.setInstallationRun(false);
			MtsPackInstallerService.setRunningIntent(null);

			Intent intent = new Intent(getActivity(), MtsPackInstallerService.class);
			intent.putExtra("BUTTON_INTENT", "Yes");

			log.dumpIntent("CallStartService", intent);

			getActivity().startService(intent);
		}

		super.onPause();

	}

	@Override
	public void onStart() {

		super.onStart();
		log.debug("onStart(): getting decor view");
		// Applies the custom fonts to the dialog's views each time it starts.
		CustomTextView.applyFonts(getDialog().getWindow().getDecorView());
	}
}
