/*
 * Runs one debug or maintenance action per intent, chosen by matching the intent action against
 * the ACTION_ constants. Each action maps to one private helper, and a null intent or an unmatched
 * action does nothing. Most helpers delegate to Util, Preferences, ConfigItems, DataServerFactory
 * or MiscReceiver. The one with local logic is the data dump, which copies the app's data
 * directory tree to external storage through the recursive copyDirectory.
 */
package jp.norvemex.mobileid.installer.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import jp.norvemex.mobileid.installer.MobileIdHomeActivity;
import jp.norvemex.mobileid.installer.interfaces.DataServerFactory;
import jp.norvemex.mobileid.installer.receiver.MiscReceiver;
import jp.norvemex.mobileid.installer.util.ConfigItems;
import jp.norvemex.mobileid.installer.util.Preferences;
import jp.norvemex.mobileid.installer.util.Util;
import jp.norvemex.mobileid.logging.Logger;

/**
 * An {@link IntentService} that runs test actions selected by the intent
 * action on a separate handler thread.
 */
public class TestService extends IntentService {

    /**
     * Each action string equals its constant's name and is sent as the intent action.
     */
    public static final String ACTION_DUMP_DATA = "ACTION_DUMP_DATA";
    public static final String ACTION_LAUNCH_ID = "ACTION_LAUNCH_ID";
    public static final String ACTION_HTC_INTENT = "ACTION_HTC_INTENT";
    public static final String ACTION_ENABLE_ID = "ACTION_ENABLE_ID";
    public static final String ACTION_DISABLE_ID = "ACTION_DISABLE_ID";
    public static final String ACTION_DEFAULT_PACK = "ACTION_DEFAULT_PACK";
    public static final String ACTION_SET_DEFAULT_PACK_INSTALLED = "ACTION_SET_DEFAULT_PACK_INSTALLED";
    public static final String ACTION_REFRESH_CONFIG_ITEMS = "ACTION_REFRESH_CONFIG_ITEMS";
    public static final String ACTION_REFRESH_CONFIG_LOCALOVERRIDE_ITEMS = "ACTION_REFRESH_CONFIG_LOCALOVERRIDE_ITEMS";
    
    private final Logger log = Logger.forClass(TestService.class);

    public TestService() {
        super("TestService");
    }

    public TestService(String name) {
        super(name);
    }

