/*
 * Keeps one process-wide instance that stores a Context and a network-change receiver, and
 * registers or unregisters that receiver for connectivity broadcasts. init must run first, because
 * context is only set by the constructor; register and unregister then act on the shared static
 * fields.
 */
package jp.norvemex.mobileid.jv.hubble.dm;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;

import jp.norvemex.mobileid.http.support.ConfigSource;
import jp.norvemex.mobileid.http.receiver.NetworkChangeReceiver;
import jp.norvemex.mobileid.http.tasks.mts.ConfigItemsHubble;
import jp.norvemex.mobileid.logging.Logger;

/**
 * jp.norvemex.mobileid.jv.hubble.dm.RequestManager
 * 
 */
public final class RequestManager {
    private static Logger log = Logger.forClass(RequestManager.class);

    private static RequestManager sInstance;

    private static Context context;
    
    private static NetworkChangeReceiver connectivityReceiver;

    private RequestManager(Context c, Looper mainLooper) {
        context = c;
        connectivityReceiver = new NetworkChangeReceiver();
    }

    public static void init(Context context, Looper mainLooper) {
        // Double-checked locking, so concurrent first calls build only one instance; later calls
        // keep the first Context.
        if (sInstance == null) {
            synchronized (RequestManager.class) {
                if (sInstance == null) {
                    sInstance = new RequestManager(context, mainLooper);
                }
            }
        }
    }

    public static void registerConnectionReceiver() {

        if (connectivityReceiver == null) {
            connectivityReceiver = new NetworkChangeReceiver();
        }
        log.info("registerConnectionReceiver()");
        context.registerReceiver(connectivityReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

    }
    
    public static void setConfigItem(ConfigSource configItem){
    	ConfigItemsHubble.setConfigItem(configItem);
    }

    public static void unRegisterConnectionReciever() {
        log.info("unRegisterConnectionReciever()");
        // Call only after registerConnectionReceiver, since Android throws
        // IllegalArgumentException when unregistering a receiver that is not registered.
        context.unregisterReceiver(connectivityReceiver);
    }

}
