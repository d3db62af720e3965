/*
 * Base for package-install observers bound to one ServicePackMts. packageInstalled records a
 * failure only when a Content has been set first with setContent. For any return code other than
 * INSTALL_SUCCEEDED, it stores reason code 310 and the raw return code as a string, such as "-4".
 * Subclasses are expected to supply further handling.
 */
package jp.norvemex.mobileid.installer.mts.install;

import android.content.pm.IPackageInstallObserver;
import android.content.pm.PackageManager;

import jp.norvemex.mobileid.installer.pack.model.MtsPackListGson;
import jp.norvemex.mobileid.installer.pack.model.ServicePackMts;

public abstract class AbstractCommonInstallObserver extends IPackageInstallObserver.Stub {

    private MtsPackListGson.PackMts.Content mContent = null;
    private final ServicePackMts servicePackMts;

    public AbstractCommonInstallObserver(ServicePackMts servicePackMts) {
        this.servicePackMts = servicePackMts;
    }

    public ServicePackMts getServicePackMts() {
        return servicePackMts;
    }

    @Override
    public void packageInstalled(String packageName, int returnCode) {
        // A successful install leaves the content untouched, and with no content set the result is
        // ignored.
        if (mContent != null && returnCode != PackageManager.INSTALL_SUCCEEDED) {
            mContent.setInstallReasonCode(310);
            mContent.setInstallReason(String.valueOf(returnCode));
        }
    }

    public void setContent(MtsPackListGson.PackMts.Content content) {
        this.mContent = content;
    }
}
