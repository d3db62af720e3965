/*
 * Service that takes a pack from a "servicePack" intent extra, asks MtsPayloadService for its
 * payload, and then starts the download. Its own Messenger, backed by IncomingHandler, is passed
 * to MtsPayloadService as the client. A 6 reply carries the resolved pack to
 * startDownloadNonDefaultPack. That method downloads at once unless the device is on a mobile
 * network and the pack is over the configured size limit; in that case it opens a dialog activity
 * and stops.
 */
package jp.norvemex.mobileid.installer.mts;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Messenger;

import jp.norvemex.mobileid.installer.pack.model.ServicePackMts;
import jp.norvemex.mobileid.installer.service.DownloadServicebySDK;
import jp.norvemex.mobileid.installer.util.ConfigItems;
import jp.norvemex.mobileid.installer.util.Util;
import jp.norvemex.mobileid.logging.Logger;

public class MtsResumeDownloadService extends Service {
	static Logger log = Logger.forClass(MtsResumeDownloadService.class);

	/**
	 * Shared reply code: DiscoveryCallbacksListener sends it on success and IncomingHandler
	 * switches on it.
	 */
	public static final int WHAT_MESSAGE_PAYLOAD_COMPLETE = 6;

	public ServicePackMts mtsServicePack;
	/**
	 * Created with the service, so the handler runs on the looper of the thread that constructs
	 * it. DownloadServicebySDK also receives this same Messenger, under a different extra key.
	 */
	final Messenger mClientMessenger = new Messenger(new IncomingHandler(this));

	public MtsResumeDownloadService() {
		super();
		mtsServicePack = null;
	}


	private void downloadMtsPack(ServicePackMts servicePack) {
		log.debug("downloadMtsPack()  ");

		Intent serviceIntent = new Intent();
		serviceIntent.setClass(this, DownloadServicebySDK.class);
		serviceIntent.putExtra("extra.Pack.mts", servicePack);
		serviceIntent.putExtra("extra.Client.Messenger", mClientMessenger);
		log.dumpIntent("CallStartService", serviceIntent);
		startService(serviceIntent);
	}

	private void handleNewIntent(Intent intent) {

		mtsServicePack = (ServicePackMts) intent.getSerializableExtra("servicePack");
		if (mtsServicePack != null) {
			// Always requests with isUpdateProcess false, so this path never adds the update
			// category and extra.
			prepareMtsDownload(mtsServicePack, false);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			handleNewIntent(intent);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void prepareMtsDownload(ServicePackMts servicePack, boolean isUpdateProcess) {

		Intent eaService = new Intent();
		eaService.setClass(MtsResumeDownloadService.this, MtsPayloadService.class);

		if (servicePack.isDefaultPack()) {
			eaService.setAction(MtsPayloadService.ACTION_DEFAULT_PACK);
		} else {
			eaService.setAction(MtsPayloadService.ACTION_NON_DEFAULT_PACK);
		}
		if (isUpdateProcess) {
			eaService.addCategory(MtsPayloadService.CATEGORY_UPDATE_PROCESS);
			eaService.putExtra("jp.norvemex.mobileid.installer.IS_UPDATE_PROCESS", true);
		}
		eaService.putExtra(MtsPayloadService.EXTRA_CLIENT_MESSENGER, mClientMessenger);
		// The pack id string must be numeric, or Long.valueOf throws NumberFormatException.
		eaService.putExtra(MtsPayloadService.EXTRA_PACK_ID, Long.valueOf(servicePack.getId()));

		log.dumpIntent("CallStartService", eaService);
		startService(eaService);
	}

	final void startDownloadNonDefaultPack(ServicePackMts servicePack) {
		// The config value must parse as an int, or parseInt throws NumberFormatException.
		int maxDownloadSize = Integer.parseInt(ConfigItems.getValue("maxMobileNetworkPackSize"));
		log.debug("config value pack size: " + maxDownloadSize);

		int packFileSize = MtsDownloadActivity.getPackFileSize(servicePack);
		log.debug("Mts pack size: " + packFileSize);

		boolean isMobileNetwork = Util.isMobileNetworkAvailable(getApplicationContext());

		// Off a mobile network the size is ignored; on one, a pack at or under the limit
		// downloads. Example: limit 20 and size 30 on mobile opens the Wi-Fi dialog, while size 20
		// downloads.
		if (!isMobileNetwork || packFileSize <= maxDownloadSize) {
			downloadMtsPack(servicePack);
			return;
		}
		Intent intent = new Intent();
		intent.setAction(MtsDialogActivity.ACTION_SHOW_DIALOG_USE_WIFI);
		intent.setClass(MtsResumeDownloadService.this, MtsDialogActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(MtsDialogActivity.EXTRA_INTENT_SERVICE_PACK, servicePack);
		log.dumpIntent("CallStartActivity", intent);
		startActivity(intent);
		// The dialog receives the pack and the service stops; no download is started from here.
		stopSelf();
	}
}
