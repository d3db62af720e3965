/*
 * Boots a device with the splashEnabled config item set, runs the first launch until the install
 * dialog shows, then launches again and accepts the terms. It then checks the splash page that was
 * loaded into the WebView: both splash strings, the Roboto-Regular font rule and that font's
 * asset. Cancel must leave no activity on top.
 */
package jp.norvemex.mobileid.installer;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.norvemex.mobileid.installer.util.ConfigItems;

/** With config splashEnabled, the terms lead to the splash page; its Cancel closes it. */
@RunWith(RobolectricTestRunner.class)
public class SplashJobTest {
    private Device device;

    @After
    public void tearDown() {
        device.shutdown();
    }

    @Test
    public void splashPageShowsItsTextInItsFontAndCancelCloses() throws Exception {
        device = Device.boot();
        // The item is set after boot and before the first launch, so both launches run with it.
        ConfigItems.setValue("splashEnabled", true);
        device.launch();
        assertTrue(device.runUntil(() -> device.texts().contains("Install complete")));
        device.tap("OK");

        // The second launch is the one that shows the terms, and Accept there leads to the splash
        // screen.
        device.launch();
        device.step();
        device.tap("Accept");
        assertTrue(device.top() instanceof SplashScreen);
        // The page is read back from the WebView shadow as the data last given to
        // loadDataWithBaseURL, not from the screen text.
        String page = shadowOf((WebView) device.top().findViewById(R.id.splash_web_view)).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains(device.app.getString(R.string.msg_splash_summary))
                && page.contains(device.app.getString(R.string.msg_splash_detail)));
        assertTrue(page, page.contains("font-family: 'Roboto-Regular'") && page.contains("url('fonts/Roboto-Regular.ttf')"));
        // AssetManager.open throws if the font the page's url() names is not packaged, so opening
        // and closing it is the check.
        device.app.getAssets().open("fonts/Roboto-Regular.ttf").close();

        device.tap("Cancel");
        assertNull(device.top());
    }
}
