/*
 * Shows a non-cancelable progress dialog while a service pack installs, driven by app-local
 * broadcasts. The receiver is registered in onAttach and removed in onDetach. It turns status and
 * percent extras into text and progress-bar updates, or finishes the host activity on a dismiss
 * action. The update methods write to views that onCreateDialog looks up. A cancel button, shown
 * only for non-default packs, broadcasts an abort and reports what -102 to the caller's messenger;
 * dismissal reports what 104.
 */
package jp.norvemex.mobileid.installer.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.norvemex.mobileid.installer.R;
import jp.norvemex.mobileid.installer.pack.model.ServicePack;
import jp.norvemex.mobileid.installer.pack.model.ServicePackMts;
import jp.norvemex.mobileid.installer.util.CustomTextView;
import jp.norvemex.mobileid.logging.Logger;

public class DialogInstalling extends DialogFragment {
	static Logger log = Logger.forClass(DialogInstalling.class);

    private final String TAG_DIALOG = "dialog";
	Messenger callBackMessenger;
	protected ServicePack mServicePack;

	protected AlertDialog mDialog;

	protected RelativeLayout mProgress;

	protected ProgressBar mProgressBar;
	protected ImageView mPackIcon;
	protected TextView mTopText;
	protected TextView mProgressText;
	protected TextView mCenterText;

	Bitmap mDefaultIcon;
	RelativeLayout mTopLayout;

	TextView mTopSubtext;

