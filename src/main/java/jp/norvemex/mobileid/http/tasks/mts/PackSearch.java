/*
 * Sends a pack search query to the charging host's "/market/v1/pack/search" endpoint and passes
 * the raw reply, or an error, to DiscoveryClient.DiscoveryCallbacks.onMtsPackSearch. call() first
 * resolves a device context id through RegisterDevice.assertContextId. RegisterCallbacks then
 * either runs requestSearch with that id or forwards the registration error without searching.
 * requestSearch builds a JSON body and queues the request on the shared HttpManager.
 * ResponseListener hands onMtsPackSearch either the response string or an ErrorDetail built from
 * the Volley error.
 */
package jp.norvemex.mobileid.http.tasks.mts;

import android.content.Context;

import java.util.Map;

import jp.norvemex.mobileid.logging.Logger;
import jp.norvemex.mobileid.http.tasks.image.HttpManager;
import jp.norvemex.mobileid.http.tasks.util.HttpUtils;
import jp.norvemex.mobileid.http.tasks.dispatch.ApiRequest;
import jp.norvemex.mobileid.jv.au.lib.internal.discovery.DiscoveryClient;

import org.json.JSONObject;
import jp.norvemex.mobileid.http.support.ErrorDetail;
import jp.norvemex.mobileid.http.tasks.mts.callback.RequestCallbacks;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class PackSearch
{
    /**
     * Built once in the constructor by plain concatenation. With host H from config item
     * "chargeHostName" and base folder B, the URL is H + B + "/market/v1/pack/search", so any
     * separating slashes must already be in those values.
     */
    final String PackSearchUrl;
    private final String queryString;
    private final Context context;
    
    final Logger log;
    /**
     * Receives both outcomes: a registration failure from RegisterCallbacks and the search result
     * from ResponseListener.
     */
    final DiscoveryClient.DiscoveryCallbacks discoveryCallbacks;
    
    public PackSearch (Context context, String queryString, DiscoveryClient.DiscoveryCallbacks discoveryCallbacks)
    {
        this.log = Logger.forClass(PackSearch.class);
        this.queryString = queryString;
        this.context = context;
        this.discoveryCallbacks = discoveryCallbacks;

        String mtsHostName = ConfigItemsHubble.getValue("chargeHostName");
        final String baseFolder = HttpUtils.getBaseFolder(context);

        PackSearchUrl =  mtsHostName + baseFolder + "/market/v1/pack/search";
    }

    /**
     * Makes sure a context id exists first, registering the device if needed. The search itself is
     * sent from PackSearch.RegisterCallbacks.
     */
    public void call() {

        final PackSearch.RegisterCallbacks callbacks = new PackSearch.RegisterCallbacks(this);

        // When a context id is already stored, assertContextId calls the callbacks at once, so the
        // search is queued before call() returns. Otherwise the search waits for a registration,
        // which may be one another task already started and which runs all queued callbacks when
        // it ends.
        RegisterDevice.assertContextId(context, callbacks);
    }

    /**
     * The outcome of this request arrives in PackSearch.ResponseListener.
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

        // One listener object serves as both the success and the error listener of the request.
        final PackSearch.ResponseListener responseListener = new PackSearch.ResponseListener(this);

        final ApiRequest request = new ApiRequest(1, url, responseListener, responseListener);

        request.setHeaders(headers);
        request.setBody(jsonPayload);

        // Queued asynchronously; the result arrives later in ResponseListener, not as a return
        // value here.
        HttpManager.getInstance(context).addRequest(request);
    }

    /**
     * Connects the context-id step to the search, so the search is sent only after registration
     * succeeds or an id is already stored.
     */
    static class RegisterCallbacks
        implements RequestCallbacks
    {

        final PackSearch search;

        @Override
        public void onComplete(String contextId, int statusCode, ErrorDetail response)
        {
            // A null ErrorDetail means an id is available. Any error goes to the discovery
            // callback with a null result, and no search request is made.
            if (response == null)
                search.requestSearch(contextId);
            else
                search.discoveryCallbacks.onMtsPackSearch(null, response);
        }

        RegisterCallbacks(PackSearch search1)
        {
            search = search1;
        }
    }

    static class ResponseListener
        implements Response.ErrorListener, Response.Listener<String>
    {

        final PackSearch search;

        @Override
        public void onErrorResponse(VolleyError requestError)
        {
            search.log.errorWithThrowable((new StringBuilder()).append("error ").append(requestError.toString()).toString(), requestError);
            // The status code is logged only when the error carries a network response, which
            // exists only if the server replied.
            ErrorDetail errorDetail = HttpUtils.createResponse(requestError);
            NetworkResponse networkResponse = requestError.networkResponse;
            if (networkResponse != null)
                search.log.debug((new StringBuilder()).append("onErrorResponse() error statusCode:").append(networkResponse.statusCode).toString());
            search.discoveryCallbacks.onMtsPackSearch(null, errorDetail);
        }

        @Override
        public void onResponse(String s)
        {
            int i = HttpManager.requestTimeout;
            // The body is passed on unparsed; parsing is left to the callback.
            search.discoveryCallbacks.onMtsPackSearch(s, null);
        }

        ResponseListener(PackSearch search1)
        {
            search = search1;
        }
    }
}
