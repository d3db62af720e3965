package jp.norvemex.mobileid.installer.mts;

import java.util.Iterator;

/**
 * Delivers a batch progress update on the main thread.
 */
class MtsDownloadCallbackManager$3 implements Runnable {
    final MtsDownloadCallbackManager manager;
    final int percentComplete;
    final long batchId;

    MtsDownloadCallbackManager$3(MtsDownloadCallbackManager manager, long batchId, int percentComplete) {
        this.manager = manager;
        this.batchId = batchId;
        this.percentComplete = percentComplete;
    }

    @Override
    public void run() {
        synchronized (manager.hashMap) {
            Iterator<Integer> iter = manager.hashMap.keySet().iterator();
            do {
                if (!iter.hasNext())
                    break;

                int i = iter.next();
                MtsDownloadCallbackManager$MtsDownloadCallbacks temp = (MtsDownloadCallbackManager$MtsDownloadCallbacks) manager.hashMap.get(Integer.valueOf(i));
                // A listener receives the event when its own batch id matches, or when it is a
                // default or core pack listener and batchId equals the id remembered for that
                // kind. Each listener gets at most one call per event.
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
