/*
 * Runs on a worker thread started by SetupWizardListener for the download action, and decides
 * whether to start MtsCorePackService or report that the default pack is already downloaded. The
 * service is started when Util asks for a default pack check, or when DownloadCPHelper finds no
 * default pack being downloaded. Otherwise the found pack's status decides whether a success
 * broadcast is sent.
 */
package jp.norvemex.mobileid.installer.receiver;

import android.content.Intent;

import jp.norvemex.mobileid.installer.mts.MtsCorePackService;
import jp.norvemex.mobileid.installer.pack.model.ServicePack;
import jp.norvemex.mobileid.installer.util.DownloadCPHelper;
import jp.norvemex.mobileid.installer.util.Preferences;
import jp.norvemex.mobileid.installer.util.Util;

class ActionDownloadRunnable implements Runnable {
    
    /**
     * Receiver that created this runnable; only its static logger is used, through this reference.
     */
    final SetupWizardListener listener;

    ActionDownloadRunnable(SetupWizardListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.log.debug("ActionDownloadRunnable.run()");
        // The service start here is repeated in the else branch below, which covers the case where
        // no downloading default pack is found.
        if (Util.shouldMakeDefaultPackCheck()) {
            Intent newIntent = new Intent();
            newIntent.setClass(Util.getApplication(), MtsCorePackService.class);
            listener.log.dumpIntent("CallStartService", newIntent);
            Util.getApplication().startService(newIntent);
        } else {
            ServicePack pack = DownloadCPHelper.getDownloadingDefaultPack(Util.getApplication());
            if (pack != null) {
                // READY_TO_INSTALL, INSTALLING and INSTALLED are each compared ignoring case, and
                // each counts as a finished download: success is broadcast and the wizard-executed
                // flag is cleared, so a later broadcastInstallFailed sends nothing. Any other
                // status sends no broadcast and leaves the flag set.
                if (pack.getStatus().equalsIgnoreCase("READY_TO_INSTALL")) {
                    SetupWizardListener.broadcastDownloadSuccess();
                    Preferences.setSetUpWizardExecuted(false);
                }
                if (pack.getStatus().equalsIgnoreCase("INSTALLING")) {
                    SetupWizardListener.broadcastDownloadSuccess();
                    Preferences.setSetUpWizardExecuted(false);
                }
                if (pack.getStatus().equalsIgnoreCase("INSTALLED")) {
                    // If default packs are already installed, then, by-pass
                    // the installation process.
                    SetupWizardListener.broadcastDownloadSuccess();
                    Preferences.setSetUpWizardExecuted(false);
                }
            } else {
                Intent newIntent = new Intent();
                newIntent.setClass(Util.getApplication(), MtsCorePackService.class);
                listener.log.dumpIntent("CallStartService", newIntent);
                Util.getApplication().startService(newIntent);
            }
        }
    }
}
