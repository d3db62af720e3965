package jp.norvemex.mobileid.installer.mts;

import jp.norvemex.mobileid.installer.mts.install.AbstractCommonInstallObserver;
import jp.norvemex.mobileid.installer.pack.model.MtsPackListGson$PackMts$Content;
import jp.norvemex.mobileid.installer.pack.model.ServicePackMts;

/**
 * Install callback for the APK path. It records a reason code on the content given by setState and
 * wakes installApksFirst through the service's lock.
 */
class MtsPackInstallerService$InstallObserver  extends AbstractCommonInstallObserver {

    final MtsPackInstallerService service;

    public MtsPackInstallerService$InstallObserver(MtsPackInstallerService service, ServicePackMts pack) {
        super(pack);
        this.service = service;
    }

    /**
     * Only set through setState; while null, no code or reason is recorded.
     */
    private Object mState = null;


    @Override
    public void packageInstalled(String packageName, int returnCode) {

        if(MtsPackInstallerService.log.isDebugEnabled()) MtsPackInstallerService.log.debug("packageInstalled(): returnCode:"+returnCode+" packageName:"+packageName);

        // Codes map as the log messages name them: -4, insufficient storage, gives 311; any other
        // failure gives 310; 1 leaves the code as is.
        switch (returnCode) {
            case 1:
                MtsPackInstallerService.log.debug("packageInstalled(): InstallObserver() package " + packageName + " installed successfully");
                break;
            case -1:
                MtsPackInstallerService.log.error("packageInstalled(): INSTALL_FAILED_ALREADY_EXISTS for package:" + packageName);
                if (mState instanceof MtsPackListGson$PackMts$Content) {
                    ((MtsPackListGson$PackMts$Content) mState).setInstallReasonCode(310);
                }
                break;

            case -4:
                MtsPackInstallerService.log.error("packageInstalled(): INSTALL_FAILED_INSUFFICIENT_STORAGE for package:" + packageName);
                if (mState instanceof MtsPackListGson$PackMts$Content) {
                    ((MtsPackListGson$PackMts$Content) mState).setInstallReasonCode(311);
                }
                break;
            case -3:
                MtsPackInstallerService.log.error("packageInstalled(): Invalid uri for package:" + packageName);
                if (mState instanceof MtsPackListGson$PackMts$Content) {
                    ((MtsPackListGson$PackMts$Content) mState).setInstallReasonCode(310);
                }
                break;
            default:
                MtsPackInstallerService.log.error("packageInstalled(): Installation failed (" + returnCode + ") for pkg=" + packageName);
                if (mState instanceof MtsPackListGson$PackMts$Content) {
                    ((MtsPackListGson$PackMts$Content) mState).setInstallReasonCode(310);
                }
                break;
        }
        // The reason is the raw return code, e.g. "-4", not the "P" codes of the session path.
        if (mState instanceof MtsPackListGson$PackMts$Content) {
            ((MtsPackListGson$PackMts$Content) mState).setInstallReason(String.valueOf(returnCode));
        }

        if (MtsPackInstallerService.log.isDebugEnabled()) MtsPackInstallerService.log.debug("packageInstalled(): Ready to notify lock.");
        // The base class runs before the lock is notified, so its work is done by the time
        // installApksFirst resumes.
        super.packageInstalled(packageName, returnCode);
        synchronized (service.mLockObject) {
            service.mLockObject.notifyAll();
        }

    }

    public void setState(Object mState) {
        this.mState = mState;
    }


}
