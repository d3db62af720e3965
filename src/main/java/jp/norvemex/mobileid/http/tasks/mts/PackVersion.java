/*
 * Posts a pack id list to the charging host's "/market/v1/pack/version" endpoint and reports the
 * raw reply, or an error, to DiscoveryClient.UpdateCallbacks.onPackVersion. The control path
 * matches the pack search task. call() resolves a context id through
 * RegisterDevice.assertContextId, and RegisterCallbacks then runs requestPackVersion or forwards
 * the error. ResponseListener returns the HTTP outcome. Unlike the search, this request adds
 * device, account and context-id headers taken from the telephony service and ContextIdStore.
 */
package jp.norvemex.mobileid.http.tasks.mts;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Map;

import jp.norvemex.mobileid.logging.Logger;
import jp.norvemex.mobileid.http.tasks.image.HttpManager;
import jp.norvemex.mobileid.http.tasks.util.ContextIdStore;
import jp.norvemex.mobileid.http.tasks.util.HttpUtils;
import jp.norvemex.mobileid.http.tasks.dispatch.ApiRequest;
import jp.norvemex.mobileid.jv.au.lib.internal.discovery.DiscoveryClient;
import jp.norvemex.mobileid.http.support.ErrorDetail;
import jp.norvemex.mobileid.http.tasks.mts.callback.RequestCallbacks;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class PackVersion
{
    final Logger log;

    /**
     * Sent verbatim as the request body, so the caller must pass it already in the format the
     * endpoint expects.
     */
    private final String listPackID;
    private final Context context;
    final DiscoveryClient.UpdateCallbacks updateCallbacks;

    final String PackVersionUrl;



    public PackVersion(Context context, String listPackID, DiscoveryClient.UpdateCallbacks updateCallbacks)
    {
        this.log = Logger.forClass(PackVersion.class);

        this.listPackID = listPackID;
        this.updateCallbacks = updateCallbacks;
        this.context = context;

        String mtsHostName = ConfigItemsHubble.getValue("chargeHostName");
        final String baseFolder = HttpUtils.getBaseFolder(context);

        // Same construction as the search URL: config host + base folder + path, joined with no
        // separator added.
        PackVersionUrl =  mtsHostName + baseFolder + "/market/v1/pack/version";
    }

    final void requestPackVersion(String contextId) {

        final String url = PackVersionUrl;

        // Device id and account number come straight from TelephonyManager here. RegisterDevice
        // instead prefers the configured MEID and MDN values when they are non-empty.
        TelephonyManager tm = (android.telephony.TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        final Map<String, String> headers = HttpUtils.getRequestHeaders(context);
        headers.put("x-device-id", tm.getDeviceId());
        headers.put("x-options-mask", "0");
        headers.put("x-account-id", tm.getLine1Number());
        // The header value is read from ContextIdStore, not from the contextId argument.
        // RegisterDevice passes a new id to ContextIdStore.saveContextId before it runs the queued
        // callbacks that lead here.
        headers.put("x-context-id", ContextIdStore.getContextId(context));

        log.info("call(): making request to charging URL");

        final PackVersion.ResponseListener responseListener = new PackVersion.ResponseListener(this);

        // The same listener object handles both success and error.
        final ApiRequest request = new ApiRequest(1, url, responseListener, responseListener);

        request.setHeaders(headers);
        request.setBody(listPackID);

        HttpManager.getInstance(context).addRequest(request);
    }

    /**
     * Makes sure a context id exists first. The request is sent from
     * PackVersion.RegisterCallbacks.
     */
    public void call() {
        final PackVersion.RegisterCallbacks callbacks = new PackVersion.RegisterCallbacks(this);

        RegisterDevice.assertContextId(context, callbacks);
    }

    static class RegisterCallbacks
        implements RequestCallbacks
    {

        final PackVersion version;

        @Override
        public void onComplete(String contextId, int statusCode, ErrorDetail response)
        {
            // A null ErrorDetail means a context id is available and the version request goes out.
            // Otherwise onPackVersion gets a null result and the error, and no request is sent.
            if (response == null)
                version.requestPackVersion(contextId);
            else
                version.updateCallbacks.onPackVersion(null, response);
        }

        RegisterCallbacks(PackVersion version1)
        {
            version = version1;
        }
    }

    static class ResponseListener
        implements Response.ErrorListener, Response.Listener<String>
    {

        final PackVersion version;

        @Override
        public void onErrorResponse(VolleyError requestError)
        {
            version.log.errorWithThrowable((new StringBuilder()).append("error ").append(requestError.toString()).toString(), requestError);
            ErrorDetail errorDetail = HttpUtils.createResponse(requestError);
            NetworkResponse networkResponse = requestError.networkResponse;
            // The status code exists only when the server actually replied, so it is logged only
            // in that case.
            if (networkResponse != null)
                version.log.debug((new StringBuilder()).append("onErrorResponse() error statusCode:").append(networkResponse.statusCode).toString());
            version.updateCallbacks.onPackVersion(null, errorDetail);
        }

        @Override
        public void onResponse(String s)
        {
            int i = HttpManager.requestTimeout;
            // The raw response string is forwarded unparsed, with a null error.
            version.updateCallbacks.onPackVersion(s, null);
        }

        ResponseListener(PackVersion version1)
        {
            version = version1;
        }
    }
}
