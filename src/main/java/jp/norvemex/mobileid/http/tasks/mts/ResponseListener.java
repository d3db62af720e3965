/*
 * Receives the single Volley result of the terms request and turns it into one onTandCs call
 * tagged with the owning TandCs content id. On success that call carries the body; on failure it
 * carries null content plus an ErrorDetail built from the VolleyError.
 */
package jp.norvemex.mobileid.http.tasks.mts;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import jp.norvemex.mobileid.http.support.ErrorDetail;
import jp.norvemex.mobileid.http.tasks.util.HttpUtils;

class ResponseListener implements Response.ErrorListener, Response.Listener<String> {

    final TandCs tandCs;

    ResponseListener(TandCs tandCs) {
        this.tandCs = tandCs;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        tandCs.log.errorWithThrowable("error " + error.toString(), error);
        ErrorDetail errorDetail = HttpUtils.createResponse(error);
        // networkResponse is absent when no HTTP response arrived, so the status code is logged
        // only when one exists.
        NetworkResponse networkResponse = error.networkResponse;
        if (networkResponse != null)
            tandCs.log.debug("onErrorResponse() error statusCode:" + networkResponse.statusCode);
        tandCs.discoveryCallbacks.onTandCs(null, tandCs.contentID, errorDetail);
    }

    @Override
    public void onResponse(String response) {
        tandCs.discoveryCallbacks.onTandCs(response, tandCs.contentID, null);
    }

}
