/*
 * Starts from a downloaded default pack and sends the internal parameter-updated broadcast twice.
 * With unchanged device values it must make no server request and leave the executed flag unset.
 * After the phone number changes, the first request must register the device again and the core
 * config must be fetched. The new number must be stored and the default pack's details loaded.
 */
package jp.norvemex.mobileid.installer.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import jp.norvemex.mobileid.installer.Device;
import jp.norvemex.mobileid.installer.util.PackCPHelper;
import jp.norvemex.mobileid.installer.util.Preferences;

/** A parameter update with changed device values registers the device again and runs the core pack again. */
@RunWith(RobolectricTestRunner.class)
public class ParamUpdateJobTest {
    Device device;

    @Before
    public void setUp() throws Exception {
        device = Device.boot();
    }

    @After
    public void tearDown() {
        device.shutdown();
    }

    List<String> requestsSince(int from) {
        List<String> all = device.server.requests();
        // Returns the part of the server's request log from index from onward.
        return all.subList(from, all.size());
    }

    @Test
    public void newPhoneNumberReRegistersAndRunsCoreAndDefaultPackAgain() {
        SetupWizardJobTest.wizardDownload(device);
        Intent paramUpdated = new Intent(ParamUpdateReceiver.ACTION_PARAM_UPDATED_INTERNAL);

        int before = device.server.requests().size();
        device.app.sendBroadcast(paramUpdated);
        device.settle(300);
        // An unchanged request count means the first broadcast contacted the server not at all.
        assertEquals(before, device.server.requests().size());
        assertFalse(Preferences.wasParamUpdateExecuted());

        TelephonyManager tm = (TelephonyManager) device.app.getSystemService(Context.TELEPHONY_SERVICE);
        // A changed line number is the changed device value that triggers the re-run.
        shadowOf(tm).setLine1Number("09087654321");
        device.app.sendBroadcast(paramUpdated);
        // After a parameter update the default pack is installed, not only downloaded; the new values are kept.
        assertTrue(device.runUntil(() -> "09087654321".equals(Preferences.getDeviceMDN())));
        assertTrue(PackCPHelper.loadPackDetails(device.app, "101") != null);
        List<String> requests = requestsSince(before);
        // The first request after the baseline must be the register POST, so registration comes
        // before the core and pack fetches.
        assertEquals("POST /oem/v1/device/register", requests.get(0));
        assertTrue(requests.toString(), requests.contains("GET /files/core/config.json"));
    }
}
