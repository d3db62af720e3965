/*
 * Handles the result of a connect-verify request made through an MTSClient. On failure it
 * schedules a wakeup alarm that starts MtsResumeDownloadEnterpriseConnectionService after a
 * configured number of minutes, and counts those retries in a single shared instance. On success
 * it hands each pack still marked as downloading to the data server so the download can resume.
 * The retry counter is held only in memory in that one instance.
 */
package jp.norvemex.mobileid.installer.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import jp.norvemex.mobileid.http.support.ErrorDetail;
import jp.norvemex.mobileid.http.tasks.mts.MTSClient;
import jp.norvemex.mobileid.http.tasks.mts.callback.RequestCallbacks;
import jp.norvemex.mobileid.installer.interfaces.DataServerFactory;
import jp.norvemex.mobileid.installer.interfaces.DataServerInterface;
import jp.norvemex.mobileid.installer.pack.model.ServicePackMts;
import jp.norvemex.mobileid.installer.util.ConfigItems;
import jp.norvemex.mobileid.installer.util.DownloadCPHelper;
import jp.norvemex.mobileid.installer.util.Preferences;
import jp.norvemex.mobileid.installer.util.Util;
import jp.norvemex.mobileid.logging.Logger;

public class ConnectVerifyCallbackHelper implements RequestCallbacks {
	private static Logger log = Logger
			.forClass(ConnectVerifyCallbackHelper.class);
	private static ConnectVerifyCallbackHelper connectVerifyCallbackHelper = null;
	public MTSClient mTSClient;
	/**
	 * Number of retry alarms scheduled since the last reset; compared against the configured retry
	 * count on every failed onComplete.
	 */
	private int enterpriceNetworkConnectionRetryCount = 0;

	private ConnectVerifyCallbackHelper() {
	}

	/**
	 * Lazily creates the one shared helper and stores the MTSClient it was first given; later
	 * calls return that same object and ignore their argument.
	 */
	public static ConnectVerifyCallbackHelper getInstance(MTSClient mTSClient) {
		if (connectVerifyCallbackHelper == null) {
			connectVerifyCallbackHelper = new ConnectVerifyCallbackHelper();
			connectVerifyCallbackHelper.mTSClient = mTSClient;
		}
		return connectVerifyCallbackHelper;
	}

	private void disconnect() {
	}

	public MTSClient getMTSClient() {
		return mTSClient;
	}

	@Override
	public void onComplete(String requestTag, int resultType,
			ErrorDetail errorDetail) {
		if (errorDetail != null) {
			log.debug("onComplete() has error");
			int eNetworkRetryCount = ConfigItems
					.getValueAsInt("enterpriseConnectionRetryCount");
			// Example: with enterpriseConnectionRetryCount 3, alarms are scheduled while the
			// counter is 0 and 1, so two retries follow failures; the third failure resets the
			// counter to 0 and schedules nothing.
			if (enterpriceNetworkConnectionRetryCount < eNetworkRetryCount - 1) {
				int eNetworkRetryInterval = ConfigItems
						.getValueAsInt("enterpriseConnectionRetryInterval");
				AlarmManager am = (AlarmManager) Util.getApplication()
						.getSystemService(Context.ALARM_SERVICE);
				Intent intentEc = new Intent(Util.getApplication(),
						MtsResumeDownloadEnterpriseConnectionService.class);
				PendingIntent pi = PendingIntent.getService(Util
						.getApplication(), 0, intentEc, PendingIntent.FLAG_IMMUTABLE);
				long elapsedRealtime = SystemClock.elapsedRealtime();
				// The interval is configured in minutes and added to the elapsed-realtime clock,
				// matching the alarm type below; 5 minutes adds 300000 ms. The same target time is
				// saved in preferences so other code can see when the next retry is due.
				long nextAlarm = eNetworkRetryInterval * 60 * 1000
						+ elapsedRealtime;
				am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, nextAlarm, pi);
				Preferences.setNextRetryConnectVerifyTime(nextAlarm);
				enterpriceNetworkConnectionRetryCount++;
				log.debug("Reseting alarm for next retry, retry count: " + enterpriceNetworkConnectionRetryCount);
			} else {
				enterpriceNetworkConnectionRetryCount = 0;
			}
		} else {
			log.debug("onComplete() ConnectVerify successfuly.");
			DataServerInterface dataServerFactory;
			ServicePackMts[] servicePackMtsList = DownloadCPHelper.getMtsDownloadingPacks(Util
								.getApplication());
			if(servicePackMtsList.length != 0){
				for (ServicePackMts servicePackMtsTemp : servicePackMtsList) {
					dataServerFactory = DataServerFactory.getInstance(Util
							.getApplication());
					dataServerFactory.bootCompleteHandle(servicePackMtsTemp, Util
							.getApplication());
				}
			}
		}
		disconnect();
	}


}
