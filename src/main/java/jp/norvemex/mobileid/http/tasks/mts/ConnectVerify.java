/*
 * Checks whether the keep-alive page on the non-charging host answers with the expected text, and
 * reports the outcome through a RequestCallbacks. The static checkConnectedbyServer first asks
 * Android's ConnectivityManager for a connected network. With none, it completes at once with a
 * no-connection error and contacts no server. Otherwise it goes through MTSClient, which builds a
 * ConnectVerify and runs call(). call() queues a GET on the shared HttpManager, and the nested
 * ResponseListener turns the Volley success or error into one onComplete call that carries the
 * body only when it matched.
 */
package jp.norvemex.mobileid.http.tasks.mts;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.volley.Request.Method;

import jp.norvemex.mobileid.http.support.ErrorDetail;
import jp.norvemex.mobileid.http.support.HttpError;
import jp.norvemex.mobileid.http.tasks.dispatch.ApiRequest;
import jp.norvemex.mobileid.http.tasks.image.HttpManager;
import jp.norvemex.mobileid.http.tasks.mts.callback.RequestCallbacks;
import jp.norvemex.mobileid.logging.Logger;
import com.android.volley.NetworkResponse;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import jp.norvemex.mobileid.http.tasks.util.HttpUtils;

public class ConnectVerify {

	final Logger log = Logger.forClass(ConnectVerify.class);
	private static boolean isNetworkConnection = true;
	final String aliveURL;
	Context context;
	RequestCallbacks cnnectVerifyCallbacks;

	public ConnectVerify(Context context,
			RequestCallbacks cnnectVerifyCallbacks) {
		this.context = context;
		this.cnnectVerifyCallbacks = cnnectVerifyCallbacks;
		// The URL is built once, here, by joining the two config values with no separator between
		// them.
		aliveURL = ConfigItemsHubble.getValue("nonChargeHostName")
				+ ConfigItemsHubble.getValue("keepalivePage");

	}

	public static void checkConnectedbyServer(
			Context internalContext,
			RequestCallbacks cnnectVerifyCallbacks) {

		ConnectivityManager connMgr = (ConnectivityManager) internalContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when there is no default network, so the null test
		// must come before isConnected.
		boolean isConnected = networkInfo != null && networkInfo.isConnected();

		if (isConnected) {
			MTSClient mtsClient = new MTSClient(internalContext);
			mtsClient.requestConnectVerify(cnnectVerifyCallbacks);
		} else {
			// no active network: report the failure without contacting the server
			ErrorDetail mErrorDetail = new ErrorDetail(new HttpError(
					HttpError.ERROR_TYPE_NETWORK, HttpError.ERROR_CODE_NO_CONNECTION));
			String response = null;
			// No HTTP code exists on this path, so HttpManager.requestTimeout is passed as the
			// status, as on every path below that has no server response.
			cnnectVerifyCallbacks.onComplete(response, HttpManager.requestTimeout, mErrorDetail);
		}
	}

	public void call() {

		log.info("call(): making request to non-charging URL for non-standard pack");
		ConnectVerify.ResponseListener respListener = new ConnectVerify.ResponseListener(this);

		ApiRequest request = new ApiRequest(Method.GET, aliveURL, respListener, respListener);
		HttpManager manager = HttpManager.getInstance(context);
		manager.clearCache();
		manager.addRequest(request);
	}

	/**
	 * One object serves as both the success and the error listener, and Volley invokes only one of
	 * them per request, so each call() produces exactly one onComplete.
	 */
	static class ResponseListener implements Listener<String>, ErrorListener {

		final ConnectVerify connectVerify;

		ResponseListener(ConnectVerify connectVerify) {
			this.connectVerify = connectVerify;
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			connectVerify.log.errorWithThrowable("error " + error.toString(), error);
			ErrorDetail mErrorDetail = HttpUtils.createResponse(error);
			NetworkResponse netResp = error.networkResponse;
			// When the server sent an error response, its real status code is passed on, for
			// example 503. Failures with no response, such as a timeout, fall back to
			// HttpManager.requestTimeout.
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
			// Only the body is lowercased, so a match needs keepAliveResponse to be stored in
			// lowercase. For example, body "Alive OK" matches config "ok", but it never matches
			// config "OK".
			if(response.toLowerCase().contains(keepAliveResponse)){
				connectVerify.cnnectVerifyCallbacks.onComplete(response, HttpManager.requestTimeout, null);
			}else{
				ErrorDetail mErrorDetail = new ErrorDetail(new HttpError(HttpError.ERROR_TYPE_GENERAL, HttpError.ERROR_CODE_INVALID_RESPONSE));
				connectVerify.cnnectVerifyCallbacks.onComplete(null, HttpManager.requestTimeout, mErrorDetail);
			}
		}
	}
}
