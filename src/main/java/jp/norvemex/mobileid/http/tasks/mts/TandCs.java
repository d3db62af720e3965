/*
 * Fetches a terms-and-conditions document in two steps. call asks RegisterDevice to ensure a
 * context id, and RegisterCallbacks then invokes requestTandC on success. ResponseListener
 * delivers the body or the error to discoveryCallbacks.onTandCs, tagged with contentID.
 */
package jp.norvemex.mobileid.http.tasks.mts;

import android.content.Context;

import com.android.volley.Request;

import java.util.Map;

import jp.norvemex.mobileid.http.tasks.dispatch.ApiRequest;
import jp.norvemex.mobileid.http.tasks.image.HttpManager;
import jp.norvemex.mobileid.http.tasks.mts.callback.RequestCallbacks;
import jp.norvemex.mobileid.http.tasks.util.ContextIdStore;
import jp.norvemex.mobileid.http.tasks.util.HttpUtils;
import jp.norvemex.mobileid.jv.au.lib.internal.discovery.DiscoveryClient;
import jp.norvemex.mobileid.logging.Logger;

public class TandCs {
    final Logger log = Logger.forClass(TandCs.class);
    final DiscoveryClient.DiscoveryCallbacks discoveryCallbacks;
    private final Context context;
    final long contentID;

    private final String mUrl;

    public TandCs(Context context, String url, long contentID, DiscoveryClient.DiscoveryCallbacks discoveryCallbacks) {
        this.contentID = contentID;
        this.context = context;
        mUrl = url;
        this.discoveryCallbacks = discoveryCallbacks;
    }

    /**
     * Only starts the chain; the result is reported later through discoveryCallbacks.
     */
    public void call() {
        RequestCallbacks requestCallbacks = new RegisterCallbacks(this);
        RegisterDevice.assertContextId(context, requestCallbacks);

    }


    public void requestTandC(String contextId) {
        Map<String, String> headers = HttpUtils.getRequestHeaders(context);
        // The context id header is read from ContextIdStore.
        headers.put("x-context-id", ContextIdStore.getContextId(context));
        headers.put("x-options-mask", "0");
        ResponseListener listener = new ResponseListener(this);
        // One ResponseListener handles both the success and the error outcome of this GET.
        ApiRequest request = new ApiRequest(Request.Method.GET, mUrl, listener, listener);
        request.setHeaders(headers);
        HttpManager.getInstance(context).addRequest(request);
    }

}
