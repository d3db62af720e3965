/*
 * Requests a DRM grant payload for a pack and returns the body through
 * DiscoveryCallbacks.onPayload, together with the pack id. call() makes sure a context id exists
 * through RegisterDevice.assertContextId before requestPayload runs. The pack type decides the
 * host and headers. STANDARD goes to the charging host with an x-pack-id header, while CORE and
 * DEFAULT go to the non-charging host. Every type sends x-options-mask and x-type. The URL path
 * ends with the context id read from ContextIdStore.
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

public class GrantPayload {
	final Logger log = Logger.forClass(GrantPayload.class);

	/**
	 * MTSClient creates CORE with -1, DEFAULT with 0 and STANDARD with the real pack id. Only
	 * STANDARD sends the id to the server, and all types echo it back in onPayload.
	 */
	protected long mPackId = 0;

	protected GrantPayload.PackType mPackType =null;

	private final Context context;
	final DiscoveryClient.DiscoveryCallbacks discoveryCallbacks;

	public GrantPayload(Context context,GrantPayload.PackType packType, long id , DiscoveryClient.DiscoveryCallbacks callbacks) {
		this.mPackType = packType;
		this.mPackId = id;
		this.context = context;
		this.discoveryCallbacks = callbacks;
		
	}

	final void requestPayload(String contextId) {

		String url = ConfigItemsHubble.getValue("nonChargeHostName");

		// Entries are added to this map with put, so getRequestHeaders must return a map that can
		// be changed.
		Map<String, String> headers = HttpUtils.getRequestHeaders(context);
		// STANDARD overrides the non-charging host chosen above. Any other type keeps the
		// non-charging host.
		if (this.mPackType == GrantPayload.PackType.STANDARD) {
			headers.put("x-pack-id", String.valueOf(this.mPackId));
			url = ConfigItemsHubble.getValue("chargeHostName");
			log.info("call(): making request to charging URL for standard pack");
		} else {
			log.info("call(): making request to non-charging URL for non-standard pack");
		}
		headers.put("x-options-mask", "0");
		// x-type uses the overridden toString, so DEFAULT is sent as "DEFAULT_DRM" and not as its
		// constant name.
		headers.put("x-type", mPackType.toString());
		// For example, a STANDARD request becomes chargeHostName + base folder +
		// "/drm/v1/grant/payload/" + the stored context id, with x-pack-id carrying the pack id.
		url = url + HttpUtils.getBaseFolder(context)+ "/drm/v1/grant/payload/"+ ContextIdStore.getContextId(context);

		// The guard stops the log string from being built when verbose logging is off.
		if (log.isVerboseEnabled()) {
			log.verbose("call(): Call for pack type = " + mPackType.toString()+ " to URL = "+ url);
		}

		GrantPayload.ResponseListener respListener = new GrantPayload.ResponseListener(this);

		ApiRequest request = new ApiRequest(Method.GET, url, respListener,	respListener);
		request.setHeaders(headers);

		HttpManager manager = HttpManager.getInstance(context);
		manager.addRequest(request);
	}

	public void call() {
		GrantPayload.RegisterCallbacks registerCallbacks = new GrantPayload.RegisterCallbacks(this);
		RegisterDevice.assertContextId(context, registerCallbacks);
	}

	public enum PackType {
		/**
		 * The numeric codes 0, 1 and 2 are what toString switches on, and getType exposes them.
		 */
		CORE(0), DEFAULT(1), STANDARD(2);

		private int type;

		PackType(int value) {
			type = value;
		}

		public int getType() {
			return type;
		}

		/**
		 * The name comes from the numeric code, not from the constant, which is how DEFAULT (1)
		 * becomes "DEFAULT_DRM".
		 */
		public String toString() {
			switch (type) {
			case 0:
				return "CORE";
			case 1:
				return "DEFAULT_DRM";
			case 2:
				return "STANDARD";
			}
			return "UNSET";
		}

	}

	static class RegisterCallbacks implements RequestCallbacks {
		final GrantPayload grantPayload;

		RegisterCallbacks(GrantPayload grantPayload) {
			this.grantPayload = grantPayload;
		}

		@Override
		public void onComplete(String contextID, int status, ErrorDetail error) {
			if (error == null) {
				grantPayload.requestPayload(contextID);
			} else {
				// Registration failed, so no payload request is made and the caller gets a null
				// body with the registration error.
				grantPayload.discoveryCallbacks.onPayload(null, grantPayload.mPackId, error);
			}

		}
	}

	static class ResponseListener implements Listener<String>, ErrorListener {
		final GrantPayload grantPayload;

		ResponseListener(GrantPayload grantPayload) {
			this.grantPayload = grantPayload;
		}

		@Override
		public void onErrorResponse(VolleyError error) {
		   grantPayload.log.errorWithThrowable("error " + error.toString(), error);
		   ErrorDetail mErrorDetail = HttpUtils.createResponse(error);
		   NetworkResponse netResp = error.networkResponse;
		   if(netResp != null){
			   grantPayload.log.debug("onErrorResponse() error statusCode:"+netResp.statusCode);
		   }
		   // Every Volley error reaches the caller with a null body. The HTTP status, when there
		   // is one, appears only in the debug log.
		   grantPayload.discoveryCallbacks.onPayload(null, grantPayload.mPackId, mErrorDetail);
		}

		@Override
		public void onResponse(String response) {
			int status = HttpManager.requestTimeout;
			grantPayload.discoveryCallbacks.onPayload(response, grantPayload.mPackId, null);
		}
	}
}
