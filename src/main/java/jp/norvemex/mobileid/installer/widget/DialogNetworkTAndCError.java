/*
 * A network-error dialog that cannot be closed by the back key or an outside touch, so one of its
 * two buttons must be chosen. Cancel sends what = 104 to the client Messenger and dismisses. The
 * settings button opens Wi-Fi settings in a new task and dismisses without telling the client.
 * onDismiss sends nothing, so only the Cancel path notifies the client. The retained instance
 * keeps the messenger across activity recreation.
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
import jp.norvemex.mobileid.logging.Logger;

public class DialogNetworkTAndCError extends DialogFragment {
	static Logger log = Logger.forClass(DialogNetworkTAndCError.class);

	Messenger mClientMessenger;
	
	/**
	 * Used on framework re-creation; the messenger is then null and Cancel only dismisses.
	 */
	public DialogNetworkTAndCError() {
	}

	public DialogNetworkTAndCError(Messenger mClientMessenger) {
		this.mClientMessenger = mClientMessenger;
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        log.debug("onCreate()");
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        // Set in onCreate, before the dialog exists, so the fragment applies it to the dialog it
        // builds.
        setCancelable(false);
    }

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		log.info("on create dialog - saved instance: " + savedInstanceState);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.retrieving_packs_network_error_title);
		builder.setMessage(R.string.retrieving_packs_network_error_message);
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			    // 知らせる
			    Message msg = Message.obtain();
                // The only place the client is told: what = 104 with an empty data bundle, sent
                // before the dialog is dismissed. Without a messenger nothing is sent, and a
                // RemoteException is only printed.
                Bundle b = new Bundle();
                msg.setData(b);
                msg.what = 104;
                try {
                    if (mClientMessenger != null) {
                        log.dumpBundle("Messenger#send instance[" + mClientMessenger.toString() + "]," + "what=[" + msg.what + "]", msg.getData());
                        mClientMessenger.send(msg);
                    }
                }
                catch (RemoteException e) {
                    e.printStackTrace();
                }

			    dialog.dismiss();
			}
		});
		builder.setPositiveButton(R.string.setting_network, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// ネットワーク設定へ飛ばし
				Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
				// NEW_TASK starts the settings screen in its own task. The host activity is not
				// finished, so the user can return to this dialog's screen.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				log.dumpIntent("CallStartActivity", intent);
				getActivity().startActivity(intent);
				dialog.dismiss();
			}
		});
		
		builder.setIcon(R.drawable.ic_sb_id_logo);

        // With the fragment's own setCancelable(false), the back key cannot close it and one of
        // the buttons must be chosen.
        builder.setCancelable(false);

		Dialog dialog = builder.create();
		// Together with the non-cancelable flags this leaves the two buttons as the only way out.
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	@Override
	public void onDestroyView() {
		// Keeps a retained fragment's dialog from being dismissed when its view is torn down on a
		// configuration change.
		if (getDialog() != null && getRetainInstance())
			getDialog().setDismissMessage(null);
		super.onDestroyView();
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		// Deliberately only closes; unlike the sibling dialogs, dismissal sends no message here.
		super.onDismiss(dialog);
	}
}
