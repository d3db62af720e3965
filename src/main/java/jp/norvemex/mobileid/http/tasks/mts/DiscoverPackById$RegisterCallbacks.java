package jp.norvemex.mobileid.http.tasks.mts;

import jp.norvemex.mobileid.http.support.ErrorDetail;
import jp.norvemex.mobileid.http.tasks.mts.callback.RequestCallbacks;

class DiscoverPackById$RegisterCallbacks implements RequestCallbacks {

	final DiscoverPackById discoverPackById;

	DiscoverPackById$RegisterCallbacks(DiscoverPackById discoverPackById) {
		this.discoverPackById = discoverPackById;
	}

	/**
	 * Success passes the delivered context ID to the pack request. Failure reports the
	 * registration error as a pack result with no data.
	 */
	@Override
	public void onComplete(String contextId, int status, ErrorDetail error) {
		if (error == null) {
			discoverPackById.requestPackById(contextId);
		} else {
			discoverPackById.discoveryCallbacks.onPackByID(null, discoverPackById.mPackId, error);
		}
	}
}
