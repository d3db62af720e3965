/*
 * Receives a download task's events, through the InternalDownloadListener wrapper when
 * SingleFileDownload queues it, and reports them to the DiscoveryClient callbacks. It uses the
 * owning SingleFileDownload for its request, context and log. Completion first finalises files and
 * DAO status under a catch-all, so the callback still fires on an exception; progress is reduced
 * to whole percentages.
 */
package jp.norvemex.mobileid.http.tasks.mts;

import java.io.File;

import jp.norvemex.mobileid.http.support.ErrorDetail;
import jp.norvemex.mobileid.http.support.HttpError;
import jp.norvemex.mobileid.http.tasks.database.DownloadDao;
import jp.norvemex.mobileid.http.tasks.dispatch.DownloadException;
import jp.norvemex.mobileid.http.tasks.dispatch.DownloadHolder;
import jp.norvemex.mobileid.http.tasks.dispatch.DownloadTask;
import jp.norvemex.mobileid.http.tasks.util.HttpUtils;
import jp.norvemex.mobileid.jv.au.lib.internal.discovery.DiscoveryClient;

/**
 * Turns task events into DiscoveryClient.DownloadCallbacks calls. On success it copies the
 * finished temp file into place and records the status.
 */
class SingleFileRequestDownloadListener implements DownloadHolder {

    final SingleFileDownload download;
    DiscoveryClient.DownloadCallbacks downloadCallbacks;
    /**
     * Last percentage reported. It starts at 0, so a first update that still rounds to 0 is not
     * reported.
     */
    private int percentComplete;

    public SingleFileRequestDownloadListener(SingleFileDownload download, DiscoveryClient.DownloadCallbacks downloadCallbacks) {
        this.download = download;
        percentComplete = 0;
        this.downloadCallbacks = downloadCallbacks;
    }

    public Long getBatchID() {
        return null;
    }

    @Override
    public DiscoveryClient.DownloadCallbacks getDownloadCallbacks() {
        return downloadCallbacks;
    }

    @Override
    public void onDownloadComplete(long downloadID, ErrorDetail errorDetail, DownloadException downloadException) {
        if (errorDetail != null) {
            download.log.info("RequestDownload.java onDownloadComplete() error:" + HttpUtils.getReasonText(errorDetail.getError()));
        }
        // Any exception from the copy, status update or finishing step is turned into an internal
        // ErrorDetail, so onDownloadComplete below is still called once. If the copy throws,
        // finishDownload is skipped.
        try {
            if (errorDetail == null) {
                // move the finished temp file to its target location
                HttpUtils.copyFile2(download.downloadRequest.getTempFilePath(), download.downloadRequest.getLocalFile() + File.separator + download.downloadRequest.getName());
                DownloadDao.updateStatus(download.context, -1L, downloadID, "STATUS_SUCCESS");
            }
            // Runs for failed downloads as well as successful ones.
            HttpUtils.finishDownload(download.context, -1L, download.downloadRequest.getId(), download.downloadRequest.getTempFilePath());
        } catch (Exception e) {
            download.log.errorWithThrowable("onDownloadComplete()", e);
            errorDetail = new ErrorDetail(new HttpError(HttpError.TYPE_INTERNAL, HttpError.REASON_INTERNAL_ERROR));
        }
        downloadCallbacks.onDownloadComplete(downloadID, errorDetail);
    }
    
    public void onDownloadPaused(long downloadID) {
        downloadCallbacks.onDownloadPaused(downloadID);
    }

    @Override
    public void onProgressUpdate(DownloadTask task, long bytesDownloadedSinceLast, long totalBytes, long currentSpeed) {
        long id = task.getId();
        // Integer percent of bytes so far over the total: 512 of 2048 bytes gives 51200 / 2048 =
        // 25. totalBytes must be nonzero, since long division by zero throws ArithmeticException.
        int newPercentComplete = (int) (task.getBytesSoFar() * 100 / totalBytes);

        // only report when the whole percentage changes
        if (percentComplete != newPercentComplete) {
            percentComplete = newPercentComplete;
            downloadCallbacks.onProgressUpdate(id, percentComplete);
            // The DAO status is written only on these percentage changes, not on every chunk.
            DownloadDao.updateStatus(download.context, -1L, id, "STATUS_RUNNING");
        }
    }
}
