/*
 * Fetches the discovery record for one pack from the charging host and hands the raw response body
 * to DiscoveryCallbacks.onPackByID. call() first runs RegisterDevice.assertContextId. Its
 * RegisterCallbacks then either moves on to requestPackById with the context id it received, or
 * reports the registration error with a null body. requestPackById builds the URL from the
 * discovery path, the context id and the pack id, adds the common request headers and queues a
 * GET. ResponseListener maps a success to the body with no error, and any Volley error to a null
 * body with an ErrorDetail.
 */
package jp.norvemex.mobileid.http.tasks.mts;

import android.content.Context;

import com.android.volley.Request.Method;

import jp.norvemex.mobileid.http.tasks.dispatch.ApiRequest;
import jp.norvemex.mobileid.http.tasks.image.HttpManager;
import jp.norvemex.mobileid.http.tasks.util.HttpUtils;
import jp.norvemex.mobileid.jv.au.lib.internal.discovery.DiscoveryClient;
import jp.norvemex.mobileid.logging.Logger;
import jp.norvemex.mobileid.http.support.ErrorDetail;
import jp.norvemex.mobileid.http.tasks.mts.callback.RequestCallbacks;
import com.android.volley.NetworkResponse;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;

public class DiscoverPackById {
	final Logger log = Logger.forClass(DiscoverPackById.class);

	final long mPackId;
	Context context;
	DiscoveryClient.DiscoveryCallbacks discoveryCallbacks;
	final String discoveryUrl;

	public DiscoverPackById(Context context, long id, DiscoveryClient.DiscoveryCallbacks callBacks) {
		this.mPackId = id;
		this.context = context;
		this.discoveryCallbacks = callBacks;
		// The base ends in a slash so that requestPackById can append the context id directly. For
		// example, context id "abc" and pack 42 give ".../market/v1/pack/discovery/abc/pack/42".
		discoveryUrl = ConfigItemsHubble.getValue("chargeHostName")
				+ HttpUtils.getBaseFolder(context)
				+ "/market/v1/pack/discovery/";
	}

	/**
	 * Needs a valid context id, because it goes straight into the URL path. call() meets this by
	 * reaching here only through RegisterCallbacks after a successful assertContextId.
	 */
	final void requestPackById(String contextId) {
		
		log.info("call(): making request to charging URL.");
		String url = discoveryUrl + contextId + "/pack/" + mPackId;

		DiscoverPackById.ResponseListener respListener = new DiscoverPackById.ResponseListener(this);

		ApiRequest request = new ApiRequest(Method.GET, url, respListener, respListener);
		request.setHeaders(HttpUtils.getRequestHeaders(context));
		
		HttpManager manager = HttpManager.getInstance(context);
		manager.addRequest(request);
	}

	public void call() {
		DiscoverPackById.RegisterCallbacks registerCallbacks = new DiscoverPackById.RegisterCallbacks(this);
		RegisterDevice.assertContextId(context, registerCallbacks);
	}

	static class RegisterCallbacks implements RequestCallbacks {

		final DiscoverPackById discoverPackById;

		RegisterCallbacks(DiscoverPackById discoverPackById) {
			this.discoverPackById = discoverPackById;
		}

		@Override
		public void onComplete(String contextId, int status, ErrorDetail error) {
			// A null error means registration produced a context id. Any error stops the flow, and
			// no discovery request is sent.
			if (error == null) {
				discoverPackById.requestPackById(contextId);
			} else {
				// The pack id is echoed back even on failure, so the caller can tell which lookup
				// failed.
				discoverPackById.discoveryCallbacks.onPackByID(null, discoverPackById.mPackId, error);
			}
		}
	}

	static class ResponseListener implements Listener<String>, ErrorListener {
		final DiscoverPackById discoverPackById;

		ResponseListener(DiscoverPackById discoverPackById) {
			this.discoverPackById = discoverPackById;
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			discoverPackById.log.errorWithThrowable("error " + error.toString(), error);
			ErrorDetail mErrorDetail = HttpUtils.createResponse(error);
			NetworkResponse netResp = error.networkResponse;
			if (netResp != null) {
				discoverPackById.log.debug("onErrorResponse() error statusCode:"
						+ netResp.statusCode);
			}
			// The caller is told of every failure, whether or not an HTTP response existed. The
			// status code is only logged and is not passed to onPackByID.
			discoverPackById.discoveryCallbacks.onPackByID(null, discoverPackById.mPackId,
					mErrorDetail);
		}

		@Override
		public void onResponse(String response) {
			int status = HttpManager.requestTimeout;
			discoverPackById.discoveryCallbacks.onPackByID(response, discoverPackById.mPackId, null);
		}
	}
}
