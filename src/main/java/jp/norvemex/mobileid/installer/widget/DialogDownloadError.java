/*
 * Shows a non-cancelable download error alert whose message is a fixed text followed by an
 * optional formatted error code. The caller sets the code with setErrorCode before the dialog is
 * built. The cancel button finishes the activity, and any dismissal sends message 104 with an
 * empty bundle to the callback Messenger when one was given.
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

import jp.norvemex.mobileid.installer.R;
import jp.norvemex.mobileid.installer.util.Util;
import jp.norvemex.mobileid.logging.Logger;

/**
 * DialogDownloadError
 *
 * @description DialogFragment 를 통한 다운로드 오류 표시
 */
public class DialogDownloadError extends DialogFragment {

	private static Logger log = Logger.forClass( DialogDownloadError.class );
	/**
	 * Stays empty until setErrorCode receives a non-negative code, so in that case the message
	 * shows no code part.
	 */
	String errorCode="";

	Messenger callBackMessenger =null;

	public DialogDownloadError() {

				}

	/**
	 * The messenger is held only in this field; retaining the instance keeps it, while the
	 * no-argument constructor leaves it null.
	 */
	public DialogDownloadError(Messenger callBackMessenger) {
		this.callBackMessenger = callBackMessenger;
				}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		log.debug("onCreate()");
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
			}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		log.info("errorcode :" + errorCode);
		String text = String.format(getResources().getString(R.string.alert_download_message));
		// For example, an earlier setErrorCode(5) makes this append the alert_download_code text
		// formatted with "5".
		text += errorCode;

		builder.setTitle(R.string.alert_download_title)
				.setMessage(text)
		.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				getActivity().finish();
	}
		});

		builder.setIcon(R.drawable.spisc);
		builder.setCancelable(false);

		AlertDialog dialog = builder.create();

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
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		Message m = Message.obtain();
		Bundle bundle = new Bundle();
		m.setData(bundle);
		m.what = 104;

		try{
			// Without a messenger the dismissal is simply not reported.
			if (callBackMessenger!=null) {
				log.dumpBundle("Messenger#send instance["+callBackMessenger.toString() +"],what=["+m.what+"]",m
			.getData());
				callBackMessenger.send(m);
		}

		}catch(RemoteException e){
			e.printStackTrace();
		}
	}

	/**
	 * setErrorCode
	 *
	 * @description 에러 코드 문자열 생성 (음수는 무시)
	 * @param errorCode 에러 코드
	 */
	public void setErrorCode(int errorCode) {
		// A negative code leaves the previous value unchanged.
		if(errorCode >= 0){
			this.errorCode = String.format(Util.getApplication().getResources().getString(R.string
					.alert_download_code), (String.valueOf(errorCode)));
		}
	}

}
