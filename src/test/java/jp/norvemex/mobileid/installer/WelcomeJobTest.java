/*
 * Walks the first launch: install dialog, relaunch, terms, then Welcome. It checks that Continue
 * clears the first-launch preference and opens Home, and that a later launch from the launcher
 * goes straight to Home.
 */
package jp.norvemex.mobileid.installer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.norvemex.mobileid.installer.util.Preferences;

/** Welcome on first launch; Continue ends the first launch and opens Home. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeJobTest {
    private Device device;

    @After
    public void tearDown() {
        device.shutdown();
    }

    @Test
    public void continueEndsTheFirstLaunchAndOpensHome() throws Exception {
        device = Device.boot();
        device.launch();
        assertTrue(device.runUntil(() -> device.texts().contains("Install complete")));
        device.tap("OK");
        device.launch();
        device.step();
        device.tap("Accept");
        // device.screen() is the failure message, so a failing run shows what was on screen
        // instead.
        assertTrue(device.screen(), device.top() instanceof WelcomeActivity);
        // The preference stays set while Welcome is showing; only Continue clears it.
        assertTrue(Preferences.isFirstLaunch());

        device.tap("Continue");
        assertTrue(device.top() instanceof MobileIdHomeActivity);
        assertFalse(Preferences.isFirstLaunch());

        // From now on the launcher's icon leads straight to Home.
        device.top().finish();
        // The step lets Home finish before the launcher intent is sent again.
        device.step();
        device.launch();
        device.step();
        assertTrue(device.top() instanceof MobileIdHomeActivity);
    }
}
