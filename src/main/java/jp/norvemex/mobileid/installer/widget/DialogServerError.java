/*
 * Builds the server error alert, inheriting its messenger, pack, error text and button listeners
 * from DialogNoNetwork. setErrorCode formats the code into errorCode, which onCreateDialog appends
 * to the error_1000 text. For a default or CORE pack the title names the carrier and the only
 * button leads to settings; otherwise the button retries the install. Back and outside touches
 * cannot close the dialog.
 */
package jp.norvemex.mobileid.installer.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Messenger;

import jp.norvemex.mobileid.installer.R;
import jp.norvemex.mobileid.installer.mts.MtsDownloadActivity;
import jp.norvemex.mobileid.installer.pack.model.ServicePack.PackType;
import jp.norvemex.mobileid.installer.pack.model.ServicePackMts;
import jp.norvemex.mobileid.installer.util.Util;
import jp.norvemex.mobileid.logging.Logger;

/**
 * Server Error dialogue
 */
public class DialogServerError extends DialogNoNetwork {

	/** Logger for this class.*/
	private static Logger log = Logger.forClass(DialogServerError.class);

	/**
	 * Default constructor.
	 */
	public DialogServerError() {

		// Both inherited fields are null here, so the dialog always takes the retry branch.
		callBackMessenger = null;
		servicePack = null;
	}

	/**
	 * Constructor.
	 * @param message Callback messenger.
	 */
	public DialogServerError(final Messenger message, final ServicePackMts pack) {

		callBackMessenger = message;
		servicePack = pack;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setMessage(getResources().getString(R.string.error_1000) + errorCode);
		log.debug("servicePack:" + servicePack);

		// A null pack also falls through to the retry button.
		if (servicePack != null && (servicePack.isDefaultPack() || servicePack.getPackType() == PackType.CORE)) {
			// The carrier name from Util.getCarrier() fills the title's format placeholder.
			String carrier = Util.getCarrier();
			builder.setTitle(String.format(getText(R.string.noservice_carrier_error_title).toString(), carrier));
			builder.setPositiveButton(R.string.to_settings, mSettings);
	    }
		else {
			builder.setPositiveButton(R.string.retry_install, mRetryListener);
		}

		builder.setCancelable(false);
	    AlertDialog lAlertDlg = builder.create();
	    lAlertDlg.setCanceledOnTouchOutside(false);
		return  lAlertDlg;

	}

	/* (Non Javadoc)
	 * @see jp.norvemex.mobileid.installer.widget.DialogNoNetwork
	 */
	@Override
	public void setErrorCode(int code, int statusCode)
	{
		// A negative code leaves errorCode as it was.
		if (code >= 0) {

			// The displayed code is the code's digits followed by the extra code that
			// MtsDownloadActivity derives from -5, the pack and the HTTP status code.
			errorCode = String.format(Util.getApplication().getResources().getString(R.string.display_error_message_2),
					String.valueOf(code) + MtsDownloadActivity.getCannotConnectToServerErrorExtraCode(-5, 
				    		this.servicePack, statusCode));

		}
	}
}
