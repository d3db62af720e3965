/*
 * Starts WallpaperCaptureService on every broadcast it receives unless running as a work profile
 * user. The intent's action is not checked, so any delivered action triggers a capture.
 */
package jp.norvemex.mobileid.installer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.norvemex.mobileid.installer.service.WallpaperCaptureService;
import jp.norvemex.mobileid.installer.util.Util;
import jp.norvemex.mobileid.logging.Logger;

public class WallpaperListener extends BroadcastReceiver {

    private Logger log = Logger.forClass(WallpaperListener.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        // Logged before the work profile check, so it appears even when no service is started.
        log.debug("WP Changed!");

        if(!Util.isWorkProfileUser(context)){
            // start the wallpaper capture service
            final Intent wallpaperService = new Intent(context,
                    WallpaperCaptureService.class);
            log.dumpIntent("CallStartService", wallpaperService);
            context.startService(wallpaperService);
        }
    }
}
