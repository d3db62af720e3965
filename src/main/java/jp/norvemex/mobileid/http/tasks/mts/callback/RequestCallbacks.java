package jp.norvemex.mobileid.http.tasks.mts.callback;

import jp.norvemex.mobileid.http.support.ErrorDetail;

/**
 * interface to receive the completion of a request.
 */
public interface RequestCallbacks {

    /**
     *
     * @param contextID   context id
     * @param totalReset  total number of resets
     * @param errorDetail error for this api call, null on success.
     */
    void onComplete(String contextID, int totalReset, ErrorDetail errorDetail);
}
