/*
 * Checks MtsDialogActivity, which picks a dialog fragment from the action of its starting intent
 * and shows it under the tag "dialog". The show helper starts the activity with a pack and error
 * code 20 as extras and waits until that fragment is attached. The tests then compare fragment
 * classes, press buttons and read the result code the host set. A last test registers a work
 * profile through the user-manager shadow and checks that launching the app shows the owner-only
 * notice and leaves MtsCorePackService unstarted.
 */
package jp.norvemex.mobileid.installer.mts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Process;
import android.os.UserHandle;
import android.os.UserManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.LinkedHashMap;
import java.util.Map;

import jp.norvemex.mobileid.installer.Device;
import jp.norvemex.mobileid.installer.PackSetup;
import jp.norvemex.mobileid.installer.PackUninstaller;
import jp.norvemex.mobileid.installer.R;
import jp.norvemex.mobileid.installer.pack.model.ServicePackMts;
import jp.norvemex.mobileid.installer.widget.DialogBYODUseOwnerOnly;
import jp.norvemex.mobileid.installer.widget.DialogChecksumFailed;
import jp.norvemex.mobileid.installer.widget.DialogConfirmUninstall;
import jp.norvemex.mobileid.installer.widget.DialogContentsDownloadError;
import jp.norvemex.mobileid.installer.widget.DialogDefaults;
import jp.norvemex.mobileid.installer.widget.DialogDownloadError;
import jp.norvemex.mobileid.installer.widget.DialogFinished;
import jp.norvemex.mobileid.installer.widget.DialogInstallErrorInvalidContent;
import jp.norvemex.mobileid.installer.widget.DialogInstalling;
import jp.norvemex.mobileid.installer.widget.DialogLimitedAccessToPackDetailsError;
import jp.norvemex.mobileid.installer.widget.DialogNoNetwork;
import jp.norvemex.mobileid.installer.widget.DialogNoSpace;
import jp.norvemex.mobileid.installer.widget.DialogPackDetailsError;
import jp.norvemex.mobileid.installer.widget.DialogPackInstallErrorWithRetry;
import jp.norvemex.mobileid.installer.widget.DialogPreparingPackDetails;
import jp.norvemex.mobileid.installer.widget.DialogServerError;
import jp.norvemex.mobileid.installer.widget.DialogUseWiFi;
import jp.norvemex.mobileid.installer.widget.AlertDialogFragment;

/** Dialog host and work-profile block. */
@RunWith(RobolectricTestRunner.class)
public class DialogHostJobTest {
    /**
     * Booted fresh before each test and shut down after it.
     */
    private Device device;

    @Before
    public void boot() throws Exception {
        device = Device.boot();
    }

    @After
    public void shutdown() {
        device.shutdown();
    }

