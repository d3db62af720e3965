package jp.norvemex.mobileid.http.tasks.mts;

import android.content.Context;

import java.util.Map;

import jp.norvemex.mobileid.logging.Logger;
import jp.norvemex.mobileid.http.tasks.image.HttpManager;
import jp.norvemex.mobileid.http.tasks.util.HttpUtils;
import jp.norvemex.mobileid.http.tasks.dispatch.ApiRequest;
import jp.norvemex.mobileid.jv.au.lib.internal.discovery.DiscoveryClient$DiscoveryCallbacks;

import org.json.JSONObject;

/**
 * Looks up packs matching queryString and reports the result, or an error, through
 * discoveryCallbacks.
 */
public class PackSearch
{
    final String PackSearchUrl;
    private final String queryString;
    private final Context context;
    
    final Logger log;
    final DiscoveryClient$DiscoveryCallbacks discoveryCallbacks;
    
    public PackSearch (Context context, String queryString, DiscoveryClient$DiscoveryCallbacks discoveryCallbacks)
    {
        this.log = Logger.forClass(PackSearch.class);
        this.queryString = queryString;
        this.context = context;
        this.discoveryCallbacks = discoveryCallbacks;

        String mtsHostName = ConfigItemsHubble.getValue("chargeHostName");
        final String baseFolder = HttpUtils.getBaseFolder(context);

        // The URL is built once here, so a later change to chargeHostName does not affect this
        // instance.
        PackSearchUrl =  mtsHostName + baseFolder + "/market/v1/pack/search";
    }

    /**
     * Makes sure a context id exists first, registering the device if needed. The search itself is
     * sent from PackSearch$RegisterCallbacks.
     */
    public void call() {

        final PackSearch$RegisterCallbacks callbacks = new PackSearch$RegisterCallbacks(this);

        RegisterDevice.assertContextId(context, callbacks);
    }

    /**
     * The outcome of this request arrives in PackSearch$ResponseListener.
     */
    public void requestSearch(String contextId) {
        final String url = PackSearchUrl;

        final Map<String, String> headers = HttpUtils.getRequestHeaders(context);
        // The search string is escaped so that it stays a valid JSON string value.
        String jsonPayload = "{" +
                "\"contextId\":" + contextId +
                ",\"searchString\":" + JSONObject.quote(queryString) +
                "}";

        log.info("call(): making request to charging URL");

        final PackSearch$ResponseListener responseListener = new PackSearch$ResponseListener(this);

        final ApiRequest request = new ApiRequest(1, url, responseListener, responseListener);

        request.setHeaders(headers);
        request.setBody(jsonPayload);

        HttpManager.getInstance(context).addRequest(request);
    }
}
