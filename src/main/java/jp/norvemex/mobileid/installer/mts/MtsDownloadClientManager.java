package jp.norvemex.mobileid.installer.mts;

import java.util.concurrent.ConcurrentHashMap;

import jp.norvemex.mobileid.http.tasks.mts.MTSClient;

/**
 * Keeps the MTSClient of each pack that is downloading, by pack id, so that a screen can cancel
 * that pack's batch. Used from worker and main threads.
 */
public class MtsDownloadClientManager {

	private static final MtsDownloadClientManager instance = new MtsDownloadClientManager();

	private final ConcurrentHashMap<String, MTSClient> clients = new ConcurrentHashMap<String, MTSClient>();

	public static MtsDownloadClientManager getInstance() {
		return instance;
	}

	public void addClient(MTSClient client, String packId) {
		clients.put(packId, client);
	}

	public void removeClient(String packId) {
		clients.remove(packId);
	}

	/**
	 * Null when the pack is not downloading.
	 */
	public MTSClient getClient(String packId) {
		return clients.get(packId);
	}
}
