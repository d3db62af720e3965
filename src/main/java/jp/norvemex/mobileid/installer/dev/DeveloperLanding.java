/*
 * Runs the developer-mode screen, which sideloads pack archives (.spk JAR files carrying a
 * manifest.json) and offers other developer actions. A pack comes either from a list dialog built
 * from the app's external files directory or from a file name passed in the intent extra. Either
 * way it goes through installPack, which checks for the manifest, parses the first pack, validates
 * it and hands it to CopyPackTask. That task copies the listed entries into the pack's temp folder
 * on a background thread and then starts an install service chosen by pack type. The SD pack list
 * in mPacksOnSd is shared by buildFileList, the selection dialog and saved instance state.
 */
package jp.norvemex.mobileid.installer.dev;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.Enumeration;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import jp.norvemex.mobileid.installer.ChameleonActivity;
import jp.norvemex.mobileid.installer.R;
import jp.norvemex.mobileid.installer.mts.MtsCorePackService;
import jp.norvemex.mobileid.installer.mts.MtsDefaultService;
import jp.norvemex.mobileid.installer.mts.MtsPackInstallerService;
import jp.norvemex.mobileid.installer.mts.MtsPackUpdateService;
import jp.norvemex.mobileid.installer.mts.MtsServicePackParser;
import jp.norvemex.mobileid.installer.mts.exception.MtsRequirePermissionException;
import jp.norvemex.mobileid.installer.mts.install.CorePackInstallerService;
import jp.norvemex.mobileid.installer.pack.model.MtsPackListGson;
import jp.norvemex.mobileid.installer.pack.model.MtsPackListGson.PackMts;
import jp.norvemex.mobileid.installer.pack.model.MtsPackListGson.PackMts.Content;
import jp.norvemex.mobileid.installer.pack.model.ServicePackMts;
import jp.norvemex.mobileid.installer.service.LayoutGeneratorService;
import jp.norvemex.mobileid.installer.service.ServiceUninstaller;
import jp.norvemex.mobileid.installer.util.ConfigItems;
import jp.norvemex.mobileid.installer.util.DownloadCPHelper;
import jp.norvemex.mobileid.installer.util.InstallerUtil;
import jp.norvemex.mobileid.installer.util.Preferences;
import jp.norvemex.mobileid.installer.util.Util;
import jp.norvemex.mobileid.installer.widget.DialogPackInstallError;
import jp.norvemex.mobileid.logging.Logger;

public class DeveloperLanding extends ChameleonActivity {
    /**
     * Keys of the argument Bundle that DialogDevMode.newInstance writes and onCreateDialog reads
     * back.
     */
    private static final String SL_WHICH_DIALOG_KEY = "which_dialog";
    private static final String SL_MESSAGE_KEY = "message";
    /**
     * Every dialog on this screen is shown under this one fragment tag.
     */
    private static final String DIALOG_TAG = "DeveloperLanding.dialog.tag";
    /**
     * Dialog kinds; onCreateDialog switches on these to build the matching AlertDialog.
     */
    private static final int DIALOG_SELECT_FILE = 400;
    private static final int DIALOG_SD_ERROR = 401;
    private static final int DIALOG_ERROR = 402;
    /**
     * 32 KB copy buffer reached through the activity reference by each copyEntry call to move JAR
     * bytes to disk.
     */
    final byte[] BUFFER = new byte[ 32768];
    static final Logger log = Logger.forClass( DeveloperLanding.class);
    /**
     * Accepts pack files (.spk).
     */
    protected static final FilenameFilter SPK_FILTER = new FilenameFilter() {
        @Override
        public boolean accept( File dir, String name) {
            // Case-sensitive suffix test, so "demo.spk" is listed but "demo.SPK" is not.
            return name.endsWith( ".spk");
        }
    };
    /**
     * Intent extra holding a pack file name relative to mDevDirName, used by the cable load path
     * in setupUI.
     */
    public static final String EXTRA_FILE = "file";
    /**
     * Set in onCreate to the app's external files directory, which is the folder scanned for
     * packs.
     */
    File mIDHomeDir = null;
    /**
     * Last path component of the home directory, used only in the "cannot create directory"
     * message.
     */
    String mDevDirNameShort = null;
    /**
     * Full pathname for the MobileID Home dir on external storage.
     */
    private String mDevDirName = null;
    DeveloperPermissions mDevPermissions = null;
    /**
     * Null when the home directory does not exist, an empty array when it exists but holds no .spk
     * files; also restored from saved state so a recreated selection dialog still has its items.
     */
    String[] mPacksOnSd = null;
    private String mAdpUrl = null;
    /**
     * Copied from the "forceEnableDev" extra in onCreate; when true, setupUI turns developer mode
     * on in Preferences.
     */
    Boolean mIsEnableDev =  false;
    Button mRemoveDefaultPackButton = null;
    Button mSdCardButton = null;
    /**
     * Wraps an IncomingHandler so other processes can message this activity.
     */
    Messenger mClientMessenger = null;

