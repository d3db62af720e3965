package jp.norvemex.mobileid.http.tasks.mts;

import com.android.volley.NetworkResponse;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;

import jp.norvemex.mobileid.http.support.ErrorDetail;
import jp.norvemex.mobileid.http.support.HttpError;
import jp.norvemex.mobileid.http.tasks.image.HttpManager;
import jp.norvemex.mobileid.http.tasks.util.HttpUtils;

/**
 * Serves as both the success and the error listener, so each request reaches the callbacks through
 * exactly one of the two methods below.
 */
class ConnectVerify$ResponseListener implements Listener<String>, ErrorListener {

	final ConnectVerify connectVerify;

	ConnectVerify$ResponseListener(ConnectVerify connectVerify) {
		this.connectVerify = connectVerify;
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		connectVerify.log.errorWithThrowable("error " + error.toString(), error);
        ErrorDetail mErrorDetail = HttpUtils.createResponse(error);
        NetworkResponse netResp = error.networkResponse;
        // If the server answered with an HTTP status, that code is passed on. With no response at
        // all, HttpManager.requestTimeout is passed instead.
        if(netResp != null){
        	connectVerify.log.debug("onErrorResponse() error statusCode:"+netResp.statusCode);
        	connectVerify.cnnectVerifyCallbacks.onComplete(null, netResp.statusCode, mErrorDetail);
        }else{
        	connectVerify.cnnectVerifyCallbacks.onComplete(null, HttpManager.requestTimeout, mErrorDetail);
        }
	}

	@Override
	public void onResponse(String response) {
		// the server is reachable only if the body contains the configured keep-alive text
		String keepAliveResponse = ConfigItemsHubble.getValue("keepAliveResponse");
		// Only the response is lowercased, so the configured keep-alive text must itself be
		// lowercase to ever match.
		if(response.toLowerCase().contains(keepAliveResponse)){
			// Success also reports HttpManager.requestTimeout as the status, so callers must test
			// the error argument, not the status.
			connectVerify.cnnectVerifyCallbacks.onComplete(response, HttpManager.requestTimeout, null);
		}else{
			ErrorDetail mErrorDetail = new ErrorDetail(new HttpError(HttpError.ERROR_TYPE_GENERAL, HttpError.ERROR_CODE_INVALID_RESPONSE));
			connectVerify.cnnectVerifyCallbacks.onComplete(null, HttpManager.requestTimeout, mErrorDetail);
		}
	}
}
