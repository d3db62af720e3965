package jp.norvemex.mobileid.installer.mts;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import jp.norvemex.mobileid.logging.Logger;
import jp.norvemex.mobileid.http.support.ErrorDetail;
import jp.norvemex.mobileid.installer.interfaces.DataParameter;
import jp.norvemex.mobileid.jv.au.lib.internal.discovery.DiscoveryClient$DownloadCallbacks;

/**
 * Passes download callbacks to the registered listeners. Batch events are posted to the main
 * thread. Per-content events are delivered on the calling thread.
 */
public class MtsDownloadCallbackManager implements DiscoveryClient$DownloadCallbacks {
    /**
     * logger
     */
    private static Logger log = Logger.forClass(MtsDownloadCallbackManager.class);
    /**
     * singleton instance
     */
    private static MtsDownloadCallbackManager mtsDownloadCallbackManager;
    /**
     * registered listeners, keyed by hash code
     */
    final Map<Integer, MtsDownloadCallbackManager$MtsDownloadCallbacks> hashMap = Collections
            .synchronizedMap(new LinkedHashMap<Integer, MtsDownloadCallbackManager$MtsDownloadCallbacks>());
    /**
     * DEFAULT PACK ID
     */
    long defaultPackID = DataParameter.DEFAULT_PACK_ID;

    /**
     * CORE PACK ID
     */
    long corePackID = DataParameter.CORE_PACK_ID;

    /**
     * posts batch callbacks to the main thread
     */
    private final Executor mResponsePoster = new MtsDownloadCallbackManager$1(this);

    /**
     * default constructor
     */
    private MtsDownloadCallbackManager() {
        super();
    }

    /**
     * get Singleton instance
     */
    public static MtsDownloadCallbackManager getInstance() {
        if (mtsDownloadCallbackManager == null) {
            mtsDownloadCallbackManager = new MtsDownloadCallbackManager();
        }
        return mtsDownloadCallbackManager;
    }

    /**
     * How many Listener is registered
     * 
     * @return size
     */
    public int getCallbackSize() {
        return null != hashMap ? hashMap.size() : 0;
    }

    @Override
    public void onBatchComplete(final long carrierId, final ErrorDetail info) {

        // The listener set is read when the posted runnable runs on the main looper, not when the
        // event arrives.
        mResponsePoster.execute(new MtsDownloadCallbackManager$4(this, carrierId, info));
    }

    @Override
    public void onBatchPaused(final long carrierId) {
        mResponsePoster.execute(new MtsDownloadCallbackManager$5(this, carrierId));
    }

    @Override
    public void onBatchProgressUpdate(final long carrierId, final int percentComplete) {

        mResponsePoster.execute(new MtsDownloadCallbackManager$3(this, carrierId, percentComplete));
    }

    @Override
    public void onDownloadComplete(long contentId, ErrorDetail info) {
        // Goes to every listener whatever its content id, unlike pause and progress.
        log.debug("MtsDownloadCallbackManager onDownloadComplete() contentId:" + contentId);
        Iterator<Integer> iter = hashMap.keySet().iterator();
        while (iter.hasNext()) {
            int key = iter.next();
            MtsDownloadCallbackManager$MtsDownloadCallbacks temp = hashMap.get(key);
            if (temp != null) {
                temp.onDownloadComplete(contentId, info);
            }
        }
    }

    @Override
    public void onDownloadPaused(long contentId) {
        Iterator<Integer> iter = hashMap.keySet().iterator();
        while (iter.hasNext()) {
            int key = iter.next();
            MtsDownloadCallbackManager$MtsDownloadCallbacks temp = hashMap.get(key);
            if (temp != null) {
                // Only the listener whose content id matches receives the pause.
                if (temp.getContentID() == contentId) {
                    temp.onDownloadPaused(contentId);
                }
            }
        }
    }

    @Override
    public void onProgressUpdate(long contentId, int percentComplete) {
        Iterator<Integer> iter = hashMap.keySet().iterator();
        while (iter.hasNext()) {
            int key = iter.next();
            MtsDownloadCallbackManager$MtsDownloadCallbacks temp = hashMap.get(key);
            if (temp != null) {
                if (temp.getContentID() == contentId) {
                    temp.onProgressUpdate(contentId, percentComplete);
                }
            }
        }
    }

    /**
     * Listenerのセット
     */
    public void registerListener(MtsDownloadCallbackManager$MtsDownloadCallbacks listener) {
        hashMap.put(listener.hashCode(), listener);
        // A batch id of -1 or lower keeps the remembered id. Example: a default-pack listener with
        // batch id 42 makes later batch events for 42 reach every default-pack listener.
        if (listener.isDefaultPack() && listener.getBatchID() > -1) {
            defaultPackID = listener.getBatchID();
        }
        if (listener.isCorePack() && listener.getBatchID() > -1) {
            corePackID = listener.getBatchID();
        }
    }

    //--------------------------------------------------------------------------------------------
    //	register listener methods
    //--------------------------------------------------------------------------------------------
    /**
     * Listenerの除去
     */
    public void removeListerner(MtsDownloadCallbackManager$MtsDownloadCallbacks listener) {
        // Removal runs on a new thread that waits for the map's monitor, so it happens after any
        // batch pass in progress.
        new Thread(new MtsDownloadCallbackManager$2(this, listener)).start();
    }

}
