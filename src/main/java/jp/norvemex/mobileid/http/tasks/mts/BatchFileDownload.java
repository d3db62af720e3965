/*
 * Downloads a batch of files under one batch id. call first checks free storage, then checks the
 * mobile-network pack size when every request asks for that check, then has ConnectVerify confirm
 * the server connection before anything is queued. The first caller to pass for a batch id creates
 * its entry in the shared batch callback map and starts one SingleFileDownload per request. Later
 * callers for the same id only add their (callbacks, requests) pair to that entry. One
 * InternalBatchDownloadListener collects progress and completions for the whole batch, copies the
 * finished files, notifies every registered pair and removes the batch entry.
 */
package jp.norvemex.mobileid.http.tasks.mts;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Pair;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jp.norvemex.mobileid.http.support.ErrorDetail;
import jp.norvemex.mobileid.http.support.HttpError;
import jp.norvemex.mobileid.http.tasks.database.DownloadDao;
import jp.norvemex.mobileid.http.tasks.dispatch.DownloadHolder;
import jp.norvemex.mobileid.jv.au.lib.internal.discovery.DiscoveryClient;
import jp.norvemex.mobileid.jv.au.lib.internal.discovery.models.DownloadRequest;
import jp.norvemex.mobileid.logging.Logger;
import java.util.concurrent.CopyOnWriteArrayList;
import jp.norvemex.mobileid.http.tasks.mts.callback.RequestCallbacks;
import jp.norvemex.mobileid.http.tasks.util.HttpUtils;
import jp.norvemex.mobileid.jv.hubble.dm.RequestManager;
import java.util.LinkedHashMap;
import jp.norvemex.mobileid.http.tasks.dispatch.DownloadException;
import jp.norvemex.mobileid.http.tasks.dispatch.DownloadTask;

public class BatchFileDownload {
	/**
	 * Keys the download rows in DownloadDao and the entry in batchDownloadCallbackHashMap, and is
	 * fixed for the life of the object.
	 */
	final long batchId;
	final Logger log = Logger.forClass(BatchFileDownload.class);
	Context context;
	/**
	 * Handed unchanged to each SingleFileDownload and not read anywhere else here.
	 */
	Map<Long, List<Pair<DownloadRequest, ? extends DownloadHolder>>> downloadCallbackHashMap;
	/**
	 * Shared with the caller, which passes a ConcurrentHashMap, and maps a batch id to every
	 * (callbacks, requests) pair waiting on it. If an entry exists, the batch has already been
	 * queued, so ConnectVerifyCallbackHelper joins it instead of queueing again.
	 */
	Map<Long,List<Pair<DiscoveryClient.DownloadCallbacks, List<DownloadRequest>>>> batchDownloadCallbackHashMap;

	public BatchFileDownload(Context context, long batchID, 
			Map<Long, List<Pair<DownloadRequest, ? extends DownloadHolder>>> downloadCallbackHashMap, 
			ConcurrentHashMap<Long, List<Pair<DiscoveryClient.DownloadCallbacks, List<DownloadRequest>>>> batchDownloadCallbackHashMap) {
		this.downloadCallbackHashMap = downloadCallbackHashMap;
		this.batchDownloadCallbackHashMap = batchDownloadCallbackHashMap;
		this.context = context;
		this.batchId = batchID;
	}

	/**
	 * キュー追加
	 * @param reqs リクエスト
	 */
	final void addRequestQueue(List<DownloadRequest> reqs){
		log.debug("addRequestQueue()");

		for (DownloadRequest req : reqs) {
			// Loads the byte count already stored for each request so its download resumes from
			// that offset. This must run before the listener is built, because the listener's
			// constructor sums getBytesSofar.
			int bytesSofar = DownloadDao.getDownloadedSize(context, req, this.batchId);
			req.setBytesSofar(bytesSofar);
		}

		// A single listener serves all requests of the batch, so their progress and completions
		// are counted together.
		BatchFileDownload.InternalBatchDownloadListener batchListener = new BatchFileDownload.InternalBatchDownloadListener(this, this.batchId, reqs);

		for (DownloadRequest req : reqs) {
			SingleFileDownload singleFileDownload = new SingleFileDownload(context, req, this.downloadCallbackHashMap);
			singleFileDownload.addRequestQueue(this.batchId, batchListener);
		}
	}

