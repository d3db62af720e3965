/*
 * Reacts to connectivity broadcasts by working out whether the network named in the intent is
 * connected and, if so, resuming every batch still marked pending in the downloads table. The
 * connected flag comes from the intent's network type and, when present, its other-network info.
 * Only a true result reaches resumePausedDownloads, which asks DownloadDao for batch ids and hands
 * each one to an MTSClient.
 */
package jp.norvemex.mobileid.http.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.List;

import jp.norvemex.mobileid.http.tasks.database.DownloadDao;
import jp.norvemex.mobileid.http.tasks.mts.MTSClient;
import jp.norvemex.mobileid.jv.hubble.dm.RequestManager;
import jp.norvemex.mobileid.logging.Logger;

public class NetworkChangeReceiver extends BroadcastReceiver {
    private final Logger logger = Logger.forClass(NetworkChangeReceiver.class);

    /**
     * Synchronized on this receiver, so two broadcasts handled by the same instance cannot resume
     * batches at once. With no pending batches it logs and returns before creating an MTSClient or
     * calling RequestManager.
     */
    private synchronized void resumePausedDownloads(Context context) {
        List<Long> batchIds = DownloadDao.getPendingBatchIds(context);
        if (batchIds.size() == 0) {
            logger.debug("triggerPausedRequest size 0");
            return;
        }

        MTSClient mtsClient = new MTSClient(context);
        for (Long batchId : batchIds) {
            mtsClient.requestResumeDownload(batchId);
        }
        if (batchIds.size() > 0) {
            RequestManager.unRegisterConnectionReciever();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isConnected = false;
        connectivityManager.getActiveNetworkInfo();

        // A null intent leaves isConnected false, so nothing is resumed.
        if (intent != null) {
            logger.debug("broadcast received; action = " + intent.getAction());

            // When the extra is absent the type is -1; if no NetworkInfo is found for the type,
            // isConnected stays false.
            int extraNetworkType = intent.getIntExtra(
                    ConnectivityManager.EXTRA_NETWORK_TYPE,
                    -1);
            NetworkInfo netInfo = connectivityManager
                    .getNetworkInfo(extraNetworkType);
            if (netInfo != null) {
                isConnected = netInfo.isConnected();
            }

            logger.debug("broadcast received; EXTRA_NETWORK_TYPE = "
                    + extraNetworkType);
            // Checked second, so when the intent carries other-network info its connected state
            // overrides the one from the network type; a connected type with disconnected other
            // info gives false.
            NetworkInfo otherNetInfo = (NetworkInfo) intent
                    .getParcelableExtra(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO);
            if (otherNetInfo != null) {
                isConnected = otherNetInfo.isConnected();
            }
        }

        if (isConnected) {
            resumePausedDownloads(context);
        }
    }

}
