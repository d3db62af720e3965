/*
 * Shows the install-completed dialog for a service pack and, once it closes, moves the user on to
 * a home app. A delayed runnable acts as an automatic OK press after a configured wait, and the OK
 * button cancels that pending post and runs it at once. On dismissal the dialog sends what 104
 * through the inherited messenger, then either starts the enterprise pack's home app or passes the
 * pack to InstallerUtil.handleBHSInstall. onPause compares orientations to tell a rotation from
 * leaving, and only when leaving does it restart MtsPackInstallerService with a button extra.
 */
package jp.norvemex.mobileid.installer.widget;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;

import jp.norvemex.mobileid.installer.R;
import jp.norvemex.mobileid.installer.WInstallerApp;
import jp.norvemex.mobileid.installer.interfaces.DataServerFactory;
import jp.norvemex.mobileid.installer.mts.MtsPackInstallerService;
import jp.norvemex.mobileid.installer.util.ConfigItems;
import jp.norvemex.mobileid.installer.util.HomeAppHelper;
import jp.norvemex.mobileid.installer.util.InstallerUtil;
import jp.norvemex.mobileid.installer.util.Preferences;
import jp.norvemex.mobileid.installer.util.Util;
import jp.norvemex.mobileid.logging.Logger;

public class DialogFinished extends DialogBase {

	Logger log = Logger.forClass(DialogFinished.class);
	
	/**
	 * Auto-click delay in milliseconds; it is static, so every instance shares it, and a negative
	 * value turns the automatic OK off.
	 */
	private static long mAutoClickWaitMs = 0;

	private int prevOritentation = 0;

	final Handler mHandler = new Handler();

	private void init() {
		// The config value is read in seconds and widened to long by 1000L, so 5 becomes 5000 ms;
		// a negative setting stays negative and skips the post in onCreateDialog.
		mAutoClickWaitMs = ConfigItems
				.getValueAsInt("autoClickPackInstalledDialogWait") * 1000L;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
		init();

		// Only the first value is recorded; after that the stored orientation stays put for
		// onPause to compare against.
		if (0 == prevOritentation) {
			prevOritentation = getResources().getConfiguration().orientation;
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		super.onCreateDialog(savedInstanceState);

		Log.d("FINISH DIALOG", "Do we have mPackIcon " + mPackIcon);
		log.debug("onCreateDialog() Do we have mPackIcon " + mPackIcon);
		mDialog.setTitle(R.string.DIALOG_INSTALL_COMPLETED_HEADER);
		mCenterText.setText(getString(R.string.DIALOG_INSTALL_COMPLETED_BODY));

		mDialog.setButton(DialogInterface.BUTTON_POSITIVE,
				getString(android.R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancelling first stops the delayed post from running the same work again
						// after the button press.
						mHandler.removeCallbacks(mRunnable);
						mRunnable.run();
					}
				});

		Log.d("DIALOG FINISH", "is icon bitmap available "
				+ mServicePack.getIconBitmap());
		log.debug("onCreateDialog is icon bitmap available "
				+ mServicePack.getIconBitmap());
		DataServerFactory.getInstance(getActivity()).loadImgToView(mPackIcon,
				mServicePack.getIconUrl(), R.drawable.pack_default_icon);

		mProgress.setVisibility(View.GONE);

		// Clears any post left by an earlier dialog of this retained fragment before scheduling a
		// new one, so only one auto click is ever pending.
		mHandler.removeCallbacks(mRunnable);
		if (mAutoClickWaitMs >= 0)
			mHandler.postDelayed(mRunnable, mAutoClickWaitMs);

		mTopText.setText(mServicePack.getTitle());

		return mDialog;
	}

	@Override
	public void onDestroyView() {
		/* keep the retained dialog from being dismissed when its view is destroyed */
		if (getDialog() != null && getRetainInstance())
			getDialog().setDismissMessage(null);
		super.onDestroyView();

	}

	@Override
	public void onDetach() {
		log.debug("onDetach()");
		super.onDetach();

	}

