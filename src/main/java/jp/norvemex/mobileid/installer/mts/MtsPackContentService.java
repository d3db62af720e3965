/*
 * Each start reads a pack id and a reply Messenger from the intent, registers a listener for that
 * id with the shared MtsDiscoveryCallbackManager, and passes that manager to MTSClient as the
 * callback for requestPackByID. When the response comes, the listener parses it on a new thread,
 * sends one reply code through the Messenger, removes itself from the manager and stops the
 * service. Clients cannot bind to this service.
 */
package jp.norvemex.mobileid.installer.mts;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Messenger;

import com.google.gson.Gson;

import jp.norvemex.mobileid.http.support.ErrorDetail;
import jp.norvemex.mobileid.http.tasks.mts.MTSClient;
import jp.norvemex.mobileid.installer.mts.exception.MtsRequirePermissionException;
import jp.norvemex.mobileid.installer.pack.model.MtsPackListGson;
import jp.norvemex.mobileid.installer.pack.model.ServicePackMts;
import jp.norvemex.mobileid.logging.Logger;

/**
 * Started-only service that fetches one pack by id and replies through the Messenger in
 * EXTRA_CLIENT_MESSENGER: 7 with the parsed pack under "sp", -9 when the query or the parse
 * fails, -15 when the pack requires a permission this app lacks.
 */
public class MtsPackContentService extends Service {
	/**
	 * Static and shared, because the listener's worker thread logs through it.
	 */
	static Logger log = Logger.forClass(MtsPackContentService.class);

	public static final String EXTRA_PACK_ID = "extra.pack.id";
	public static final String EXTRA_CLIENT_MESSENGER = "extra.client.messenger";

	/**
	 * Set on each start before any listener exists, so disconnect always has a manager to remove
	 * from.
	 */
	private MtsDiscoveryCallbackManager mMtsPackContentCallbackManager;

	/**
	 * Removes the listener before stopping, so the manager no longer holds a listener whose reply
	 * has been sent.
	 */
	final void disconnect(PackByIdCallbacksListener callbacksListener) {
		mMtsPackContentCallbackManager.removeListerner(callbacksListener);
		stopSelf();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		log.debug("onStartCommand(): ");

		// Without an intent there is no pack id and no Messenger, so the service stops without
		// replying.
		if (intent == null) {
			log.debug("onStartCommand(): Intent is null");
			stopSelf();
			return START_NOT_STICKY;
		}
		mMtsPackContentCallbackManager = MtsDiscoveryCallbackManager.getInstance();
		// Null when the extra is absent; every reply is sent to this value as it is.
		Messenger mClientMessenger = intent.getParcelableExtra(EXTRA_CLIENT_MESSENGER);
		// The callers put a boxed Long, which getLongExtra reads back.
		long packID = intent.getLongExtra(EXTRA_PACK_ID, 0);

		// Registered before the request, so it is in the manager when the response arrives.
		PackByIdCallbacksListener callbacksListener = new PackByIdCallbacksListener(this, mClientMessenger, packID);
		mMtsPackContentCallbackManager.registerListener(callbacksListener);
		log.debug("onStartCommand() requestPackByID packID:" + packID);
		new MTSClient(this).requestPackByID(packID, mMtsPackContentCallbackManager);

		// After a process kill the service is not restarted, and the client gets no reply from
		// this start.
		return START_NOT_STICKY;
	}

	/**
	 * One listener per request. Only onPackByID does work: it parses on its own thread, sends one
	 * reply and disconnects.
	 */
	static class PackByIdCallbacksListener implements MtsDiscoveryCallbackManager.MtsDiscoveryCallbacks {
		final MtsPackContentService service;
		final Messenger mClientMessenger;
		final long packID;

		PackByIdCallbacksListener(MtsPackContentService service, Messenger mClientMessenger, long packID) {
			this.service = service;
			this.mClientMessenger = mClientMessenger;
			this.packID = packID;
		}

		@Override
		public long getPackID() {
			return packID;
		}

		@Override
		public void onPackByID(final String response, final long id, final ErrorDetail errorDetail) {
			// Parsing and the reply run on a new thread, not on the thread that delivered the
			// callback.
			new Thread(new Runnable() {
				@Override
				public void run() {
					// On a query error the service replies -9 and returns early, so disconnect
					// runs only once on this path.
					if (errorDetail != null) {
						log.info("onPackByID() getError:" + MtsDataServerManager.getErrorMessage(errorDetail.getError()));
						MtsPayloadService.sendMessage(-9, null, mClientMessenger);
						service.disconnect(PackByIdCallbacksListener.this);
						return;
					}
					try {
						MtsPackListGson mtsPacks = new Gson().fromJson(response, MtsPackListGson.class);
						ServicePackMts sp = MtsServicePackParser.parseFirstPack(mtsPacks, service);
						// A null result means no pack could be taken from the response, and that
						// is reported as -9.
						MtsPayloadService.sendMessage(sp != null ? 7 : -9, sp, mClientMessenger);
					} catch (MtsRequirePermissionException e) {
						MtsPayloadService.sendMessage(-15, null, mClientMessenger);
					} catch (Exception e) {
						log.errorWithThrowable("onPackByID()", e);
						MtsPayloadService.sendMessage(-9, null, mClientMessenger);
					}
					// Runs after any of the three replies in the try block, so each response ends
					// the listener's life.
					service.disconnect(PackByIdCallbacksListener.this);
				}
			}).start();
		}

		/**
		 * The remaining callbacks are empty because this listener handles only pack-by-id
		 * responses.
		 */
		@Override
		public void onBundlesForCategory(String payload, long id, int status, ErrorDetail errorDetail) {
		}

		@Override
		public void onCategories(String payload, ErrorDetail errorDetail) {
		}

		@Override
		public void onMtsPackSearch(String payload, ErrorDetail errorDetail) {
		}

		@Override
		public void onPayload(String payload, long id, ErrorDetail errorDetail) {
		}

		@Override
		public void onTandCs(String payload, long id, ErrorDetail errorDetail) {
		}
	}
}
