package jp.norvemex.mobileid.http.tasks.mts;

import com.android.volley.NetworkResponse;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;

import jp.norvemex.mobileid.http.support.ErrorDetail;
import jp.norvemex.mobileid.http.tasks.image.HttpManager;
import jp.norvemex.mobileid.http.tasks.util.HttpUtils;

/**
 * Every outcome ends in one onPayload call carrying the pack ID. On success the body comes with a
 * null error, on failure a null body comes with an error detail.
 */
class GrantPayload$ResponseListener implements Listener<String>, ErrorListener {
	final GrantPayload grantPayload;

	GrantPayload$ResponseListener(GrantPayload grantPayload) {
		this.grantPayload = grantPayload;
	}

	@Override
	public void onErrorResponse(VolleyError error) {
       grantPayload.log.errorWithThrowable("error " + error.toString(), error);
       ErrorDetail mErrorDetail = HttpUtils.createResponse(error);
       NetworkResponse netResp = error.networkResponse;
       // The status code is only logged. The callbacks get the error detail built from the Volley
       // error.
       if(netResp != null){
    	   grantPayload.log.debug("onErrorResponse() error statusCode:"+netResp.statusCode);
       }
       grantPayload.discoveryCallbacks.onPayload(null, grantPayload.mPackId, mErrorDetail);
	}

	@Override
	public void onResponse(String response) {
		int status = HttpManager.requestTimeout;
		grantPayload.discoveryCallbacks.onPayload(response, grantPayload.mPackId, null);
	}
}
