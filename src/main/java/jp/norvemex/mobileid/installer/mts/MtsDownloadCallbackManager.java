/*
 * Relays download events from the discovery client to registered listeners through one shared
 * instance. Complete, paused and progress events for single content run on the calling thread.
 * Batch events are wrapped in tasks and posted to the Android main thread, and each task walks the
 * listener map. A listener gets a batch event when the batch id matches its own, or when it is a
 * default or core pack listener and the id matches the default or core pack id the manager learned
 * at registration. Listeners are removed on a separate thread.
 */
package jp.norvemex.mobileid.installer.mts;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import jp.norvemex.mobileid.logging.Logger;
import jp.norvemex.mobileid.http.support.ErrorDetail;
import jp.norvemex.mobileid.installer.interfaces.DataParameter;
import jp.norvemex.mobileid.jv.au.lib.internal.discovery.DiscoveryClient;
import android.os.Handler;
import android.os.Looper;

/**
 * Listeners sit in a Collections.synchronizedMap over a LinkedHashMap keyed by hashCode, so walks
 * follow insertion order and an equal hash code replaces an earlier listener; iterating such a map
 * needs a lock on the map itself, which is why every walk below synchronizes on hashMap.
 */
public class MtsDownloadCallbackManager implements DiscoveryClient.DownloadCallbacks {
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
    final Map<Integer, MtsDownloadCallbackManager.MtsDownloadCallbacks> hashMap = Collections
            .synchronizedMap(new LinkedHashMap<Integer, MtsDownloadCallbackManager.MtsDownloadCallbacks>());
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
    private final Executor mResponsePoster = new MtsDownloadCallbackManager.MainThreadExecutor(this);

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

