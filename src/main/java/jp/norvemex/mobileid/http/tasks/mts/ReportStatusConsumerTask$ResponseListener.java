package jp.norvemex.mobileid.http.tasks.mts;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import jp.norvemex.mobileid.jv.hubble.tasks.reportstatus.ReportStatusSerializer;

/**
 * Tells ReportStatusSerializer, by identifier, whether the report was delivered or failed.
 */
class ReportStatusConsumerTask$ResponseListener
    implements Response.ErrorListener, Response.Listener<String>
{

    final ReportStatusConsumerTask task;

    @Override
    public void onErrorResponse(VolleyError error)
    {
        // The serializer is told of the failure before logging.
        ReportStatusSerializer.processConsumeFailedFile(task.indentifer);
        error.printStackTrace();
        task.log.debug((new StringBuilder()).append("onErrorResponse() requestIdentifier = ").append(task.indentifer).toString());
    }

    @Override
    public void onResponse(String s)
    {
        ReportStatusSerializer.finishedSuccessfully(task.indentifer);
    }

    ReportStatusConsumerTask$ResponseListener(ReportStatusConsumerTask reportstatusconsumertask)
    {
        task = reportstatusconsumertask;
    }
}
