package jp.norvemex.mobileid.jv.au.lib.internal.discovery;

import android.content.Context;

import java.util.List;

import jp.norvemex.mobileid.http.support.ErrorDetail;
import jp.norvemex.mobileid.jv.au.lib.internal.discovery.models.DownloadRequest;

/**
 * jp.norvemex.mobileid.jv.au.lib.internal.discovery.DiscoveryClient
 * 
 */
public abstract class DiscoveryClient {
    /**
     * Holds the application context, so this client never keeps an Activity alive.
     */
    private final Context mContext;

    public DiscoveryClient(Context context) {
        mContext = context.getApplicationContext();
    }

    public Context getContext() {
        return mContext;
    }

    // / Download
    public abstract boolean downloadContent(DownloadRequest request);

    /**
     * The batch id groups these requests so that cancelBatch, isDownloadingBatch and the batch
     * callbacks can address them together.
     */
    public abstract boolean downloadContent(long batchId,
            List<DownloadRequest> requests);

    /**
     * Cancel downloading the request with the given tag.
     * 
     * @param tag
     *            The tag associated with download task to be cancelled.
     */
    public abstract void cancelDownload(String tag);

    /**
     * Cancel downloading the ongoing tasks in the given batch.
     * 
     * @param batchId
     *            The id associated with download batch to be cancelled.
     */
    public abstract void cancelBatch(long batchId);

    /**
     * Indicates whether there are any active download requests for the given
     * tag.
     * 
     * @param tag
     *            The tag of interest.
     * @return Whether any download with tag passed is currently active.
     */
    public abstract boolean isDownloading(String tag);

    /**
     * Indicates whether there are any active download requests for the given
     * batch id.
     * 
     * @param batchId
     *            The id associated with the download batch of interest.
     * @return Whether any download active for the given Batch ID.
     */
    public abstract boolean isDownloadingBatch(long batchId);

    // / Service Requests

    public abstract void requestDefaultPayload();

    public abstract void requestCorePayload();

    public abstract void requestCategories();

    /**
     * Paging parameters: page picks which slice of bundles to request and size how many per slice.
     */
    public abstract void requestBundlesForCategory(long categoryId, int page,
            int size);

    public abstract void requestPayload(long payloadId);

    public abstract void requestPackByID(long packId);

    public abstract void getTandCs(String userId, long packId);

    // / Discovery Requests

    public abstract void requestReRegister();

    public abstract void searchPack(String query);

    public abstract void packVersion(String packId);

    /**
     * Each discovery result carries an ErrorDetail alongside the identifiers it answers.
     */
    public interface DiscoveryCallbacks {

        void onTandCs(String userId, long packId, ErrorDetail error);

        void onPayload(String userId, long payloadId, ErrorDetail error);

        void onCategories(String userId, ErrorDetail error);

        void onBundlesForCategory(String userId, long bundleSource, int categoryId,
                ErrorDetail error);

        void onPackByID(String userId, long packId, ErrorDetail error);

        void onMtsPackSearch(String string, ErrorDetail error);

    }

    /**
     * Progress and completion are reported both per batch id and per single download id.
     */
    public interface DownloadCallbacks {

        void onBatchComplete(long batchId, ErrorDetail error);

        void onBatchPaused(long batchId);

        void onBatchProgressUpdate(long batchId, int progress);

        void onDownloadComplete(long id, ErrorDetail error);

        void onDownloadPaused(long id);

        void onProgressUpdate(long id, int progress);

    }

    /**
     * Answers packVersion, keyed by the tag it was issued with.
     */
    public interface UpdateCallbacks {

        void onPackVersion(String tag, ErrorDetail error);

    }

}
