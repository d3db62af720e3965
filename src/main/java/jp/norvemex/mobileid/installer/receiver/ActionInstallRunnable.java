/*
 * Worker-thread body for the install action: it marks the setup wizard as running, then passes the
 * first ready-to-install default pack to MtsDataServerManager, or reports no action when no pack
 * is ready.
 */
package jp.norvemex.mobileid.installer.receiver;

import jp.norvemex.mobileid.installer.mts.MtsDataServerManager;
import jp.norvemex.mobileid.installer.pack.model.ServicePack;
import jp.norvemex.mobileid.installer.util.DownloadCPHelper;
import jp.norvemex.mobileid.installer.util.Preferences;
import jp.norvemex.mobileid.installer.util.Util;

class ActionInstallRunnable implements Runnable {
    
    final SetupWizardListener listener;

    ActionInstallRunnable(SetupWizardListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.log.debug("ActionInstallRunnable.run()");
        // Set first so that broadcastInstallFailed notifies the wizard if this install fails.
        Preferences.setSetUpWizardExecuted(true);
        ServicePack[] packs = DownloadCPHelper.getReadyToInstallDefaultPacks(Util.getApplication());
        if (packs.length > 0) {
            // A same-version pack still reaches the installer below; this only adds the no-action
            // broadcast.
            if (Preferences.isDefaultPackSameVersion()) {
                SetupWizardListener.broadcastNoAction();
            }
            // Only the first ready pack is installed by this run.
            ServicePack pack = packs[0];

            new MtsDataServerManager().startInstallerFromDB(Util.getApplication(), pack.installIntent, pack.getId());
        } else {
            SetupWizardListener.broadcastNoAction();
        }
    }
}
