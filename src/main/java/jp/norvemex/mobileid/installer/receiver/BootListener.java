package jp.norvemex.mobileid.installer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.norvemex.mobileid.logging.Logger;
import jp.norvemex.mobileid.installer.dev.DeveloperPermissions;
import jp.norvemex.mobileid.installer.interfaces.DataServerFactory;
import jp.norvemex.mobileid.installer.pack.model.ServicePackMts;
import jp.norvemex.mobileid.installer.util.DownloadCPHelper;
import jp.norvemex.mobileid.installer.util.Util;

public class BootListener extends BroadcastReceiver {
    private final Logger log = Logger.forClass(BootListener.class);

    public static final String PREF_IN_FIRST_RUN = "BootListener.PREF_IN_FIRST_RUN";
    private static final String ACTION_BOOT_COMPLETED = "android.intent.action.BOOT_COMPLETED";

    /**
     * Handle device reboot by resetting developer mode and handing any packs that were
     * downloading to the data server, or enabling the connectivity receiver when there
     * is no connection.
     *
     * @param context - Context of the calling App
     * @param intent - Intent with the Bundle containing information about the calling App
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        // Unlike the other receivers, this assumes the intent is non-null.
        log.debug("onReceive(): Intent action: " + intent.getAction());

        if (!Util.isWorkProfileUser(context)) {

            if (ACTION_BOOT_COMPLETED.equals(intent.getAction())) {

                // Reset developer mode.
                log.debug("onReceive(): Resetting developer mode...");
                // Developer mode is cleared on every boot, before any pack is handled.
                DeveloperPermissions.resetDevMode();

                // The helper's result is read without a null check, so it must return an array,
                // possibly empty.
                ServicePackMts[] packs = DownloadCPHelper.getMtsDownloadingPacks(context);
                log.debug("onReceive(): Number of packs downloading on reboot: " + packs.length);
                if (packs.length != 0) {

                    // Connectivity is checked again for each pack. A pack found offline is not
                    // handed over now; instead the connectivity receiver is enabled so a later
                    // network change reaches the data server.
                    for (ServicePackMts pack : packs) {
                        // Check connectivity
                        if (Util.isConnected(context)) {
                            // Hand the pack to Hubble.
                            DataServerFactory.getInstance(context).bootCompleteHandle(pack, context);
                        } else {
                            // No connectivity, enable the receiver to catch the connectivity state change
                            ConnectivityChangeReceiver.enable(context);
                            log.debug("onReceive(): No connection");
                        }
                    }
                }
            }
        }
    }
}
