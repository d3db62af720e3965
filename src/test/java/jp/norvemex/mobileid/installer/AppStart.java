package jp.norvemex.mobileid.installer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start as a new user meets it, on the Robolectric device against the pack-server stand-in
 * (README: "Start the app"). Not a test: surefire runs it only when named with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        if (System.getenv("APPSTART_LOG") != null) { org.robolectric.shadows.ShadowLog.stream = System.out; org.robolectric.shadows.ShadowLog.setLoggable("PackInstaller", android.util.Log.VERBOSE); }
        Device device = Device.boot();
        System.out.println("pack server stand-in at " + device.server.baseUrl());
        device.launch();
        device.settle(3000);
        System.out.println(device.screen());
        device.tap("OK");
        device.settle(2000);
        System.out.println(device.screen());
        device.launch();
        device.settle(2000);
        System.out.println(device.screen());
        device.tap("Accept");
        device.settle(2000);
        System.out.println(device.screen());
        device.tap("Continue");
        device.settle(3000);
        System.out.println(device.screen());
        device.shutdown();
    }
}
