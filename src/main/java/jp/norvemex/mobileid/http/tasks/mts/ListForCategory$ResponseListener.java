package jp.norvemex.mobileid.http.tasks.mts;

import com.android.volley.NetworkResponse;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;

import jp.norvemex.mobileid.http.support.ErrorDetail;
import jp.norvemex.mobileid.http.tasks.image.HttpManager;
import jp.norvemex.mobileid.http.tasks.util.HttpUtils;

/**
 * The third argument to onBundlesForCategory is 1 on success and -1 on any failure.
 */
class ListForCategory$ResponseListener implements Listener<String>, ErrorListener {
	final ListForCategory listForCategory;

	ListForCategory$ResponseListener(ListForCategory listForCategory) {
		this.listForCategory = listForCategory;
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		listForCategory.log.errorWithThrowable("error " + error.toString(), error);
		ErrorDetail mErrorDetail = HttpUtils.createResponse(error);
		NetworkResponse netResp = error.networkResponse;
		// The status code is only logged. The callbacks get the error detail built from the Volley
		// error.
		if (netResp != null) {
			listForCategory.log.debug("onErrorResponse() error statusCode:"
					+ netResp.statusCode);
		}
		listForCategory.discoveryCallbacks.onBundlesForCategory(null, listForCategory.mCatId,
				-1, mErrorDetail);
	}

	@Override
	public void onResponse(String response) {
		int status = HttpManager.requestTimeout;
		listForCategory.discoveryCallbacks.onBundlesForCategory(response, listForCategory.mCatId,
				1, null);
	}
}
