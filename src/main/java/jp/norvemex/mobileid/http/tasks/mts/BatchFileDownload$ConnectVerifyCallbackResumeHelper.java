package jp.norvemex.mobileid.http.tasks.mts;

import java.util.List;

import jp.norvemex.mobileid.http.support.ErrorDetail;
import jp.norvemex.mobileid.http.tasks.mts.callback.RequestCallbacks;
import jp.norvemex.mobileid.http.tasks.util.HttpUtils;
import jp.norvemex.mobileid.jv.au.lib.internal.discovery.models.DownloadRequest;
import jp.norvemex.mobileid.jv.hubble.dm.RequestManager;

/**
 * Resume 時使用
 */
public class BatchFileDownload$ConnectVerifyCallbackResumeHelper implements RequestCallbacks {
	final BatchFileDownload download;
	List<DownloadRequest> reqList;

	public BatchFileDownload$ConnectVerifyCallbackResumeHelper(BatchFileDownload download, List<DownloadRequest> reqs) {
		this.download = download;
		this.reqList = reqs;
	}

	@Override
	public void onComplete(String contextId, int statusCode,
			ErrorDetail error) {
		// On error the requests stay unqueued; the connection receiver is registered and the
		// reason is logged.
		if(error==null){
			// キューへリクエストを追加
			download.addRequestQueue(reqList);
		}else{
			RequestManager.registerConnectionReceiver();
			String errMsg = HttpUtils.getReasonText(error.getError());
			download.log.info("ConnectVerifyCallbackResumeHelper() error:"+errMsg);
		}
	}
}
