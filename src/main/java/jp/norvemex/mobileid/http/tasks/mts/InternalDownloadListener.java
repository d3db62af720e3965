/*
 * Wraps a caller's DownloadHolder so a queued DownloadTask has its own holder. Completion and
 * progress events pass straight through to the wrapped holder with their arguments unchanged,
 * while this wrapper exposes neither a batch id nor download callbacks of its own.
 */
package jp.norvemex.mobileid.http.tasks.mts;

import jp.norvemex.mobileid.http.support.ErrorDetail;
import jp.norvemex.mobileid.http.tasks.dispatch.DownloadException;
import jp.norvemex.mobileid.http.tasks.dispatch.DownloadHolder;
import jp.norvemex.mobileid.http.tasks.dispatch.DownloadTask;
import jp.norvemex.mobileid.jv.au.lib.internal.discovery.DiscoveryClient;
import jp.norvemex.mobileid.jv.au.lib.internal.discovery.models.DownloadRequest;

class InternalDownloadListener implements DownloadHolder {

    final SingleFileDownload download;
    /**
     * Receives both forwarded events: onDownloadComplete and onProgressUpdate.
     */
    private final DownloadHolder downloadListener;

    public InternalDownloadListener(SingleFileDownload download, DownloadRequest downloadRequest, DownloadHolder downloadListener) {
        this.download = download;
        this.downloadListener = downloadListener;
    }

    /**
     * Reports no batch id, so anything reading it from this holder gets null.
     */
    public Long getBatchID() {
        return null;
    }

    @Override
    public DiscoveryClient.DownloadCallbacks getDownloadCallbacks() {
        return null;
    }

    @Override
    public void onDownloadComplete(long downloadID, ErrorDetail errorDetail, DownloadException downloadException) {
        downloadListener.onDownloadComplete(downloadID, errorDetail, downloadException);
    }

    @Override
    public void onProgressUpdate(DownloadTask task, long bytesDownloadedSinceLast, long totalBytes, long currentSpeed) {
        downloadListener.onProgressUpdate(task, bytesDownloadedSinceLast, totalBytes, currentSpeed);
    }
}
