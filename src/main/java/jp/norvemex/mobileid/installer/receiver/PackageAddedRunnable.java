/*
 * Handles one PACKAGE_ADDED intent on a background thread: first the receiver's removeAnyVpls,
 * then updateDB, which finds the new package's launcher activity, writes its launch intent into
 * installer favorites whose title equals the app label, and records the package's version code on
 * component rows for that package. Both steps read the package name from the intent's data URI.
 */
package jp.norvemex.mobileid.installer.receiver;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

import jp.norvemex.mobileid.installer.ContentProvider;
import jp.norvemex.mobileid.installer.util.Util;

/**
 * Runnable for processing the PACKAGE_ADDED intent, which is sent to us when any app is installed.
 */
class PackageAddedRunnable implements Runnable
{
    /**
     * Held for the receiver's logger and its removeAnyVpls method.
     */
    private InstallAPKReceiver mReceiver = null;
    private Intent mIntent = null;

    public PackageAddedRunnable(InstallAPKReceiver receiver, Intent intent)
    {
        mReceiver = receiver;
        mIntent = intent;
    }

    private void updateDB(Intent intent)
    {
        String packagaName = intent.getData().getSchemeSpecificPart();
        PackageManager packageManager = Util.getApplication().getPackageManager();

        try {
            PackageInfo pkgInfo = packageManager.getPackageInfo(packagaName, PackageManager.GET_ACTIVITIES);
            String appName = (String) pkgInfo.applicationInfo.loadLabel(packageManager);

            Intent maninIntent = new Intent();
            maninIntent.setAction(Intent.ACTION_MAIN);
            maninIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            // Every launcher activity on the device is queried and then filtered by package; if
            // the package has more than one, the loop keeps the last match.
            List<ResolveInfo> list = packageManager.queryIntentActivities(maninIntent, 0);
            Intent launchIntent = null;
            for(ResolveInfo info : list)
            {
                if(info.activityInfo.packageName.equals(packagaName))
                {
                    String className = info.activityInfo.name;
                    ComponentName cn = new ComponentName(packagaName, className);
                    launchIntent = new Intent();
                    launchIntent.setComponent(cn);
                    launchIntent.setAction(Intent.ACTION_MAIN);
                    launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    mReceiver.log.debug("updateDB() intent:"+launchIntent.toUri(0));
                }
            }

            // Stays 0 when the package has no launcher activity, since the favorites update is
            // then skipped.
            int nFavorite = 0;
            if(launchIntent != null) {
                ContentValues cv = new ContentValues();
                cv.put("intent", launchIntent.toUri(0));
                String whereClause = "title = ?";
                String[] params = new String[]{appName};
                // Favorites are matched by display label, not package name, so a favorite is
                // updated only if its stored title equals the label exactly; the stored value is
                // the toUri(0) form of the intent.
                nFavorite = Util.getApplication().getContentResolver().update(ContentProvider.URI_INSTALLER_FAVORITES, cv, whereClause, params);
            }

            ContentValues cv = new ContentValues();
            cv.put("componentVersion", pkgInfo.versionCode);
            String whereClause = "package = ?";
            String[] params = new String[]{packagaName};
            // Component rows are matched by package name and get the installed versionCode whether
            // or not a launcher activity was found.
            int nComponent = Util.getApplication().getContentResolver().update(ContentProvider.URI, cv, whereClause, params);

            if(mReceiver.log.isDebugEnabled())
            {
                mReceiver.log.debug("updateDB() Favorite update = " + nFavorite + ", Component updates = " + nComponent);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // If the package cannot be found, neither table is touched.
            e.printStackTrace();
        }

    }

    /**
     * Removes any ".vpl" stub of the added package and updates the favorites and
     * component records for it.
     */
    @Override
    public void run()
    {
        if(mReceiver.log.isDebugEnabled())
        {
            mReceiver.log.debug("PackageAddedReceiver.run() mIntent:" + mIntent);
        }

        mReceiver.removeAnyVpls(mIntent);
        updateDB(mIntent);
    }

}