	/**
	 * Only three actions are acted on; any other action that passes the filter is just logged.
	 */
	BroadcastReceiver mInstallReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			log.debug("onReceive() action:" + action);
			if ("jp.norvemex.mobileid.installer.ACTION_CONFIGURING_HOMESCREEN".equals(action)) {
				updateStatus(getString(R.string.DIALOG_CONFIGURING_HOMESCREEN));
			} else if ("jp.norvemex.mobileid.installer.ACTION_UPDATE_STATUS".equals(action)) {
				final String status = intent
						.getStringExtra("jp.norvemex.mobileid.installer.EXTRA_STATUS");
				// -1 marks a missing percent, so only the text changes and the bar stays as it is;
				// 42 makes the bar determinate at 42 of 100 and shows "42%".
				final int percent = intent.getIntExtra(
						"jp.norvemex.mobileid.installer.EXTRA_STATUS_PERCENT", -1);

				CharSequence text = status;
				if (percent >= 0) {
					updateStatus(text, percent);
				} else {
					updateStatus(text);
				}
			} else if ("jp.norvemex.mobileid.installer.ACTION_DISMISS_DIALOG".equals(action)) {
				// getActivity() returns null once the fragment is detached, hence the check.
				if (getActivity() != null) {
					/* close the hosting activity */
					getActivity().finish();
				}
			}
		}
	};

	/**
	 * Lists every action the receiver can get; onAttach registers with this filter.
	 */
	public static IntentFilter buildBroadcastFilter(Context ctx) {
		final IntentFilter filter = new IntentFilter();
		filter.addAction("jp.norvemex.mobileid.installer.ACTION_UPDATE_STATUS");
		filter.addAction("jp.norvemex.mobileid.installer.ACTION_CONFIGURING_HOMESCREEN");
		filter.addAction("jp.norvemex.mobileid.installer.ACTION_DISMISS_DIALOG");
		filter.addAction("jp.norvemex.mobileid.installer.ACTION_OFFER_DEFAULTS");
		filter.addAction("jp.norvemex.mobileid.installer.ACTION_FINISH_PREPARING");

		return filter;
	}

	/**
	 * Starts with an empty ServicePack so that onCreateDialog never reads a null pack from this
	 * constructor.
	 */
	public DialogInstalling() {
		callBackMessenger = null;
		mServicePack = new ServicePack();
	}

	/**
	 * Messenger-less variant; a null pack is replaced by an empty ServicePack.
	 */
	public DialogInstalling(ServicePack pack, String defaultBackBoot) {

		callBackMessenger = null;
		mServicePack = pack;
		if (null == mServicePack)
			mServicePack = new ServicePack();
	}

	public DialogInstalling(ServicePack pack, String defaultBackBoot,
			Messenger messenger) {

		mServicePack = pack;
		callBackMessenger = messenger;
	}

	/**
	 * Shows the indeterminate progress state with the given title; the status
	 * is updated while installing.
	 * @param title
	 */
	private void startInstallFromFile(String title) {
		mProgress.setVisibility(View.VISIBLE);
		mProgressBar.setIndeterminate(true);
		mTopText.setText(title);
		mCenterText.setText(getString(R.string.STATUS_PREPARING));
	}

	final void updateStatus(CharSequence text) {
		mCenterText.setText(text);
	}

	/**
	 * Switches the bar to determinate on a fixed 0 to 100 scale, so percent is expected in that
	 * range.
	 */
	final void updateStatus(CharSequence text, int percent) {
		mProgressBar.setIndeterminate(false);
		mProgressBar.setMax(100);
		mProgressBar.setProgress(percent);
		mProgressBar.invalidate();
		mProgressText.setText(percent + "%");
		mProgressText.setTextColor(Color.WHITE);

		mCenterText.setText(text);
	}

	private final DialogInterface.OnClickListener mCancel = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The abort is broadcast first and the caller is then told with what -102. The host
			// activity is finished last, whether or not the messenger send succeeded.
			final Intent abort = new Intent(
					"jp.norvemex.mobileid.installer.ACTION_ABORT_INSTALL");
			log.dumpIntent("CallSendBroadcast", abort);
			getActivity().sendBroadcast(abort);
			
			Message msg = Message.obtain();
			Bundle data = new Bundle();
			msg.setData(data);
			msg.what = -102;
			try {
				if(callBackMessenger != null) {
					log.dumpBundle("Messenger#send instance["+ callBackMessenger.toString()+ "],what=[" + msg.what + "]", msg.getData());
					callBackMessenger.send(msg);
				}
			} catch (RemoteException e) {
				log.errorWithThrowable("onClick()", e);
			}

			getActivity().finish();
		}
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		log.debug("onActivityCreated()");
		super.onActivityCreated(savedInstanceState);

	}

	@Override
	public void onAttach(Activity activity) {
		log.debug("onAttach()");
		// RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out; the registration is tied to
		// the activity passed here and undone in onDetach.
		activity.registerReceiver(mInstallReceiver,
				buildBroadcastFilter(activity), Context.RECEIVER_NOT_EXPORTED);
		super.onAttach(activity);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		log.debug("onCreateDialog() ");
		super.onCreateDialog(savedInstanceState);

		Window window = getActivity().getWindow();
		// These flags go on the host activity's window, letting the installing screen appear over
		// the lock screen and turn the screen on.
		window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);

		final AlertDialog.Builder builder = new AlertDialog.Builder(
				getActivity());

		// inflate
		View customView = View.inflate(getActivity(),
				R.layout.dialog_progress_startup, null);

		mPackIcon = (ImageView) customView.findViewById(R.id.img_pack_icon);

		mDefaultIcon = BitmapFactory.decodeResource(getResources(),
				R.drawable.pack_default_icon);

		mTopLayout = (RelativeLayout) customView
				.findViewById(R.id.toplayout_dialog_progress_startup);
		mTopText = (TextView) customView
				.findViewById(R.id.txt_header);

		mTopSubtext = (TextView) customView
				.findViewById(R.id.txt_subtext);
		mCenterText = (TextView) customView
				.findViewById(R.id.txt_status);
		mProgress = (RelativeLayout) customView
				.findViewById(R.id.layout_progress);
		mProgressBar = (ProgressBar) customView
				.findViewById(R.id.progress_footer_download);
		// Starts indeterminate until an update carrying a percent arrives.
		mProgressBar.setIndeterminate(true);
		mProgressText = (TextView) customView
				.findViewById(R.id.txt_footer_percent);

		// The back key and outside taps cannot close the dialog; the cancel button and the dismiss
		// broadcast are left as the ways out.
		builder.setCancelable(false);
		builder.setView(customView);
		mDialog = builder.create();
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.setCancelable(false); // prevent using HW back button

		// Default packs get no cancel button, so their install cannot be aborted from this dialog.
		if (!mServicePack.isDefaultPack()) {
			mDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
					getString(R.string.BTN_CANCEL), mCancel);
		}
		mDialog.setTitle(R.string.DIALOG_INSTALLING_HEADER);

		startInstallFromFile(mServicePack.getTitle());

		setUrlDrawable(mPackIcon, mServicePack);

		return mDialog;
	}

	@Override
	public void onDestroy() {
		log.debug("onDestroy()");
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		log.debug("onDestroyView()");
		/* keep the retained dialog from being dismissed when its view is destroyed */
		if (getDialog() != null && getRetainInstance())
			getDialog().setDismissMessage(null);
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		log.debug("onDetach()");

		try {
			// Unregisters from the same activity that registered in onAttach; the exception,
			// raised when the receiver is not registered, is logged rather than thrown.
			getActivity().unregisterReceiver(mInstallReceiver);
		} catch (IllegalArgumentException e) {
			log.errorWithThrowable("IllegalArgumentException", e);
		}

		super.onDetach();

	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		log.debug("onDismiss()");
		super.onDismiss(dialog);

		Message msg = Message.obtain();
		Bundle data = new Bundle();
		msg.setData(data);
		msg.what = 104;
		try {
			if(callBackMessenger != null) {
				log.dumpBundle("Messenger#send instance["+ callBackMessenger.toString()+ "],what=[" + msg.what + "]", msg.getData());
				callBackMessenger.send(msg);
			}
		} catch (RemoteException e) {
			log.errorWithThrowable("onDismiss()", e);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d("DIALOG", "getting decor view");
		// Runs after onCreateDialog has set mDialog, so the custom fonts reach every view in the
		// dialog window, including the buttons.
		CustomTextView.applyFonts(mDialog.getWindow().getDecorView());
		
	}

	@Override
	public void onStop() {
		log.debug("onStop()");
		super.onStop();
	}

	/**
	 * Only ServicePackMts loads an icon, from its local file path; for other packs the image view
	 * keeps whatever the layout gives it.
	 */
	protected final void setUrlDrawable(ImageView packImg, ServicePack servicePack) {
		if (servicePack instanceof ServicePackMts){
			packImg.setImageDrawable(Drawable.createFromPath(((ServicePackMts) servicePack).getIconPath()));
			Log.d("INSTALLING DIALOG", "where icon " + ((ServicePackMts) servicePack).getIconPath());
			log.debug("setUrlDrawable() iconPath:" + ((ServicePackMts) servicePack).getIconPath());
		}
		else if (servicePack instanceof ServicePack){

		}
	}
}
