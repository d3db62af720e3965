package jp.norvemex.mobileid.installer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.norvemex.mobileid.installer.interfaces.DataServerFactory;
import jp.norvemex.mobileid.installer.util.Util;

/**
 * Receiver for Connectivity Change in Pack Browser.
 * This will interact with Hubble to indicate a refresh of the Pack list
 * should be performed when the device changes network Connections.
 */
public class ConnectivityChangePackBrowserReceiver extends BroadcastReceiver {

    public static void disable(Context context) {
        Util.componentDisable(context, ConnectivityChangePackBrowserReceiver.class);
    }

    public static void enable(Context context) {
        Util.componentEnable(context, ConnectivityChangePackBrowserReceiver.class);
    }

    /**
     * The intent is never inspected, so any broadcast delivered here triggers a pack list refresh.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Work profile users get no refresh.
        if (!Util.isWorkProfileUser(context)) {
            // Connectivity change occured, refresh the Pack browser.
            DataServerFactory.getInstance(context).onConnectivityChangePackBrowserRefresh();
        }
    }
}