    /**
     * Walks the tree recursively. For a directory it creates dest and recurses into each child
     * under the same name. For a file it ensures dest's parent exists, then copies the bytes. Only
     * a failure to create a directory throws and aborts the walk. A failed file copy is logged,
     * and the walk moves on to the next entry.
     */
    @SuppressWarnings("finally")
	private void copyDirectory(File src, File dest) throws IOException {
        if (src.isDirectory() == true) {
            if (dest.exists() == false) {
                if (dest.mkdirs() == false)
                    throw new IOException("Cannot create directory "
                            + dest.getAbsolutePath());
            }
            String[] children = src.list();
            for (String fileName : children) {
                copyDirectory(new File(src, fileName),
                        new File(dest, fileName));
            }
        } else {
            File parent = dest.getParentFile();
            if (parent != null) {
                if (parent.exists() == false) {
                    if (parent.mkdirs() == false)
                        throw new IOException("Cannot create directory "
                                + parent.getAbsolutePath());
                }
            }
            FileInputStream is = null;
            FileOutputStream os = null;
            FileChannel fic = null;
            FileChannel foc = null;
            try {
                is = new FileInputStream(src);
                fic = is.getChannel();
                os = new FileOutputStream(dest);
                foc = os.getChannel();
                // Asks the output channel to pull the whole source, from position 0 for the
                // source's size, in a single call.
                foc.transferFrom(fic, 0, fic.size());
            } catch (Exception e) {
                log.warnWithThrowable("copyDirectory(): ", e);
            } finally {
                // Each close has its own try, so a failure closing one channel or stream does not
                // skip the rest. Channels are closed before their streams.
                if (fic != null) {
                    try {
                        fic.close();
                    } catch (Exception e) {
                    }
                }
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception e) {
                    }
                }
                if (foc != null) {
                    try {
                        foc.close();
                    } catch (Exception e) {
                    }
                }
                if (os != null) {
                    try {
                        os.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    private void disableId() {
        log.debug("disableId(): ");
        Util.disableId();
    }

    /**
     * Copies only when external storage reports it is writable. Any failure is logged and does not
     * propagate.
     */
    private void dumpDataToDisk() {
        log.info("dumpDataToDisk(): ");
        try {
            File sdCard = Environment.getExternalStorageDirectory();
            File data = Environment.getDataDirectory();
            if (sdCard.canWrite() == true) {
                String packageName = Util.getApplication().getPackageName();
                // File collapses the doubled separators. For a data directory "/data" and package
                // p, the source is "/data/data/p" and the target is "<external storage>/p".
                copyDirectory(new File(data, "//data//" + packageName),
                        new File(sdCard, packageName));
            } else {
                log.warn("dumpDataToDisk(): Unable to write to SD card.");
            }
        } catch (Exception e) {
            log.warnWithThrowable("dumpDataToDisk(): ", e);
        }
    }

    private void enableId() {
        log.debug("enableId(): ");
        Util.enableId();
    }

    /**
     * Replays one of the two completion handlers, picked by the device checks. When neither check
     * matches, nothing happens.
     */
    private void fakeCompleteIntent() {
        if (Util.isHtcDevice()) {
            MiscReceiver.processHtcLoadingComplete(this,
                    "com.htc.launcher.intent.LOADING_COMPLETE");
        } else if (Util.deviceImplementsAndr262()) {
            MiscReceiver.processActionSetupComplete(this,
                    "jp.norvemex.android.ACTION_SETUP_COMPLETED");
        }
    }

    private void launchIdClient() {
        log.debug("launchIdClient(): ");
        Intent intent = new Intent(getApplicationContext(), MobileIdHomeActivity.class);
        // NEW_TASK is required when starting an activity from a service context. CLEAR_TOP reuses
        // an existing home activity and drops the activities above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void redownloadDefaultPack() {
        log.debug("redownloadDefaultPack(): ");
        // The flag is cleared before the install request, so the default pack is treated as not
        // yet installed.
        Preferences.setDefaultPackInstalled(false);
        DataServerFactory.getInstance(this).installDefaultPack(this, false);
    }
    
    private void refreshConfigItems() {
        log.debug("refreshConfigItems(): ");
        ConfigItems.refresh();
        log.debug("refreshConfigItems(): " + ConfigItems.instance().toStringLite());
    }
    
    private void refreshLocalOverride() {
        log.debug("refreshLocalOverride(): ");
        ConfigItems.refreshLocalOverride();
        log.debug("refreshLocalOverride(): " + ConfigItems.instance().toStringLite());
    }
    
    /**
     * Marks the default pack installed without downloading anything.
     */
    private void setDefaultPackInstalled() {
        log.debug("setDefaultPackInstalled(): ");
        Preferences.setDefaultPackInstalled(true);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        log.info("onHandleIntent(): ");
        // IntentService may deliver a null intent, which is ignored.
        if (intent != null) {
            String action = intent.getAction();
            log.info("onHandleIntent(): " + action);
            if (ACTION_DUMP_DATA.equals(action)) { 
                dumpDataToDisk();
            } else if (ACTION_LAUNCH_ID.equals(action)) {
                launchIdClient();
            } else if (ACTION_HTC_INTENT.equals(action)) {
                fakeCompleteIntent();
            } else if (ACTION_ENABLE_ID.equals(action)) {
                enableId();
            } else if (ACTION_DISABLE_ID.equals(action)) {
                disableId();
            } else if (ACTION_DEFAULT_PACK.equals(action)) {
                redownloadDefaultPack();
            } else if (ACTION_SET_DEFAULT_PACK_INSTALLED.equals(action)) {
                setDefaultPackInstalled();
            } else if (ACTION_REFRESH_CONFIG_ITEMS.equals(action)) {
                refreshConfigItems();
            } else if (ACTION_REFRESH_CONFIG_LOCALOVERRIDE_ITEMS.equals(action)) {
                refreshLocalOverride();
            }
        }
    }
}
