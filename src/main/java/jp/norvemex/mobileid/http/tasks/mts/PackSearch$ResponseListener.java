package jp.norvemex.mobileid.http.tasks.mts;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import jp.norvemex.mobileid.http.support.ErrorDetail;
import jp.norvemex.mobileid.http.tasks.image.HttpManager;
import jp.norvemex.mobileid.http.tasks.util.HttpUtils;

/**
 * Passes the search outcome to discoveryCallbacks: the response body on success, or an ErrorDetail
 * on failure, never both.
 */
class PackSearch$ResponseListener
    implements Response.ErrorListener, Response.Listener<String>
{

    final PackSearch search;

    @Override
    public void onErrorResponse(VolleyError requestError)
    {
        search.log.errorWithThrowable((new StringBuilder()).append("error ").append(requestError.toString()).toString(), requestError);
        ErrorDetail errorDetail = HttpUtils.createResponse(requestError);
        NetworkResponse networkResponse = requestError.networkResponse;
        // Volley leaves networkResponse null when no HTTP response arrived, so the status code is
        // logged only when present.
        if (networkResponse != null)
            search.log.debug((new StringBuilder()).append("onErrorResponse() error statusCode:").append(networkResponse.statusCode).toString());
        search.discoveryCallbacks.onMtsPackSearch(null, errorDetail);
    }

    @Override
    public void onResponse(String s)
    {
        int i = HttpManager.requestTimeout;
        search.discoveryCallbacks.onMtsPackSearch(s, null);
    }

    PackSearch$ResponseListener(PackSearch search1)
    {
        search = search1;
    }
}