	/**
	 * With the UI locked and a pack that does not lock it, the enterprise pack's home app starts
	 * only if one is found. In any other case the pack's own home app starts, falling back to the
	 * launcher strategy's component. The host activity is then finished unless it is already
	 * finishing.
	 */
	final Runnable mRunnable = new Runnable() {
		@Override
		public void run() {

			if (Preferences.isUILocked() && !mServicePack.getLockAppUi()) {
				final HomeAppHelper helper = HomeAppHelper.instance();
				ComponentName cn = helper.retrievePackHomeAppInfo(Preferences
						.getEnterprisePackId());

				if (cn != null) {
					log.debug("run(): LockUI Starting component = "
							+ cn.toString());
					Util.startHomeApp(cn);
				}
			}

			else {
				final HomeAppHelper helper = HomeAppHelper.instance();
				ComponentName cn = helper.retrievePackHomeAppInfo(mServicePack
						.getId());

				if (null == cn)
					cn = WInstallerApp.getLauncherStrategy().getComponentName();
				if (log.isDebugEnabled()) {
					if (cn != null)
						log.debug("run(): Starting component = " + cn.toString());
					else
						log.debug("run():  Starting home app. cn == null.");
				}
				Util.startHomeApp(cn);
			}
			if (null != getActivity() && !getActivity().isFinishing())
				getActivity().finish();
		}
	};

	@Override
	public void onDismiss(DialogInterface arg0) {
		super.onDismiss(arg0);
		// Stops a pending auto click so the runnable cannot fire after the dialog is gone.
		mHandler.removeCallbacks(mRunnable);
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
			e.printStackTrace();
		}

		// Same locked-UI test as the runnable; in the other case the pack goes to handleBHSInstall
		// instead of starting a home app here.
		if (Preferences.isUILocked() && !mServicePack.getLockAppUi()) {
			final HomeAppHelper helper = HomeAppHelper.instance();
			ComponentName cn = helper.retrievePackHomeAppInfo(Preferences
					.getEnterprisePackId());

			if (null != cn) {
				log.debug("onDismiss() LockUI Starting component = "
						+ cn.toString());
				Util.startHomeApp(cn);
			}

		} else
			InstallerUtil.handleBHSInstall(mServicePack);

	}

	@Override
	public void onPause() {
		int currentOritentation = getResources().getConfiguration().orientation;
		
		log.debug("onPause() currentOrientation = " + currentOritentation
				+ " prevOritentation " + prevOritentation);

		// Equal orientations mean the pause is not a rotation, so the user is leaving and the
		// pack's home handling runs here as well.
		if (currentOritentation == prevOritentation) {
			if (Preferences.isUILocked() && !mServicePack.getLockAppUi()) {
				final HomeAppHelper helper = HomeAppHelper.instance();
				ComponentName cn = helper.retrievePackHomeAppInfo(Preferences
						.getEnterprisePackId());

				if (null != cn) {
					log.debug("onPause() LockUI Starting component = "
							+ cn.toString());
					Util.startHomeApp(cn);
				}
			} else
				InstallerUtil.handleBHSInstall(mServicePack);
		}

		// On rotation only the stored orientation changes, so the next pause compares against the
		// new one.
		if (currentOritentation != prevOritentation) {
			// if changes orientation
			log.debug("isRotation true at onPause()");
			prevOritentation = currentOritentation;
		} 
		else {
			// Clears the service's running state before sending it the button extra; this only
			// happens when the pause is not a rotation.
			MtsPackInstallerService.setInstallationRun(false);
			MtsPackInstallerService.setRunningIntent(null);

			log.debug("isRotation false at onPause(), sending button intent");
			Intent serviceStarter = new Intent(getActivity(),
					MtsPackInstallerService.class);
			serviceStarter.putExtra("BUTTON_INTENT", "Yes");

			log.dumpIntent("CallStartService", serviceStarter);
			getActivity().startService(serviceStarter);
		}
		super.onPause();
	}
}
