/*
 * Forwards launcher shortcut-install broadcasts to UpdateShortcutsService, copying only the
 * shortcut intent extra; other actions and work-profile users are ignored.
 */
package jp.norvemex.mobileid.installer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import jp.norvemex.mobileid.installer.service.UpdateShortcutsService;
import jp.norvemex.mobileid.installer.util.Util;
import jp.norvemex.mobileid.logging.Logger;

/**
 * This class receives the system <pre>com.android.launcher.action.INSTALL_SHORTCUT</pre>
 * messages and passes the shortcut intent on to the UpdateShortcutsService.
 *
 */
public class InstallShortcutReceiver extends BroadcastReceiver
{
    private static Logger log = Logger.forClass(InstallShortcutReceiver.class);

    // pack shortcut intent
    public static final String ACTION_INSTALL_SHORTCUT =
            "com.android.launcher.action.INSTALL_SHORTCUT";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if(Util.isWorkProfileUser(context)){
            return;
        }

        if (ACTION_INSTALL_SHORTCUT.equals(intent.getAction()))
        {
            Intent startServiceIntent = new Intent(context, UpdateShortcutsService.class);
            // The cast selects the Parcelable overload of putExtra; a missing extra is forwarded
            // as null and the service still starts.
            startServiceIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT,
                    (Parcelable) intent.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT));
            startServiceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            
            log.dumpIntent("CallStartService", startServiceIntent);
            // No other extra of the broadcast is copied, so the service sees only the shortcut
            // intent.
            context.startService(startServiceIntent);
        }
    }
}
