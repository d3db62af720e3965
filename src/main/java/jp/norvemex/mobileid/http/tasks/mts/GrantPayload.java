package jp.norvemex.mobileid.http.tasks.mts;

import android.content.Context;

import com.android.volley.Request.Method;

import java.util.Map;

import jp.norvemex.mobileid.http.tasks.dispatch.ApiRequest;
import jp.norvemex.mobileid.http.tasks.image.HttpManager;
import jp.norvemex.mobileid.http.tasks.util.ContextIdStore;
import jp.norvemex.mobileid.http.tasks.util.HttpUtils;
import jp.norvemex.mobileid.jv.au.lib.internal.discovery.DiscoveryClient$DiscoveryCallbacks;
import jp.norvemex.mobileid.logging.Logger;

/**
 * Requests a grant payload for a pack, but only after a context ID has been confirmed.
 */
public class GrantPayload {
	final Logger log = Logger.forClass(GrantPayload.class);

	/**
	 * MTSClient passes -1 for CORE, 0 for DEFAULT and the real pack ID for STANDARD. Only STANDARD
	 * sends the ID to the server.
	 */
	protected long mPackId = 0;

	protected GrantPayload$PackType mPackType =null;

	private final Context context;
	final DiscoveryClient$DiscoveryCallbacks discoveryCallbacks;

	public GrantPayload(Context context,GrantPayload$PackType packType, long id , DiscoveryClient$DiscoveryCallbacks callbacks) {
		this.mPackType = packType;
		this.mPackId = id;
		this.context = context;
		this.discoveryCallbacks = callbacks;
		
	}

	/**
	 * Runs only after assertContextId reports success.
	 */
	final void requestPayload(String contextId) {

		String url = ConfigItemsHubble.getValue("nonChargeHostName");

		// Headers are added with put below, so the returned map must be mutable.
		Map<String, String> headers = HttpUtils.getRequestHeaders(context);
		// Only STANDARD goes to the charging host and carries x-pack-id. CORE and DEFAULT use the
		// non-charging host without a pack ID.
		if (this.mPackType == GrantPayload$PackType.STANDARD) {
			headers.put("x-pack-id", String.valueOf(this.mPackId));
			url = ConfigItemsHubble.getValue("chargeHostName");
			log.info("call(): making request to charging URL for standard pack");
		} else {
			log.info("call(): making request to non-charging URL for non-standard pack");
		}
		headers.put("x-options-mask", "0");
		// Uses the toString form, e.g. "DEFAULT_DRM" for DEFAULT, not the constant name.
		headers.put("x-type", mPackType.toString());
		// Example: "<host><baseFolder>/drm/v1/grant/payload/<contextId>", with the ID read from
		// ContextIdStore.
		url = url + HttpUtils.getBaseFolder(context)+ "/drm/v1/grant/payload/"+ ContextIdStore.getContextId(context);

		// The guard avoids building the log string when verbose logging is off.
		if (log.isVerboseEnabled()) {
			log.verbose("call(): Call for pack type = " + mPackType.toString()+ " to URL = "+ url);
		}

		GrantPayload$ResponseListener respListener = new GrantPayload$ResponseListener(this);

		ApiRequest request = new ApiRequest(Method.GET, url, respListener,	respListener);
		request.setHeaders(headers);

		HttpManager manager = HttpManager.getInstance(context);
		manager.addRequest(request);
	}

	public void call() {
		GrantPayload$RegisterCallbacks registerCallbacks = new GrantPayload$RegisterCallbacks(this);
		RegisterDevice.assertContextId(context, registerCallbacks);
	}
}
