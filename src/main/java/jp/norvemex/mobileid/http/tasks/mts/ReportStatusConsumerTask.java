package jp.norvemex.mobileid.http.tasks.mts;

import android.content.Context;

import java.util.Map;

import jp.norvemex.mobileid.logging.Logger;
import jp.norvemex.mobileid.http.tasks.image.HttpManager;
import jp.norvemex.mobileid.http.tasks.util.HttpUtils;
import jp.norvemex.mobileid.http.tasks.dispatch.ApiRequest;

/**
 * Posts a status report to the non-charging host. The outcome marks the report identified by
 * indentifer as sent or failed.
 */
public class ReportStatusConsumerTask
{

    final Logger log;
    private final Context context;
    public static String packIDZero = "0";
    private final String reportString;
    final long indentifer;

    public ReportStatusConsumerTask(Context context, String reportString, long indentifer)
    {
        this.log = Logger.forClass(ReportStatusConsumerTask.class);

        this.context = context;
        this.reportString = reportString;
        this.indentifer = indentifer;
    }

    /**
     * With a null contextId the device is registered first, and RegisterCallbacks calls back with
     * the id. For contextId "abc" the path is "/drm/v1/device/abc/status".
     */
    public void call(String contextId) {
        if ( contextId != null ) {
            final Map<String, String> headers = HttpUtils.getRequestHeaders(context);

            String nonChargeHostName = ConfigItemsHubble.getValue("nonChargeHostName");

            final String REPORT_STATUS_PATH = "/drm/v1/device/" + contextId + "/status";

            String url = nonChargeHostName + HttpUtils.getBaseFolder(context) + REPORT_STATUS_PATH;
            log.debug("sendStatusesToMts url=" + url);
            log.info("call(): making request to non-charging URL.");

            final ReportStatusConsumerTask$ResponseListener responseListener = new ReportStatusConsumerTask$ResponseListener(this);

            final ApiRequest apiRequest = new ApiRequest(1, url, responseListener, responseListener);

            apiRequest.setHeaders(headers);
            apiRequest.setBody(reportString);

            HttpManager.getInstance(context).addRequest(apiRequest);
        } else {
            log.debug( "ContextID is null" );

            final ReportStatusConsumerTask$RegisterCallbacks callbacks = new ReportStatusConsumerTask$RegisterCallbacks(this);

            RegisterDevice.assertContextId(context, callbacks);
        }
    }
}
