package jp.norvemex.mobileid.installer.mts;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import jp.norvemex.mobileid.http.support.ErrorDetail;
import jp.norvemex.mobileid.installer.R;
import jp.norvemex.mobileid.jv.au.lib.internal.discovery.DiscoveryClient$DiscoveryCallbacks;

/**
 * Only the terms reply is passed on to the client Messenger. The other discovery callbacks are
 * just logged or ignored.
 */
class MtsTermAndConditionHelper$TermAndConditionCallbacksListener implements DiscoveryClient$DiscoveryCallbacks {

    final MtsTermAndConditionHelper helper;
    Messenger  mClientMessenger;
    Context context;

    public MtsTermAndConditionHelper$TermAndConditionCallbacksListener(MtsTermAndConditionHelper helper , Messenger clientMsgr
            , Context ctx) {
        super();
        this.helper = helper;
        this.mClientMessenger = clientMsgr;
        this.context = ctx;
    }

    /**
     * Both strings travel in the bundle under fixed keys. With a null messenger the message is
     * dropped. A RemoteException, such as when the receiving side is gone, is logged and
     * swallowed.
     */
    private void sendMessage(int msgIndicator, String extraGeneralTandC
            , String extraPackTandC) {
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

    @Override
    public void onTandCs(String data, long packId, ErrorDetail error) {
        MtsTermAndConditionHelper.log.debug("onTandCs()" + " id:" + packId);
        // On error the client gets what=0, empty general terms, and a markup-wrapped "unavailable"
        // resource string as the pack terms.
        if(error != null) {
            MtsTermAndConditionHelper.log.debug("onTandCs()" + " getError:" + MtsDataServerManager.getErrorMessage(error.getError()));
            sendMessage(0,"","<tc><b>" +
                    context.getString( R.string.appUnavailable)
                    + "</b></tc>");
            helper.unRegisterCallback(this);
        }else {
            // On success the client gets what=1 with the raw reply as pack terms. Both branches
            // call unRegisterCallback exactly once.
            try {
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