    /**
     * Launches this screen from the application context with developer mode forced on.
     */
    public static void startMyActivity() {
        Intent intent = new Intent();
        intent.setClassName( Util.getApplication().getPackageName(), DeveloperLanding.class.getName());
        // NEW_TASK is needed because the activity is started from the application context, not
        // from an Activity.
        intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction( Intent.ACTION_VIEW);
        intent.addCategory( Intent.CATEGORY_DEFAULT);
        // Read back in onCreate into mIsEnableDev.
        intent.putExtra( "forceEnableDev", true);

        if( log.isVerboseEnabled()) {
            log.verbose( "startMyActivity(): " + intent.toUri( 0));
        }

        Util.getApplication().startActivity( intent);
    }

    /**
     * Rebuilds mPacksOnSd from the .spk files in the home directory; when the directory does not
     * exist the list stays null.
     */
    final void buildFileList() {
        String[] fileNames = null;

        if( mIDHomeDir.exists()) {
            /*
             * Names of the files in the home directory with the matching extension
             */
            fileNames = mIDHomeDir.list( SPK_FILTER);
            // File.list returns null on an I/O error, so that case is turned into an empty array
            // and callers only see null for a missing directory.
            if( fileNames == null) {
                fileNames = new String[ 0];
            }
        }

        if( log.isVerboseEnabled()) {
            log.verbose( "buildFileList(): Returning pack list with count = " + ((fileNames == null) ? "NULL" : fileNames.length));
        }

        mPacksOnSd = fileNames;
    }

    /**
     * Parses one manifest entry into a ServicePackMts and marks it as a fresh install rather than
     * an update.
     */
    private ServicePackMts createServicePackMts( PackMts currentPack) throws MtsRequirePermissionException {
        ServicePackMts servicePack = MtsServicePackParser.parsePack( currentPack, this);
        servicePack.setUpdateProcess( false);
        return servicePack;
    }

