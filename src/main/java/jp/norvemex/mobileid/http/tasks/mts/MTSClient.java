/*
 * Serves as the entry point through which each network task is issued. Each request method builds
 * a one-shot task object with the application context and the caller's callbacks, then starts it.
 * The class also keeps two static maps, shared by all instances and by the download tasks. One
 * maps each download id to its request and holder pairs, and the other maps each batch id to its
 * callbacks and request lists. The cancel methods walk these maps under their own locks to cancel
 * through HttpManager, clean up temp files with HttpUtils.finishDownload and report
 * ERROR_CODE_CANCELLED. requestResumeDownload reuses the requests stored for a batch.
 */
package jp.norvemex.mobileid.http.tasks.mts;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jp.norvemex.mobileid.http.support.ErrorDetail;
import jp.norvemex.mobileid.http.support.HttpError;
import jp.norvemex.mobileid.http.tasks.dispatch.DownloadHolder;
import jp.norvemex.mobileid.http.tasks.image.HttpManager;
import jp.norvemex.mobileid.http.tasks.mts.callback.ImageCallbacks;
import jp.norvemex.mobileid.http.tasks.mts.callback.RequestCallbacks;
import jp.norvemex.mobileid.http.tasks.util.ContextIdStore;
import jp.norvemex.mobileid.http.tasks.util.HttpUtils;
import jp.norvemex.mobileid.jv.au.lib.internal.discovery.DiscoveryClient;
import jp.norvemex.mobileid.jv.au.lib.internal.discovery.models.DownloadRequest;
import jp.norvemex.mobileid.logging.Logger;

public class MTSClient {
    private static final Logger log = Logger.forClass(MTSClient.class);
    /**
     * Keyed by download id. The value is a list because one id can hold several request and holder
     * pairs. The map is static, so every MTSClient sees the same entries.
     */
    private static final ConcurrentHashMap<Long, List<Pair<DownloadRequest, ? extends DownloadHolder>>> downloadCallbackHashMap = new ConcurrentHashMap<Long, List<Pair<DownloadRequest, ? extends DownloadHolder>>>();
    /**
     * Keyed by batch id. Each pair joins the callbacks for one set of requests with that set of
     * requests.
     */
    private static final ConcurrentHashMap<Long, List<Pair<DiscoveryClient.DownloadCallbacks, List<DownloadRequest>>>> batchDownloadCallbackHashMap = new ConcurrentHashMap<Long, List<Pair<DiscoveryClient.DownloadCallbacks, List<DownloadRequest>>>>();

    /**
     * requestDownload reads this key from its extras. A missing key counts as true, and false
     * turns off the mobile network pack size check on every request in the batch.
     */
    public static final String BUNDLE_KEY_IS_NEED_CHECK_NETWORK_TYPE = "bundleKeyIsNeedCheckNetworkType";
    Context mContext;

    public MTSClient(Context context) {
        // The application context is kept, not the caller's, so a held client does not keep an
        // Activity alive.
        mContext = context.getApplicationContext();
    }

    public void cancelBatchByID(long batchID) {
        // The default behaviour notifies the callbacks, finishes each request's temp file and
        // drops the batch entry.
        cancelBatchByID(batchID, true, true, true);
    }
    
    public void cancelBatchByID(long batchID, boolean needNotify,
            boolean needRemove, boolean removeFromMap) {
        // Each ConcurrentHashMap operation is atomic on its own, but the check, get, loop and
        // remove sequence needs one lock. That lock only excludes code that also synchronizes on
        // this same map.
        synchronized (batchDownloadCallbackHashMap) {
            if (batchDownloadCallbackHashMap.containsKey(batchID)) {
                List<Pair<DiscoveryClient.DownloadCallbacks, List<DownloadRequest>>> batchList = batchDownloadCallbackHashMap
                        .get(batchID);
                for (Pair<DiscoveryClient.DownloadCallbacks, List<DownloadRequest>> listPair : batchList) {
                    DiscoveryClient.DownloadCallbacks callbacks = listPair.first;
                    for (DownloadRequest downloadRequest : listPair.second) {
                        HttpManager.getInstance(mContext).cancelDownload(
                                downloadRequest);
                        // needRemove decides whether each request's temp file is finished through
                        // HttpUtils.finishDownload. Cancelling through HttpManager happens in
                        // every case.
                        if (needRemove) {
                            HttpUtils.finishDownload(mContext, batchID,
                            		downloadRequest.getId(), 
                                    downloadRequest.getTempFilePath());
                        }
                    }
                    
                    // The cancelled error goes once to each pair's callbacks, so a batch holding
                    // two pairs triggers two onBatchComplete calls.
                    if (needNotify) {
                        HttpError error = new HttpError(
                                HttpError.ERROR_TYPE_GENERAL,
                                HttpError.ERROR_CODE_CANCELLED);
                        callbacks.onBatchComplete(batchID, new ErrorDetail(error));
                    }
                }
                
                // With removeFromMap false, the entry stays, and requestResumeDownload can still
                // find the batch's requests.
                if (removeFromMap) {
                    batchDownloadCallbackHashMap.remove(batchID);
                }
            }
        }
    }

