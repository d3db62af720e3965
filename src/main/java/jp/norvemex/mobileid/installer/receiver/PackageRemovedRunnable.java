/*
 * Cleans up after an app package is removed, off the main thread. For package names containing
 * ".vpl" it derives the name in front of the last ".vpl", checks whether that package is still
 * installed, and looks up the removed package's title in the installer ContentProvider; both
 * results are only logged. Unless the removal is part of a replace, it deletes the package's
 * favorites, its component rows in the provider, and any home-app entry that HomeAppHelper holds
 * for it.
 */
package jp.norvemex.mobileid.installer.receiver;

import android.content.ContentResolver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;

import java.util.List;

import jp.norvemex.mobileid.installer.ContentProvider;
import jp.norvemex.mobileid.installer.util.HomeAppHelper;
import jp.norvemex.mobileid.installer.util.Util;
import jp.norvemex.mobileid.logging.Logger;

class PackageRemovedRunnable implements Runnable {
    
    private final Logger log = Logger.forClass(PackageRemovedRunnable.class);

    /**
     * Set once by the constructor; RemoveAPKReceiver passes the package part of the intent's data
     * URI and the EXTRA_REPLACING flag.
     */
    String mPackageName = null;
    boolean mReplacing = false;

    protected PackageRemovedRunnable(String packageName, boolean replacing) {
        mPackageName = packageName;
        mReplacing = replacing;
    }

    @Override
    public void run() {

        if (log.isDebugEnabled()) {
            log.debug("run(): Package name: " + mPackageName + ", replacing = " + mReplacing);
        }

        if (mPackageName.contains(".vpl")) {

            // Example: "com.example.app.vpl" gives "com.example.app". Because lastIndexOf is used,
            // an earlier ".vpl" stays in the prefix, so "a.vpl.b.vpl" gives "a.vpl.b".
            String originPackageName = mPackageName.substring(0, mPackageName.lastIndexOf(".vpl"));

            log.info("package name vpl: " + originPackageName);

            boolean stubPackageRemoved = false;

            PackageManager manager = Util.getApplication().getPackageManager();
            List<PackageInfo> packages = manager.getInstalledPackages(0);

            // The flag ends true only when at least one package is scanned and none of them
            // matches; an empty list leaves it false.
            for( PackageInfo packageInfo : packages ) {
                if( packageInfo.packageName.equals(originPackageName) ) {
                    stubPackageRemoved = false;
                    break;
                }
                stubPackageRemoved = true;
            }

            ContentResolver cr = Util.getApplication().getContentResolver();

            String[] projection = new String[] { "title" };

            String selection = "package=?";
            String[] selectionArgs = new String[] { mPackageName };

            String appname = null;

            // Only the title from the first matching row is read.
            Cursor c = cr.query(ContentProvider.URI, projection, selection, selectionArgs, null);
            try {
                if (c.moveToFirst()) {
                    appname = c.getString(c.getColumnIndex("title"));
                    log.info("appname: " + appname);
                }
            } finally {
                c.close();
            }

            if(stubPackageRemoved == true) {
                log.info("stubPackageRemoved:true");
            }
        }

        // Skipped when EXTRA_REPLACING was true, so an app update keeps its favorites, its
        // provider rows and its home-app entry.
        if (!mReplacing) {
            int favoritesDeletes = ContentProvider.deleteFavoritesOfPackage(
                    Util.getApplication().getContentResolver(), mPackageName);


            // Deletes by package name, the same key that the title lookup above selects on.
            int componentsDeletes = Util.getApplication().getContentResolver().delete(
                    ContentProvider.URI,
                    "package = ?",
                    new String[] { mPackageName }
                );

            boolean isHomeAppRemoved = HomeAppHelper.instance().removeHomeAppInfoByPackage(mPackageName);

            if (log.isDebugEnabled()) {
                log.debug("run(): " +
                            "Favorite deletes = " + favoritesDeletes + ", " +
                            "Component deletes = " + componentsDeletes + ", " +
                            "home app removed? " + isHomeAppRemoved
                );
            }
        }
    }
}
