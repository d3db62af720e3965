/*
 * Started service that fetches one pack's payload from the MTS server and relays the result to a
 * client Messenger passed in the start intent. onStartCommand creates the MTS client and takes the
 * shared callback manager. On a worker thread it checks provisioning and picks the default, core
 * or non-default flow from the intent action. Each flow builds a DiscoveryCallbacksListener,
 * registers it with the manager and issues the request. The listener replies to the client and
 * calls disconnect, which unregisters it and stops the service.
 */
package jp.norvemex.mobileid.installer.mts;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.Set;

import jp.norvemex.mobileid.http.tasks.mts.MTSClient;
import jp.norvemex.mobileid.installer.interfaces.DataParameter;
import jp.norvemex.mobileid.installer.pack.model.ServicePackMts;
import jp.norvemex.mobileid.installer.util.DownloadCPHelper;
import jp.norvemex.mobileid.logging.Logger;

public class MtsPayloadService extends Service {
	static Logger log = Logger.forClass(MtsPayloadService.class);

	public static final String EXTRA_PACK_ID = "extra.pack.id";
	public static final String EXTRA_CLIENT_MESSENGER = "extra.client.messenger";

	/**
	 * onStartCommand matches these actions case-insensitively; it only logs any other action.
	 */
	public static final String ACTION_DEFAULT_PACK = "eaction.default.pack";
	public static final String ACTION_CORE_PACK = "eaction.core.pack";
	public static final String ACTION_NON_DEFAULT_PACK = "eaction.nondefault.pack";

	/**
	 * MtsResumeDownloadService adds this together with the IS_UPDATE_PROCESS extra for update
	 * runs; onStartCommand takes the update flag from that boolean extra.
	 */
	public static final String CATEGORY_UPDATE_PROCESS = "category.update.process";

	// dispacher of incoming MTS responses
	private MtsDiscoveryCallbackManager mMtsPackContentCallbackManager;

	// MTS client
	private MTSClient mMTSClient;

	/**
	 * stopSelf() is called without a start id, so it stops the service even when later start
	 * requests are still pending.
	 */
	final void disconnect(DiscoveryCallbacksListener callbacksListener) {
		mMtsPackContentCallbackManager.removeListerner(callbacksListener);
		stopSelf();
	}

	/**
	 * Runs on every non-null start and creates a new MTSClient each time; the callback manager
	 * comes from getInstance, so every listener is registered with the same instance.
	 */
	private void init() {
		mMTSClient = new MTSClient(this);
		mMtsPackContentCallbackManager = MtsDiscoveryCallbackManager.getInstance();
	}

