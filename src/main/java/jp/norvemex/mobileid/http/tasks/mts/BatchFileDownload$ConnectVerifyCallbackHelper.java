package jp.norvemex.mobileid.http.tasks.mts;

import android.util.Pair;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.norvemex.mobileid.http.support.ErrorDetail;
import jp.norvemex.mobileid.http.tasks.mts.callback.RequestCallbacks;
import jp.norvemex.mobileid.http.tasks.util.HttpUtils;
import jp.norvemex.mobileid.jv.au.lib.internal.discovery.DiscoveryClient$DownloadCallbacks;
import jp.norvemex.mobileid.jv.au.lib.internal.discovery.models.DownloadRequest;

/**
 * Handles the result of the server connection check started by call().
 */
public class BatchFileDownload$ConnectVerifyCallbackHelper implements RequestCallbacks {
	final BatchFileDownload download;
	List<DownloadRequest> reqs;
	DiscoveryClient$DownloadCallbacks downloadCallbacks;

	public BatchFileDownload$ConnectVerifyCallbackHelper(BatchFileDownload download, List<DownloadRequest> reqs,
			DiscoveryClient$DownloadCallbacks downloadCallbacks) {
		this.download = download;
		this.reqs = reqs;
		this.downloadCallbacks = downloadCallbacks;
	}

	@Override
	public void onComplete(String contextId, int statusCode,
			ErrorDetail error) {
		if(error==null){
			Pair<DiscoveryClient$DownloadCallbacks, List<DownloadRequest>> pair = Pair.create(downloadCallbacks, reqs);

			// Registration and the first queueing happen under the map lock. Only the first caller
			// for a batch id starts the downloads; later callers with the same id join the
			// callback list and are notified when that batch ends.
			synchronized (download.batchDownloadCallbackHashMap) {
				if (download.batchDownloadCallbackHashMap.containsKey(download.batchId)) {
					List<Pair<DiscoveryClient$DownloadCallbacks, List<DownloadRequest>>> pairList = download.batchDownloadCallbackHashMap.get(download.batchId);
					pairList.add(pair);
				} else {
					// A copy-on-write list lets the listener remove pairs while it iterates over
					// them.
					List<Pair<DiscoveryClient$DownloadCallbacks, List<DownloadRequest>>> pairList = new CopyOnWriteArrayList<Pair<DiscoveryClient$DownloadCallbacks, List<DownloadRequest>>>();
					pairList.add(pair);
					download.batchDownloadCallbackHashMap.put(download.batchId, pairList);
					download.addRequestQueue(reqs);
				}
			}

		}else{
			String errMsg = HttpUtils.getReasonText(error.getError());
			// A failed connection check is reported to this caller only; nothing is registered or
			// queued.
			downloadCallbacks.onBatchComplete(download.batchId, error);
		}
	}
}
