/*
 * Runs one connect-verify attempt when started, and is the target of the retry alarm that
 * ConnectVerifyCallbackHelper schedules. In app standby it only records that the retry should wait
 * for a power connection. Otherwise it clears the stored retry state and sends the request on a
 * new thread, with the shared helper as callback, so the result arrives in its onComplete.
 */
package jp.norvemex.mobileid.installer.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import jp.norvemex.mobileid.http.tasks.mts.MTSClient;
import jp.norvemex.mobileid.installer.util.Preferences;
import jp.norvemex.mobileid.installer.util.Util;
import jp.norvemex.mobileid.logging.Logger;

public class MtsResumeDownloadEnterpriseConnectionService extends Service {

	private static Logger log = Logger.forClass(MtsResumeDownloadEnterpriseConnectionService.class);

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		log.debug("onStartCommand() intent:" + intent);
		if (intent == null) {
			stopSelf();
			return Service.START_STICKY;
		} else {
			if (Util.isAppStandby(this)) {
				Preferences.setRetryConnectVerifyByPowConnect(true);
				log.debug("onStartCommand ignore for AppStandby");
				return Service.START_NOT_STICKY;
			} else {
				// clear the pending retry state
				Preferences.setRetryConnectVerifyByPowConnect(false);
				Preferences.setNextRetryConnectVerifyTime(0);
			}
			// The MTSClient created here is used only if no helper exists yet; otherwise the
			// existing helper keeps the client it was first given.
			final ConnectVerifyCallbackHelper instance = ConnectVerifyCallbackHelper
					.getInstance(new MTSClient(this));
			Thread connect = new Thread(new Runnable() {
				public void run() {
					connect(instance);
				}
			});

			connect.start();
			return Service.START_NOT_STICKY;
		}
	}

	final void connect(
			ConnectVerifyCallbackHelper connectVerifyCallbackHelper) {
		log.debug("connect()");
		// The helper supplies both the client and the callback object, so the retry logic in
		// onComplete runs for this request.
		connectVerifyCallbackHelper
				.getMTSClient().requestConnectVerify(connectVerifyCallbackHelper);
	}

	private void disconnect() {
	}
}
