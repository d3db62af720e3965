/*
 * Forwards each connectivity broadcast to the data server's onConnectivityChange, except for
 * work-profile users. The static enable and disable methods switch this receiver component on or
 * off through Util, which controls whether it gets broadcasts at all.
 */
package jp.norvemex.mobileid.installer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.norvemex.mobileid.logging.Logger;
import jp.norvemex.mobileid.installer.interfaces.DataServerFactory;
import jp.norvemex.mobileid.installer.util.Util;

/**
 * Receiver for Connectivity Change.
 */
public class ConnectivityChangeReceiver extends BroadcastReceiver {

    /**
     * Each receiver instance creates its own logger because the field is not static.
     */
    Logger log = Logger.forClass(ConnectivityChangeReceiver.class);

    public static void disable(Context context) {
        Util.componentDisable(context, ConnectivityChangeReceiver.class);
    }

    public static void enable(Context context) {
        Util.componentEnable(context, ConnectivityChangeReceiver.class);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        log.debug("onReceive(): ");
        if (intent != null) {
            intent.getAction();
            log.debug("onReceive(): getAction:" + intent.getAction());
        }

        // The data server is resolved from the context on every broadcast instead of being held by
        // the receiver.
        if (!Util.isWorkProfileUser(context)) {
            // Let Hubble deal with the connectivity change.
            DataServerFactory.getInstance(context).onConnectivityChange();
        }
    }
}
