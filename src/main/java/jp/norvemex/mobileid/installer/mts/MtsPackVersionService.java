/*
 * Sends the installed pack ids to the server through MTSClient and passes the server's answer back
 * to the requester's Messenger. onStartCommand creates the client and a callback listener, then
 * runs the request on a new thread. MTSClient reports back through onPackVersion, which sends
 * either the COMPLETE or the ERRORE code with the raw packStatus string and then stops the
 * service. If no Messenger was supplied, the answer is dropped.
 */
package jp.norvemex.mobileid.installer.mts;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import jp.norvemex.mobileid.http.support.ErrorDetail;
import jp.norvemex.mobileid.logging.Logger;
import jp.norvemex.mobileid.http.tasks.mts.MTSClient;
import jp.norvemex.mobileid.jv.au.lib.internal.discovery.DiscoveryClient.UpdateCallbacks;

public class MtsPackVersionService extends Service {

    static Logger log = Logger.forClass(MtsPackVersionService.class);

    public static final String EXTRA_CLIENT_MESSENGER = "extra.client.messenger";
    public static final String EXTRA_REQUEST_INSTALLED_PACK_INFO = "extra.request.installed.pack.info";
    /**
     * Bundle key for the raw packStatus string; IncomingHandler reads it under the same constant.
     */
    public static final String EXTRA_PACK_COMPARE_RESULT = "extra.pack.acompare.result";

    /**
     * Replaced on each start command, so overlapping starts share whichever client was created
     * last.
     */
    private MTSClient client;
    DiscoveryCallbacksListener discoveryCallbacksListener;
	
    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flag, final int startId) {
        log.debug("onStartCommand() ");
        // With no intent there is no Messenger or request to act on.
        if(intent==null){
            this.stopSelf();
            return START_STICKY;
        } else{
            final Messenger clientMessenger = intent.getParcelableExtra(EXTRA_CLIENT_MESSENGER);
            client = new MTSClient(this);
            final DiscoveryCallbacksListener listener = new DiscoveryCallbacksListener(this, clientMessenger);
            discoveryCallbacksListener = listener;
            // The server request runs on its own thread, away from the main thread that runs
            // onStartCommand.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final String installedPackInfoJson = intent.getStringExtra(EXTRA_REQUEST_INSTALLED_PACK_INFO);
                    checkPackVersion(installedPackInfoJson, clientMessenger, listener);
                }

            }).start();
        }
        return START_NOT_STICKY;
    }

    /**
     * The result arrives asynchronously through callbacks.onPackVersion; this method only starts
     * the request.
     */
    final void checkPackVersion(final String installedPackInfoJson, final Messenger clientMessenger, final UpdateCallbacks callbacks) {

        client.packVersion(installedPackInfoJson, callbacks);
    }

    /**
     * Stops the whole service whatever callbacks object is passed.
     */
    final void disconnect(UpdateCallbacks callbacks){
        this.stopSelf();
    }

    static class DiscoveryCallbacksListener implements UpdateCallbacks {
        final MtsPackVersionService service;
        Messenger mClientMessenger;

        public DiscoveryCallbacksListener(MtsPackVersionService service, Messenger clientMessenger) {
            this.service = service;
            this.mClientMessenger = clientMessenger;
        }

        /**
         * Wraps packStatus in a Bundle and sends it; a RemoteException, e.g. when the receiving
         * process has gone, is only logged.
         */
        private void sendMessage(final int msgWhat, final String packStatus){
            Message msg = Message.obtain();
            Bundle bundle = new Bundle();
            bundle.putString(MtsPackVersionService.EXTRA_PACK_COMPARE_RESULT, packStatus);
            msg.setData(bundle);
            msg.what = msgWhat;

            if (mClientMessenger != null) {
                try {
                    log.dumpBundle("Messenger#send instance[" + mClientMessenger.toString() + "],what=[" + msg.what + "]", msg.getData());
                    mClientMessenger.send(msg);
                } catch (RemoteException e) {
                    log.errorWithThrowable("onBatchComplete error", e);
                }
            }
        }

        @Override
        public void onPackVersion(String packStatus, ErrorDetail error){
            log.debug("onPackVersion() packStatus:" + packStatus);
            if (error != null){
                log.debug("onPackVersion() getError:" + MtsDataServerManager.getErrorMessage(error.getError()));
                sendMessage(MtsPackUpdateService.WHAT_MESSAGE_PACK_VERSION_COMPARE_ERRORE, packStatus);
                service.disconnect(this);
            }else{
                sendMessage(MtsPackUpdateService.WHAT_MESSAGE_PACK_VERSION_COMPARE_COMPLETE, packStatus);
                service.disconnect(this);
            }
        }
    }
}
