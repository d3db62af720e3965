/*
 * Registers the stand-ins for other apps on the device in a Robolectric run: the edge panel's, the
 * browser's bookmarks, the business home screen's and the media store's providers under their own
 * authorities, and the preferred-application service's package with its service, as the device has them
 * pre-loaded.
 */
package devicestubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class DeviceProviders {

    /** Call once per test (Robolectric forgets registered providers between tests). */
    public static void register() {
        Robolectric.setupContentProvider(EdgePanelProvider.class, EdgePanelProvider.AUTHORITY);
        Robolectric.setupContentProvider(BrowserBookmarksProvider.class, BrowserBookmarksProvider.AUTHORITY);
        Robolectric.setupContentProvider(BusinessHomeScreenProvider.class, BusinessHomeScreenProvider.AUTHORITY);
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStoreProvider.AUTHORITY);

        // The service's class name is the stand-in's, so the test device runs it when started.
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        ServiceInfo service = new ServiceInfo();
        service.packageName = PreferredApplicationService.PACKAGE;
        service.name = PreferredApplicationService.class.getName();
        service.applicationInfo = new ApplicationInfo();
        service.applicationInfo.packageName = PreferredApplicationService.PACKAGE;
        PackageInfo prefAct = new PackageInfo();
        prefAct.packageName = PreferredApplicationService.PACKAGE;
        prefAct.applicationInfo = service.applicationInfo;
        shadowOf(pm).installPackage(prefAct);
        shadowOf(pm).addOrUpdateService(service);
        shadowOf(pm).addIntentFilterForService(new ComponentName(service.packageName, service.name),
                new IntentFilter(PreferredApplicationService.ACTION));
    }
}
