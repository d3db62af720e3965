package jp.norvemex.mobileid.http.tasks.mts;

import jp.norvemex.mobileid.http.support.ErrorDetail;
import jp.norvemex.mobileid.http.tasks.mts.callback.RequestCallbacks;

class GrantPayload$RegisterCallbacks implements RequestCallbacks {
	final GrantPayload grantPayload;

	GrantPayload$RegisterCallbacks(GrantPayload grantPayload) {
		this.grantPayload = grantPayload;
	}

	/**
	 * Success continues to the payload request with the delivered ID. Failure reports the
	 * registration error through onPayload with no payload.
	 */
	@Override
	public void onComplete(String contextID, int status, ErrorDetail error) {
		if (error == null) {
			grantPayload.requestPayload(contextID);
		} else {
			grantPayload.discoveryCallbacks.onPayload(null, grantPayload.mPackId, error);
		}

	}
}
