/*
 * Fetches the bundle list for one category id from the charging host and reports it through
 * DiscoveryCallbacks.onBundlesForCategory. call() runs RegisterDevice.assertContextId first, and
 * its RegisterCallbacks starts requestListForCategory only when registration succeeded. The
 * request carries the common headers plus x-context-id, taken from ContextIdStore, and
 * x-options-mask "0". Its URL ends with the category id. The third argument to
 * onBundlesForCategory is 1 on success and -1 on every failure, which lets callers tell the
 * outcomes apart without reading the error.
 */
package jp.norvemex.mobileid.http.tasks.mts;

import android.content.Context;

import com.android.volley.Request.Method;

import java.util.Map;

import jp.norvemex.mobileid.http.tasks.dispatch.ApiRequest;
import jp.norvemex.mobileid.http.tasks.image.HttpManager;
import jp.norvemex.mobileid.http.tasks.util.ContextIdStore;
import jp.norvemex.mobileid.http.tasks.util.HttpUtils;
import jp.norvemex.mobileid.jv.au.lib.internal.discovery.DiscoveryClient;
import jp.norvemex.mobileid.logging.Logger;
import jp.norvemex.mobileid.http.support.ErrorDetail;
import jp.norvemex.mobileid.http.tasks.mts.callback.RequestCallbacks;
import com.android.volley.NetworkResponse;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;

public class ListForCategory {

	final Logger log = Logger.forClass(ListForCategory.class);

	/**
	 * The category id is fixed at construction and is passed back in every callback, successful or
	 * not.
	 */
	final long mCatId;

	final DiscoveryClient.DiscoveryCallbacks discoveryCallbacks;
	private final Context context;

	public ListForCategory(Context context, long catId, DiscoveryClient.DiscoveryCallbacks callBacks) {
		this.mCatId = catId;
		this.discoveryCallbacks = callBacks;
		this.context = context;
	}

	public void call() {
		ListForCategory.RegisterCallbacks registerCallbacks = new ListForCategory.RegisterCallbacks(this);
		RegisterDevice.assertContextId(context, registerCallbacks);
	}

	@SuppressWarnings("unused")
	public void requestListForCategory(String contextId) {

		// For example, category 7 gives chargeHostName + base folder +
		// "/market/v1/bundle/byCatDiscovery/7".
		String url = ConfigItemsHubble.getValue("chargeHostName")
				+ HttpUtils.getBaseFolder(context)
				+ "/market/v1/bundle/byCatDiscovery/" + mCatId;

		Map<String, String> headers = HttpUtils.getRequestHeaders(context);
		// Here the context id travels as a header, unlike the discovery and payload requests,
		// which put it in the URL path.
		headers.put("x-context-id", ContextIdStore.getContextId(context));
		headers.put("x-options-mask", "0");
		log.info("call(): making request to charging URL");

		ListForCategory.ResponseListener respListener = new ListForCategory.ResponseListener(this);
		ApiRequest request = new ApiRequest(Method.GET, url, respListener,	respListener);
		request.setHeaders(headers);
		HttpManager manager = HttpManager.getInstance(context);
		manager.addRequest(request);
	}

	static class RegisterCallbacks implements RequestCallbacks {
		final ListForCategory listForCategory;

		RegisterCallbacks(ListForCategory listForCategory) {
			this.listForCategory = listForCategory;
		}

		@Override
		public void onComplete(String contextID, int status, ErrorDetail error) {
			if (error == null) {
				listForCategory.requestListForCategory(contextID);
			} else {
				// -1 marks failure: registration did not produce a context id, so no bundle
				// request is made.
				listForCategory.discoveryCallbacks.onBundlesForCategory(null, listForCategory.mCatId,
						-1, error);
			}

		}
	}

	static class ResponseListener implements Listener<String>, ErrorListener {
		final ListForCategory listForCategory;

		ResponseListener(ListForCategory listForCategory) {
			this.listForCategory = listForCategory;
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			listForCategory.log.errorWithThrowable("error " + error.toString(), error);
			ErrorDetail mErrorDetail = HttpUtils.createResponse(error);
			NetworkResponse netResp = error.networkResponse;
			if (netResp != null) {
				listForCategory.log.debug("onErrorResponse() error statusCode:"
						+ netResp.statusCode);
			}
			// Every Volley error is reported with a null body and -1. The status code goes only to
			// the debug log.
			listForCategory.discoveryCallbacks.onBundlesForCategory(null, listForCategory.mCatId,
					-1, mErrorDetail);
		}

		@Override
		public void onResponse(String response) {
			int status = HttpManager.requestTimeout;
			// 1 marks a successful response. The body is passed on unparsed.
			listForCategory.discoveryCallbacks.onBundlesForCategory(response, listForCategory.mCatId,
					1, null);
		}
	}
}
