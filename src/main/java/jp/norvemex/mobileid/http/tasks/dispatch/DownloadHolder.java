package jp.norvemex.mobileid.http.tasks.dispatch;

import jp.norvemex.mobileid.http.support.ErrorDetail;
import jp.norvemex.mobileid.jv.au.lib.internal.discovery.DiscoveryClient;

/**
 * Receives the events of one DownloadTask, on the task's worker thread.
 */
public interface DownloadHolder {

	DiscoveryClient.DownloadCallbacks getDownloadCallbacks();

	/**
	 * Called once per task. id is the content id; a null error means success, and result then
	 * holds the response headers and the finished temp file.
	 */
	void onDownloadComplete(long id, ErrorDetail error, DownloadException result);

	/**
	 * Called after each block received: the bytes of that block (not counting bytes stored by an
	 * earlier run), the whole file's size, and the speed of this run in bytes per second.
	 */
	void onProgressUpdate(DownloadTask task, long bytesDownloadedSinceLast, long totalBytes, long currentSpeed);
}