	/**
	 * Returns false only when all three hold: the active network is mobile or WiMAX, it is
	 * available, and the summed request size in whole MiB reaches the configured limit. With no
	 * active network, or any other network type, it returns true. Example: 30 MiB + 25 MiB against
	 * a limit of 50 gives 55 >= 50, so the batch is rejected. Integer division truncates, so 49.9
	 * MiB counts as 49.
	 */
	private boolean isAvaiableMobileNetworkPackSize(List<DownloadRequest> reqs, DiscoveryClient.DownloadCallbacks downloadCallbacks) {
		boolean returnAvailable = true;
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info =cm.getActiveNetworkInfo();
		if(info != null){
			if((info.getType() == ConnectivityManager.TYPE_MOBILE  || info.getType() == ConnectivityManager.TYPE_WIMAX) && info.isAvailable()){
				long packSize = 0;
				for (DownloadRequest req : reqs) {
					packSize += req.getSize();
				}

				int mbPackSize = (int) (packSize/1024/1024);
				if(mbPackSize>=Integer.valueOf(ConfigItemsHubble.getValue(ConfigItemsHubble.MAX_MOBILE_NETWORK_PACK_SIZE))){
					ErrorDetail errorDetail = new ErrorDetail(new HttpError(HttpError.REASON_FLAG_DOWNLOAD, HttpError.REASON_FLAG_PACK_SIZE_EXCEEDED));

					// From call, only the given caller is told. From callforResume, which passes
					// null, every callback already registered for the batch is told.
					if (downloadCallbacks!=null) {
						downloadCallbacks.onBatchComplete(this.batchId, errorDetail);
					} else {
						List<Pair<DiscoveryClient.DownloadCallbacks, List<DownloadRequest>>> pairList = this.batchDownloadCallbackHashMap.get(this.batchId);
						for (Pair<DiscoveryClient.DownloadCallbacks, List<DownloadRequest>> pair : pairList) {
							DiscoveryClient.DownloadCallbacks callback = pair.first;
							callback.onBatchComplete(this.batchId, errorDetail);
						}
					}
					
					// The batch is cancelled after the callbacks are notified, and returning false
					// stops the caller from queueing it.
					MTSClient mtsClient = new MTSClient(context);
					mtsClient.cancelBatchByID(this.batchId, false, false, true);
					returnAvailable = false;
				}
			}
		}

		return returnAvailable;
	}

	/**
	 * Passes only if free space is greater than three times the summed request sizes; for example,
	 * a 100 MB pack needs more than 300 MB free. availableSize ends up holding the free space
	 * reported for the last request's local path. An empty list gives 0 > 0, so it reports a
	 * storage error.
	 */
	private boolean isEnoughSpace(List<DownloadRequest> reqs, DiscoveryClient.DownloadCallbacks downloadCallbacks) {
		boolean returnBoolean = false;
		long availableSize = 0;
		long packSize = 0;

		for (DownloadRequest req : reqs) {
			File file = new File(req.getLocalFile());
			availableSize = file.getFreeSpace();
			packSize += req.getSize();
		}

		if(availableSize > packSize*3) {
			returnBoolean = true;
		}else {
			ErrorDetail errorDetail = new ErrorDetail(new HttpError(HttpError.REASON_FLAG_DOWNLOAD, HttpError.REASON_FLAG_STORAGE));
			downloadCallbacks.onBatchComplete(this.batchId, errorDetail);
		}

		return returnBoolean;
	}

	/**
	 * A single request that opts out turns the check off for the whole batch. An empty list
	 * returns true.
	 */
	private boolean isNeedToCheckNetworkPackSize(List<DownloadRequest> reqs) {
		boolean returnBolean = true;

		for(DownloadRequest req:reqs){
			if(!req.getIsNeedCheckMobileNetworkPackSize()){
				returnBolean = false;
			}
		}

		return returnBolean;
	}

