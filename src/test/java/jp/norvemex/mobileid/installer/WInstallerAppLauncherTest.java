package jp.norvemex.mobileid.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.norvemex.mobileid.installer.launcher.IDLauncherFacadeExtensionImpl;
import jp.norvemex.mobileid.installer.launcher.IDLauncherFacadeFactory;

@RunWith(RobolectricTestRunner.class)
public class WInstallerAppLauncherTest {

    /** WInstallerApp.onCreate (run before the test) takes its launcher from the device's launcher API. */
    @Test
    public void startReadsTheLauncherThroughTheFacade() {
        assertTrue(IDLauncherFacadeFactory.getFacadeInstance() instanceof IDLauncherFacadeExtensionImpl);
        assertEquals(new ComponentName("com.android.launcher3", "com.android.launcher3.Launcher"),
                WInstallerApp.getLauncherStrategy().getComponentName());
    }
}
