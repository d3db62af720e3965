/*
 * Starts a single-file download and tracks who listens for it. call registers a
 * SingleFileRequestDownloadListener in a map keyed by request id, then addRequestQueue wraps that
 * listener in an InternalDownloadListener, builds a GET DownloadTask and hands it to HttpManager.
 * Task events flow back through the wrapper to the registered listener, which reports them to the
 * DiscoveryClient callbacks.
 */
package jp.norvemex.mobileid.http.tasks.mts;

import android.content.Context;
import android.util.Pair;

import com.android.volley.Request;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.norvemex.mobileid.http.tasks.database.DownloadDao;
import jp.norvemex.mobileid.http.tasks.dispatch.DownloadHolder;
import jp.norvemex.mobileid.http.tasks.dispatch.DownloadTask;
import jp.norvemex.mobileid.http.tasks.image.HttpManager;
import jp.norvemex.mobileid.jv.au.lib.internal.discovery.DiscoveryClient;
import jp.norvemex.mobileid.jv.au.lib.internal.discovery.models.DownloadRequest;
import jp.norvemex.mobileid.logging.Logger;

public class SingleFileDownload {

    final Logger log = Logger.forClass(SingleFileDownload.class);
    final DownloadRequest downloadRequest;
    /**
     * Read by SingleFileRequestDownloadListener for its DAO and file-finishing calls.
     */
    Context context;
    /**
     * Map from request id to the holders waiting on it. It is passed in by the caller and is
     * guarded by locking on the map itself.
     */
    private final Map<Long, List<Pair<DownloadRequest, ? extends DownloadHolder>>> downloadCallbackHashMap;

    public SingleFileDownload(Context context, DownloadRequest downloadRequest, Map<Long, List<Pair<DownloadRequest, ? extends DownloadHolder>>> downloadCallbackHashMap) {
        this.downloadRequest = downloadRequest;
        this.context = context;
        this.downloadCallbackHashMap = downloadCallbackHashMap;
    }

    /**
     * Queues a download task for the request. If a batch id other than -1 is given and the
     * stored download already succeeded, completion is reported right away instead.
     */
    public void addRequestQueue(long batchID, DownloadHolder downloadListener) {
        InternalDownloadListener internalDownloadListener = new InternalDownloadListener(this, downloadRequest, downloadListener);
        DownloadTask downloadTask = new DownloadTask(Request.Method.GET, downloadRequest, internalDownloadListener);
        if (batchID != -1L) {
            // The task returned by the DAO replaces the new one, and its status decides whether
            // queueing is skipped.
            downloadTask = DownloadDao.saveDownload(context, downloadTask, batchID);
            if (downloadTask.getStatus().equals("STATUS_SUCCESS")) {
                downloadListener.onDownloadComplete(downloadTask.getId(), null, null);
                return;
            }
        }
        log.debug("addRequestQueue() batchID:" + batchID);
        log.info("addRequestQueue() tempFile:" + downloadTask.getTempFile(context));
        HttpManager.getInstance(context).addDownload(downloadTask);
    }

    /**
     * Registers the callbacks for this request and starts the download.
     */
    public void call(DiscoveryClient.DownloadCallbacks downloadCallbacks) {
        SingleFileRequestDownloadListener internalDownloadListener = new SingleFileRequestDownloadListener(this, downloadCallbacks);
        Pair<DownloadRequest, SingleFileRequestDownloadListener> completePair = Pair.create(downloadRequest, internalDownloadListener);
        
        // Locking the map makes the contains-then-put step atomic among threads that also lock it,
        // so two calls for the same id add to one list instead of one overwriting the other.
        synchronized (downloadCallbackHashMap) {
            if (downloadCallbackHashMap.containsKey(downloadRequest.getId())) {
                downloadCallbackHashMap.get(downloadRequest.getId()).add(completePair);
            } else {
                // CopyOnWriteArrayList lets the list be iterated while further holders are added,
                // without a ConcurrentModificationException.
                CopyOnWriteArrayList<Pair<DownloadRequest, ? extends DownloadHolder>> callbacks = new CopyOnWriteArrayList<Pair<DownloadRequest, ? extends DownloadHolder>>();
                callbacks.add(completePair);
                downloadCallbackHashMap.put(downloadRequest.getId(), callbacks);
            }
        }

        // Batch id -1 skips the DAO lookup, so a request started here is always queued, even if an
        // earlier download of it succeeded.
        addRequestQueue(-1L, internalDownloadListener);
    }

}