	/**
	 * Static counterpart of the listener's sendMessage, used for replies sent before any listener
	 * exists: -10 when provisioning is incomplete, -8 without a pack id. It sets no arg1, and a
	 * null Messenger drops the message silently.
	 */
	static void sendMessage(int what, ServicePackMts sp, Messenger mClientMessenger) {
		Message msg = Message.obtain();

		Bundle bundle = new Bundle();
		bundle.putSerializable("sp", sp);
		msg.setData(bundle);
		msg.what = what;

		if (mClientMessenger != null) {
			try {
				log.dumpBundle("Messenger#send instance[" + mClientMessenger.toString() + "],what=[" + msg.what + "]", msg.getData());
				mClientMessenger.send(msg);
			} catch (RemoteException e) {
				log.errorWithThrowable("onBatchComplete error", e);
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		log.debug("onCreate() ");
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		log.debug("onStartCommand(): ");

		// With no intent there is no client or action to serve, so the service stops itself.
		if (intent == null) {
			log.debug("onStartCommand(): Intent is null");
			stopSelf();
			return START_STICKY;
		} else {
			init();

			new Thread(new Runnable() {
				@Override
				public void run() {
					// The extras, the provisioning check and the request are handled on this
					// worker thread rather than on the main thread.
					Messenger mClientMessenger = intent.getParcelableExtra(EXTRA_CLIENT_MESSENGER);
					if (log.isDebugEnabled()) {
						log.debug("onStartCommand(): Messenger is NULL? " + ((mClientMessenger == null) ? "YES" : "NO"));
					}
					if (!(new MtsDataServerManager().isProvisioningComplete())) {
						sendMessage(-10, null, mClientMessenger);
						// Only this path stops with the start id; the flows below stop through
						// disconnect once the listener has replied.
						stopSelf(startId);
					} else {
						String action = intent.getAction();
						// A missing pack id extra becomes 0, and because the value is boxed from a
						// primitive it is never null here.
						Long packID = intent.getLongExtra(EXTRA_PACK_ID, 0);
						String scheme = intent.getStringExtra("scheme");
						Set<String> categories = intent.getCategories();
						boolean isZeroAppUpdateProcess = intent.getBooleanExtra("jp.norvemex.mobileid.installer.IS_UPDATE_PROCESS", false);
						if (ACTION_DEFAULT_PACK.equalsIgnoreCase(action)) {
							startDefaultPackProcess(mClientMessenger, isZeroAppUpdateProcess);
						} else if (ACTION_CORE_PACK.equalsIgnoreCase(action)) {
							startCorePackProcess(mClientMessenger, isZeroAppUpdateProcess);
						} else if (ACTION_NON_DEFAULT_PACK.equalsIgnoreCase(action)) {
							startNonDefaultPackProcess(packID, mClientMessenger, isZeroAppUpdateProcess);
						} else {
							log.debug("onStartCommand(): Unhandled action = [" + action + "]");
						}

					}
				}
			}).start();

			return START_NOT_STICKY;
		}
	}

	public void startCorePackProcess(Messenger mClientMessenger, boolean isUpdateProcess) {
		// The core flow uses the fixed CORE_PACK_ID and sets isCorePack after construction. The
		// listener is registered before the request is issued.
		DiscoveryCallbacksListener callbacksListener = new DiscoveryCallbacksListener(this, false, mClientMessenger, DataParameter.CORE_PACK_ID, isUpdateProcess);
		callbacksListener.isCorePack = true;
		mMtsPackContentCallbackManager.registerListener(callbacksListener);
		log.debug("startCorePackProcess() requestCorePayload:");
		mMTSClient.requestCorePayload(mMtsPackContentCallbackManager);

	}

	public void startDefaultPackProcess(Messenger mClientMessenger, boolean isUpdateProcess) {
		DiscoveryCallbacksListener callbacksListener = new DiscoveryCallbacksListener(this, true, mClientMessenger, DataParameter.DEFAULT_PACK_ID, isUpdateProcess);
		mMtsPackContentCallbackManager.registerListener(callbacksListener);
		log.debug("startDefaultPackProcess() requestDefaultPayload:");
		mMTSClient.requestDefaultPayload(mMtsPackContentCallbackManager);
	}

	public void startNonDefaultPackProcess(Long packID, Messenger mClientMessenger, boolean isUpdateProcess) {
		Boolean isDefaultPack;
		// The pack counts as default when its id, as a string, equals the stored default pack id;
		// for example a stored "1234" and a packID of 1234 send the listener down the default-pack
		// path for a payload fetched by id.
		String defaultPackId = DownloadCPHelper.getDefaultPackId();

		if (defaultPackId != null && defaultPackId.equals(String.valueOf(packID))) {
			isDefaultPack = true;
		} else {
			isDefaultPack = false;
		}

		DiscoveryCallbacksListener callbacksListener =
				new DiscoveryCallbacksListener(this, isDefaultPack, mClientMessenger, packID, isUpdateProcess);
		mMtsPackContentCallbackManager.registerListener(callbacksListener);

		if (packID != null) {
			log.debug("onConnected() requestPayload packID:" + packID);
			mMTSClient.requestPayload(packID, mMtsPackContentCallbackManager);
		} else {
			// Replies -8 without issuing a request.
			sendMessage(-8, null, mClientMessenger);
		}
	}
}
