/*
 * Receives the result of the APK install started in CorePackInstallerService.installAPK and wakes
 * the worker thread blocked there. For each result it clears the setup-wizard updating flag and
 * the stored pre-update pack, logs the return code, and passes it to the superclass. It then calls
 * notifyAll on the service's lock.
 */
package jp.norvemex.mobileid.installer.mts.install;

import android.os.Messenger;

import jp.norvemex.mobileid.installer.pack.model.ServicePackMts;
import jp.norvemex.mobileid.installer.util.Preferences;

class InstallObserver extends AbstractCommonInstallObserver {
    /**
     * Kept to reach the service's lock object.
     */
    final CorePackInstallerService service;
    Messenger mClientMessenger;

    public InstallObserver(CorePackInstallerService service, ServicePackMts mServicePackMts, Messenger clientMessenger) {
        super(mServicePackMts);
        this.service = service;
        this.mClientMessenger = clientMessenger;
    }

    @Override
    public void packageInstalled(String packageName, int returnCode) {
        // the APK update has finished, so clear the setup wizard flag
        Preferences.setIDAPKUpdatingInSetupWizard(false);

        // Code 1 is logged as success; -3, -1 and -25 get named errors; -4 is not logged; any
        // other code gets a generic error.
        switch (returnCode) {
            case 1:
                CorePackInstallerService.log.info("InstallObserver package " + packageName + " installed successfully");
                break;

            default:
                CorePackInstallerService.log.error("Installation failed (" + returnCode + ") for pkg=" + packageName);
                break;

            case -3:
                CorePackInstallerService.log.error("Invalid uri for package:" + packageName);
                break;

            case -1:
                CorePackInstallerService.log.error("INSTALL_FAILED_ALREADY_EXISTS for package:" + packageName);
                break;

            case -4:
                break;

            case -25:
                CorePackInstallerService.log.error("INSTALL_FAILED_VERSION_DOWNGRADE  package:" + packageName);
                break;
        }

        // clear the pack stored before the APK update
        Preferences.setCorePackBeforeUpdateAPK(null);
        // The superclass handles the result before notifyAll, so the worker resumes only after
        // that.
        super.packageInstalled(packageName, returnCode);

        // notifyAll requires holding the same monitor the worker waits on; calling it without the
        // lock throws IllegalMonitorStateException.
        synchronized (service.lock) {
            service.lock.notifyAll();
        }
    }

}
