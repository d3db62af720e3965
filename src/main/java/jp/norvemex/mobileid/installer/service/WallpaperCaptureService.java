/*
 * Saves the current wallpaper for the active pack on a background thread and lets only one capture
 * run at a time. onStartCommand checks the static sBusy flag and returns START_NOT_STICKY if a
 * capture is already running. Otherwise it reads the active pack; if that pack has an id, a worker
 * thread calls PackSwitcherLoader.saveCurrentWallpaper, then stops the service and clears the
 * flag. With no pack id, it stops the service and clears the flag at once.
 */
package jp.norvemex.mobileid.installer.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import jp.norvemex.mobileid.logging.Logger;
import jp.norvemex.mobileid.installer.PackSwitcherLoader;
import jp.norvemex.mobileid.installer.pack.model.PackInfo;
import jp.norvemex.mobileid.installer.util.DownloadCPHelper;

public class WallpaperCaptureService extends Service {

  Logger log = Logger.forClass(WallpaperCaptureService.class);

  /**
   * Shared by all starts; set on the main thread and cleared from the worker thread or the no-pack
   * branch.
   */
  static boolean sBusy;
  public WallpaperCaptureService() {
    super();
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Returning null means clients cannot bind; the service only runs through start commands.
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int i, int j) {


	int retval = START_STICKY;


    if (sBusy) {
    	log.warn("Wallpaper Capture Service is already working!");
    	retval = START_NOT_STICKY;
    }
    else {

    	sBusy = true;

    	final PackInfo packInfo = DownloadCPHelper.getActivePackInfo(this);

    	if (packInfo != null && packInfo.id != null){

    		log.info("onStartCommand(): packId = "+packInfo.id);

    		Thread t = new Thread("WallpaperCapture") {
    			public void run() {

    				// Background priority keeps the capture from competing with the UI thread.
    				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

    				log.debug("WP Capture Service starting");

    				PackSwitcherLoader.saveCurrentWallpaper(WallpaperCaptureService.this, packInfo.id);

    				sBusy = false;

    				log.debug("WallpaperCapture: setting drawable to null for OEM or HOME pack; packId = "+packInfo.id);

    				stopSelf();
    				sBusy = false;

    				log.debug("WP Capture Service done");
    			}
    		};

    		t.start();

    	}
    	else {
    		retval = START_NOT_STICKY;
    		stopSelf();
    		sBusy = false;
    	}

    }
    return retval;
  }
}
