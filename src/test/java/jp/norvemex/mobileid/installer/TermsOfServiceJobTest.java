/*
 * Follows the app's Terms of Service from the core pack on two paths. On the launch after install,
 * the screen shows the core pack's en_US ToS file exactly, and Accept clears the ToS-updated
 * preference and leads to Welcome. From Home's menu, the same screen opens view-only with no
 * Accept.
 */
package jp.norvemex.mobileid.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import jp.norvemex.mobileid.installer.mts.MtsCorePackService;
import jp.norvemex.mobileid.installer.util.Preferences;

/** The app's Terms of Service, from the core pack, on first launch and from Home's menu. */
@RunWith(RobolectricTestRunner.class)
public class TermsOfServiceJobTest {
    private Device device;

    @After
    public void tearDown() {
        device.shutdown();
    }

    @Test
    public void termsFromTheCorePackAreAcceptedOnFirstLaunchAndViewOnlyFromHome() throws Exception {
        device = Device.boot();
        device.launch();
        assertTrue(device.runUntil(() -> device.texts().contains("Install complete")));
        device.tap("OK");
        // The flag is already set after install, and the next launch opens TermsOfServices.
        assertTrue(Preferences.isTosUpdated());

        device.launch();
        device.step();
        assertTrue(device.top() instanceof TermsOfServices);
        // The file is read from the core pack's ToS directory as UTF-8 and compared whole with the
        // data the WebView was last loaded with.
        String terms = new String(Files.readAllBytes(new File(MtsCorePackService.getTosDir(), "10002_tos_en_US.html").toPath()),
                StandardCharsets.UTF_8);
        assertEquals(terms, shadowOf((WebView) device.top().findViewById(R.id.wvTermsOfService)).getLastLoadDataWithBaseURL().data);
        device.tap("Accept");
        assertFalse(Preferences.isTosUpdated());
        assertTrue(device.top() instanceof WelcomeActivity);

        device.tap("Continue");
        // The menu click goes through Robolectric's activity shadow. The step then lets the terms
        // activity start.
        shadowOf(device.top()).clickMenuItem(R.id.menu_terms);
        device.step();
        assertTrue(device.top() instanceof TermsOfServices);
        assertTrue(device.texts().get(0).startsWith("[web] Terms of Service"));
        // Without an Accept button, this is the view-only mode.
        assertFalse(device.texts().contains("Accept"));
    }
}
