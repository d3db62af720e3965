/*
 * Fetches the terms and conditions for one pack through MTSClient and passes the result to a
 * caller's Messenger as an Android Message. connect builds a new listener holding this helper, the
 * messenger and the context, and hands it to getTandCs. Of the listener's callbacks, only onTandCs
 * acts; the others just log. A failure is sent as what=0 with a localized "unavailable" text
 * wrapped in tc and b tags. A success is sent as what=1 with the raw data. In both cases the text
 * goes in extraPackTandC, and extraGeneralTandC is always an empty string.
 */
package jp.norvemex.mobileid.installer.mts;

import android.content.Context;
import android.os.Messenger;

import jp.norvemex.mobileid.logging.Logger;
import jp.norvemex.mobileid.http.tasks.mts.MTSClient;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import jp.norvemex.mobileid.http.support.ErrorDetail;
import jp.norvemex.mobileid.installer.R;
import jp.norvemex.mobileid.jv.au.lib.internal.discovery.DiscoveryClient;

public class MtsTermAndConditionHelper {

    /**
     * Static and shared with the nested listener, which logs through this same logger.
     */
    static Logger log = Logger.forClass(MtsTermAndConditionHelper.class);
    private final Context context;
    private final MTSClient client;
    private final Messenger mClientMessenger;

    public MtsTermAndConditionHelper(Context context , Messenger inClientMessenger)
    {
        log.debug("MtsTermAndConditionHelper() construct");
        this.context = context;
        this.mClientMessenger = inClientMessenger;
        // Each helper owns its own client, created from the same context that the listener later
        // uses to resolve strings.
        this.client =  new MTSClient(context);
    }

    /**
     * Each call creates a fresh listener, so overlapping calls get separate callbacks. An
     * exception thrown synchronously by getTandCs is logged and swallowed, so the caller gets no
     * signal and no message is sent for that call.
     */
    public void connect(String termID, long packId) {
        log.debug("connect()");
        try {
            MtsTermAndConditionHelper.TermAndConditionCallbacksListener callback =
            new MtsTermAndConditionHelper.TermAndConditionCallbacksListener(MtsTermAndConditionHelper.this
                    , mClientMessenger ,context);
            client.getTandCs(termID,packId,callback);
        } catch (Exception e) {
            log.errorWithThrowable("onConnected()", e);
        }
    }

    final void unRegisterCallback(MtsTermAndConditionHelper.TermAndConditionCallbacksListener callback) {
    }

    static class TermAndConditionCallbacksListener implements DiscoveryClient.DiscoveryCallbacks {

        final MtsTermAndConditionHelper helper;
        Messenger  mClientMessenger;
        Context context;

        public TermAndConditionCallbacksListener(MtsTermAndConditionHelper helper , Messenger clientMsgr
                , Context ctx) {
            super();
            this.helper = helper;
            this.mClientMessenger = clientMsgr;
            this.context = ctx;
        }

        /**
         * Puts both extras every time, even when empty, so the receiver can read both keys without
         * null checks on their presence. A null messenger means the result is dropped silently. A
         * RemoteException, such as a dead receiving process, is logged and not rethrown.
         */
        private void sendMessage(int msgIndicator, String extraGeneralTandC
                , String extraPackTandC) {
            // Message.obtain reuses a pooled Message; the Bundle carries the payload because what
            // is the only other field set.
            Message msg = Message.obtain();
            Bundle bundle = new Bundle();
            bundle.putString("extraGeneralTandC",extraGeneralTandC);
            bundle.putString("extraPackTandC" , extraPackTandC);
            msg.setData(bundle);
            msg.what = msgIndicator;
            if (mClientMessenger != null) {
                try {
                    MtsTermAndConditionHelper.log.dumpBundle("Messenger#send instance["+mClientMessenger.toString()+"],what=["+msg.what+"]",msg.getData());
                    mClientMessenger.send(msg);
                } catch (RemoteException e) {
                    MtsTermAndConditionHelper.log.errorWithThrowable("onPostExecute error",e);
                }
            }
        }

        /**
         * Part of the shared discovery callback interface; this listener only logs here because it
         * is only used for terms requests.
         */
        @Override
        public void onCategories(String data, ErrorDetail error) {
            MtsTermAndConditionHelper.log.debug("onCategories()" + " categories:" + data);

        }

        @Override
        public void onBundlesForCategory(String data, long catId, int page,
                ErrorDetail error) {
            MtsTermAndConditionHelper.log.debug("onBundlesForCategory()" + " catId:" + catId
                    + " bundles:" + data); 
        }

        @Override
        public void onPackByID(String data, long packId, ErrorDetail error) {

        }

        @Override
        public void onPayload(String data, long packId, ErrorDetail error) {
            MtsTermAndConditionHelper.log.debug("onPayload()" + " payload:" + data);
        }

        /**
         * Picks the outcome by the presence of error alone: any non-null ErrorDetail takes the
         * what=0 path, even if data is also non-null.
         */
        @Override
        public void onTandCs(String data, long packId, ErrorDetail error) {
            MtsTermAndConditionHelper.log.debug("onTandCs()" + " id:" + packId);
            if(error != null) {
                MtsTermAndConditionHelper.log.debug("onTandCs()" + " getError:" + MtsDataServerManager.getErrorMessage(error.getError()));
                // The failure text comes from a resource, so it follows the device locale; the tc
                // and b tags give it the same shape the receiver expects for real terms data.
                sendMessage(0,"","<tc><b>" +
                        context.getString( R.string.appUnavailable)
                        + "</b></tc>");
                helper.unRegisterCallback(this);
            }else {
                try {
                    // Sends the server's data unchanged; a null data would be stored as a null
                    // extra.
                    sendMessage(1 , "" ,data);
                    if (MtsTermAndConditionHelper.log.isVerboseEnabled()) {
                        MtsTermAndConditionHelper.log.verbose("onTandCs(): "  + data);
                    }
                } catch (Exception e) {
                    MtsTermAndConditionHelper.log.errorWithThrowable("onBundlesForCategory()", e);
                }
                helper.unRegisterCallback(this);
            }
        }

        @Override
        public void onMtsPackSearch(String data, ErrorDetail error) {
            MtsTermAndConditionHelper.log.debug("onMtsPackSearch()" + " catId:" + data);
        }

    }
}
