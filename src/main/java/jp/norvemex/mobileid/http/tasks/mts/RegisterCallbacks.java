/*
 * Continues the terms flow after device registration: success goes on to fetch the terms with the
 * returned context id, while failure reports the error with no content for the content id.
 */
package jp.norvemex.mobileid.http.tasks.mts;

import jp.norvemex.mobileid.http.support.ErrorDetail;
import jp.norvemex.mobileid.http.tasks.mts.callback.RequestCallbacks;

class RegisterCallbacks implements RequestCallbacks {

    final TandCs tandCs;

    RegisterCallbacks(TandCs tandCs){
        this.tandCs = tandCs;
    }

    @Override
    public void onComplete(String contextID, int totalReset, ErrorDetail errorDetail) {
        // A null error means registration succeeded.
        if(errorDetail == null) {
            tandCs.requestTandC(contextID);
        } else {
            tandCs.discoveryCallbacks.onTandCs(null, tandCs.contentID, errorDetail);
        }
    }

}
