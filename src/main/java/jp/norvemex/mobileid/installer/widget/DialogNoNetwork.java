/*
 * A no-network dialog whose button depends on the service pack. A default pack or a CORE pack gets
 * a carrier-named title and a change-network button; that button opens system settings and
 * finishes the host activity. Any other pack, or none, gets only a retry button, which sends what
 * = 5 with the pack under "sp" to the callback Messenger. Each dismissal sends what = 104 unless
 * retry was chosen; the isNeedToSendDismiss flag tracks that. setErrorCode must follow the
 * pack-taking constructor and precede dialog creation, because it reads the pack and
 * onCreateDialog reads the code.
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
import jp.norvemex.mobileid.installer.mts.MtsDownloadActivity;
import jp.norvemex.mobileid.installer.pack.model.ServicePack;
import jp.norvemex.mobileid.installer.pack.model.ServicePackMts;
import jp.norvemex.mobileid.installer.util.Util;
import jp.norvemex.mobileid.logging.Logger;

public class DialogNoNetwork extends DialogFragment {

	static Logger log = Logger.forClass(DialogNoNetwork.class);

    String errorCode = "";
    Messenger callBackMessenger = null;
    ServicePackMts servicePack = null;
    /**
     * Cleared by retry and never set back, so on this retained instance a later dismissal sends no
     * what = 104.
     */
    boolean isNeedToSendDismiss = true;

    /**
     * Used on framework re-creation. With messenger and pack both null, only the retry button
     * appears, and it notifies nobody.
     */
    public DialogNoNetwork(){
    }

    public DialogNoNetwork(Messenger m, ServicePackMts sp){
        this.callBackMessenger = m;
        this.servicePack = sp;
    }

    DialogInterface.OnClickListener mSettings =

    	new DialogInterface.OnClickListener(){
    	    @Override
    	    public void onClick(DialogInterface dialog, int which){
    	        Intent intentSettings = new Intent(new Intent(Settings.ACTION_SETTINGS));
    	        log.dumpIntent("CallStartActivity", intentSettings);
    	        startActivity(intentSettings);
    	        // The host activity finishes after starting settings; the button click then
    	        // dismisses the dialog and sends what = 104 too.
    	        getActivity().finish();
    	    }
    	};

    DialogInterface.OnClickListener mRetryListener =

    	new DialogInterface.OnClickListener(){
    	    @Override
    	    public void onClick(DialogInterface dialog, int which){

				// Cleared first because the click also dismisses the dialog. onDismiss then skips
				// the what = 104 message, so the callback hears only the retry request.
				isNeedToSendDismiss = false;

    	        Message msg = Message.obtain();
    			Bundle b = new Bundle();
    	        // The pack goes along with the request so the receiver knows which pack to retry;
    	        // it is null when none was given.
    	        b.putSerializable("sp", DialogNoNetwork.this.servicePack);
    	        msg.setData(b);
    	        msg.what = 5;
    	        try{
    	        	if (callBackMessenger != null) {
    	        		log.dumpBundle("Messenger#send instance[" + callBackMessenger.toString() + "]," + "what=[" + msg.what + "]", msg.getData());
    	        		callBackMessenger.send(msg);
    	        	}
    	        }
    			catch (RemoteException e) {
    				e.printStackTrace();
    			}


    	    }
    	};


	@Override
    public void onCreate(Bundle savedInstanceState) {
        log.debug("onCreate()");
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Unlike the other dialogs, the code is joined with no separating space.
		String msg = getResources().getString(R.string.message_nonetwork)+errorCode;
		builder.setMessage(msg);
        log.debug("servicePack:"+servicePack);
		// A default pack is checked first. A CORE pack gets the same title and button. A null pack
		// falls to the retry branch, which sets no title.
		if(servicePack != null && servicePack.isDefaultPack()){

			String title = String.format(getText(R.string.title_nonetwork_default_pack).toString(), Util.getCarrier() );
			builder.setTitle( title )
			.setPositiveButton(R.string.title_btn_change_network,mSettings);
        }
        else if(servicePack != null && servicePack.getPackType()==ServicePack.PackType.CORE){
			String title = String.format(getText(R.string.title_nonetwork_default_pack).toString(),Util.getCarrier());
			builder.setTitle( title )
			.setPositiveButton(R.string.title_btn_change_network , mSettings );
        }else{
			builder.setPositiveButton(R.string.title_btn_retry, mRetryListener);
		}

		// The builder flag and the outside-touch setting below leave the buttons and dismissal as
		// the ways out.
		builder.setCancelable(false);

		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	@Override
	public void onDestroyView() {
		// Stops the retained dialog from closing when its view is torn down on rotation.
		if (getDialog() != null && getRetainInstance())
			getDialog().setDismissMessage(null);
		super.onDestroyView();
	}


	@Override
	public void onDismiss(DialogInterface dialog)
	{
		super.onDismiss(dialog);
		// True unless retry was pressed, so settings or any other dismissal sends what = 104 with
		// an empty bundle.
		if (this.isNeedToSendDismiss) {
			Message msg = Message.obtain();
			Bundle b = new Bundle();
			msg.setData(b);
			msg.what = 104;
			try {
				if (callBackMessenger != null) {
					log.dumpBundle("Messenger#send instance[" + callBackMessenger.toString() + "]," + "what=[" + msg.what + "]", msg.getData());
					callBackMessenger.send(msg);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * For error 3, display_error_code is formatted with "3" followed by the extra text that
	 * MtsDownloadActivity derives from code and this pack. Negative errors change nothing.
	 */
	public void setErrorCode(int error, int code){
		if(error >= 0){
			String ecode = Util.getApplication().getResources().getString( R.string.display_error_code );
			this.errorCode = String.format(ecode, String.valueOf(error)
					+ MtsDownloadActivity.getCannotConnectToServerErrorExtraCode(code, this.servicePack, 0));
        }
	}
}