	/**
	 * The checks run in order: storage, then pack size when all requests ask for it, then server
	 * connectivity. The connectivity callback does the actual queueing. Each failing step reports
	 * through the callbacks itself, so call returns nothing.
	 */
	public void call(List<DownloadRequest> reqs, DiscoveryClient.DownloadCallbacks downloadCallbacks){
		log.debug("call()");
		if (isEnoughSpace(reqs, downloadCallbacks)) {
			if(isNeedToCheckNetworkPackSize(reqs)){
				if (isAvaiableMobileNetworkPackSize(reqs, downloadCallbacks)) {
					BatchFileDownload.ConnectVerifyCallbackHelper callback_helper = new BatchFileDownload.ConnectVerifyCallbackHelper(this, reqs, downloadCallbacks);
					ConnectVerify.checkConnectedbyServer(this.context, callback_helper);
				}
			}else{
				BatchFileDownload.ConnectVerifyCallbackHelper callback_helper = new BatchFileDownload.ConnectVerifyCallbackHelper(this, reqs, downloadCallbacks);
				ConnectVerify.checkConnectedbyServer(this.context, callback_helper);
			}
		}
	}

	/**
	 * Like call, but with no storage check and no caller callback. Pack-size errors go to the
	 * callbacks already registered for the batch, and the resume helper queues without touching
	 * the map.
	 */
	public void callforResume(List<DownloadRequest> reqs){
		if(isNeedToCheckNetworkPackSize(reqs)){
			if (isAvaiableMobileNetworkPackSize(reqs, null)) {
				BatchFileDownload.ConnectVerifyCallbackResumeHelper callback_helper = new BatchFileDownload.ConnectVerifyCallbackResumeHelper(this, reqs);
				ConnectVerify.checkConnectedbyServer(this.context, callback_helper);
			}
		}else{
			BatchFileDownload.ConnectVerifyCallbackResumeHelper callback_helper = new BatchFileDownload.ConnectVerifyCallbackResumeHelper(this, reqs);
			ConnectVerify.checkConnectedbyServer(this.context, callback_helper);
		}
	}

	public static class ConnectVerifyCallbackHelper implements RequestCallbacks {
		final BatchFileDownload download;
		List<DownloadRequest> reqs;
		DiscoveryClient.DownloadCallbacks downloadCallbacks;

		public ConnectVerifyCallbackHelper(BatchFileDownload download, List<DownloadRequest> reqs,
				DiscoveryClient.DownloadCallbacks downloadCallbacks) {
			this.download = download;
			this.reqs = reqs;
			this.downloadCallbacks = downloadCallbacks;
		}

		@Override
		public void onComplete(String contextId, int statusCode,
				ErrorDetail error) {
			if(error==null){
				Pair<DiscoveryClient.DownloadCallbacks, List<DownloadRequest>> pair = Pair.create(downloadCallbacks, reqs);

				// Locks the shared map so the check-then-put is atomic, both against other helpers
				// and against the listener's completion code, which locks the same map. Two
				// callers for one batch id therefore cannot both start downloads.
				synchronized (download.batchDownloadCallbackHashMap) {
					if (download.batchDownloadCallbackHashMap.containsKey(download.batchId)) {
						List<Pair<DiscoveryClient.DownloadCallbacks, List<DownloadRequest>>> pairList = download.batchDownloadCallbackHashMap.get(download.batchId);
						// The batch is already running, so this caller only joins to receive its
						// progress and completion. Its reqs are not queued.
						pairList.add(pair);
					} else {
						// A CopyOnWriteArrayList lets listeners iterate the list while pairs are
						// added here or removed in moveFileAndCallback.
						List<Pair<DiscoveryClient.DownloadCallbacks, List<DownloadRequest>>> pairList = new CopyOnWriteArrayList<Pair<DiscoveryClient.DownloadCallbacks, List<DownloadRequest>>>();
						pairList.add(pair);
						download.batchDownloadCallbackHashMap.put(download.batchId, pairList);
						// Only the first caller for a batch id queues downloads.
						download.addRequestQueue(reqs);
					}
				}

			}else{
				String errMsg = HttpUtils.getReasonText(error.getError());
				// A connectivity failure is reported only to this caller; nothing is registered or
				// queued.
				downloadCallbacks.onBatchComplete(download.batchId, error);
			}
		}
	}

