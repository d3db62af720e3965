/*
 * Fetches the category list. call first makes sure a context id exists via RegisterDevice; on
 * success, requestCategories sends the request to the charge host's discovery category URL with
 * that id appended. Every outcome reaches the caller through discoveryCallbacks.onCategories: the
 * response body or an error, with the other argument null.
 */
package jp.norvemex.mobileid.http.tasks.mts;

import android.content.Context;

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

public class Categories {

	final Logger log = Logger.forClass(Categories.class);
	Context context;
	final String categoryURL;
	DiscoveryClient.DiscoveryCallbacks discoveryCallbacks;

	public Categories(Context context, DiscoveryClient.DiscoveryCallbacks discoveryCallbacks) {
		this.context = context;
		this.discoveryCallbacks = discoveryCallbacks;
		String chargeHostName = ConfigItemsHubble.getValue(ConfigItemsHubble.CHARGE_HOST_NAME);
		// Built once from configuration, so a host name changed later is not seen by this
		// instance.
		categoryURL = chargeHostName + HttpUtils.getBaseFolder(context) + "/market/v1/category/discovery/";
	}

	public void call() {
		Categories.RegisterCallbacks callback = new Categories.RegisterCallbacks(this);
		RegisterDevice.assertContextId(context, callback);
	}

	final void requestCategories(String context_id) {
		log.info("call(): making request to charging URL.");
		String url = categoryURL + context_id;
		Categories.ResponseListener responseListener = new Categories.ResponseListener(this);
		// The same listener object serves as both the success listener and the error listener.
		ApiRequest request = new ApiRequest(0, url, responseListener, responseListener);
		request.setHeaders(HttpUtils.getRequestHeaders(context));
		HttpManager.getInstance(context).addRequest(request);
	}

	static class RegisterCallbacks implements RequestCallbacks {

		final Categories categories;

		RegisterCallbacks(Categories categories) {
			this.categories = categories;
		}

		@Override
		public void onComplete(String contextId, int statusCode, ErrorDetail error) {
			// If there is no context id, the request is skipped and the error is reported with
			// null categories.
			if (error==null) {
				categories.requestCategories(contextId);
			} else {
				categories.discoveryCallbacks.onCategories(null, error);
			}
		}
	}

	static class ResponseListener implements ErrorListener, Listener<String> {

		final Categories categories;

		ResponseListener(Categories categories) {
			this.categories = categories;
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			categories.log.errorWithThrowable("error " + error.toString(), error);
			// Converts the Volley error into an ErrorDetail. The status code is logged only when
			// the server actually replied.
			ErrorDetail errorDetail = HttpUtils.createResponse(error);
			NetworkResponse r = error.networkResponse;
			if (r!=null) {
				categories.log.debug("onErrorResponse() error statusCode:"+r.statusCode);
			}
			categories.discoveryCallbacks.onCategories(null, errorDetail);
		}
		@Override
		public void onResponse(String resp) {
			int status = HttpManager.requestTimeout;
			// The raw response string is passed on without parsing.
			categories.discoveryCallbacks.onCategories(resp, null);
		}
	}
}
