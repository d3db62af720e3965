package jp.norvemex.mobileid.installer.mts;

import java.util.Iterator;

import jp.norvemex.mobileid.http.support.ErrorDetail;

/**
 * Delivers batch completion on the main thread.
 */
class MtsDownloadCallbackManager$4 implements Runnable {
    final MtsDownloadCallbackManager manager;
    final ErrorDetail info;
    final long batchId;

    MtsDownloadCallbackManager$4(MtsDownloadCallbackManager manager, long batchId, ErrorDetail info) {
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
                MtsDownloadCallbackManager$MtsDownloadCallbacks temp = (MtsDownloadCallbackManager$MtsDownloadCallbacks) manager.hashMap.get(Integer.valueOf(i));
                // A listener receives the event when its own batch id matches, or when it is a
                // default or core pack listener and batchId equals the id remembered for that
                // kind. The checks go in order, so each listener gets one call at most.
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
