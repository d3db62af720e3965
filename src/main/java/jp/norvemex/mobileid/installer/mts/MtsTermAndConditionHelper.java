package jp.norvemex.mobileid.installer.mts;

import android.content.Context;
import android.os.Messenger;

import jp.norvemex.mobileid.logging.Logger;
import jp.norvemex.mobileid.http.tasks.mts.MTSClient;

/**
 * Asks MTSClient for a pack's terms and conditions and relays the result to the given Messenger
 * through a listener.
 */
public class MtsTermAndConditionHelper {

    static Logger log = Logger.forClass(MtsTermAndConditionHelper.class);
    private final Context context;
    private final MTSClient client;
    private final Messenger mClientMessenger;

    public MtsTermAndConditionHelper(Context context , Messenger inClientMessenger)
    {
        log.debug("MtsTermAndConditionHelper() construct");
        this.context = context;
        this.mClientMessenger = inClientMessenger;
        this.client =  new MTSClient(context);
    }

    /**
     * Each call builds a fresh listener. Any exception raised while issuing the request is logged
     * and not rethrown, so the client gets no message in that case.
     */
    public void connect(String termID, long packId) {
        log.debug("connect()");
        try {
            MtsTermAndConditionHelper$TermAndConditionCallbacksListener callback =
            new MtsTermAndConditionHelper$TermAndConditionCallbacksListener(MtsTermAndConditionHelper.this
                    , mClientMessenger ,context);
            client.getTandCs(termID,packId,callback);
        } catch (Exception e) {
            log.errorWithThrowable("onConnected()", e);
        }
    }

    final void unRegisterCallback(MtsTermAndConditionHelper$TermAndConditionCallbacksListener callback) {
    }

}
