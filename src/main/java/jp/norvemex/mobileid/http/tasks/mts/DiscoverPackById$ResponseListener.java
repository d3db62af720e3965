package jp.norvemex.mobileid.http.tasks.mts;

import com.android.volley.NetworkResponse;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;

import jp.norvemex.mobileid.http.support.ErrorDetail;
import jp.norvemex.mobileid.http.tasks.image.HttpManager;
import jp.norvemex.mobileid.http.tasks.util.HttpUtils;

/**
 * Every outcome ends in one onPackByID call carrying the pack ID. On success the body comes with a
 * null error, on failure a null body comes with an error.
 */
class DiscoverPackById$ResponseListener implements Listener<String>, ErrorListener {
	final DiscoverPackById discoverPackById;

	DiscoverPackById$ResponseListener(DiscoverPackById discoverPackById) {
		this.discoverPackById = discoverPackById;
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		discoverPackById.log.errorWithThrowable("error " + error.toString(), error);
		ErrorDetail mErrorDetail = HttpUtils.createResponse(error);
		NetworkResponse netResp = error.networkResponse;
		// The status code is only logged. The error detail built from the Volley error is what
		// reaches the callbacks.
		if (netResp != null) {
			discoverPackById.log.debug("onErrorResponse() error statusCode:"
					+ netResp.statusCode);
		}
		discoverPackById.discoveryCallbacks.onPackByID(null, discoverPackById.mPackId,
				mErrorDetail);
	}

	@Override
	public void onResponse(String response) {
		int status = HttpManager.requestTimeout;
		discoverPackById.discoveryCallbacks.onPackByID(response, discoverPackById.mPackId, null);
	}
}