    public void cancelDownloadByID(long downloadID) {
        synchronized (downloadCallbackHashMap) {
            List<Pair<DownloadRequest, ? extends DownloadHolder>> pairList = downloadCallbackHashMap
                    .get(downloadID);
            HttpError error = new HttpError(HttpError.ERROR_TYPE_GENERAL,
                    HttpError.ERROR_CODE_CANCELLED);
            ErrorDetail errorDetail = new ErrorDetail(error);
            // An unknown download id does nothing, and no callback fires.
            if (pairList != null) {
                for (Pair<DownloadRequest, ? extends DownloadHolder> pair : pairList) {
                    DownloadRequest request = pair.first;
                    DownloadHolder holder = pair.second;
                    String tempFilePath = request.getTempFilePath();
                    HttpManager.getInstance(mContext).cancelDownload(request);
                    holder.getDownloadCallbacks().onDownloadComplete(downloadID,errorDetail);
                    // -1 is passed as the batch id because this path handles downloads by their
                    // own id, outside any batch.
                    HttpUtils.finishDownload(mContext, -1,
                    		request.getId(), 
                            tempFilePath);
                }
            }
        }
    }

    public String getContextId() {
        return ContextIdStore.getContextId(mContext);
    }
    
    public void getTandCs(String id, long pid, DiscoveryClient.DiscoveryCallbacks discoveryCallbacks) {
        new TandCs(mContext, id, pid, discoveryCallbacks).call();
    }

    public void packVersion(String name, DiscoveryClient.UpdateCallbacks updateCallbacks) {
        new PackVersion(mContext, name, updateCallbacks).call();
    }


    public void requestBundlesForCategory(long catId, int page,
            int pageSize, DiscoveryClient.DiscoveryCallbacks discoveryCallbacks) {
        new ListForCategory(mContext, catId, discoveryCallbacks).call();
    }

    public void requestCategories(DiscoveryClient.DiscoveryCallbacks discoveryCallbacks) {
        new Categories(mContext, discoveryCallbacks).call();
    }

    public void requestConnectVerify(RequestCallbacks cnnectVerifyCallbacks) {
        new ConnectVerify(mContext, cnnectVerifyCallbacks).call();
    }

    public void requestCorePayload(DiscoveryClient.DiscoveryCallbacks callbacks) {
        // CORE uses pack id -1 and DEFAULT uses 0. Neither id is sent to the server; only STANDARD
        // sends one.
        new GrantPayload(mContext, GrantPayload.PackType.CORE, -1, callbacks).call();
    }

    public void requestDefaultPayload(DiscoveryClient.DiscoveryCallbacks callbacks) {
        new GrantPayload(mContext, GrantPayload.PackType.DEFAULT, 0, callbacks).call();
    }   

    public void requestDownload(long batchId,
            List<DownloadRequest> requestList,
            final DiscoveryClient.DownloadCallbacks batchCallbacks) {
        // An empty Bundle leaves the network-type check on, because the key lookup then defaults
        // to true.
        requestDownload(batchId, requestList, batchCallbacks,
                new Bundle());
    }
    
    public void requestDownload(long batchId,
            List<DownloadRequest> requestList,
            final DiscoveryClient.DownloadCallbacks batchCallbacks,
            Bundle extras) {
        
        if (!extras.getBoolean(BUNDLE_KEY_IS_NEED_CHECK_NETWORK_TYPE, true)) {
            for(DownloadRequest request :  requestList) {
                request.setIsNeedCheckMobileNetworkPackSize(false);
            }
        }
        
        Map<String, String> requestHeaders = HttpUtils
                .getRequestHeaders(mContext);
        for (DownloadRequest request : requestList) {
            // The common headers are copied first and then overlaid, so if both sets hold the same
            // name, the request's own value wins. A fresh map is made for each request so they do
            // not share one map.
            Map<String, String> headers = new HashMap<String, String>(requestHeaders);
            headers.putAll(request.getHeaders());
            request.setHeaders(headers);
        }

        // Both shared maps are handed over so that the batch task can register its requests, which
        // lets the cancel and resume methods find them later.
        new BatchFileDownload(mContext, batchId, downloadCallbackHashMap,
                batchDownloadCallbackHashMap).call(requestList, batchCallbacks);
    }

    public void requestDownload(DownloadRequest downloadRequest,
            DiscoveryClient.DownloadCallbacks downloadCallbacks) {
        new SingleFileDownload(mContext, downloadRequest, downloadCallbackHashMap)
                .call(downloadCallbacks);
    }

    public void requestImage(String imageURL, ImageCallbacks imageCallbacks) {
        new RequestImage(mContext, imageURL, imageCallbacks).call();
    }

    public void requestPackByID(long id, DiscoveryClient.DiscoveryCallbacks callbacks) {
        new DiscoverPackById(mContext, id, callbacks).call();
    }

    public void requestPayload(long packId, DiscoveryClient.DiscoveryCallbacks callbacks) {
        new GrantPayload(mContext, GrantPayload.PackType.STANDARD, packId, callbacks).call();
    }

    /**
     * The batch is resumed with the request list from only the first stored pair. If the batch id
     * has no entry, nothing is started.
     */
    public void requestResumeDownload(long batchId) {
        List<DownloadRequest> downloadRequests = new LinkedList<DownloadRequest>();
        List<Pair<DiscoveryClient.DownloadCallbacks, List<DownloadRequest>>> list = batchDownloadCallbackHashMap
                .get(batchId);
        if (list != null) {
        	 if (list != null && list.size()>0) {
                 Pair<DiscoveryClient.DownloadCallbacks, List<DownloadRequest>> pair = list.get(0);
                 downloadRequests = pair.second;
             }
            new BatchFileDownload(mContext, batchId, downloadCallbackHashMap,
                    batchDownloadCallbackHashMap).callforResume(downloadRequests);
        }
    }

    public void resetContextId() {
        // Clearing the stored id makes the next task that runs assertContextId obtain a context id
        // again.
        ContextIdStore.clearContextId(mContext);
    }

    public void searchPack(String query, DiscoveryClient.DiscoveryCallbacks callbacks) {
        new PackSearch(mContext, query, callbacks).call();
    }
}
