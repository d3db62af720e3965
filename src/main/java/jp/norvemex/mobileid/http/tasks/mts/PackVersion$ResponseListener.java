package jp.norvemex.mobileid.http.tasks.mts;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import jp.norvemex.mobileid.http.support.ErrorDetail;
import jp.norvemex.mobileid.http.tasks.image.HttpManager;
import jp.norvemex.mobileid.http.tasks.util.HttpUtils;

/**
 * Passes the version outcome to updateCallbacks: the response body on success, or an ErrorDetail
 * on failure.
 */
class PackVersion$ResponseListener
    implements Response.ErrorListener, Response.Listener<String>
{

    final PackVersion version;

    @Override
    public void onErrorResponse(VolleyError requestError)
    {
        version.log.errorWithThrowable((new StringBuilder()).append("error ").append(requestError.toString()).toString(), requestError);
        ErrorDetail errorDetail = HttpUtils.createResponse(requestError);
        // Volley leaves networkResponse null when no HTTP response arrived, so the status is
        // logged only then.
        NetworkResponse networkResponse = requestError.networkResponse;
        if (networkResponse != null)
            version.log.debug((new StringBuilder()).append("onErrorResponse() error statusCode:").append(networkResponse.statusCode).toString());
        version.updateCallbacks.onPackVersion(null, errorDetail);
    }

    @Override
    public void onResponse(String s)
    {
        int i = HttpManager.requestTimeout;
        version.updateCallbacks.onPackVersion(s, null);
    }

    PackVersion$ResponseListener(PackVersion version1)
    {
        version = version1;
    }
}