    /**
     * Handles the SD button. Storage must be mounted and the home directory must exist or be
     * creatable; then the pack list is rebuilt. An error dialog is shown when none are found,
     * otherwise the selection dialog.
     */
    private final View.OnClickListener clickLoadSD = new View.OnClickListener() {
        @Override
        public void onClick( View v) {
            WeakReference<DialogDevMode> weakRefDialog = null;
            String message = null;

            if ( Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState())) {
                // mkdirs runs only when the directory is missing; failing to create it reports the
                // short directory name.
                if ( !mIDHomeDir.exists() && !mIDHomeDir.mkdirs()) {
                    message = String.format( getString( R.string.custom_dialog_pack_install_message), mDevDirNameShort);
                    weakRefDialog = new WeakReference<DialogDevMode>( DialogDevMode.newInstance( DIALOG_SD_ERROR, message));
                    weakRefDialog.get().show( getFragmentManager(), DIALOG_TAG);
                } else {
                    buildFileList();

                    // Covers both the null (missing directory) and empty list cases with one
                    // message carrying the absolute path.
                    if( mPacksOnSd == null || mPacksOnSd.length <= 0) {
                        message = String.format( getString( R.string.custom_dialog_pack_no_packs_on_sd_message), mIDHomeDir.getAbsolutePath());
                        weakRefDialog = new WeakReference<DialogDevMode>( DialogDevMode.newInstance( DIALOG_SD_ERROR, message));
                        weakRefDialog.get().show( getFragmentManager(), DIALOG_TAG);
                    } else {
                        /*
                         * Present list to select from
                         */
                        weakRefDialog = new WeakReference<DialogDevMode>( DialogDevMode.newInstance( DIALOG_SELECT_FILE, null));
                        weakRefDialog.get().show( getFragmentManager(), DIALOG_TAG);
                    }
                }
            } else {
                message = getString( R.string.custom_dialog_pack_no_sd_available_message);
                weakRefDialog = new WeakReference<DialogDevMode>( DialogDevMode.newInstance( DIALOG_SD_ERROR, message));
                weakRefDialog.get().show( getFragmentManager(), DIALOG_TAG);
            }
        }
    };

    /**
     * Asks the uninstaller service to remove the current default pack, or shows a toast when no
     * default pack id is recorded.
     */
    private final View.OnClickListener clickRemoveDefaultPack = new View.OnClickListener()
    {
        @Override
        public void onClick( View v)
        {
            String packId = DownloadCPHelper.getDefaultPackId();
            if( packId != null)
            {
                Intent intent = ServiceUninstaller.buildUninstallIntent( getApplication(), false, packId, null, null, null, null, null, false);
                // The uninstall runs in the service; the preferences below are cleared right away,
                // without waiting for it to finish.
                startService( intent);

                setSharePrefernceRemovingDefault( Util.getApplication());

                Toast.makeText( getApplicationContext(), getString( R.string.developer_landing_remove_default_pack_toast_ok), Toast.LENGTH_SHORT).show();
            }
            else
            {
                Toast.makeText( getApplicationContext(), getString( R.string.developer_landing_remove_default_pack_toast_no_default), Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Entry point for both the list dialog and the cable extra; a file without manifest.json is
     * ignored with no message.
     */
    final void installPack( String packFileName) {
        if( isMtsPack( packFileName)) {
            serializeManifest( packFileName);
        }
    }
    private boolean isMtsPack( String filename) {
        // Starts true and is cleared when the JAR cannot be opened or has no manifest.json entry.
        boolean found = true;
        JarFile jar;

        if( log.isDebugEnabled()) {
            log.debug( "isMtsPack(): pack file = " + filename);
        }

        try {
            // Opens with signature verification enabled for signed JARs.
            jar = new JarFile( filename, true);
            JarEntry manifest = jar.getJarEntry( "manifest.json");
            if( log.isDebugEnabled()) {
                log.debug( "isMtsPack(): Entry: " + ((manifest == null) ? "NULL" : manifest.toString()));
            }
            if( manifest == null) {
                found = false;
            }
        } catch( IOException e) {
            found = false;
            log.warnWithThrowable( "isMtsPack(): ", e);
            // Returns at once because the JAR was never opened, so there is nothing to close.
            return found;
        }

        try {
            jar.close();
        } catch( IOException e) {
            log.warnWithThrowable( "isMtsPack(): ", e);
        }

        return found;
    }
    /**
     * Reads manifest.json, parses it with Gson, validates the first pack and on success starts
     * CopyPackTask; a validation failure shows the pack install error dialog instead.
     */
    private void serializeManifest( String filename) {
        JarFile jar = null;
        InputStream is = null;
        BufferedReader reader = null;

        try {
            jar = new JarFile( filename, true);
            is = jar.getInputStream( jar.getJarEntry( "manifest.json"));

            reader = new BufferedReader( new InputStreamReader( is));
            Gson gson = new Gson();
            MtsPackListGson packListGson = gson.fromJson( reader, MtsPackListGson.class);
            Vector<PackMts> packs = packListGson.getPackList();
            // Only the first pack of the manifest is used; an empty pack list throws here and ends
            // up in the catch below.
            String packId = packs.get( 0).getPackInfo().getId();
            log.debug( "serializeManifest(): MTS Pack ID = " + packId);
            ServicePackMts servicePackMts = createServicePackMts( packs.get( 0));
            // Failing minimum validation stops the sideload before any file is copied.
            if( servicePackMts.passesMinimumValidation()) {
                // The target directory is built from the pack id, e.g. storage root "/sdcard" and
                // id "p1" give "/sdcard/MobileIdSL/p1".
                SideLoadParams sideLoadParams = new SideLoadParams( this, servicePackMts, getSideloadDirectory( packId), filename);
                CopyPackTask copyDir = new CopyPackTask( this);
                // Copying runs off the UI thread; this method returns before it finishes.
                copyDir.execute( sideLoadParams);
            } else {
                changeDialog( DialogPackInstallError.newInstance( this, "Pack", 380, "", -1));
            }
        } catch( Exception e) {
            log.warnWithThrowable( "serializeManifest(): ", e);
            showToast( "serializeManifest(): FAILED: " + e.toString());
        }
        finally {
            if( reader != null) {
                try {
                    reader.close();
                } catch( IOException e) {
                }
            }
            if( is != null) {
                try {
                    is.close();
                } catch( IOException e) {
                }
            }
            if( jar != null) {
                try {
                    jar.close();
                } catch( IOException e) {
                }
            }
        }
    }
    /**
     * Clears the default pack's data from the SharedPreferences.
     */
    final void setSharePrefernceRemovingDefault( Context applicationContext)
    {
        // Resets both the Preferences flag and the raw keys in the default SharedPreferences.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences( applicationContext);
		Preferences.setDefaultPackInstalled( false);

        /* Reset the default pack data */
        sp.edit()
        .putBoolean( "isDefault", false)
        .putString( "packVersion", null)
        .putInt( "packVersionCode", -1)
        .remove( "packId")
        .putString( "packPsiId", null)
        .putString( "packName", null)
        .commit();
    }
    /**
     * Builds "<external storage>/MobileIdSL/<packId>".
     */
    private String getSideloadDirName( String packId) {
        return new String( Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "MobileIdSL" + File.separator + packId);
    }
    private File getSideloadDirectory( String packId) {
        return new File( getSideloadDirName( packId));
    }
    /**
     * Enables developer mode if forced, shows the controls the developer permissions allow
     * and installs the pack named in the intent's file extra.
     */
    private void setupUI( Intent intent) {
        // Only ever turns developer mode on; a launch without the flag leaves the stored setting
        // as it is.
        if( mIsEnableDev) {
            Preferences.setDevModeEnabled( true);
        }

        // Permissions are read fresh on each call, so a new intent reflects the current settings.
        mDevPermissions = new DeveloperPermissions( this);
        if( mDevPermissions.isDeveloperModeEnabled()) {
            TextView warning = (TextView) this.findViewById( R.id.developer_landing_dev_mode_single_line_warning);
            warning.setVisibility( View.GONE);
            // The remove-default button is enabled whenever developer mode is on; the SD and cable
            // loads each need their own permission.
            mRemoveDefaultPackButton.setOnClickListener( clickRemoveDefaultPack);
            mRemoveDefaultPackButton.setVisibility( View.VISIBLE);
            if( mDevPermissions.isAllowedLoadSD()) {
                mSdCardButton.setOnClickListener( clickLoadSD);
                mSdCardButton.setVisibility( View.VISIBLE);
            }
            if( mDevPermissions.isAllowedLoadCable()) {
                // The extra is a bare file name; mDevDirName already ends with a separator, so
                // "x.spk" becomes "<files dir>/x.spk".
                String file = intent.getStringExtra( DeveloperLanding.EXTRA_FILE);
                if( file != null) {
                    installPack( mDevDirName + file);
                }
            }
        }
    }
    private void showToast( String message) {
        Toast toast = Toast.makeText( this, message, Toast.LENGTH_LONG);
        toast.show();
    }
    /**
     * Read by DialogDevMode to build full paths for the chosen file.
     */
    protected String getDevDirName() {
        return mDevDirName;
    }
    protected String[] getPackList() {
        return mPacksOnSd;
    }
    /**
     * Background copy of a validated pack. doInBackground stores the parameters in mParams and
     * onPostExecute reads them on the UI thread, so one task instance serves a single execute.
     */
    class CopyPackTask extends AsyncTask<SideLoadParams, Void, String> {
        final DeveloperLanding activity;
        private SideLoadParams mParams = null;
        CopyPackTask( DeveloperLanding a) {
            activity = a;
        }
        private void checkAdditionalDirectories( String storedPath) {
            // Creates the parent folders of a stored file path, e.g. "/a/b/c.png" gives "/a/b"; a
            // path with no separator or only a leading one creates nothing.
            int separator = storedPath.lastIndexOf( File.separatorChar);
            if( separator > 0) {
                String filePath = storedPath.substring( 0, separator);
                File file = new File( filePath);
                file.mkdirs();
                // The false owner-only argument opens read, write and execute to all users, and
                // only for the last folder of the path.
                file.setReadable( true, false);
                file.setWritable( true, false);
                file.setExecutable( true, false);
            }   
        }
        /**
         * Deletes the files in the directory, then the directory itself.
         */
        private void cleanUpDirectory( File filesDir) {
            if( filesDir.exists()) {
                if( filesDir.isDirectory()) {
                    boolean deleted = false;
                    // Permissions are widened first so that listing and deleting are not refused.
                    filesDir.setExecutable( true);
                    filesDir.setReadable( true);
                    filesDir.setWritable( true);
                    String[] files = filesDir.list();
                    for( String path : files) {
                        File file = new File( filesDir, path);
                        file.setExecutable( true);
                        file.setReadable( true);
                        file.setWritable( true);
                        if( file.isDirectory()) {
                            // The recursive call deletes the subfolder itself, so the loop skips
                            // the file delete for it.
                            cleanUpDirectory( file);
                            continue;
                        }
                        deleted = file.delete();
                        if( log.isVerboseEnabled()) {
                            if( deleted) {
                                log.verbose( "cleanUpDirectory(): DELETED: " + file.toString());
                            } else {
                                log.verbose( "cleanUpDirectory(): NOT DELETED: " + file.toString());
                            }
                        }
                    }
                    // Removes the folder once its children are gone; a failure is only logged.
                    deleted = filesDir.delete();
                    if( log.isVerboseEnabled()) {
                        if( deleted) {
                            log.verbose( "cleanUpDirectory(): DELETED: " + filesDir.toString());
                        } else {
                            log.verbose( "cleanUpDirectory(): NOT DELETED: " + filesDir.toString());
                        }
                    }
                } /* else Not a directory? Shouldn't happen, but file will remain. */
            } /* else Doesn't exist; first install. */
        }
        /**
         * Copies each listed entry to its stored path. Entries with an empty or null stored path
         * are skipped, and entries missing from the JAR are skipped after a debug log.
         */
        private void copyEntriesToListStoredPath( JarFile jarFile, Vector<Content> contentList, File filesDir) throws IOException {
            String storedPath = null;
            JarEntry jarEntry = null;
            for( Content content : contentList) {
                storedPath = content.getStoredPath();
                if( log.isDebugEnabled()) {
                    log.debug( "copyEntriesToListStoredPath(): fileName = " + content.getFileName() + ", storedPath = " + storedPath);
                }
                if( storedPath != null && storedPath.length() > 0) {
                    // A stored path that resolves outside filesDir aborts the whole copy with an
                    // IOException.
                    if( !isInsideDirectory( filesDir, storedPath)) {
                        throw new IOException( "copyEntriesToListStoredPath(): stored path outside of " + filesDir.toString() + ": " + storedPath);
                    }
                    jarEntry = getEntry( jarFile, content.getFileName());
                    if( jarEntry != null) {
                        copyEntry( jarFile, jarEntry, storedPath);
                    }
                }
            }
        }
        /**
         * Compares canonical paths. With base "/d/tmp", "/d/tmp/img/a.png" passes, while
         * "/d/tmp/../x" (canonical "/d/x") and "/d/tmpx/a" fail because a separator is appended to
         * the base before the prefix test.
         */
        private boolean isInsideDirectory( File directory, String path) throws IOException {
            String base = directory.getCanonicalPath();
            String target = new File( path).getCanonicalPath();
            return target.startsWith( base.endsWith( File.separator) ? base : base + File.separator);
        }
        /**
         * Writes one JAR entry to storedPath, first creating its parent folders.
         */
        private void copyEntry( JarFile jarFile, JarEntry jarEntry, String storedPath) throws IOException {
            InputStream srcStream = null;
            BufferedInputStream in = null;
            BufferedOutputStream out = null;
            try {
                /*
                 * Create any directories in the stored path that don't exist yet.
                 */
                checkAdditionalDirectories( storedPath);
                srcStream = jarFile.getInputStream( jarEntry);
                in = new BufferedInputStream( srcStream);
                // FileOutputStream truncates any file already at storedPath.
                out = new BufferedOutputStream( new FileOutputStream( storedPath));

                if( log.isVerboseEnabled()) {
                    log.verbose( "copyEntry(): Writing file = " + jarEntry.getName() + " to " + storedPath);
                }
                int length;
                // read returns -1 at the end of the entry, and only the bytes read in each pass
                // are written.
                while( (length = in.read( activity.BUFFER)) != -1) {
                    out.write( activity.BUFFER, 0, length);
                }
                out.flush();
            }
            finally {
                // Closing the buffered input also closes the source stream it wraps.
                if( in != null) {
                    try {
                        in.close();
                    } catch( IOException e) {
                    }
                }
                if( out != null) {
                    try {
                        out.close();
                    } catch( IOException e) {
                    }
                }
            }
        }
        /**
         * Ensures the target folder exists, then copies the content, icon, logo, screenshot and
         * terms lists in that order; the first exception stops the remaining lists.
         */
        private void copyPackZipFiles( JarFile jar, File directory) throws Exception {
            if( log.isDebugEnabled()) {
                log.debug( "copyPackZipFiles(): Target Directory: " + directory.toString());
            }

            if( !directory.exists()) {
                if( !directory.mkdirs()) {
                    // Failing to create the folder ends the task with this message as its error.
                    throw new Exception( "copyPackZipFiles(): " + directory.toString() + " directory failed to be created.");
                }
                /*
                 * Make the directory accessible to all users.
                 */
                directory.setReadable( true, false);
                directory.setWritable( true, false);
                directory.setExecutable( true, false);

                if( log.isVerboseEnabled()) {
                    log.verbose( "copyPackZipFiles(): " + directory.toString() + " has been created.");
                }
            } else {
                if( log.isVerboseEnabled()) {
                    log.verbose( "copyPackZipFiles(): " + directory.toString() + " directory exists.");
                }
            }

            ServicePackMts serviceInstall = null;
            Vector<Content> contentList = null;
            Vector<Content> iconList = null;
            Vector<Content> logoList = null;
            Vector<Content> screenshotList = null;
            Vector<Content> tandCList = null;

            // Reads the pack from mParams, which doInBackground has already set.
            serviceInstall = mParams.getServicePackMts();
            contentList = serviceInstall.getContentList();
            if( contentList != null && contentList.size() > 0) {
                copyEntriesToListStoredPath( jar, contentList, directory);
            }
            iconList = serviceInstall.getIconList();
            if( iconList != null && iconList.size() > 0) {
                copyEntriesToListStoredPath( jar, iconList, directory);
            }
            logoList = serviceInstall.getLogoList();
            if( logoList != null && logoList.size() > 0) {
                copyEntriesToListStoredPath( jar, logoList, directory);
            }
            screenshotList = serviceInstall.getScreenshotList();
            if( screenshotList != null && screenshotList.size() > 0) {
                copyEntriesToListStoredPath( jar, screenshotList, directory);
            }
            tandCList = serviceInstall.getTandCList();
            if( tandCList != null && tandCList.size() > 0) {
                copyEntriesToListStoredPath( jar, tandCList, directory);
            }
        }
        /**
         * Finds the first JAR entry whose name ends the given file name.
         */
        private JarEntry getEntry( JarFile jar, String fileName) {
            JarEntry found = null;

            if( fileName == null || fileName.length() == 0) {
                return found;
            }

            Enumeration< ? extends JarEntry> enumeration;
            JarEntry entry = null;
            boolean isFound = false;
            // Stops at the first match, so the JAR's entry order decides between several matching
            // entries.
            for( enumeration = jar.entries(), entry = null; enumeration.hasMoreElements(); ) {
                entry = enumeration.nextElement();
                if( fileName.endsWith( entry.getName())) {
                    isFound = true;
                    break;
                }
            }
            // When nothing matches, entry still holds the last entry scanned, so isFound decides
            // whether it is returned.
            if( !isFound) {
                if( log.isDebugEnabled()) {
                    log.debug( "getEntry(): Content listed in manifest not found in JAR = " + fileName);
                }
            } else {
                found = entry;
            }

            return found;
        }
        /**
         * @see AsyncTask#doInBackground(Object[])
         */
        @Override
        protected String doInBackground( SideLoadParams... params) {
            String errorMsg = null;
            mParams = params[ 0];
            // The directory from the parameters is only logged; files are copied into the temp
            // folder built below.
            File directory = mParams.getDirectory();
            if( log.isDebugEnabled()) {
                log.debug( "doInBackground(): Target Directory = " + directory.toString());
            }
            JarFile jar = null;
            try {
                File filesDir = new File( InstallerUtil.getPackTmpFolderPath( activity, mParams.getServicePackMts().getId()));
                // Clears leftovers from an earlier sideload of the same pack id before copying.
                cleanUpDirectory( filesDir);
                // Reopens the pack file here because serializeManifest closed its JAR after
                // parsing.
                jar = new JarFile( mParams.getPackZipName(), true);
                copyPackZipFiles( jar, filesDir);
            } catch( Exception e) {
                log.warnWithThrowable( "doInBackground(): ", e);
                errorMsg = e.toString();
            } finally {
                if( jar != null) {
                    try {
                        jar.close();
                    } catch( IOException e) {
                    }
                }
            }
            return errorMsg;
        }
        /**
         * @see AsyncTask#onPostExecute(Object)
         */
        @Override
        protected void onPostExecute( String errorMsg) {
            if( errorMsg == null) {
                // A core pack goes to the core service, a default pack to the default service, and
                // any other pack to the pack installer service with the pack as an extra.
                if( mParams.getServicePackMts().isCorePack()) {
                    MtsCorePackService.startMyService( mParams.getServicePackMts(), "action.update.pack.from.sideload");
                } else if( mParams.getServicePackMts().isDefaultPack()) {
                    MtsDefaultService.startMyService( mParams.getServicePackMts(), "action.update.pack.from.sideload");
                } else {
					Intent packInstallIntent = new Intent();
					packInstallIntent.putExtra( "MtsPackInstallerService.Extra.service.pack", mParams.getServicePackMts());
					packInstallIntent.setClass( activity, MtsPackInstallerService.class);

                    activity.startService( packInstallIntent);
                }
                // The screen closes after handing the pack off, unless it is already finishing.
                if( !activity.isFinishing()) {
                    activity.finish();
                }
            } else {
                // A failed copy keeps the screen open and shows the exception text in a dialog.
                WeakReference<DialogDevMode> weakRefDialog = new WeakReference<DialogDevMode>( DialogDevMode.newInstance( DIALOG_ERROR, errorMsg));

                weakRefDialog.get().show( activity.getFragmentManager(), DIALOG_TAG);
            }
        }
    }
    /**
     * Resolves the home directory, reads the launch flags, restores the pack list and binds the
     * buttons before setupUI, which needs both buttons.
     */
    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate( savedInstanceState);

        mClientMessenger = new Messenger( new IncomingHandler( this));

        // App-specific external folder with a trailing separator, so file names can be appended
        // directly.
        mDevDirName = Util.getApplication().getExternalFilesDir( null).getAbsolutePath() + File.separator;
        mIDHomeDir = new File( mDevDirName);
        mDevDirNameShort = mIDHomeDir.getName();
        mAdpUrl = ConfigItems.getValue( "appDevSiteNewsUrl");

        setContentView( R.layout.activity_developer_landing);

        mIsEnableDev = getIntent().getBooleanExtra( "forceEnableDev", false);

        ActionBar actionBar = getActionBar();
        actionBar.setTitle( R.string.developer_mode_text);
        Util.setActionBarTitleToDefaultTypeface( this);

        // Restores the SD list so a selection dialog recreated after a configuration change has
        // its items.
        if (savedInstanceState != null) {
            mPacksOnSd = savedInstanceState.getStringArray( "packsOnSd");
        }

        mRemoveDefaultPackButton = (Button) findViewById( R.id.developer_landing_remove_default_pack_button);
        mRemoveDefaultPackButton.setTypeface( Util.getDefaultTypeface());

        mSdCardButton = (Button) findViewById( R.id.developer_landing_sd_card_button);
        mSdCardButton.setTypeface( Util.getDefaultTypeface());

        setupUI( getIntent());
    }
    @Override
    public boolean onCreateOptionsMenu( Menu menu) {
       menu.add( 0, 100, 0, "Generate layout.xml");
       menu.add( 1, 200, 1, "Pack update");
       menu.add( 2, 300, 2, "T.O.S. update");

       if( Preferences.isUILocked()) {
            menu.add( 3, 400, 3, "Unlock UI");
       } else {
           menu.add( 3, 400, 3, "Lock UI");
       }

       menu.add( 4, 501, 5, "ToS remove");
       menu.add( 5, 502, 6, "ToS fake remove");
       menu.add( 6, 600, 7, "Device Emulator");
       return super.onCreateOptionsMenu( menu);
    }
    /**
     * @see android.app.Activity#onNewIntent(android.content.Intent)
     */
    @Override
    protected void  onNewIntent( Intent intent) {
        super.onNewIntent( intent);
        setupUI( intent);
    }
    /**
     * Each id starts a service, sets a flag, toggles the UI lock or opens the emulator screen;
     * unknown ids fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item) {
        if( item.getItemId() == 100) {
            startService( new Intent( this, LayoutGeneratorService.class));
        } else if( item.getItemId() == 200) {
            startService( new Intent( this, MtsPackUpdateService.class));
        } else if( item.getItemId() == 300) {
            Preferences.setTosUpdateFlag( true);
        } else if( item.getItemId() == 400) {
            // Flips the lock flag and renames the item so its title names the next action.
            if( Preferences.isUILocked()) {
                Preferences.setUILockedFlag( false);
                item.setTitle( "Lock UI");
            } else {
                Preferences.setUILockedFlag( true);
                item.setTitle( "Unlock UI");
            }
        } else if( item.getItemId() == 501) {
            CorePackInstallerService.removeExistingTOS();
        } else if( item.getItemId() == 502) {
            CorePackInstallerService.testRemoveExistingTOS();
        } else if( item.getItemId() == 600) {
            Intent intent = new Intent( this, DevDeviceEmulatorActivity.class);
            startActivity( intent);
        }
        return super.onOptionsItemSelected( item);
    }
    /**
     * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    protected void onSaveInstanceState( Bundle outState) {
        super.onSaveInstanceState( outState);
        // Saves the list so onCreate can restore it after recreation.
        outState.putStringArray( "packsOnSd", mPacksOnSd);
    }
    /**
     * Used to handle msgs from other processes.
     */
    static class IncomingHandler extends Handler {
        private final Logger log = Logger.forClass( IncomingHandler.class);
        Activity mActivity = null;

        public IncomingHandler( Activity activity) {
            mActivity = activity;
        }
        /**
         * @see Handler#handleMessage(Message)
         */
        @Override
        public void handleMessage(Message msg) {
            log.debug( "IncomingHandler.handleMessage() what:" + msg.what);

            switch( msg.what ) {
                case 104: {
                    mActivity.finish();
                    break;
                }
                default:
                    break;
            }
        }
    }
    /**
     * Dialogs for selecting a pack file and for showing errors.
     */
    public static class DialogDevMode extends DialogFragment {
        private final Logger log = Logger.forClass( DialogDevMode.class);

        /**
         * Parameters travel in the argument Bundle so a recreated fragment can rebuild the same
         * dialog; the dialog cannot be cancelled with the back key.
         */
        public static DialogDevMode newInstance( int whichDialog, String message) {
            DialogDevMode frag = new DialogDevMode();
            Bundle args = new Bundle();
            args.putInt( SL_WHICH_DIALOG_KEY, whichDialog);
            args.putString( SL_MESSAGE_KEY, message);
            frag.setArguments( args);
            frag.setCancelable( false);
            return frag;
        }
        @Override
        public Dialog onCreateDialog( Bundle savedInstanceState) {
            log.debug( "onCreateDialog()");
            int whichDialog = getArguments().getInt( SL_WHICH_DIALOG_KEY);
            String message = getArguments().getString( SL_MESSAGE_KEY);
            AlertDialog dialog = null;
            // Assumes the host is DeveloperLanding, since the pack list and install call come from
            // it.
            final DeveloperLanding activity = (DeveloperLanding) getActivity();

            DialogInterface.OnClickListener clickOk = null;
            switch( whichDialog) {
                case DIALOG_SELECT_FILE:
                    AlertDialog.Builder builder = new AlertDialog.Builder( activity);
                    builder.setCancelable( false);
                    builder.setTitle( R.string.custom_dialog_pack_install_header);
                    // The items come from the activity's current pack list, which must be non-null
                    // for this dialog.
                    builder.setItems( activity.getPackList(), new DialogInterface.OnClickListener() {
                        public void onClick( DialogInterface dialog, int selection) {
                            // Rebuilds the full path from the home directory and the chosen index,
                            // then runs the same install path as the cable load.
                            String filename = activity.getDevDirName() + activity.getPackList()[ selection];
                            activity.installPack( filename);
                       }
                    });
                    builder.setNegativeButton( android.R.string.cancel, null).create();
                    dialog = builder.create();
                    dialog.setCanceledOnTouchOutside( false);
                    break;
                // The two error dialogs differ only in their message; OK just dismisses.
                case DIALOG_SD_ERROR:
                    clickOk = null;
                    dialog = new AlertDialog.Builder( getActivity()).setTitle( R.string.custom_dialog_pack_title_text).setMessage( message).setNegativeButton( android.R.string.ok, clickOk).create();
                    dialog.setCanceledOnTouchOutside( false);
                    break;
                case DIALOG_ERROR:
                    clickOk = null;
                    dialog = new AlertDialog.Builder( getActivity()).setTitle( R.string.custom_dialog_pack_title_text).setMessage( message).setNegativeButton( android.R.string.ok, clickOk).create();
                    dialog.setCanceledOnTouchOutside( false);
                    break;
            }

            // A kind not handled above leaves the dialog null.
            return dialog;
        }
    }
    /**
     * Parameters for copying a sideloaded pack: the parsed pack, its target directory and the pack file.
     */
    class SideLoadParams {
        final DeveloperLanding activity;
        private ServicePackMts mServicePack = null;
        private File mDirectory = null;
        private String mPackZipName = null;
        public ServicePackMts getServicePackMts() {
            return mServicePack;
        }
        public File getDirectory() {
            return mDirectory;
        }
        public String getPackZipName() {
            return mPackZipName;
        }
        public SideLoadParams( DeveloperLanding a, ServicePackMts servicePack, File directory, String fullPathFileName) {
            activity = a;
            mServicePack = servicePack;
            mDirectory = directory;
            mPackZipName = fullPathFileName;
        }
    }
}
