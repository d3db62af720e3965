/*
 * Installs a downloaded core pack on a worker thread started from onStartCommand: configuration
 * content is copied over the config items file, ToS content is copied into the ToS directory per
 * locale, and application content for this app's own package is handed to
 * InstallerUtil.installApp. The worker holds a full wake lock for the whole run. While the APK
 * installs, it blocks on the shared lock object until InstallObserver.packageInstalled calls
 * notifyAll. The reason codes set on each content decide in finishInstall whether the pack is
 * registered in the DB and the client is sent what 102, or the download is marked FAILED_INSTALL
 * and the client is sent -103. The service stops itself when the run ends.
 */
package jp.norvemex.mobileid.installer.mts.install;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import jp.norvemex.mobileid.installer.mts.MtsCorePackService;
import jp.norvemex.mobileid.installer.mts.MtsServicePackParser;
import jp.norvemex.mobileid.installer.pack.model.MtsPackListGson.PackMts.Content;
import jp.norvemex.mobileid.installer.pack.model.PackInfo;
import jp.norvemex.mobileid.installer.pack.model.ServicePackMts;
import jp.norvemex.mobileid.installer.util.ConfigItems;
import jp.norvemex.mobileid.installer.util.DownloadCPHelper;
import jp.norvemex.mobileid.installer.util.InstallerUtil;
import jp.norvemex.mobileid.installer.util.Preferences;
import jp.norvemex.mobileid.installer.util.Util;
import jp.norvemex.mobileid.jv.hubble.tasks.reportstatus.ReportStatusHelper;
import jp.norvemex.mobileid.logging.Logger;

/**
 * Service that installs a core pack: its config file, its ToS files and this app's own APK.
 */
public class CorePackInstallerService extends Service {
	/**
	 * Shared with InstallObserver, which logs through CorePackInstallerService.log.
	 */
	static final Logger log = Logger.forClass(CorePackInstallerService.class);

	/**
	 * Intent extra keys read in onStartCommand: the pack travels as a Serializable and the client
	 * messenger as a Parcelable.
	 */
	public static final String EXTRA_SERVICE_PACK_MTS = "MtsPackInstallerService.Extra.service.pack";
	public static final String EXTRA_CLIENT_MESSENGER = "extra.Client.Messenger";
	
	//========================================================================================
	//========================================================================================
	// ----------------------------------- Lifecycle methods ----------------------------------
	//========================================================================================
	//========================================================================================

	@Override
	public IBinder onBind(Intent arg0) {
		// Clients cannot bind, so results go back only through the Messenger passed in the start
		// intent.
		return null;
	}

