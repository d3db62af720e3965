package jp.norvemex.mobileid.http.tasks.mts;

import android.content.Context;

import com.android.volley.Request.Method;

import jp.norvemex.mobileid.http.tasks.dispatch.ApiRequest;
import jp.norvemex.mobileid.http.tasks.image.HttpManager;
import jp.norvemex.mobileid.http.tasks.util.HttpUtils;
import jp.norvemex.mobileid.jv.au.lib.internal.discovery.DiscoveryClient$DiscoveryCallbacks;
import jp.norvemex.mobileid.logging.Logger;

/**
 * Fetches discovery data for one pack from the charging host, but only after a context ID has been
 * confirmed.
 */
public class DiscoverPackById {
	final Logger log = Logger.forClass(DiscoverPackById.class);

	final long mPackId;
	Context context;
	DiscoveryClient$DiscoveryCallbacks discoveryCallbacks;
	final String discoveryUrl;

	public DiscoverPackById(Context context, long id, DiscoveryClient$DiscoveryCallbacks callBacks) {
		this.mPackId = id;
		this.context = context;
		this.discoveryCallbacks = callBacks;
		// The base URL is fixed here. The context ID and pack ID are appended per request, e.g.
		// "<base>/market/v1/pack/discovery/<contextId>/pack/42".
		discoveryUrl = ConfigItemsHubble.getValue("chargeHostName")
				+ HttpUtils.getBaseFolder(context)
				+ "/market/v1/pack/discovery/";
	}

	/**
	 * Runs only after assertContextId reports success. contextId is the value it delivered.
	 */
	final void requestPackById(String contextId) {
		
		log.info("call(): making request to charging URL.");
		String url = discoveryUrl + contextId + "/pack/" + mPackId;

		DiscoverPackById$ResponseListener respListener = new DiscoverPackById$ResponseListener(this);

		ApiRequest request = new ApiRequest(Method.GET, url, respListener, respListener);
		request.setHeaders(HttpUtils.getRequestHeaders(context));
		
		HttpManager manager = HttpManager.getInstance(context);
		manager.addRequest(request);
	}

	/**
	 * Does not contact the server directly. RegisterCallbacks either continues with the request or
	 * reports the error.
	 */
	public void call() {
		DiscoverPackById$RegisterCallbacks registerCallbacks = new DiscoverPackById$RegisterCallbacks(this);
		RegisterDevice.assertContextId(context, registerCallbacks);
	}

}