	/**
	 * Resume 時使用
	 */
	public static class ConnectVerifyCallbackResumeHelper implements RequestCallbacks {
		final BatchFileDownload download;
		List<DownloadRequest> reqList;

		public ConnectVerifyCallbackResumeHelper(BatchFileDownload download, List<DownloadRequest> reqs) {
			this.download = download;
			this.reqList = reqs;
		}

		@Override
		public void onComplete(String contextId, int statusCode,
				ErrorDetail error) {
			// Requeues without adding a callback pair, so progress and completion reach whatever
			// pairs are already in the map for this batch.
			if(error==null){
				// キューへリクエストを追加
				download.addRequestQueue(reqList);
			}else{
				// On failure it registers the connection receiver, as onDownloadPaused does, and
				// only logs; no callback is notified.
				RequestManager.registerConnectionReceiver();
				String errMsg = HttpUtils.getReasonText(error.getError());
				download.log.info("ConnectVerifyCallbackResumeHelper() error:"+errMsg);
			}
		}
	}

	/**
	 * バッチリソースごとのリスナー
	 */
	static class InternalBatchDownloadListener implements DownloadHolder {
		final BatchFileDownload download;
		List<DownloadRequest> reqs;
		/**
		 * Bytes received in this session, summed from the progress deltas.
		 */
		private long byteSizePackDownload;
		/**
		 * Bytes already stored when the listener was built, summed from each request's bytesSofar,
		 * so progress does not restart at zero on resume.
		 */
		private long byteSizePackDownloadInit;
		private final long batchId;
		private int percentComplete;
		/**
		 * Requests still outstanding. It drops by one on each onDownloadComplete, and the batch
		 * ends when it reaches zero.
		 */
		private int reqsTotal;
		int retryChecksumCount;
		/**
		 * Ensures error handling runs once per batch, even though each cancelled download reports
		 * its own completion.
		 */
		private boolean hasErrorHappen;
		/**
		 * Set by a pause error so that the paused callbacks fire once, after the last request
		 * reports.
		 */
		private boolean hasTimeoutHappen;

