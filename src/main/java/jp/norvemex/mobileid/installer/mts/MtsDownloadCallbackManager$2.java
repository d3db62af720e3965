package jp.norvemex.mobileid.installer.mts;

class MtsDownloadCallbackManager$2 implements Runnable {
    final MtsDownloadCallbackManager manager;
    final MtsDownloadCallbackManager$MtsDownloadCallbacks listener;

    MtsDownloadCallbackManager$2(MtsDownloadCallbackManager manager, MtsDownloadCallbackManager$MtsDownloadCallbacks listener) {
        this.manager = manager;
        this.listener = listener;
    }

    @Override
    public void run() {
        // Same monitor as the batch runnables, so a listener is never removed in the middle of a
        // batch pass.
        synchronized (manager.hashMap) {
            // A null listener is ignored.
            if (listener != null)
                manager.hashMap.remove(Integer.valueOf(listener.hashCode()));
        }
    }
}
