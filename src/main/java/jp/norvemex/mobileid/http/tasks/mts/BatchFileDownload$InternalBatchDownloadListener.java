package jp.norvemex.mobileid.http.tasks.mts;

import android.util.Pair;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.norvemex.mobileid.http.support.ErrorDetail;
import jp.norvemex.mobileid.http.support.HttpError;
import jp.norvemex.mobileid.http.tasks.database.DownloadDao;
import jp.norvemex.mobileid.http.tasks.dispatch.DownloadException;
import jp.norvemex.mobileid.http.tasks.dispatch.DownloadHolder;
import jp.norvemex.mobileid.http.tasks.dispatch.DownloadTask;
import jp.norvemex.mobileid.http.tasks.util.HttpUtils;
import jp.norvemex.mobileid.jv.au.lib.internal.discovery.DiscoveryClient$DownloadCallbacks;
import jp.norvemex.mobileid.jv.au.lib.internal.discovery.models.DownloadRequest;
import jp.norvemex.mobileid.jv.hubble.dm.RequestManager;

/**
 * バッチリソースごとのリスナー
 */
class BatchFileDownload$InternalBatchDownloadListener implements DownloadHolder {
	/**
	 * reqsTotal counts files still outstanding and reaches zero once every file has reported,
	 * whether it succeeded or not.
	 */
	final BatchFileDownload download;
	List<DownloadRequest> reqs;
	/**
	 * The first field holds bytes received in this run, and the Init field holds bytes already
	 * stored from earlier runs. Progress adds the two.
	 */
	private long byteSizePackDownload;
	private long byteSizePackDownloadInit;
	private final long batchId;
	private int percentComplete;
	private int reqsTotal;
	int retryChecksumCount;
	private boolean hasErrorHappen;
	private boolean hasTimeoutHappen;

	public BatchFileDownload$InternalBatchDownloadListener(BatchFileDownload download, long batchId, List<DownloadRequest> reqs) {
		this.download = download;
		this.reqsTotal = 0;
		this.byteSizePackDownload = 0;
		this.byteSizePackDownloadInit = 0;
		this.retryChecksumCount = 0;
		this.hasErrorHappen = false;
		this.hasTimeoutHappen = false;
		this.reqs = reqs;
		this.batchId = batchId;
		if(reqs!=null){
			this.reqsTotal = reqs.size();
		}
		for (DownloadRequest downloadRequest : reqs) {
			byteSizePackDownloadInit += (long)downloadRequest.getBytesSofar();
		}
	}

	public Long getBatchID() {
		return this.batchId;
	}

	private long getPackSize(){
		long packSize = 0;

		// Summed under the list's own lock because the list is shared with the caller.
		synchronized (this.reqs) {
			for (DownloadRequest req : this.reqs) {
				packSize += req.getSize();
			}
		}

		return packSize;
	}

	@Override
	public DiscoveryClient$DownloadCallbacks getDownloadCallbacks() {
		return null;
	}

	/**
	 * The error must not be null.
	 */
	private boolean isPauseState(ErrorDetail error){
		return error.getError().hasReasonFlag(HttpError.REASON_FLAG_PAUSED);
	}

	/**
	 * Always false, so a checksum failure never retries and always cancels the batch.
	 */
	private boolean isNeedretryDownload(long contentId) {
		return false;
	}

	//　キャンセルるする場合
	private void cancelAndCallback(ErrorDetail error, long failedContentId) {
		// A pause cancels with the last flag false and sends paused callbacks. Any other error
		// cancels with it true and sends both file and batch completion carrying the error. The
		// map entry is left in place here.
		List<Pair<DiscoveryClient$DownloadCallbacks, List<DownloadRequest>>> pairList = download.batchDownloadCallbackHashMap.get(this.batchId);
		if (pairList != null) {
			MTSClient mtsClient = new MTSClient(download.context);
			if (pairList!=null) {
				download.log.debug("cancelAndCallback() batchDownloadCallbackHashMap pairList size = " + pairList.size());
			}

			if (isPauseState(error)) {
				mtsClient.cancelBatchByID(this.batchId, false, false, false);
				for (Pair<DiscoveryClient$DownloadCallbacks, List<DownloadRequest>> pair : pairList) {
					DiscoveryClient$DownloadCallbacks callback = pair.first;
					onDownloadPaused(callback);
				}
			} else {
				mtsClient.cancelBatchByID(this.batchId, false, false, true);
				for (Pair<DiscoveryClient$DownloadCallbacks, List<DownloadRequest>> pair : pairList) {
					DiscoveryClient$DownloadCallbacks callback = pair.first;
					callback.onDownloadComplete(failedContentId, error);
					callback.onBatchComplete(this.batchId, error);
				}
			}
		}
	}

