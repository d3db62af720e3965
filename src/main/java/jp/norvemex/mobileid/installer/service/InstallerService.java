/*
 * Downloads and installs APKs for clients that bind to this service and pass a signature check,
 * and also installs a local APK passed in a start intent. Bound clients send Messages through a
 * Messenger; IncomingHandler rewrites messages from differently signed callers to a failure code
 * before they are queued. For accepted messages, downloadFile streams the APK into the files
 * directory on a new thread and then calls installApk, which hands it to the package manager with
 * an InstallObserver. The observer deletes the archive afterwards and stops the service if it was
 * started.
 */
package jp.norvemex.mobileid.installer.service;

import android.app.Service;
import android.content.Intent;
import android.content.pm.IPackageInstallObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;

import jp.norvemex.mobileid.installer.util.InstallerUtil;
import jp.norvemex.mobileid.installer.util.Util;
import jp.norvemex.mobileid.logging.Logger;

public class InstallerService extends Service{
    
	/**
	 * Message codes: MSG_AUTH_SUCESS with an APK URL triggers download and install; MSG_AUTH_FAIL
	 * is what sendMessageAtTime substitutes for callers that fail the signature check, and it is
	 * also the reply sent back to them.
	 */
	public static final int MSG_AUTH_FAIL 	= 0;
	public static final int MSG_AUTH_SUCESS = 1;
	
	public static final String KEY_APK_URL  = "apk_url";
	public static final String KEY_UPDATER  = "InstallerService.updater";
    public static final String KEY_FILEPATH  = "InstallerService.file_path";
    
    public static final String KEY_SILENT_UPDATE  = "InstallerService.silent_update";
    
    static Logger log = Logger.forClass(InstallerService.class);
    
    /**
     * UID captured when the service object is constructed; sendMessageAtTime compares each
     * caller's signature against it.
     */
    final int serviceUID = Binder.getCallingUid();
    final Messenger mMessenger = new Messenger(new IncomingHandler(this));
    
    private String mPackFilePath = "";
    String updater = "";
    boolean isActivityFound = false;
    boolean mSilentUpdate = false;
    /**
     * Start id from the latest onStartCommand; it stays -1 when the service was only bound, and
     * the install observer then does not call stopSelf.
     */
    int mStartId = -1;
    
