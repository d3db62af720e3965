package jp.norvemex.mobileid.http.tasks.mts;

import jp.norvemex.mobileid.http.support.ErrorDetail;
import jp.norvemex.mobileid.http.tasks.mts.callback.RequestCallbacks;

class ReportStatusConsumerTask$RegisterCallbacks
    implements RequestCallbacks
{

    final ReportStatusConsumerTask task;

    @Override
    public void onComplete(String contextId, int statusCode, ErrorDetail errorDetail)
    {
        // Requiring a non-null id keeps call() from starting registration again. A null id or an
        // error drops the report, leaving only a debug log.
        if (errorDetail == null)
        {
            if (contextId != null)
                task.call(contextId);
        } else
        {
            task.log.debug("Error registering device");
        }
    }

    ReportStatusConsumerTask$RegisterCallbacks(ReportStatusConsumerTask reportstatusconsumertask)
    {
        task = reportstatusconsumertask;
    }
}
