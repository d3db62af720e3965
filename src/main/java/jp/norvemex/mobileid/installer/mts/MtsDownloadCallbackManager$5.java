package jp.norvemex.mobileid.installer.mts;

import java.util.Iterator;

/**
 * Delivers a batch pause on the main thread.
 */
class MtsDownloadCallbackManager$5 implements Runnable {
    final MtsDownloadCallbackManager manager;
    final long batchId;

    MtsDownloadCallbackManager$5(MtsDownloadCallbackManager manager, long batchId) {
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
                MtsDownloadCallbackManager$MtsDownloadCallbacks temp = (MtsDownloadCallbackManager$MtsDownloadCallbacks) manager.hashMap.get(Integer.valueOf(i));
                // Same matching as progress and completion: own batch id first, then the
                // remembered default or core pack id. A listener receives this at most once.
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
