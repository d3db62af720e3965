/*
 * Maps two broadcast actions onto the "autoPullCheckUpdatePack" config value: the ON action stores
 * true and the OFF action stores false. A null intent, or a work-profile user, leaves the setting
 * unchanged, and any other action is only logged as a warning.
 */
package jp.norvemex.mobileid.installer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.norvemex.mobileid.logging.Logger;
import jp.norvemex.mobileid.installer.util.ConfigItems;
import jp.norvemex.mobileid.installer.util.Util;

public class AutoUpdateReceiver extends BroadcastReceiver {

    private static final Logger log = Logger.forClass(AutoUpdateReceiver.class);
    /**
     * The broadcast sender must use these exact action strings for the receiver to act.
     */
    public static final String ACTION_AUTO_UPDATE_ON = "jp.norvemex.mobileid.enterprise.ACTION_AUTO_UPDATE_ON";
    public static final String ACTION_AUTO_UPDATE_OFF = "jp.norvemex.mobileid.enterprise.ACTION_AUTO_UPDATE_OFF";

    @Override
    public void onReceive(Context context, Intent intent) {

        // The action is logged only when the intent exists, which avoids calling getAction on
        // null.
        if (log.isInfoEnabled() && intent != null) {
            log.info("onReceive(): action = " + intent.getAction());
        }

        // Work-profile users are skipped entirely, so the config value is changed only for other
        // users.
        if (intent != null && !Util.isWorkProfileUser(context)) {

            if (ACTION_AUTO_UPDATE_ON.equals(intent.getAction())) {
                // Set the Auto Update to ON
                ConfigItems.setValue("autoPullCheckUpdatePack", true);
                log.debug("set auto update to on");
            } else if (ACTION_AUTO_UPDATE_OFF.equals(intent.getAction())) {
                // Set the Auto Update to OFF
                ConfigItems.setValue("autoPullCheckUpdatePack", false);
                log.debug("set auto update to off");
            } else {
                log.warn("onReceive(): Unhandled action = " + intent.getAction());
            }
        }
    }
}