        // Batch events go through mResponsePoster, so listeners see them on the main thread
        // whatever thread the client calls from; info is kept in the task and delivered after this
        // method has returned.
        mResponsePoster.execute(new MtsDownloadCallbackManager.BatchCompleteTask(this, carrierId, info));
    }

    @Override
    public void onBatchPaused(final long carrierId) {
        mResponsePoster.execute(new MtsDownloadCallbackManager.BatchPausedTask(this, carrierId));
    }

    @Override
    public void onBatchProgressUpdate(final long carrierId, final int percentComplete) {

        mResponsePoster.execute(new MtsDownloadCallbackManager.BatchProgressTask(this, carrierId, percentComplete));
    }

    @Override
    public void onDownloadComplete(long contentId, ErrorDetail info) {
        // Runs on the caller's thread and reaches every listener with no content id filter, unlike
        // onDownloadPaused and onProgressUpdate.
        log.debug("MtsDownloadCallbackManager onDownloadComplete() contentId:" + contentId);
        synchronized (hashMap) {
        Iterator<Integer> iter = hashMap.keySet().iterator();
        while (iter.hasNext()) {
            int key = iter.next();
            MtsDownloadCallbackManager.MtsDownloadCallbacks temp = hashMap.get(key);
            if (temp != null) {
                temp.onDownloadComplete(contentId, info);
            }
        }
        }
    }

    @Override
    public void onDownloadPaused(long contentId) {
        synchronized (hashMap) {
        Iterator<Integer> iter = hashMap.keySet().iterator();
        while (iter.hasNext()) {
            int key = iter.next();
            MtsDownloadCallbackManager.MtsDownloadCallbacks temp = hashMap.get(key);
            if (temp != null) {
                // Only a listener whose getContentID equals contentId hears the pause, and
                // progress below uses the same test.
                if (temp.getContentID() == contentId) {
                    temp.onDownloadPaused(contentId);
                }
            }
        }
        }
    }

    @Override
    public void onProgressUpdate(long contentId, int percentComplete) {
        synchronized (hashMap) {
        Iterator<Integer> iter = hashMap.keySet().iterator();
        while (iter.hasNext()) {
            int key = iter.next();
            MtsDownloadCallbackManager.MtsDownloadCallbacks temp = hashMap.get(key);
            if (temp != null) {
                if (temp.getContentID() == contentId) {
                    temp.onProgressUpdate(contentId, percentComplete);
                }
            }
        }
        }
    }

    /**
     * Listenerのセット
     */
    public void registerListener(MtsDownloadCallbackManager.MtsDownloadCallbacks listener) {
        hashMap.put(listener.hashCode(), listener);
        // defaultPackID starts at DataParameter.DEFAULT_PACK_ID and corePackID at
        // DataParameter.CORE_PACK_ID; each is replaced by the batch id of the latest matching
        // listener whose batch id is 0 or more, and nothing here resets them on removal. Example:
        // a default-pack listener with batch 7 sets defaultPackID to 7, and a later one with batch
        // -1 leaves it at 7, so it receives batch events for 7.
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
    public void removeListerner(MtsDownloadCallbackManager.MtsDownloadCallbacks listener) {
        // The removal thread blocks until any walk holding the map's lock ends, so a listener can
        // ask to be removed from inside a callback and the walk still finishes over an unchanged
        // map.
        new Thread(new MtsDownloadCallbackManager.RemoveListenerTask(this, listener)).start();
    }

    static class MainThreadExecutor implements Executor {
        MainThreadExecutor(MtsDownloadCallbackManager manager) {
            this.manager = manager;
        }

        /**
         * Each command is posted through a Handler on the main Looper, so it runs later on the
         * main thread, not during execute.
         */
        public void execute(Runnable command) {
            (new Handler(Looper.getMainLooper())).post(command);
        }

        final MtsDownloadCallbackManager manager;
    }

    static class RemoveListenerTask implements Runnable {
        final MtsDownloadCallbackManager manager;
        final MtsDownloadCallbackManager.MtsDownloadCallbacks listener;

        RemoveListenerTask(MtsDownloadCallbackManager manager, MtsDownloadCallbackManager.MtsDownloadCallbacks listener) {
            this.manager = manager;
            this.listener = listener;
        }

        @Override
        public void run() {
            synchronized (manager.hashMap) {
                // A null listener is skipped and nothing is removed.
                if (listener != null)
                    manager.hashMap.remove(Integer.valueOf(listener.hashCode()));
            }
        }
    }

    static class BatchProgressTask implements Runnable {
        final MtsDownloadCallbackManager manager;
        final int percentComplete;
        final long batchId;

        BatchProgressTask(MtsDownloadCallbackManager manager, long batchId, int percentComplete) {
            this.manager = manager;
            this.batchId = batchId;
            this.percentComplete = percentComplete;
        }

        @Override
        public void run() {
            // Runs on the main thread, and the lock keeps removals and other walks out while it
            // iterates.
            synchronized (manager.hashMap) {
                Iterator<Integer> iter = manager.hashMap.keySet().iterator();
                do {
                    if (!iter.hasNext())
                        break;

                    int i = iter.next();
                    MtsDownloadCallbackManager.MtsDownloadCallbacks temp = manager.hashMap.get(Integer.valueOf(i));
                    // The checks run in order and at most one fires, so a listener gets one update
                    // per event: first its own batch id, then the learned default pack id for
                    // default-pack listeners, then the core pack id for core-pack listeners.
                    // Example: with defaultPackID 7, a default-pack listener with batch -1 gets
                    // progress for batch 7 but not for batch 8.
                    if (temp == null)
                        manager.hashMap.remove(Integer.valueOf(i));
                    else if (temp.getBatchID() == batchId)
                        temp.onBatchProgressUpdate(batchId, percentComplete);
                    else if (temp.isDefaultPack() && batchId == manager.defaultPackID)
                        temp.onBatchProgressUpdate(batchId, percentComplete);
                    else if (temp.isCorePack() && batchId == manager.corePackID)
                        temp.onBatchProgressUpdate(batchId, percentComplete);
                } while (true);
            }
        }
    }

    static class BatchCompleteTask implements Runnable {
        final MtsDownloadCallbackManager manager;
        final ErrorDetail info;
        final long batchId;

        BatchCompleteTask(MtsDownloadCallbackManager manager, long batchId, ErrorDetail info) {
            this.manager = manager;
            this.batchId = batchId;
            this.info = info;
        }

        @Override
        public void run() {
            synchronized (manager.hashMap) {
                Iterator<Integer> iter = manager.hashMap.keySet().iterator();
                do {
                    if (!iter.hasNext())
                        break;

                    int i = iter.next().intValue();
                    MtsDownloadCallbackManager.MtsDownloadCallbacks temp = manager.hashMap.get(Integer.valueOf(i));
                    // Same selection as BatchProgressTask, and info is passed on unchanged, null
                    // included.
                    if (temp == null)
                        manager.hashMap.remove(Integer.valueOf(i));
                    else if (temp.getBatchID() == batchId)
                        temp.onBatchComplete(batchId, info);
                    else if (temp.isDefaultPack() && (batchId == manager.defaultPackID))
                        temp.onBatchComplete(batchId, info);
                    else if (temp.isCorePack() && (batchId == manager.corePackID))
                        temp.onBatchComplete(batchId, info);
                } while (true);
            }
        }
    }

    static class BatchPausedTask implements Runnable {
        final MtsDownloadCallbackManager manager;
        final long batchId;

        BatchPausedTask(MtsDownloadCallbackManager manager, long batchId) {
            this.manager = manager;
            this.batchId = batchId;
        }

        @Override
        public void run() {
            synchronized(manager.hashMap) {
                Iterator<Integer> iter = manager.hashMap.keySet().iterator();
                do {
                    if (!iter.hasNext())
                        break;
                    int i = iter.next();
                    MtsDownloadCallbackManager.MtsDownloadCallbacks temp = manager.hashMap.get(Integer.valueOf(i));
                    // Same selection again, so a pause reaches the same listeners as progress and
                    // completion for that batch.
                    if (temp == null)
                        manager.hashMap.remove(Integer.valueOf(i));
                    else if (temp.getBatchID() == batchId)
                        temp.onBatchPaused(batchId);
                    else if (temp.isDefaultPack() && batchId == manager.defaultPackID)
                        temp.onBatchPaused(batchId);
                    else if (temp.isCorePack() && batchId == manager.corePackID)
                        temp.onBatchPaused(batchId);
                } while (true);
            }
        }
    }

    /**
     * The manager reads getBatchID, isCorePack and isDefaultPack at registration and on every
     * batch event, and getContentID for pause and progress of single content.
     */
    public interface MtsDownloadCallbacks extends DiscoveryClient.DownloadCallbacks {

        public abstract long getBatchID();

        public abstract long getContentID();

        public abstract boolean isCorePack();

        public abstract boolean isDefaultPack();
    }
}