	/**
	 * Every registered callback gets the failed file and the batch error. Then the batch is
	 * cancelled and its map entry removed, so later events for this batch find no callbacks.
	 */
	private void cancelAndCallbackforChecksum(long contentId) {
		// ダウンロードし直さない場合
		if (!isNeedretryDownload(contentId)) {
			ErrorDetail error = new ErrorDetail(new HttpError(HttpError.REASON_FLAG_DOWNLOAD, HttpError.REASON_FLAG_CHECKSUM));
			List<Pair<DiscoveryClient$DownloadCallbacks, List<DownloadRequest>>> pairList = download.batchDownloadCallbackHashMap.get(this.batchId);
			download.log.debug("cancelAndCallbackforChecksum() pairList:"+pairList);
			if (pairList != null) {
				MTSClient mtsClient = new MTSClient(download.context);
				for (Pair<DiscoveryClient$DownloadCallbacks, List<DownloadRequest>> pair : pairList) {
					DiscoveryClient$DownloadCallbacks callback = pair.first;
					callback.onDownloadComplete(contentId, error);
					callback.onBatchComplete(this.batchId, error);
				}
				download.log.info("cancelAndCallbackforChecksum() call cancelBatchByID()");
				mtsClient.cancelBatchByID(this.batchId, false, true, true);
				download.batchDownloadCallbackHashMap.remove(this.batchId);
			}
		}
	}

	@Override
	public void onProgressUpdate(DownloadTask task, long bytesDownloadedSinceLast, long totalBytes, long currentSpeed) {
		byteSizePackDownload+=bytesDownloadedSinceLast;
		long packSize = getPackSize();
		// With 3 MB already stored, 2 MB received and a 10 MB pack: (5,242,880*100)/10,485,760 =
		// 50. Callbacks and the status write happen only when the whole percent changes.
		int progress = (int) (((byteSizePackDownload+byteSizePackDownloadInit)*100)/packSize);
		if (progress!=this.percentComplete) {
			this.percentComplete = progress;
			List<Pair<DiscoveryClient$DownloadCallbacks, List<DownloadRequest>>> pairList = download.batchDownloadCallbackHashMap.get(this.batchId);
			if (pairList!=null) {
				for (Pair<DiscoveryClient$DownloadCallbacks, List<DownloadRequest>> pair : pairList) {
					DiscoveryClient$DownloadCallbacks callback = pair.first;
					callback.onBatchProgressUpdate(this.batchId, this.percentComplete);
				}
			}

			DownloadDao.updateBatchStatus(download.context, this.batchId, "STATUS_RUNNING");
		}
	}

	@Override
	public void onDownloadComplete(long context, ErrorDetail error, DownloadException downloadException) {
		// Serialised on the shared map so reqsTotal and the flags stay consistent when files
		// finish on different threads.
		synchronized (download.batchDownloadCallbackHashMap) {
			this.reqsTotal--;
			download.log.debug("reqsTotal = " + this.reqsTotal);

			// Only the first error per batch cancels; later errors only count down.
			if(error != null) {
				// 終了処理は一回だけ
				if(!this.hasErrorHappen){
					String errMsg = HttpUtils.getReasonText(error.getError());
					download.log.info("onDownloadComplete() error:"+errMsg);
					this.hasErrorHappen = true;
					// A pause cancels quietly here, and the paused callbacks wait until the last
					// file has reported.
					if(isPauseState(error)){
						hasTimeoutHappen = true;
						MTSClient mtsClient = new MTSClient(download.context);
						mtsClient.cancelBatchByID(this.batchId, false, false, false);
					}else {
						cancelAndCallback(error, context);
					}
				}
			}else{
				// チェックサム確認後にステータスを更新
				if(downloadException!=null){
					// A non-null exception on success carries the response headers and file path
					// used for the MD5 check. Without one, the status is not updated here.
					String checksum = downloadException.headers.get("x-file-md5");
					boolean isChecksumEqual = true;
					File uploadFile = new File(downloadException.filePath);
					isChecksumEqual = HttpUtils.isChecksumEqual2(checksum, uploadFile);
					if(!isChecksumEqual){
						download.log.debug("onDownloadComplete() contentId:"+context+" check sum fail:");
						cancelAndCallbackforChecksum(context);
						// Returning skips the final and paused handling, because the batch is
						// already cancelled and removed.
						return;
					}else {
						DownloadDao.updateStatus(download.context, this.batchId, context, "STATUS_SUCCESS");
					}
				}
				
				// バッチ終了処理
				if(this.reqsTotal == 0 && !this.hasErrorHappen){
					download.log.debug("onDownloadComplete() this:"+this);
					moveFileAndCallback();
				}
			}

			// 一時停止なら停止状態はバッチで一つのコールバック
			if(this.reqsTotal == 0 && this.hasTimeoutHappen){
				List<Pair<DiscoveryClient$DownloadCallbacks, List<DownloadRequest>>> pairList = download.batchDownloadCallbackHashMap.get(this.batchId);
				if (pairList!=null) {
					for (Pair<DiscoveryClient$DownloadCallbacks, List<DownloadRequest>> pair : pairList) {
						DiscoveryClient$DownloadCallbacks callback = pair.first;
						onDownloadPaused(callback);
					}
				}
			}
		}
	}

