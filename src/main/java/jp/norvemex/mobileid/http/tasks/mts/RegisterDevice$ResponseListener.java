package jp.norvemex.mobileid.http.tasks.mts;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import jp.norvemex.mobileid.http.support.ErrorDetail;
import jp.norvemex.mobileid.http.tasks.image.HttpManager;
import jp.norvemex.mobileid.http.tasks.util.HttpUtils;

/**
 * Hands every register outcome to callOnCompleted, which notifies all queued callers and frees the
 * running slot.
 */
class RegisterDevice$ResponseListener
    implements Response.ErrorListener, Response.Listener<String>
{

    final RegisterDevice device;

    @Override
    public void onErrorResponse(VolleyError requestError)
    {
        RegisterDevice.log.errorWithThrowable((new StringBuilder()).append("error ").append(requestError.toString()).toString(), requestError);
        ErrorDetail errorDetail = HttpUtils.createResponse(requestError);
        NetworkResponse networkResponse = requestError.networkResponse;
        // The HTTP status is passed on when a response arrived. Without one,
        // HttpManager.requestTimeout is passed instead.
        if (networkResponse != null)
        {
            RegisterDevice.log.debug((new StringBuilder()).append("onErrorResponse() error statusCode:").append(networkResponse.statusCode).toString());
            device.callOnCompleted(null, networkResponse.statusCode, errorDetail);
        } else
        {
            device.callOnCompleted(null, HttpManager.requestTimeout, errorDetail);
        }
    }

    @Override
    public void onResponse(String s)
    {
        RegisterDevice.log.debug((new StringBuilder()).append("onResponse() response:").append(s).toString());
        // On success the body is passed with a null error, and callOnCompleted reads the context
        // id from it.
        device.callOnCompleted(s, HttpManager.requestTimeout, null);
    }

    RegisterDevice$ResponseListener(RegisterDevice registerdevice)
    {
        device = registerdevice;
    }
}
