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
import jp.norvemex.mobileid.jv.au.lib.internal.discovery.DiscoveryClient$DownloadCallbacks;
import jp.norvemex.mobileid.jv.au.lib.internal.discovery.models.DownloadRequest;
import jp.norvemex.mobileid.logging.Logger;

/**
 * Runs one batch of download requests. It checks storage and, when required, the mobile-network
 * size cap. Then it verifies the server connection and queues each file. Both maps are shared with
 * the caller and are keyed by batch id.
 */
public class BatchFileDownload {
	final long batchId;
	final Logger log = Logger.forClass(BatchFileDownload.class);
	Context context;
	Map<Long, List<Pair<DownloadRequest, ? extends DownloadHolder>>> downloadCallbackHashMap;
	Map<Long,List<Pair<DiscoveryClient$DownloadCallbacks, List<DownloadRequest>>>> batchDownloadCallbackHashMap;

	public BatchFileDownload(Context context, long batchID, 
			Map<Long, List<Pair<DownloadRequest, ? extends DownloadHolder>>> downloadCallbackHashMap, 
			ConcurrentHashMap<Long, List<Pair<DiscoveryClient$DownloadCallbacks, List<DownloadRequest>>>> batchDownloadCallbackHashMap) {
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

		// Each request's resume offset is read from the stored downloaded size before the listener
		// is built, because the listener sums these offsets when it is constructed to seed
		// progress.
		for (DownloadRequest req : reqs) {
			int bytesSofar = DownloadDao.getDownloadedSize(context, req, this.batchId);
			req.setBytesSofar(bytesSofar);
		}

		// One listener is shared by every file in the batch, so it can count completions and fire
		// the batch callbacks once.
		BatchFileDownload$InternalBatchDownloadListener batchListener = new BatchFileDownload$InternalBatchDownloadListener(this, this.batchId, reqs);

		for (DownloadRequest req : reqs) {
			SingleFileDownload singleFileDownload = new SingleFileDownload(context, req, this.downloadCallbackHashMap);
			singleFileDownload.addRequestQueue(this.batchId, batchListener);
		}
	}

	/**
	 * Returns false only when the active network is mobile or WiMAX and the total size reaches the
	 * configured cap; it reports the pack-size error and cancels the batch first. Any other
	 * network, or no network, passes.
	 */
	private boolean isAvaiableMobileNetworkPackSize(List<DownloadRequest> reqs, DiscoveryClient$DownloadCallbacks downloadCallbacks) {
		boolean returnAvailable = true;
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info =cm.getActiveNetworkInfo();
		if(info != null){
			if((info.getType() == ConnectivityManager.TYPE_MOBILE  || info.getType() == ConnectivityManager.TYPE_WIMAX) && info.isAvailable()){
				long packSize = 0;
				for (DownloadRequest req : reqs) {
					packSize += req.getSize();
				}

				// Integer division truncates: 10,485,759 bytes gives 9 MB, so a pack just under a
				// whole megabyte counts as the lower value.
				int mbPackSize = (int) (packSize/1024/1024);
				if(mbPackSize>=Integer.valueOf(ConfigItemsHubble.getValue(ConfigItemsHubble.MAX_MOBILE_NETWORK_PACK_SIZE))){
					ErrorDetail errorDetail = new ErrorDetail(new HttpError(HttpError.REASON_FLAG_DOWNLOAD, HttpError.REASON_FLAG_PACK_SIZE_EXCEEDED));

					// A null callback means a resume, so the error goes to every callback already
					// registered for this batch.
					if (downloadCallbacks!=null) {
						downloadCallbacks.onBatchComplete(this.batchId, errorDetail);
					} else {
						List<Pair<DiscoveryClient$DownloadCallbacks, List<DownloadRequest>>> pairList = this.batchDownloadCallbackHashMap.get(this.batchId);
						for (Pair<DiscoveryClient$DownloadCallbacks, List<DownloadRequest>> pair : pairList) {
							DiscoveryClient$DownloadCallbacks callback = pair.first;
							callback.onBatchComplete(this.batchId, errorDetail);
						}
					}
					
					MTSClient mtsClient = new MTSClient(context);
					mtsClient.cancelBatchByID(this.batchId, false, false, true);
					returnAvailable = false;
				}
			}
		}

		return returnAvailable;
	}

	/**
	 * Passes only when free space exceeds three times the total size; for example, 100 MB of
	 * requests needs more than 300 MB free. On failure the storage error goes to the given
	 * callback, so it must not be null here.
	 */
	private boolean isEnoughSpace(List<DownloadRequest> reqs, DiscoveryClient$DownloadCallbacks downloadCallbacks) {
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
	 * Returns true only when every request asks for the size check. One request that does not ask
	 * turns the check off for the whole batch. An empty list gives true.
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
	 * Order is storage, then pack size, then the server connection check. The batch is registered
	 * and queued only from the connection callback.
	 */
	public void call(List<DownloadRequest> reqs, DiscoveryClient$DownloadCallbacks downloadCallbacks){
		log.debug("call()");
		if (isEnoughSpace(reqs, downloadCallbacks)) {
			if(isNeedToCheckNetworkPackSize(reqs)){
				if (isAvaiableMobileNetworkPackSize(reqs, downloadCallbacks)) {
					BatchFileDownload$ConnectVerifyCallbackHelper callback_helper = new BatchFileDownload$ConnectVerifyCallbackHelper(this, reqs, downloadCallbacks);
					ConnectVerify.checkConnectedbyServer(this.context, callback_helper);
				}
			}else{
				BatchFileDownload$ConnectVerifyCallbackHelper callback_helper = new BatchFileDownload$ConnectVerifyCallbackHelper(this, reqs, downloadCallbacks);
				ConnectVerify.checkConnectedbyServer(this.context, callback_helper);
			}
		}
	}

	/**
	 * Resume path: skips the storage check and passes no callback, so a pack-size failure is
	 * reported to the callbacks already registered for this batch.
	 */
	public void callforResume(List<DownloadRequest> reqs){
		if(isNeedToCheckNetworkPackSize(reqs)){
			if (isAvaiableMobileNetworkPackSize(reqs, null)) {
				BatchFileDownload$ConnectVerifyCallbackResumeHelper callback_helper = new BatchFileDownload$ConnectVerifyCallbackResumeHelper(this, reqs);
				ConnectVerify.checkConnectedbyServer(this.context, callback_helper);
			}
		}else{
			BatchFileDownload$ConnectVerifyCallbackResumeHelper callback_helper = new BatchFileDownload$ConnectVerifyCallbackResumeHelper(this, reqs);
			ConnectVerify.checkConnectedbyServer(this.context, callback_helper);
		}
	}
}
