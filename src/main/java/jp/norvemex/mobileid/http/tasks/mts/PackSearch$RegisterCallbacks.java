package jp.norvemex.mobileid.http.tasks.mts;

import jp.norvemex.mobileid.http.support.ErrorDetail;
import jp.norvemex.mobileid.http.tasks.mts.callback.RequestCallbacks;

class PackSearch$RegisterCallbacks
    implements RequestCallbacks
{

    final PackSearch search;

    @Override
    public void onComplete(String contextId, int statusCode, ErrorDetail response)
    {
        // A null ErrorDetail means a context id is available, so the search goes ahead.
        if (response == null)
            search.requestSearch(contextId);
        else
            search.discoveryCallbacks.onMtsPackSearch(null, response);
    }

    PackSearch$RegisterCallbacks(PackSearch search1)
    {
        search = search1;
    }
}
