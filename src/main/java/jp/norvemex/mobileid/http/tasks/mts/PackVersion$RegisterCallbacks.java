package jp.norvemex.mobileid.http.tasks.mts;

import jp.norvemex.mobileid.http.support.ErrorDetail;
import jp.norvemex.mobileid.http.tasks.mts.callback.RequestCallbacks;

class PackVersion$RegisterCallbacks
    implements RequestCallbacks
{

    final PackVersion version;

    @Override
    public void onComplete(String contextId, int statusCode, ErrorDetail response)
    {
        // Only a successful registration leads to the version request. An error goes to
        // updateCallbacks with a null result.
        if (response == null)
            version.requestPackVersion(contextId);
        else
            version.updateCallbacks.onPackVersion(null, response);
    }

    PackVersion$RegisterCallbacks(PackVersion version1)
    {
        version = version1;
    }
}