		public InternalBatchDownloadListener(BatchFileDownload download, long batchId, List<DownloadRequest> reqs) {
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

		/**
		 * Recomputed on every progress update, holding the request list's monitor while summing.
		 */
		private long getPackSize(){
			long packSize = 0;

			synchronized (this.reqs) {
				for (DownloadRequest req : this.reqs) {
					packSize += req.getSize();
				}
			}

			return packSize;
		}

		@Override
		public DiscoveryClient.DownloadCallbacks getDownloadCallbacks() {
			// Returns null; this listener reaches callbacks through the batch map entry instead.
			return null;
		}

		private boolean isPauseState(ErrorDetail error){
			return error.getError().hasReasonFlag(HttpError.REASON_FLAG_PAUSED);
		}

		private boolean isNeedretryDownload(long contentId) {
			return false;
		}

		//　キャンセルるする場合
		private void cancelAndCallback(ErrorDetail error, long failedContentId) {
			// Does nothing if the batch has no map entry. A pause error cancels with the last flag
			// false and sends paused to every pair. Any other error cancels with the last flag
			// true and sends both a per-content and a batch completion to every pair. The map
			// entry is left in place.
			List<Pair<DiscoveryClient.DownloadCallbacks, List<DownloadRequest>>> pairList = download.batchDownloadCallbackHashMap.get(this.batchId);
			if (pairList != null) {
				MTSClient mtsClient = new MTSClient(download.context);
				if (pairList!=null) {
					download.log.debug("cancelAndCallback() batchDownloadCallbackHashMap pairList size = " + pairList.size());
				}

				if (isPauseState(error)) {
					mtsClient.cancelBatchByID(this.batchId, false, false, false);
					for (Pair<DiscoveryClient.DownloadCallbacks, List<DownloadRequest>> pair : pairList) {
						DiscoveryClient.DownloadCallbacks callback = pair.first;
						onDownloadPaused(callback);
					}
				} else {
					mtsClient.cancelBatchByID(this.batchId, false, false, true);
					for (Pair<DiscoveryClient.DownloadCallbacks, List<DownloadRequest>> pair : pairList) {
						DiscoveryClient.DownloadCallbacks callback = pair.first;
						callback.onDownloadComplete(failedContentId, error);
						callback.onBatchComplete(this.batchId, error);
					}
				}
			}
		}

		/**
		 * Reports the checksum failure for contentId, plus batch completion, to every registered
		 * pair. It then cancels the batch and removes its map entry, so later completions find no
		 * pairs to notify.
		 */
		private void cancelAndCallbackforChecksum(long contentId) {
			// ダウンロードし直さない場合
			if (!isNeedretryDownload(contentId)) {
				ErrorDetail error = new ErrorDetail(new HttpError(HttpError.REASON_FLAG_DOWNLOAD, HttpError.REASON_FLAG_CHECKSUM));
				List<Pair<DiscoveryClient.DownloadCallbacks, List<DownloadRequest>>> pairList = download.batchDownloadCallbackHashMap.get(this.batchId);
				download.log.debug("cancelAndCallbackforChecksum() pairList:"+pairList);
				if (pairList != null) {
					MTSClient mtsClient = new MTSClient(download.context);
					for (Pair<DiscoveryClient.DownloadCallbacks, List<DownloadRequest>> pair : pairList) {
						DiscoveryClient.DownloadCallbacks callback = pair.first;
						callback.onDownloadComplete(contentId, error);
						callback.onBatchComplete(this.batchId, error);
					}
					download.log.info("cancelAndCallbackforChecksum() call cancelBatchByID()");
					mtsClient.cancelBatchByID(this.batchId, false, true, true);
					download.batchDownloadCallbackHashMap.remove(this.batchId);
				}
			}
		}

		/**
		 * Synchronized because several downloads report into one listener. Percent is (session +
		 * initial bytes) * 100 / pack size; for example, (30,000 + 50,000) * 100 / 200,000 = 40.
		 * Callbacks and the RUNNING status are written only when the integer percent changes.
		 */
		@Override
		public synchronized void onProgressUpdate(DownloadTask task, long bytesDownloadedSinceLast, long totalBytes, long currentSpeed) {
			byteSizePackDownload+=bytesDownloadedSinceLast;
			long packSize = getPackSize();
			int progress = (int) (((byteSizePackDownload+byteSizePackDownloadInit)*100)/packSize);
			if (progress!=this.percentComplete) {
				this.percentComplete = progress;
				List<Pair<DiscoveryClient.DownloadCallbacks, List<DownloadRequest>>> pairList = download.batchDownloadCallbackHashMap.get(this.batchId);
				if (pairList!=null) {
					for (Pair<DiscoveryClient.DownloadCallbacks, List<DownloadRequest>> pair : pairList) {
						DiscoveryClient.DownloadCallbacks callback = pair.first;
						callback.onBatchProgressUpdate(this.batchId, this.percentComplete);
					}
				}

				DownloadDao.updateBatchStatus(download.context, this.batchId, "STATUS_RUNNING");
			}
		}

		@Override
		public void onDownloadComplete(long context, ErrorDetail error, DownloadException downloadException) {
			// Locks the same map as ConnectVerifyCallbackHelper, so counting and finishing cannot
			// interleave with a new caller joining the batch.
			synchronized (download.batchDownloadCallbackHashMap) {
				// Every completion is counted, failed or not, so the zero tests below are still
				// reached after an error.
				this.reqsTotal--;
				download.log.debug("reqsTotal = " + this.reqsTotal);

				if(error != null) {
					// 終了処理は一回だけ
					if(!this.hasErrorHappen){
						String errMsg = HttpUtils.getReasonText(error.getError());
						download.log.info("onDownloadComplete() error:"+errMsg);
						this.hasErrorHappen = true;
						// On a pause, the cancel uses the last flag false and the paused callback
						// waits until every request has reported, so callers get one pause per
						// batch.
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
						String checksum = downloadException.headers.get("x-file-md5");
						boolean isChecksumEqual = true;
						File uploadFile = new File(downloadException.filePath);
						isChecksumEqual = HttpUtils.isChecksumEqual2(checksum, uploadFile);
						if(!isChecksumEqual){
							download.log.debug("onDownloadComplete() contentId:"+context+" check sum fail:");
							cancelAndCallbackforChecksum(context);
							// Returns early, which skips both batch finishing and the pause
							// notification below.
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
					List<Pair<DiscoveryClient.DownloadCallbacks, List<DownloadRequest>>> pairList = download.batchDownloadCallbackHashMap.get(this.batchId);
					if (pairList!=null) {
						for (Pair<DiscoveryClient.DownloadCallbacks, List<DownloadRequest>> pair : pairList) {
							DiscoveryClient.DownloadCallbacks callback = pair.first;
							onDownloadPaused(callback);
						}
					}
				}
			}
		}

		private void moveFileAndCallback(){
			// For each pair in order, copies every request's temp file to localFile/name, calls
			// onBatchComplete with null or a storage error, and removes the pair.
			// contentIdSrcFileMap keeps one temp path per content id, so a later request without a
			// temp path reuses the path recorded for the same id. finishDownload then runs once
			// per id, and the batch entry is removed.
			List<Pair<DiscoveryClient.DownloadCallbacks, List<DownloadRequest>>> pairList = download.batchDownloadCallbackHashMap.get(this.batchId);
			if (pairList!=null) {
				Map<Long, String> contentIdSrcFileMap = new LinkedHashMap<Long, String>();
				for (Pair<DiscoveryClient.DownloadCallbacks, List<DownloadRequest>> pair : pairList) {
					List<DownloadRequest> reqs = pair.second;
					DiscoveryClient.DownloadCallbacks callback = pair.first;
					ErrorDetail error = null;
					try {
						String srcFile = null;
						for (DownloadRequest downloadRequest : reqs) {
							download.log.debug("moveFileAndCallback() downloadRequest.getTempFilePath():"+downloadRequest.getTempFilePath());
							srcFile = downloadRequest.getTempFilePath();
							if (srcFile!=null) {
								contentIdSrcFileMap.put(downloadRequest.getId(), srcFile);
							}
							srcFile = contentIdSrcFileMap.get(downloadRequest.getId());
							// 一時ファイルをローカルファイルにコピー
							String destFile = downloadRequest.getLocalFile() + File.separator + downloadRequest.getName();
							HttpUtils.copyFile2(srcFile, destFile);
						}
					} catch (Exception e) {
						download.log.errorWithThrowable("moveFileAndCallback()", e);
						error = new ErrorDetail(new HttpError(HttpError.REASON_FLAG_DOWNLOAD, HttpError.REASON_FLAG_STORAGE));
						error.setStackTrace(e.getStackTrace());
					}
					// コールバック後、このペアをリストから削除する
					callback.onBatchComplete(this.batchId, error);
					// The list created by ConnectVerifyCallbackHelper is a CopyOnWriteArrayList,
					// whose iterator works on a snapshot, so removing here does not disturb the
					// loop.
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
		 * Called once per registered callback, so the PENDING status write and the receiver
		 * registration repeat for each one.
		 */
		public void onDownloadPaused(DiscoveryClient.DownloadCallbacks callback) {
			download.log.debug("onDownloadPaused was called");
			// ステータスを PENDING に更新
			DownloadDao.updateBatchStatus(download.context, this.batchId, "STATUS_PENDING");
			callback.onBatchPaused(this.batchId);
			RequestManager.registerConnectionReceiver();
		}
	}
}
