/*
 * Stand-in for the device's preferred-application service (package jp.norvemex.mobileid.prefact,
 * action jp.norvemex.action.SET_PREFERRED_APPLICATION), a platform-signed app that cannot be had
 * here; it is not a rebuild of it. It does the work on this device: the intent filter it is given
 * ("filter") gets the handler it is given ("newHandler") as preferred activity through the package
 * manager, and with "start" the handler is started for the sample intent ("sampleIntent").
 */
package devicestubs;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

public class PreferredApplicationService extends Service {

    public static final String PACKAGE = "jp.norvemex.mobileid.prefact";
    public static final String ACTION = "jp.norvemex.action.SET_PREFERRED_APPLICATION";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        IntentFilter filter = intent.getParcelableExtra("filter");
        ComponentName handler = intent.getParcelableExtra("newHandler");
        Intent sample = intent.getParcelableExtra("sampleIntent");
        if (filter != null && handler != null) {
            getPackageManager().addPreferredActivity(filter, IntentFilter.MATCH_CATEGORY_EMPTY,
                    new ComponentName[] {handler}, handler);
            if (intent.getBooleanExtra("start", false) && sample != null) {
                startActivity(new Intent(sample).setComponent(handler).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