    /** Each action of MtsDialogActivity shows its own dialog. */
    @Test
    public void eachActionShowsItsDialog() {
        // Pack 201 is fetched first so every dialog gets a pack as its extra.
        ServicePackMts pack = PackSetup.fetch(device, 201);
        // A LinkedHashMap keeps insertion order, so the dialogs are shown one by one in the listed
        // order and a failure names the action that went wrong.
        Map<String, Class<?>> dialogs = new LinkedHashMap<>();
        dialogs.put(MtsDialogActivity.ACTION_SHOW_DIALOG_FAIL_NETWORK, DialogNoNetwork.class);
        dialogs.put(MtsDialogActivity.ACTION_SHOW_DIALOG_SERVER_ERROR, DialogServerError.class);
        dialogs.put(MtsDialogActivity.ACTION_SHOW_DIALOG_CONTENTS_DOWNLOAD_ERROR, DialogContentsDownloadError.class);
        // Several actions map to the shared AlertDialogFragment rather than a class of their own.
        dialogs.put(MtsDialogActivity.ACTION_SHOW_DIALOG_DUPLICATE_REGISTRATION, AlertDialogFragment.class);
        dialogs.put(MtsDialogActivity.ACTION_SHOW_DIALOG_USE_WIFI, DialogUseWiFi.class);
        dialogs.put(MtsDialogActivity.ACTION_SHOW_DIALOG_PROVISIONING, AlertDialogFragment.class);
        dialogs.put(MtsDialogActivity.ACTION_SHOW_DIALOG_PREPARING, AlertDialogFragment.class);
        dialogs.put(MtsDialogActivity.ACTION_SHOW_DIALOG_FAIL_INSTALL, DialogInstallErrorInvalidContent.class);
        dialogs.put(MtsDialogActivity.ACTION_SHOW_DIALOG_FAIL_INSTALL_NO_SPACE, DialogNoSpace.class);
        dialogs.put("jp.norvemex.mobileid.installer.ACTION_FINISHED_INSTALL_WITH_ERRORS", DialogPackInstallErrorWithRetry.class);
        dialogs.put(MtsDialogActivity.ACTION_SHOW_DIALOG_CHECKSUM_FAILED, DialogChecksumFailed.class);
        dialogs.put(MtsDialogActivity.ACTION_SHOW_DIALOG_SCHEME, DialogPackDetailsError.class);
        dialogs.put(MtsDialogActivity.ACTION_SHOW_DIALOG_LIMITED_ACCESS, DialogLimitedAccessToPackDetailsError.class);
        dialogs.put(MtsDialogActivity.ACTION_SHOW_DIALOG_INSTALLING, DialogInstalling.class);
        dialogs.put(MtsDialogActivity.ACTION_SHOW_DIALOG_PREPARING_PACK_DETAILS, DialogPreparingPackDetails.class);
        dialogs.put(MtsDialogActivity.ACTION_SHOW_DIALOG_FINISHED, DialogFinished.class);
        dialogs.put(MtsDialogActivity.ACTION_SHOW_DIALOG_PAYLOAD_NUMBER_FORMAT_EXCEPTION, DialogDownloadError.class);
        dialogs.put("jp.norvemex.mobileid.installer.ACTION_OFFER_DEFAULTS", DialogDefaults.class);
        dialogs.put(MtsDialogActivity.ACTION_SHOW_DIALOG_PROGRESS, PackUninstaller.ProgressDialog.class);
        dialogs.put(MtsDialogActivity.ACTION_SHOW_DIALOG_CONFIRM_REMOVE, DialogConfirmUninstall.class);
        dialogs.put(MtsDialogActivity.ACTION_SHOW_DIALOG_BYOD_USE_OWNER_ONLY, DialogBYODUseOwnerOnly.class);
        for (Map.Entry<String, Class<?>> e : dialogs.entrySet()) {
            Activity host = show(e.getKey(), pack);
            Fragment shown = host.getFragmentManager().findFragmentByTag("dialog");
            // The action is the assertion message, and a missing fragment compares as null, so a
            // failure shows which action left the dialog out.
            assertEquals(e.getKey(), e.getValue(), shown == null ? null : shown.getClass());
            // Each dialog must put some text on screen.
            assertFalse(e.getKey(), device.texts().isEmpty());
            // Finishing the host and stepping removes it before the next action, so show() picks
            // up the new host from device.top().
            host.finish();
            device.step();
        }
    }

    /** A dialog's reply closes its host: 105 with RESULT_OK (remove confirmed), 104 without (details error dismissed). */
    @Test
    public void repliesCloseTheHost() {
        // A null pack is passed for these two dialogs, which still show and reply.
        Activity host = show(MtsDialogActivity.ACTION_SHOW_DIALOG_CONFIRM_REMOVE, null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.step();
        assertTrue(host.isFinishing() || host.isDestroyed());
        // Confirming removal reports RESULT_OK to the caller.
        assertEquals(Activity.RESULT_OK, shadowOf(host).getResultCode());

        host = show(MtsDialogActivity.ACTION_SHOW_DIALOG_SCHEME, null);
        // The details error is closed with the platform's cancel label, which leaves
        // RESULT_CANCELED.
        device.tap(device.app.getString(android.R.string.cancel));
        assertTrue(host.isFinishing() || host.isDestroyed());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(host).getResultCode());
    }

    /** In a work profile the launcher's icon shows the owner-only notice; OK closes it. */
    @Test
    public void workProfileIsBlocked() {
        UserManager um = (UserManager) device.app.getSystemService(Context.USER_SERVICE);
        UserHandle profile = UserHandle.getUserHandleForUid(1010000);
        // The profile and both serial numbers are set before launch, because the check runs as the
        // app starts.
        shadowOf(um).setSerialNumberForUser(Process.myUserHandle(), 77);
        shadowOf(um).addUserProfile(profile);
        shadowOf(um).setSerialNumberForUser(profile, 0);
        device.launch();
        device.step();
        assertTrue(device.texts().contains(device.app.getString(R.string.dialog_byod_use_owner_only_message)));
        Activity host = device.top();
        // OK is found by its string resource, so the tap follows the app's own label.
        device.tap(device.app.getString(R.string.ok_label));
        assertTrue(host.isFinishing() || host.isDestroyed());
        // No core pack service starts while the notice blocks the app.
        assertEquals(null, device.service(MtsCorePackService.class));
    }

    /**
     * Starts the dialog host from the application context, which needs FLAG_ACTIVITY_NEW_TASK, and
     * waits until its dialog fragment is attached so callers can inspect it at once.
     */
    private Activity show(String action, ServicePackMts pack) {
        device.app.startActivity(new Intent(action).setClass(device.app, MtsDialogActivity.class)
                .putExtra(MtsDialogActivity.EXTRA_INTENT_SERVICE_PACK, pack).putExtra(MtsDialogActivity.EXTRA_DIALOG_ERROR_CODE, 20)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        device.runUntil(() -> device.top() instanceof MtsDialogActivity
                && device.top().getFragmentManager().findFragmentByTag("dialog") != null);
        return device.top();
    }
}
