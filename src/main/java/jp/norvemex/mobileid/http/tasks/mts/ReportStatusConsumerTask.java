/*
 * Uploads a serialized status report to the non-charging host and tells ReportStatusSerializer
 * whether the upload for this task's identifier succeeded or failed. call(contextId) sends at once
 * when given an id. With null, it goes through RegisterDevice.assertContextId, whose
 * RegisterCallbacks call back into call() with the resolved id. A registration error or a null
 * resolved id ends the flow with only a debug log, so in that case neither serializer method is
 * called for the identifier.
 */
package jp.norvemex.mobileid.http.tasks.mts;

import android.content.Context;

import java.util.Map;

import jp.norvemex.mobileid.logging.Logger;
import jp.norvemex.mobileid.http.tasks.image.HttpManager;
import jp.norvemex.mobileid.http.tasks.util.HttpUtils;
import jp.norvemex.mobileid.http.tasks.dispatch.ApiRequest;
import jp.norvemex.mobileid.http.support.ErrorDetail;
import jp.norvemex.mobileid.http.tasks.mts.callback.RequestCallbacks;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import jp.norvemex.mobileid.jv.hubble.tasks.reportstatus.ReportStatusSerializer;

public class ReportStatusConsumerTask
{

    final Logger log;
    private final Context context;
    public static String packIDZero = "0";
    private final String reportString;
    /**
     * The key reported back to ReportStatusSerializer when the upload succeeds or fails.
     */
    final long indentifer;

    public ReportStatusConsumerTask(Context context, String reportString, long indentifer)
    {
        this.log = Logger.forClass(ReportStatusConsumerTask.class);

        this.context = context;
        this.reportString = reportString;
        this.indentifer = indentifer;
    }

    public void call(String contextId) {
        if ( contextId != null ) {
            final Map<String, String> headers = HttpUtils.getRequestHeaders(context);

            String nonChargeHostName = ConfigItemsHubble.getValue("nonChargeHostName");

            // The context id becomes a path segment. For example, id "abc" gives
            // "/drm/v1/device/abc/status".
            final String REPORT_STATUS_PATH = "/drm/v1/device/" + contextId + "/status";

            String url = nonChargeHostName + HttpUtils.getBaseFolder(context) + REPORT_STATUS_PATH;
            log.debug("sendStatusesToMts url=" + url);
            log.info("call(): making request to non-charging URL.");

            final ReportStatusConsumerTask.ResponseListener responseListener = new ReportStatusConsumerTask.ResponseListener(this);

            final ApiRequest apiRequest = new ApiRequest(1, url, responseListener, responseListener);

            apiRequest.setHeaders(headers);
            // The report string is sent unchanged as the body.
            apiRequest.setBody(reportString);

            HttpManager.getInstance(context).addRequest(apiRequest);
        } else {
            log.debug( "ContextID is null" );

            final ReportStatusConsumerTask.RegisterCallbacks callbacks = new ReportStatusConsumerTask.RegisterCallbacks(this);

            // If an id was stored meanwhile, assertContextId calls back at once. Otherwise the
            // callback is queued behind a registration that may already be running.
            RegisterDevice.assertContextId(context, callbacks);
        }
    }

    static class RegisterCallbacks
        implements RequestCallbacks
    {

        final ReportStatusConsumerTask task;

        @Override
        public void onComplete(String contextId, int statusCode, ErrorDetail errorDetail)
        {
            // Both checks are needed: a registration can report no error yet leave the id null
            // when its reply could not be parsed. Re-entering call() with null would start another
            // registration round.
            if (errorDetail == null)
            {
                if (contextId != null)
                    task.call(contextId);
            } else
            {
                // Registration failure is only logged; the report is neither retried nor marked
                // failed with the serializer here.
                task.log.debug("Error registering device");
            }
        }

        RegisterCallbacks(ReportStatusConsumerTask reportstatusconsumertask)
        {
            task = reportstatusconsumertask;
        }
    }

    static class ResponseListener
        implements Response.ErrorListener, Response.Listener<String>
    {

        final ReportStatusConsumerTask task;

        @Override
        public void onErrorResponse(VolleyError error)
        {
            // The failure is recorded with the serializer before logging, using the same
            // identifier the success path uses.
            ReportStatusSerializer.processConsumeFailedFile(task.indentifer);
            error.printStackTrace();
            task.log.debug((new StringBuilder()).append("onErrorResponse() requestIdentifier = ").append(task.indentifer).toString());
        }

        @Override
        public void onResponse(String s)
        {
            // Success depends only on Volley delivering a response; the body is not inspected.
            ReportStatusSerializer.finishedSuccessfully(task.indentifer);
        }

        ResponseListener(ReportStatusConsumerTask reportstatusconsumertask)
        {
            task = reportstatusconsumertask;
        }
    }
}