	/**
	 * Copies each caller's temp files into its local folder, then reports completion to that
	 * caller and removes its pair.
	 */
	private void moveFileAndCallback(){
		List<Pair<DiscoveryClient$DownloadCallbacks, List<DownloadRequest>>> pairList = download.batchDownloadCallbackHashMap.get(this.batchId);
		if (pairList!=null) {
			Map<Long, String> contentIdSrcFileMap = new LinkedHashMap<Long, String>();
			for (Pair<DiscoveryClient$DownloadCallbacks, List<DownloadRequest>> pair : pairList) {
				List<DownloadRequest> reqs = pair.second;
				DiscoveryClient$DownloadCallbacks callback = pair.first;
				ErrorDetail error = null;
				try {
					String srcFile = null;
					for (DownloadRequest downloadRequest : reqs) {
						download.log.debug("moveFileAndCallback() downloadRequest.getTempFilePath():"+downloadRequest.getTempFilePath());
						srcFile = downloadRequest.getTempFilePath();
						if (srcFile!=null) {
							// Temp paths are remembered by content id, so a later pair whose
							// request has no temp path reuses the path recorded for the same id.
							contentIdSrcFileMap.put(downloadRequest.getId(), srcFile);
						}
						srcFile = contentIdSrcFileMap.get(downloadRequest.getId());
						// 一時ファイルをローカルファイルにコピー
						String destFile = downloadRequest.getLocalFile() + File.separator + downloadRequest.getName();
						// Destination is the local file path used as a folder plus the name;
						// "/sdcard/app" and "a.apk" give "/sdcard/app/a.apk".
						HttpUtils.copyFile2(srcFile, destFile);
					}
				} catch (Exception e) {
					download.log.errorWithThrowable("moveFileAndCallback()", e);
					error = new ErrorDetail(new HttpError(HttpError.REASON_FLAG_DOWNLOAD, HttpError.REASON_FLAG_STORAGE));
					error.setStackTrace(e.getStackTrace());
				}
				// コールバック後、このペアをリストから削除する
				callback.onBatchComplete(this.batchId, error);
				// The list was created copy-on-write at registration, so removing during the loop
				// is allowed and the loop keeps its snapshot.
				pairList.remove(pair);
			}

			// コンテンツごとのダウンロード完了処理
			for (long contentId : contentIdSrcFileMap.keySet()) {
				String fillPath = contentIdSrcFileMap.get(contentId);
				HttpUtils.finishDownload(download.context, this.batchId, contentId, fillPath);
			}

			// このバッチのコールバックを削除する
			download.batchDownloadCallbackHashMap.remove(this.batchId);
		}
	}

	/**
	 * Marks the batch pending before telling the callback.
	 */
	public void onDownloadPaused(DiscoveryClient$DownloadCallbacks callback) {
		download.log.debug("onDownloadPaused was called");
		// ステータスを PENDING に更新
		DownloadDao.updateBatchStatus(download.context, this.batchId, "STATUS_PENDING");
		callback.onBatchPaused(this.batchId);
		RequestManager.registerConnectionReceiver();
	}
}