	/**
	 * Set in onStartCommand before the worker thread starts; installCorePack needs it to create
	 * its wake lock.
	 */
	private PowerManager mPowerManager;
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Neither extra is null-checked, and servicePackMts is dereferenced just below, so the
		// pack extra must be present.
		final ServicePackMts servicePackMts = (ServicePackMts)intent.getSerializableExtra(EXTRA_SERVICE_PACK_MTS);
		final Messenger clientMessenger = intent.getParcelableExtra(EXTRA_CLIENT_MESSENGER);
		mPowerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);

		// Records the pack's state before anything is installed, but only when a report helper
		// exists for this pack id.
		ReportStatusHelper helper = ReportStatusHelper.getInstance(servicePackMts.getPackId());
		if(helper != null){
			helper.setStateOnlyOnce(PackInfo.determineState(getApplicationContext(), servicePackMts));
		}

		// One observer is created per start; it receives the APK result and wakes the worker
		// through the lock field.
		final InstallObserver observer = new InstallObserver(this, servicePackMts, clientMessenger);
		// Runs on a new thread because installAPK blocks in lock.wait(), and onStartCommand is
		// called on the main thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				installCorePack(servicePackMts, clientMessenger, observer);
			}
		}).start();

		// The pack is not redelivered if the process is killed; the caller must start the service
		// again.
		return START_NOT_STICKY;
	}

	//========================================================================================
	//========================================================================================
	// --------------------------------- Installation methods ---------------------------------
	//========================================================================================
	//========================================================================================
	final Object lock = new Object();

	/**
	 * Installs the given core pack and reports the result to the client messenger.
	 */
	final void installCorePack(ServicePackMts servicePackMts, Messenger clientMessenger, InstallObserver observer) {
		log.debug("installCorePack()  servicePackMts:" + servicePackMts);

		PowerManager.WakeLock wakeLock;
		// FULL_WAKE_LOCK keeps the device awake through the file copies and the blocking APK
		// install; the finally block releases it only if it is still held.
		wakeLock = mPowerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, Logger.getTag());
		wakeLock.acquire();

		try {
			Boolean configFound = new Boolean(false);

			// Config is installed first, then ToS, and the APK last, so the other contents are in
			// place before this app's own package is replaced.
			if (servicePackMts.getContentList() != null && servicePackMts.getContentList().size() > 0) {
				for (Content content_ : servicePackMts.getContentList()) {
					if ("configuration".equalsIgnoreCase(content_.getType())) {
						configFound = true;
						installConfig(content_, servicePackMts);
					}
				}

				// Existing config is removed only when the content list is non-empty and has no
				// configuration entry; a null or empty list leaves it untouched.
				if (!configFound) {
					removeConfig();
				}
			}

			// installation of content ToS per languages
			if (servicePackMts.getTandCList() != null && servicePackMts.getTandCList().size() > 0) {
				for (Content tOsContent : servicePackMts.getTandCList()) {
					if (log.isDebugEnabled()) {
						log.debug("CorePack Install ToS content-TOS version = " + tOsContent.getVersion() + ", id = " + tOsContent.getContentId());
					}

					// Reason code 0 covers both already-installed and freshly copied ToS; 372 is
					// set when moveTOfSContents returns false, which happens on a missing locale
					// or a failed copy.
					if (tOsContent.getIsInstalled()) {
						tOsContent.setInstallReasonCode(0);
					} else {
						if (moveTOfSContents(tOsContent, servicePackMts.getId(), servicePackMts)) {
							tOsContent.setInstallReasonCode(0);
						} else {
							tOsContent.setInstallReasonCode(372);
						}
					}
				}
			} else {
				// A pack with no ToS clears the ToS update flag and every registered ToS file.
				removeExistingTOS();
			}

			// install application content
			if (servicePackMts.getContentList() != null && servicePackMts.getContentList().size() > 0) {
				for (Content installContent : servicePackMts.getContentList()) {
					log.debug("installCorePack()  content_fileName: " + installContent.getFileName());
					// Only "application" entries are passed on; installAPK sets the observer's
					// content again before it starts the install.
					if ("application".equalsIgnoreCase(installContent.getType())) {
						observer.setContent(installContent);
						installAPK(installContent, servicePackMts, observer);
					}
				}
			}

			// Runs only after every content has been tried, which includes waiting for the APK
			// result.
			finishInstall(servicePackMts, clientMessenger);

		} finally {
			// The finally block still releases the wake lock and stops the service if any step
			// throws.
			if(wakeLock.isHeld()){
				wakeLock.release();
			}
			this.stopSelf();
		}
	}

	private void finishInstall(ServicePackMts servicePackMts, Messenger clientMessenger) {
		log.debug("CorePackInstallerService: finishInstall(): ");

		// Report statuses are logged only when a helper exists for the pack id.
		ReportStatusHelper helper = ReportStatusHelper.getInstance(servicePackMts.getPackId());
		if(helper != null){
			log.debug("finishInstall(): helper != null helper.createReportStatus");
			helper.logReportStatuses(servicePackMts);
		}

		// On errors, the download is marked FAILED_INSTALL and what -103 is sent. Otherwise the
		// pack is registered, its target folder is deleted and what 102 is sent.
		if (servicePackMts.packHasInstallErrors()) {
			if (log.isDebugEnabled()) { log.debug("CorePackInstallerService: finishInstall(): Pack has install errors; count = " + servicePackMts.getContentInstallErrorCount()); }
			DownloadCPHelper.updateDownloadStatus(Util.getApplication(), servicePackMts.getId(), "FAILED_INSTALL");
			
			sendMessage(-103, servicePackMts, clientMessenger);
			
		} else {
			if (log.isDebugEnabled()) { log.debug("CorePackInstallerService: finishInstall(): Pack has NO install errors"); }

			registerInDB(servicePackMts);

			// Deleted only on success, so the folder stays after a failed install.
			InstallerUtil.deleteTargetFolder(this, servicePackMts);
			sendMessage(102, servicePackMts, clientMessenger);
		}
	}

	private void sendMessage(final int msgSuccessOrError, ServicePackMts servicePackMts, Messenger messenger) {
		log.debug("sendMessage()");
		// The pack goes under the bundle key "sp" and msg.what carries 102 or -103. A null
		// messenger means nothing is sent, and a RemoteException is only logged.
		Message msg = Message.obtain();
		Bundle bundle = new Bundle();
		bundle.putSerializable("sp", servicePackMts);
		msg.setData(bundle);
		msg.what = msgSuccessOrError;
		if (messenger != null) {
			try {
				log.dumpBundle("Messenger#send instance[" + messenger.toString() + "],what=["+msg.what+ "]",msg.getData());
				messenger.send(msg);
			} catch (RemoteException e) {
				log.errorWithThrowable("sendMessage error", e);
			}
		}
	}

	/**
	 * Registers the pack in the DB and marks its download as installed.
	 * @param servicePackMts
	 */
	public static void registerInDB(ServicePackMts servicePackMts) {
		if (log.isVerboseEnabled()) { log.verbose("registerInDB(): Pack = " + servicePackMts.toString()); }
		// The pack is parsed into the DB first; its downloads are cleared last, after their status
		// has been set.
		MtsServicePackParser.packIntoDB(servicePackMts, Util.getApplication(), false);
		DownloadCPHelper.updateDownloadStatus(Util.getApplication(), servicePackMts.getId(), "INSTALLED");//only mark as installed after parsing completed successfully
		DownloadCPHelper.clearDownloadsForPack(Util.getApplication(), servicePackMts.getId());
	}

	/*
	 * Installs the APK content if it is this app's own package, then waits
	 * until the observer reports the install result.
	 */
	private boolean installAPK(Content contentAPK, ServicePackMts servicePackMts, InstallObserver observer) {
		// Returns false for a different package, an interrupted wait or a caught exception. It
		// returns true when the install is not needed or when the wait ends normally.
		boolean bReturnValue = true;
		log.debug("installAPK(): ");

		// only this app's own package is updated
		if (!contentAPK.getAttributeValue("package").equalsIgnoreCase(this.getPackageName())) return false;
		
		try {
			// An already-installed content is skipped even when InstallerUtil reports that an
			// install is needed.
			boolean isNeedInstall = InstallerUtil.isNeedInstall(contentAPK, servicePackMts, 0, this);
			if( isNeedInstall && !contentAPK.getIsInstalled()){
				// wait on lock until the observer reports the install result
				synchronized (lock) {
					log.debug("installAPK(): storedPath:"+contentAPK.getStoredPath() + " getFileName:"+contentAPK.getFileName());
					// flag the update if the setup wizard was executed
					if (Preferences.wasSetUpWizardExecuted()) {
						Preferences.setIDAPKUpdatingInSetupWizard(true);
					}
					// store the current pack before updating the app
					Preferences.setCorePackBeforeUpdateAPK(servicePackMts);
					observer.setContent(contentAPK);

					// The install starts while this thread holds lock. A callback on another
					// thread cannot enter its synchronized block until wait() releases the
					// monitor, so its notifyAll cannot come before this thread is waiting.
					InstallerUtil.installApp(contentAPK, servicePackMts, observer, Util.getApplication());
					try {
						// pause until the observer calls notifyAll
						log.debug("installAPK(): lock wait");

						// There is no timeout and no condition loop; the thread resumes on
						// notifyAll or on interruption.
						lock.wait();

						log.debug( "installAPK(): lock notified, install continues:" );
					} catch (InterruptedException e) {
						log.error("installAPK(): Something really bad happen while installing this app; Exception = "+ e.toString());

						// Code 312 marks this APK failure here and in the two catch blocks below.
						contentAPK.setInstallReasonCode(312);
						bReturnValue = false;
					}
					// Returning from inside the synchronized block releases lock.
					return bReturnValue;
				} // end lock
			}
			if(log.isDebugEnabled()){
				log.debug( "installAPK(): isNeedInstall = "+isNeedInstall+"; contentAPK.getStoredPath() = "+ contentAPK.getStoredPath());
			}
		}catch (PackageManager.NameNotFoundException e) {
			log.errorWithThrowable("updateAPK() Na",e);
			contentAPK.setInstallReasonCode(312);
			bReturnValue = false;
		}catch (NullPointerException e) {
			log.errorWithThrowable("updateAPK() Nu",e);
			contentAPK.setInstallReasonCode(312);
			bReturnValue = false;
		}
		return bReturnValue;
	}
	
	/**
	 * Copies the config file over the config items file and registers it in the DB.
	 *
	 * @param servicePackMts
	 */
	private void installConfig(Content contentConf, ServicePackMts servicePackMts) {
		log.debug("installConfig() config file = "+contentConf.getStoredPath());
		// A successful copy sets code 0, reloads ConfigItems and registers the file as type 8, the
		// type removeConfig looks up. A failed copy sets 371.
		File rExactConfigFile = ConfigItems.getConfigItemsFile();
		File source = new File(contentConf.getStoredPath());
		
		boolean renamed = copyFile(source, rExactConfigFile);
		
		if(renamed){
			contentConf.setInstallReasonCode(0);
			ConfigItems.refresh();//reload the config items
			
			// Keeps only the final path segment, e.g. ".../cfg/items.json" gives "items.json".
			String filename = Uri.parse(rExactConfigFile.getAbsolutePath()).getLastPathSegment();
			// added entry to database
			InstallerUtil.registerFile(8, rExactConfigFile.getAbsolutePath(), servicePackMts, filename, this, contentConf);
		}else{
			contentConf.setInstallReasonCode(371);
		}
	}
	
	/**
	 * will copy the source file to the dest
	 * @param source File to be copied
	 * @param dest of the file to be copied to
	 * @return boolean if copy was successful
	 */
	private boolean copyFile(File source, File dest) {
		boolean result = true;
		// When source and destination are the same file, true is returned without copying, because
		// opening the output stream would truncate the source.
		if (source.getAbsoluteFile().equals(dest.getAbsoluteFile())) {
			if(log.isDebugEnabled()){ log.debug("copyFile(): Files are same; "+source.getAbsolutePath());	}
			return result;
		}
		
		// A missing, non-regular or unreadable source returns false and leaves dest untouched.
		if (!(source.exists() && source.isFile() && source.canRead())) {
			result = false;
			return result;
		}
		
		BufferedInputStream in = null;
		BufferedOutputStream out = null;
		try {
			in = new BufferedInputStream(new FileInputStream(source));
			// append=false truncates any existing dest, so a failure partway leaves a partial
			// file.
			out = new BufferedOutputStream(new FileOutputStream(dest, false));
			
			// Copies in 4096-byte chunks until read returns -1 at end of stream.
			byte[] buf = new byte[4096];
			int read = 0;
			while ((read = in.read(buf)) != -1) {
				out.write(buf, 0, read);
			}
			
			// Flushing here lets a write failure reach the IOException catch and return false;
			// exceptions from close in finally are ignored.
			out.flush();
			
			if(log.isDebugEnabled()){ log.debug("copyFile(): Successfully copied "+source.getAbsolutePath()+" to "+dest.getAbsolutePath());	}
		} catch (FileNotFoundException e) {
			log.warn("copyFile(): FAILED copy "+source.getAbsolutePath()+" to "+dest.getAbsolutePath()+" -- "+e.toString());
			result = false;
		} catch (IOException e) {
			log.warn("copyFile(): FAILED copy "+source.getAbsolutePath()+" to "+dest.getAbsolutePath()+" -- "+e.toString());
			result = false;
		} finally {
			// Errors from closing are ignored, since result is already decided.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					;
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * copies the ToS file to the ToS directory
	 * Registered in DB
	 *
	 * @param tOfSContent is content information
	 */
	private boolean moveTOfSContents(Content tOfSContent, String packId, ServicePackMts servicePackMts) {
		// Returns true only when the locale attribute is non-empty and the copy succeeds.
		boolean copySuccessful = false;
		log.debug("moveTOfSContents(): ");
		
		String tOfSLocale = tOfSContent.getAttributeValue("locale");
		if ((tOfSLocale != null) && (tOfSLocale.length()!= 0)) {
			String tOfSDefaultValue = tOfSContent.getAttributeValue("default");
			if(log.isDebugEnabled()){ log.debug("moveTOfSContents(): Lang ["+tOfSLocale+"] - tOfS file = "+tOfSContent.getStoredPath()); }
			// Takes the text after the last separator, e.g. ".../tos/terms_ja.html" gives
			// "terms_ja.html", which also names the copy in the ToS directory.
			String tOfSfilename = tOfSContent.getStoredPath().substring(tOfSContent.getStoredPath().lastIndexOf(File.separatorChar) + 1);
			File tOfSSource = new File(tOfSContent.getStoredPath());
			File rExactTOfSFile = new File(MtsCorePackService.getTosDir(), tOfSfilename);
			copySuccessful = copyFile(tOfSSource, rExactTOfSFile);
			
			if(copySuccessful){
				// store the terms file name for this locale
				Preferences.setTermsFilename((tOfSLocale == null ? "UNASSIGNED" : tOfSLocale), tOfSfilename);
				// Any case of "yes" or "true" in the "default" attribute makes this file the
				// default terms.
				if ( "yes".equalsIgnoreCase(tOfSDefaultValue) || "true".equalsIgnoreCase(tOfSDefaultValue) ) {
					// setting the default if tos comes under default label
					Preferences.setDefaultTermsFilename(tOfSfilename);
				}
				// flag the ToS as updated
				Preferences.setTosUpdateFlag(true);
				log.debug("moveTOfSContents(): !!!!!!! TOS FLAG SET TO TRUE !!!!!!!");
				// delete the source file
				if (!tOfSSource.getAbsolutePath().equals(rExactTOfSFile.getAbsolutePath())) {
					// Skipped when the paths match, since deleting the source would then remove
					// the installed copy.
					tOfSSource.delete();
				}
				if(log.isDebugEnabled()){ log.debug("moveTOfSContents(): Copying successful of ToS for language = "+tOfSLocale);	}
				// Type 9 is the type that removeExistingTOS looks up.
				InstallerUtil.registerFile(9, rExactTOfSFile.getAbsolutePath(), servicePackMts, tOfSfilename, this, tOfSContent);
			}else{
				log.warn("moveTOfSContents(): "+ tOfSSource +" not copied successfully; continuing to try others");
			}
		} else {
			log.warn("moveTOfSContents(): locale attribute not set for ToS; packId: "+packId+" ...skipping");
		}
		return copySuccessful;
	}

	/**
	 * Removes the registered config file and all config items.
	 */
	public static void removeConfig() {
		// Only the first type-8 content id is unregistered and deleted, after which all config
		// items are cleared.
		ArrayList<String> contentIds = (ArrayList<String>)InstallerUtil.getContentIdByType(8,Util.getApplication().getApplicationContext());
			
		if(contentIds.size() > 0){
			InstallerUtil.unRegisterAndDeleteFileByContentId(contentIds.get(0), Util.getApplication().getApplicationContext());
			ConfigItems.instance().removeAllItems();
		}
			
		// The value is parsed only for logging; Integer.parseInt throws NumberFormatException if
		// it is not a number.
		int configPackSizeLimit = Integer.parseInt(ConfigItems.getValue("maxMobileNetworkPackSize"));
		if (log.isDebugEnabled()) {
			log.debug("configPackSizeLimit:"+configPackSizeLimit);
		}
	}
	
	/*
	 * Clears the ToS update flag and removes all registered ToS files.
	 */
	public static void removeExistingTOS() {
		// The ToS update flag is cleared before the registered type-9 files are removed.
		Preferences.setTosUpdateFlag(false);
		final ArrayList<String> contentIdTOS = (ArrayList<String>)InstallerUtil.getContentIdByType(9, Util.getApplication().getApplicationContext());

		if(log.isDebugEnabled()){
			log.debug("removeExistingTOS(): TOS content IDs are: "+ contentIdTOS.toString());
		}

		if(contentIdTOS.size() >= 0){
			// Each registered ToS id is unregistered and deleted; an empty list does nothing.
			for(int index = 0; index < contentIdTOS.size(); index++){
				InstallerUtil.unRegisterAndDeleteFileByContentId(contentIdTOS.get(index), Util.getApplication().getApplicationContext());
			}
		}
	}

	/**
	 * Unlike removeExistingTOS, it leaves the ToS update flag as it is and calls
	 * deleteFileByContentId instead of unRegisterAndDeleteFileByContentId.
	 */
	public static void testRemoveExistingTOS() {

		ArrayList<String> contentIdTOS = (ArrayList<String>)InstallerUtil.getContentIdByType(9, Util.getApplication().getApplicationContext());

		for(int index = 0; index < contentIdTOS.size(); index++){
			InstallerUtil.deleteFileByContentId(contentIdTOS.get(index), Util.getApplication().getApplicationContext() );
		}
	}

}
