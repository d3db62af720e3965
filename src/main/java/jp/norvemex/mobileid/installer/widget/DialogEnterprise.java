/*
 * Shows one of two alerts for an enterprise pack, chosen by the message type in the arguments.
 * Type 1 asks whether to update the pack and calls EnterpriseActivity.updatePack on confirm, while
 * any other value tells the user the pack cannot be uninstalled. Both values travel in the
 * arguments, so that onCreate can read them back after the system recreates the fragment through
 * the no-argument constructor.
 */
package jp.norvemex.mobileid.installer.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import jp.norvemex.mobileid.installer.EnterpriseActivity;
import jp.norvemex.mobileid.installer.R;
import jp.norvemex.mobileid.installer.util.CustomTextView;
import jp.norvemex.mobileid.logging.Logger;

/**
 * DialogEnterprise
 *
 * @description DialogFragment 를 이용한 기업 팩 업데이트 확인 및 삭제 불가 안내
 */
public class DialogEnterprise extends DialogFragment {
	private static Logger log = Logger.forClass( DialogEnterprise.class
	);

	private int megType;
	String packId;

	/** Used by the system when it restores the dialog; the values come back from the arguments. */
	public DialogEnterprise() {
	}

	public DialogEnterprise(int megType,String packId) {
		Bundle args = new Bundle();
		args.putInt("megType", megType);
		args.putString("packId", packId);
		setArguments(args);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reads both values from the arguments on every creation; a missing packId key yields
		// null, and a missing type yields 0, which selects the uninstall notice.
		megType = getArguments().getInt("megType");
		packId = getArguments().getString("packId");
		setRetainInstance(true);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Only the exact value 1 selects the update prompt.
		if (megType == 1) {

			builder.setTitle(getString(R.string.enterprise_update));
			builder.setMessage(getString(R.string
					.enterprise_update_msg));
			if (log.isDebugEnabled()) log.debug(
					"handleMessage(): handle update for " + packId);

			builder.setPositiveButton(R.string.enterprise_alert_btn_ok, new
					DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							EnterpriseActivity.updatePack(packId);
						}
					});
			builder.setNegativeButton(R.string.cancel_defaults, new
					DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

		} else {
			builder.setTitle(getString(R.string.enterpriseactivity_uninstall));
			builder.setMessage(getString(R.string
					.enterpriseactivity_uninstall_cannot_msg));

			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

		}

		AlertDialog dialog = builder.create();
		// The back key can close the dialog, but a touch outside it does not.
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);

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
	public void onStart() {
		super.onStart();

		log.debug("onStart(): getting decor view");
		// Fonts are applied after super.onStart, once the dialog window exists.
		CustomTextView.applyFonts(getDialog().getWindow().getDecorView());
	}
}
