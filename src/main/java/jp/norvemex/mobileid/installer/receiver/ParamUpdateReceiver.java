/*
 * Handles the internal parameter-updated broadcast for users other than a work profile: when
 * DefaultConfigurationActivtiy allows it, the setup-wizard flag is cleared, a parameter update is
 * marked, the client's context id is reset and MtsCorePackService is started.
 */
package jp.norvemex.mobileid.installer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.norvemex.mobileid.http.tasks.mts.MTSClient;
import jp.norvemex.mobileid.installer.DefaultConfigurationActivtiy;
import jp.norvemex.mobileid.installer.mts.MtsCorePackService;
import jp.norvemex.mobileid.installer.util.Preferences;
import jp.norvemex.mobileid.installer.util.Util;
import jp.norvemex.mobileid.logging.Logger;

public class ParamUpdateReceiver extends BroadcastReceiver
{
    public static final String ACTION_PARAM_UPDATED_INTERNAL = "chameleon.intent.action.PARAM_UPDATED_INTERNAL";
    public static final String ACTION_GOT_NEW_DEFAULT_PACK         = "chameleon.internal.action.NEW_DEFAULT_PACK";

    private final Logger log = Logger.forClass(ParamUpdateReceiver.class);

    Context mContext;

    @Override
    public void onReceive(Context context, Intent intent) {

        if(Util.isWorkProfileUser(context)) {
            return;
        }

        MTSClient client = new MTSClient(context);
        mContext = context;

        if( null == intent )
            return;

        log.info("onReceive(): action = " + intent.getAction());

        if (ACTION_PARAM_UPDATED_INTERNAL.equals(intent.getAction()))
        {
            // When shouldRegisterUpdate returns false, the broadcast is consumed with no effect.
            if( DefaultConfigurationActivtiy.shouldRegisterUpdate() ){
                //packupdate処理を実施
                Preferences.setSetUpWizardExecuted(false);
                // The flags and the context id are reset before the service starts, so they are in
                // place when it begins.
                Preferences.setParamUpdateExecuted(true);
                client.resetContextId();
                Intent i = new Intent();
                i.setClass(context, MtsCorePackService.class);
                log.dumpIntent("CallStartService", i);
                // The service intent carries no action or extras.
                context.startService(i);
            }

        }
        else
        {
            // Any other action is only logged.
            log.warn("onReceive(): Unhandled action = " + intent.getAction());
        }
    }

}
