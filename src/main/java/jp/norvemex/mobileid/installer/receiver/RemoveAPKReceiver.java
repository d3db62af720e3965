/*
 * Listens for package removals and hands each one to a PackageRemovedRunnable on a new thread,
 * except when running as a work profile user.
 */
package jp.norvemex.mobileid.installer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.norvemex.mobileid.installer.util.Util;
import jp.norvemex.mobileid.logging.Logger;

public class RemoveAPKReceiver extends BroadcastReceiver {

	private final Logger log = Logger.forClass(RemoveAPKReceiver.class);

    /**
     * A new thread for each broadcast keeps the provider queries and deletes off the receiver's
     * thread; nothing joins or tracks the thread.
     */
    private void processPackageRemoved(String packageName, boolean replacing) {

        if (log.isDebugEnabled()) {
            log.debug("processPackageRemoved()");
        }

        Thread thread = new Thread(new PackageRemovedRunnable(packageName, replacing));
        thread.start();
    }

	@Override
	public void onReceive(Context context, Intent intent) {

	    if (log.isDebugEnabled() && intent != null) {
	        log.debug("onReceive(): action = " + intent.getAction());
	    }

	    if (!Util.isWorkProfileUser(context)) {
    		if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
                // Package broadcasts carry a package: data URI, so its scheme-specific part is the
                // package name. A missing EXTRA_REPLACING counts as a full removal.
                processPackageRemoved(intent.getData().getSchemeSpecificPart(),
                        intent.getBooleanExtra(Intent.EXTRA_REPLACING, false));
    		}
	    }
	}
}
