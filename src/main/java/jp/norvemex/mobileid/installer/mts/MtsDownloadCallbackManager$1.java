package jp.norvemex.mobileid.installer.mts;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

class MtsDownloadCallbackManager$1 implements Executor {
    MtsDownloadCallbackManager$1(MtsDownloadCallbackManager manager) {
        this.manager = manager;
    }

    /**
     * Posts each command to the main thread's looper and returns at once.
     */
    public void execute(Runnable command) {
        (new Handler(Looper.getMainLooper())).post(command);
    }

    final MtsDownloadCallbackManager manager;
}
