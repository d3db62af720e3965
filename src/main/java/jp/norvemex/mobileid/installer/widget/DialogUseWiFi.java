/*
 * Asks the user to switch to Wi-Fi, showing the configured maximum pack size for mobile networks
 * in both the title and the message. Cancel just finishes the host activity. The positive button
 * opens the system Wi-Fi settings and then finishes it. Any dismissal sends a message with what
 * 104 and an empty bundle to the callback messenger if one is set. The fragment is retained across
 * configuration changes, and only its buttons can close the dialog.
 */
package jp.norvemex.mobileid.installer.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;

import jp.norvemex.mobileid.installer.R;
import jp.norvemex.mobileid.installer.pack.model.ServicePack;
import jp.norvemex.mobileid.installer.util.ConfigItems;
import jp.norvemex.mobileid.logging.Logger;

/**
 * The dialog class asks the user to use Wi-Fi for large packs, and guides to Wi-Fi settings.
 */
public class DialogUseWiFi extends DialogFragment {

	/** Logger. */
	static Logger log = Logger.forClass(DialogUseWiFi.class);

	/** Callback messenger notified on dismiss. */
	Messenger callBackMessenger;

	/** Service pack. */
	ServicePack servicePack;

	/** Default constructor. */
	public DialogUseWiFi() {

		// With no messenger, a dismissal reports nothing.
		callBackMessenger = null;
		servicePack = null;
	}

	/**
	 * Constructor
	 * @param message Callback messenger notified on dismiss.
	 */
	public DialogUseWiFi(Messenger message, ServicePack pack) {

		callBackMessenger = message;
		servicePack = pack;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		log.debug("onCreate()");
		super.onCreate(savedInstanceState);
		// Keeps the messenger and pack across a rotation instead of losing them to the no-arg
		// constructor.
		setRetainInstance(true);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

	    // Substitute in the max size for a pack to be over a mobile network.
	    String maxOverMobileSize = ConfigItems.getValue("maxMobileNetworkPackSize");
	    // The same "maxMobileNetworkPackSize" config value is substituted into both strings, so
	    // they always agree.
	    String bodyTitle = getString(R.string.use_wifi_title, maxOverMobileSize);
	    String bodyMessage = getString(R.string.use_wifi_message, maxOverMobileSize);	
	    builder.setTitle(bodyTitle);
	    builder.setMessage(bodyMessage);

		builder.setNegativeButton(android.R.string.cancel,new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int id) {

    				// Cancel, abort flow.
					getActivity().finish();
				}
			})
			.setPositiveButton(R.string.button_wifi_settings, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					// Start Wi-Fi settings.
					Intent wirelessIntent = new Intent(new Intent(Settings.ACTION_WIFI_SETTINGS));
					log.dumpIntent("CallStartActivity", wirelessIntent);
					// Settings is launched before the activity finishes, so it opens in place of
					// this flow.
					startActivity(wirelessIntent);
					getActivity().finish();
				}
			});
		  
		builder.setIcon(R.drawable.ic_notification);

		// servicePack is only logged; it does not change the dialog.
		log.debug("servicePack:" + servicePack);

		// Neither Back nor an outside touch closes the dialog, so one of the two buttons is always
		// the exit.
		builder.setCancelable(false);
	    AlertDialog lAlertDlg = builder.create();
	    lAlertDlg.setCanceledOnTouchOutside(false);
		return  lAlertDlg;
	}

	/* (Non Javadoc)
	 * @see android.app.DialogFragment#onDestroyView()
	 */
	@Override
	public void onDestroyView() {

		// Stops the retained dialog from being dismissed, and the callback sent, when its view is
		// destroyed on rotation.
		if (getDialog() != null && getRetainInstance()) {
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}

	/* (Non Javadoc)
	 * @see android.app.DialogFragment#onDismiss(android.content.DialogInterface)
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {

		// Unlike the other dialogs in this package, dismissal does not finish the activity here;
		// only the buttons do.
		super.onDismiss(dialog);
		Message msg = Message.obtain();
		Bundle bundle = new Bundle();
		msg.setData(bundle);
		msg.what = 104;

		try {
			if (callBackMessenger != null) {
				log.dumpBundle("Messenger#send instance[" + callBackMessenger.toString() + "],what=[" + msg.what +
						"]", msg.getData());
				callBackMessenger.send(msg);
			}
		} catch (RemoteException e) {
			// A failed send is only printed; the user's choice has already been acted on.
			e.printStackTrace();
		}
	}
}