    /**
     * Runs on a new thread so the handler thread is not blocked. The target file is named after
     * the URL's last path segment, and after the copy it is installed silently. Errors are only
     * logged, and no reply is sent to the caller.
     */
    final void downloadFile(final String urlString) {
    	
        Thread thread = new Thread(new Runnable() {

            public void run() {
                ReadableByteChannel readableByteChannel = null;
                FileOutputStream fileOutputStream = null;
                try {
                    URL url = new URL(urlString);
                    String filename = Uri.parse(urlString).getLastPathSegment();
                    
                    readableByteChannel = Channels.newChannel(url.openStream());
                    File file = new File(getFilesDir() + File.separator + filename);
                    // An earlier file with the same name is replaced rather than appended to.
                    if (file.exists()) {
                        file.delete();
                    }
                    fileOutputStream = new FileOutputStream(file);
                    FileChannel fileChannel = fileOutputStream.getChannel();
                    long size = 0;
                    long position = 0;

                    // Copies at most 40 MiB (41943040 bytes) per call, advancing position by the
                    // bytes written; transferFrom returns 0 once the source is exhausted, which
                    // ends the loop.
                    do {
                        size = fileChannel.transferFrom(readableByteChannel, position, 1024 * 1024 * 40);
                        position += size;
                    } while (size>0);
                    log.debug("downlaodFile() fileChannel:" + fileChannel.size());
                    // Made readable by all users, not only this app, before the path is handed to
                    // installApk.
                    file.setReadable(true, false);
                    fileOutputStream.close();
                    readableByteChannel.close();
                    installApk(file.getAbsolutePath(), true);
                } catch (FileNotFoundException e) {
                    log.errorWithThrowable("downloadFile()", e);
                } catch (IOException e) {
                    log.errorWithThrowable("downloadFile()", e);
                } finally {
                    // Closed again here so both streams are released when an exception skipped the
                    // explicit closes; closing an already closed stream or channel has no effect.
                    closeQuietly(fileOutputStream);
                    closeQuietly(readableByteChannel);
                }
            }
        });
        thread.start();
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            log.errorWithThrowable("closeQuietly()", e);
        }
    }

    /**
     * @param apkPath the location of the APK file to be installed.
     * @param isSilent if the installation is silent or not.
     */
    final synchronized void installApk(final String apkPath, boolean isSilent) {
        // Synchronized because the observer restores and deletes mPackFilePath under the same
        // lock. The path is kept in a field so the InstallObserver created below can capture it.
        mPackFilePath = apkPath;
        int installFlags = 0;
        PackageManager pm = getPackageManager();
        // A null path, or a file the package manager cannot parse as an archive, ends the install
        // here and leaves the file on disk.
        PackageInfo pi = mPackFilePath == null ? null : pm.getPackageArchiveInfo(mPackFilePath, 0);
        if (pi == null) {
            log.debug("Not a valid package archive: mPackFilePath=" + mPackFilePath);
            return;
        }
        if (isSilent) {
            installFlags |= PackageManager.INSTALL_REPLACE_EXISTING;
        }
        final String pkgUriString = "file://" + mPackFilePath;
        final Uri pkgUri = Uri.parse(mPackFilePath);
        IPackageInstallObserver observer;
        log.debug("Installing package: mPackFilePath=" + mPackFilePath);
        pi.applicationInfo.sourceDir = apkPath;
        pi.applicationInfo.publicSourceDir = apkPath;

        try{
            try {
                // Compares with any installed copy and adds the replace flag when the archive is
                // newer; for example, installed versionCode 5 and archive 6 sets it.
                // NameNotFoundException just means a fresh install.
                PackageInfo oldPackageInfo = pm.getPackageInfo(pi.packageName, 0);
                log.debug("Package " + pi.packageName + " new versionCode: " + pi.versionCode
                        + " - installed versionCode=" + oldPackageInfo.versionCode);
                if (oldPackageInfo.versionCode < pi.versionCode) {
                    installFlags |= PackageManager.INSTALL_REPLACE_EXISTING;
                }
            } catch (NameNotFoundException e) {
                log.debug("Package " + pi.packageName + " - not yet installed");
            }
            // The observer copies mPackFilePath now, so a later install that overwrites the field
            // does not change which file it deletes.
            observer = new InstallObserver(this);

            InstallerUtil.installPackage(pm, pkgUri, mPackFilePath, observer);
        } catch (Exception e) {
            log.errorWithThrowable("Failed to invoke installPackage", e);
            log.debug("Removing file " + mPackFilePath);
            File delFile = new File(mPackFilePath);
            delFile.delete();
        }
    }

    /**
     * Deletes mPackFilePath both as given and resolved against the files directory, covering
     * absolute paths and bare file names; delete on a missing file just returns false.
     */
    final void removeFile() {
        log.debug("removeFile mPackFilePath:" + mPackFilePath);
        File deleted = null;
        deleted = new File(mPackFilePath);
        deleted.delete();
        deleted = new File(getFilesDir(), mPackFilePath);
        deleted.delete();
    }

	@Override
	public IBinder onBind(Intent intent) {
	    log.debug("onBind() serviceUID:" + serviceUID);
	    // Bound clients reach the service only through this Messenger, whose IncomingHandler
	    // applies the signature check.
	    return mMessenger.getBinder();
	}
	
	Handler handler;
	@Override
	public void onCreate() {
	    log.debug("onCreate()");
	    handler = new Handler();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    mStartId = startId;
	    // A null intent means the system restarted this sticky service with no pending command, so
	    // it stops at once.
	    if (intent == null) {
	        stopSelf(startId);
	        return Service.START_STICKY;
	    }
	    mSilentUpdate = intent.getBooleanExtra(KEY_SILENT_UPDATE, false);

	    // While the ID activity is in the foreground the install is skipped and the service stops,
	    // leaving the update for a later start.
	    isActivityFound = Util.isIdInForeground(this);

	    if (!isActivityFound) {
	        log.debug("onStartCommand(): ID activity no longer in foreground; installing update");
	        installApk(intent.getStringExtra(KEY_FILEPATH),true);
	    } else {
	        log.debug("onStartCommand(): ID activity still in foreground; "
	                + "stopping install to defer to next interval check.");
	        stopSelf();
	    }
	    return Service.START_STICKY;
	}

	public static class IncomingHandler extends Handler {
		
		final InstallerService service;
		
		public IncomingHandler(InstallerService service) {
			super();
			this.service = service;
		}

		@Override
	    public void handleMessage(Message msg) {
	        // All three values are read before the switch, so even rejected messages overwrite
	        // updater and mSilentUpdate on the service.
	        final String apkFile = msg.getData().getString(InstallerService.KEY_APK_URL, "");
	        service.updater = msg.getData().getString(InstallerService.KEY_UPDATER, "");
	        service.mSilentUpdate = msg.getData().getBoolean(InstallerService.KEY_SILENT_UPDATE, false);

	        if (InstallerService.log.isLoggable(Log.DEBUG)) {
	            InstallerService.log.debug("handleMessage(): what: " + msg.what + " url: " + apkFile
	                    + " updater: " + service.updater + " silent update: " + service.mSilentUpdate );
	        }
	        // Only MSG_AUTH_SUCESS starts a download; MSG_AUTH_FAIL and any unknown code reply
	        // MSG_AUTH_FAIL with arg1 set to 1 when the sender supplied a replyTo Messenger.
	        switch (msg.what) {
	        case InstallerService.MSG_AUTH_SUCESS:
	            service.downloadFile(apkFile);
	            break;
	        case InstallerService.MSG_AUTH_FAIL:
	        default:
	            try {
	                if (msg.replyTo!=null) {
	                    msg.replyTo.send(Message.obtain(null, InstallerService.MSG_AUTH_FAIL, 1, 0));
	                }
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
	            super.handleMessage(msg);
	            break;
	        }
	    }

	    @Override
	    public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
	        
	        // Get caller UID
	        int UidRequest = Binder.getCallingUid();
	        InstallerService.log.debug("caller uid" + UidRequest);

	        // Reject callers whose signature differs from this service's
	        PackageManager pm = service.getPackageManager();
	        // Messages from a remote Messenger reach this method on the binder thread, so
	        // Binder.getCallingUid identifies the sending app. Any result other than
	        // SIGNATURE_MATCH rewrites what before the message is queued, so handleMessage never
	        // sees a success code from such a caller.
	        int ant = pm.checkSignatures(UidRequest, service.serviceUID);
	        if (ant != PackageManager.SIGNATURE_MATCH) {
	            msg.what = InstallerService.MSG_AUTH_FAIL;
	        }

	        return super.sendMessageAtTime(msg, uptimeMillis);
	    }
	}

	/**
	 * Callback class executed after the package is installed.
	 */
	public static class InstallObserver extends IPackageInstallObserver.Stub {
		final InstallerService service;
		
		/**
		 * Archive path of the install this observer belongs to, copied when the observer is
		 * constructed.
		 */
		final String packFilePath;
		public InstallObserver(InstallerService service) {
			super();
			this.service = service;
			this.packFilePath = service.mPackFilePath;
		}

		@Override
		public void packageInstalled(String pkg, int result) {
	        // Result codes are only logged; every outcome, success or failure, continues to the
	        // cleanup below.
	        switch (result) {
	            case PackageManager.INSTALL_SUCCEEDED:
	            {
	                log.debug("packageInstalled() INSTALL_SUCCEEDED = " + pkg);
	            }
	            break;

	            case PackageManager.INSTALL_FAILED_ALREADY_EXISTS:
	            {
	                log.debug("packageInstalled() INSTALL_FAILED_ALREADY_EXISTS");
	            }
	            break;

	            case -104:
	            {
	                log.debug("packageInstalled() INSTALL_PARSE_FAILED_INCONSISTENT_CERTIFICATES");
	            }
	            break;
	            
	            default:
	            {
	                log.debug("packageInstalled() returnCode:" + result);
	            }
	            
	            break;
	        }

	        // Restores this install's path under the service lock, the same lock installApk holds,
	        // so removeFile deletes this archive and not one set by a newer install.
	        synchronized (service) {
	            service.mPackFilePath = packFilePath;
	            service.removeFile();
	        }
	        //stop self
	        if (service.mStartId >= 0) {
	            service.stopSelf(service.mStartId);
	        }

	    }

	}
}
