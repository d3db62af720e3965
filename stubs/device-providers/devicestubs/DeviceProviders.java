/*
 * Registers the stand-ins for other apps' providers on the device (the edge panel's and the browser's
 * bookmarks) in a Robolectric run, under their own authorities.
 */
package devicestubs;

import org.robolectric.Robolectric;

public class DeviceProviders {

    /** Call once per test (Robolectric forgets registered providers between tests). */
    public static void register() {
        Robolectric.setupContentProvider(EdgePanelProvider.class, EdgePanelProvider.AUTHORITY);
        Robolectric.setupContentProvider(BrowserBookmarksProvider.class, BrowserBookmarksProvider.AUTHORITY);
    }
}
