/*
 * Checks the installed packs against the versions the server reports, then starts a core-pack
 * update or posts update notifications. onStartCommand reschedules the pack-update alarm and
 * returns early for app standby, a pending TOS agreement, no connection, or roaming that is not
 * allowed. Otherwise it runs init on a worker thread. init either broadcasts a parameter update
 * and waits for a default-pack batch to finish, or goes straight to checkInstalledPackVersion.
 * That method reads the installed packs from the content provider and starts MtsPackVersionService
 * with a Messenger wrapping IncomingHandler. The handler parses the JSON reply, acts on changed
 * packs, answers a manual caller, records the check time and stops the service.
 */
package jp.norvemex.mobileid.installer.mts;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.gson.Gson;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import jp.norvemex.mobileid.http.support.ErrorDetail;
import jp.norvemex.mobileid.logging.Logger;
import jp.norvemex.mobileid.installer.ContentProvider;
import jp.norvemex.mobileid.installer.DefaultConfigurationActivtiy;
import jp.norvemex.mobileid.installer.R;
import jp.norvemex.mobileid.installer.mts.MtsDownloadCallbackManager.MtsDownloadCallbacks;
import jp.norvemex.mobileid.installer.mts.install.CorePackInstallerService;
import jp.norvemex.mobileid.installer.pack.model.MtsPackVersionListGson;
import jp.norvemex.mobileid.installer.pack.model.MtsPackVersionListGson.PackVersion;
import jp.norvemex.mobileid.installer.pack.model.ServicePack.PackType;
import jp.norvemex.mobileid.installer.pack.model.ServicePackMts;
import jp.norvemex.mobileid.installer.service.DownloadServicebySDK;
import jp.norvemex.mobileid.installer.util.AlarmUtil;
import jp.norvemex.mobileid.installer.util.ConfigItems;
import jp.norvemex.mobileid.installer.util.DownloadCPHelper;
import jp.norvemex.mobileid.installer.util.Preferences;
import jp.norvemex.mobileid.installer.util.Util;

public class MtsPackUpdateService extends Service {

    /**
     * One logger shared by the service and its nested classes, which use it directly.
     */
    static Logger log = Logger.forClass(MtsPackUpdateService.class);

    /**
     * MtsPackVersionService sends these codes as Message.what. IncomingHandler acts only on
     * COMPLETE; any other value, including ERRORE, reaches the empty default branch.
     */
    public static final int WHAT_MESSAGE_PACK_VERSION_COMPARE_COMPLETE = 1;
    public static final int WHAT_MESSAGE_PACK_VERSION_COMPARE_ERRORE = -1;

    /**
     * Same string as MtsPackVersionService.EXTRA_CLIENT_MESSENGER, so one key names a Messenger in
     * both services' intents.
     */
    public static final String EXTRA_CLIENT_MESSENGER = "extra.client.messenger";
    public static final String EXTRA_IS_MANUAL_UPDATE = "manual_update_check";

    /**
     * Created while the service is constructed on the main thread, so replies from
     * MtsPackVersionService are handled on the main looper.
     */
    IncomingHandler incomingHandler = new IncomingHandler(this);
    Messenger mClientMessenger;

    /**
     * Registered with MtsDownloadCallbackManager in init; its onBatchComplete later triggers the
     * version check.
     */
    DownloadCallbacksListener downloadCallbacksListenerDefault;
    /**
     * Set from each start intent; IncomingHandler reads it with isAutoUpdate to decide on
     * notifications and feedback.
     */
    boolean isManualUpdate;
    /**
     * Null when the starting intent carried no Messenger, and sendFeedbackMessage then sends
     * nothing.
     */
    private Messenger manualUpdateFeedbackMessenger;
    boolean isAutoUpdate;

    @Override
    public IBinder onBind(final Intent intent) {
        // Binding is not supported; the service is used only through startService.
        return null;
    }

    @Override
    public void onCreate() {
        log.debug("onCreate() ");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flag, final int startId) {
        log.debug("onStartCommand() ");
        // A null intent leaves no flags to act on, so the service just stops.
        if (intent == null) {
            this.stopSelf();
            return START_STICKY;
        } else {
      		// Rescheduled before any early exit, so the next periodic check stays queued even when
      		// this run does nothing.
      		AlarmUtil.setUpdatePackSingle(this, AlarmUtil.REQUEST_ID_PACK_UPDATE, false);
    		isManualUpdate = intent.getBooleanExtra(EXTRA_IS_MANUAL_UPDATE, false);
            // In app standby, an automatic run sets the PackUpdateByPowConnect flag so the skipped
            // check is remembered; a manual run does not set it.
            if(Util.isAppStandby(this)){
            	if(!isManualUpdate){
            		Preferences.setPackUpdateByPowConnect(true);
            	}
            	log.debug("onStartCommand ignore for AppStandby");
                this.stopSelf();
                return START_NOT_STICKY;
            }else{
            	Preferences.setPackUpdateByPowConnect(false);
            }

            // Like the other early exits, this one calls stopSelf.
            if(Preferences.isTosUpdated()) {
            	log.info("Do not update until agree TOS");
                this.stopSelf();
                return START_NOT_STICKY;
            }

            // parseBoolean gives false for a null or any value other than "true" ignoring case, so
            // a missing config item disallows roaming checks.
            boolean isAllowRoaming = Boolean.parseBoolean(ConfigItems.getValue("allowUpdateCheckWhileRoaming"));

            log.info("roaming update: " + isAllowRoaming);
            log.info("WiFi update: " + Util.isRoamingWithWifi(this));
            isAutoUpdate = ConfigItems.isTrue("autoPullCheckUpdatePack");
            log.info("isAutoUpdate: " + isAutoUpdate);
            // Continues only when connected and either isRoamingWithWifi is true or the config
            // allows roaming; e.g. connected, false and false stops here.
            if (!Util.isConnected(this) || !(Util.isRoamingWithWifi(this) || isAllowRoaming)) {
                this.stopSelf();
                return START_NOT_STICKY;
            }
            // May be null, for example on alarm-triggered starts that carry no Messenger.
            manualUpdateFeedbackMessenger = intent.getParcelableExtra(EXTRA_CLIENT_MESSENGER);
            // Non-short-circuit OR on two booleans; it gives the same result as ||.
            if (isAutoUpdate | isManualUpdate) {
                // init queries the content provider and sends a broadcast, so it runs off the main
                // thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        log.info("update init() ");
                        init();
                    }
                }).start();
            } else{
                log.info("stopSelf() ");
                this.stopSelf();
            }
        }
        return START_NOT_STICKY;

    }

    /**
     * When shouldRegisterUpdate is true, the check is deferred: the listener registered below
     * calls checkInstalledPackVersion after the default-pack batch succeeds.
     */
    final void init() {
        if (DefaultConfigurationActivtiy.shouldRegisterUpdate()){
            log.info("registering update...");
            Intent intent = new Intent("chameleon.intent.action.PARAM_UPDATED_INTERNAL");
            log.dumpIntent("CallSendBroadcast", intent);
            this.sendBroadcast(intent);

            ServicePackMts servicePackMts = new ServicePackMts();
            // Placeholder pack marked as the default pack; only the isDefaultPack flag is read
            // back, in onBatchComplete.
            servicePackMts.setId("-1");
            servicePackMts.setDefaultPack(true);
            servicePackMts.setUpdateProcess(false);
            downloadCallbacksListenerDefault = new DownloadCallbacksListener(this, servicePackMts);
            MtsDownloadCallbackManager.getInstance().registerListener(downloadCallbacksListenerDefault);
        }else{
            log.info("checkInstalledPackVersion()");
            checkInstalledPackVersion();
        }
    }

    /**
     * Sends only the pack ids to the server; the full map with local versions stays in the handler
     * for the comparison. When no packs are installed, only a warning is logged and no request is
     * made.
     */
    final void checkInstalledPackVersion() {
        Map<Integer,PackInfo> InstalledPackID = getInstalledPackID();
        if(InstalledPackID.size() == 0){
            log.warn("checkInstalledPackVersion() not exist InstalledPackID");
        }else{
            Gson gson = new Gson();
            // Keys become a JSON number array, e.g. ids 3 and 7 give [3,7] or [7,3]; Hashtable
            // order is not fixed.
            String InstalledPackInfoJson = gson.toJson(InstalledPackID.keySet().toArray());
            // Must be set before the version service starts, because the reply is looked up in
            // this map.
            incomingHandler.setInstalledPackInfo(InstalledPackID);

            mClientMessenger = new Messenger(incomingHandler);
            log.debug("checkPackVersion() request:" + InstalledPackInfoJson);

            Intent intent = new Intent();
            intent.setClass(this, MtsPackVersionService.class);
            intent.putExtra(MtsPackVersionService.EXTRA_CLIENT_MESSENGER, mClientMessenger);
            intent.putExtra(MtsPackVersionService.EXTRA_REQUEST_INSTALLED_PACK_INFO, InstalledPackInfoJson);
            log.dumpIntent("CallStartService", intent);
            this.startService(intent);
        }
    }

    /**
     * Uses one id, derived from the pack id, as both the PendingIntent request code and the
     * notification id. A repeat for the same pack therefore replaces its notification, while
     * different packs keep separate intents; FLAG_UPDATE_CURRENT refreshes the extras.
     */
    final void initNotification(PackInfo packInfo){
        NotificationManager notificationManager;
        Intent intent;

        int notificationId = DownloadServicebySDK.getNotificationId(packInfo.packId);
        Calendar cal = Calendar.getInstance();
        long when = cal.getTimeInMillis();
        intent = new Intent(this, MtsUpdatePackDetailActivity.class);
        intent.putExtra("UpdatePackId", packInfo.packId);
        intent.putExtra("jp.norvemex.mobileid.installer.IS_UPDATE_PROCESS",true);
        // A service has no task of its own, so NEW_TASK is needed to start an activity; CLEAR_TASK
        // and NO_HISTORY keep the detail screen out of an existing back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_NO_HISTORY
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        int flag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

        final PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId,
                intent, flag);
      
        Notification.Builder builder = new Notification.Builder(this, Util.getNotificationChannel(this));
        builder.setContentTitle(packInfo.title + " " + getString(R.string.mp_available_update_process));
        builder.setSmallIcon(R.drawable.mp_notification_icon);
        builder.setContentIntent(pendingIntent);
        builder.setWhen(when);
        builder.setOngoing(false);
        builder.setAutoCancel(true);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // getNotification is the older name for Notification.Builder.build.
        notificationManager.notify(notificationId, builder.getNotification());
    }

    /**
     * IncomingHandler calls this with what 1 when the enterprise pack has an update and what 2
     * otherwise. A RemoteException, e.g. when the caller's process is gone, is only logged.
     */
    final void sendFeedbackMessage(int what, String updateStatus, String packId){
        Message msg = Message.obtain();
        Bundle bundle = new Bundle();
        bundle.putString("updateStatus", updateStatus);
        bundle.putString("packId", packId);
        msg.setData(bundle);
        msg.what = what;
        if (manualUpdateFeedbackMessenger != null) {
            try {
                log.dumpBundle("Messenger#send instance[" + manualUpdateFeedbackMessenger.toString() + "],what=[" + msg.what + "]", msg.getData());
                manualUpdateFeedbackMessenger.send(msg);
            } catch (RemoteException e) {
                log.errorWithThrowable("send manualUpdate feedback error", e);
            }
        }
    }

    /**
     * Reads id, verName, name and packType for each row of the packs table into a map keyed by the
     * numeric id. Any exception, such as a non-numeric id, is logged, and the entries collected
     * before it are still returned.
     */
    private Hashtable<Integer, PackInfo> getInstalledPackID() {
        Cursor cur = null;
        Hashtable<Integer, PackInfo> packInfoHash = null;
        try {
            log.debug("getInstalledPackID");
            packInfoHash = new Hashtable<Integer, PackInfo>();
            cur = this.getContentResolver().query(
                    ContentProvider.URI_PACKS, new String[] {
                            "id",
                            "verName",
                            "name",
                            "packType"
                    }, null, null, null);

            // Read once before the loop; a core-type row is kept only when its id matches this
            // value.
            String corePackId = DownloadCPHelper.getCorePackId();

            if (cur.moveToFirst()) {
                do {
                    String packIdInt = cur.getString(cur.getColumnIndex("id"));
                    PackInfo packInfo = new PackInfo(this);

                    packInfo.packId = packIdInt;
                    packInfo.version = cur.getString(cur.getColumnIndex("verName"));
                    packInfo.title = cur.getString(cur.getColumnIndex("name"));
                    packInfo.packType = PackType.parse(cur.getString(cur.getColumnIndex("packType")));

                    // Only the current core pack is kept; older core packs are skipped.
                    if(!packInfo.packType.equals(PackType.CORE) || packInfo.packId.equals(corePackId)){
                        // The string id is parsed for the key, e.g. "12" becomes 12, matching the
                        // integer lookup in IncomingHandler.
                        packInfoHash.put(Integer.valueOf(packIdInt), packInfo);
                    }else{
                        log.debug("ignore old core id:" + packInfo.packId);
                    }
                } while (cur.moveToNext());
            }
        } catch (Exception e) {
            log.errorWithThrowable("Error getInstalledPackID", e);
        } finally {
            if (cur != null)
                cur.close();
        }

        return packInfoHash;
    }

    /**
     * Of the download callbacks, only onBatchComplete acts; the other progress and pause callbacks
     * are empty.
     */
    static class DownloadCallbacksListener implements MtsDownloadCallbacks {
        final MtsPackUpdateService service;
        ServicePackMts servicePackMts;

        DownloadCallbacksListener(MtsPackUpdateService service, ServicePackMts servicePackMts){
            this.service = service;
            this.servicePackMts = servicePackMts;
        }

        @Override
        public long getContentID() {
            return 0;
        }

        @Override
        public long getBatchID() {
            return -1;
        }

        @Override
        public void onProgressUpdate(long contentID, int percent) {
        }

        @Override
        public void onDownloadPaused(long cid) {
        }

        @Override
        public void onBatchPaused(long bid) {
        }

        @Override
        public void onBatchProgressUpdate(long bid, int percent) {
        }

        @Override
        public void onDownloadComplete(long cid, ErrorDetail error) {
        }

        /**
         * On error it only logs. On success for the default-pack placeholder it starts the version
         * check, on whatever thread the callback manager calls from.
         */
        @Override
        public void onBatchComplete(long bid, ErrorDetail error) {
            log.debug("onBatchComplete() batchId:" + bid);
            if (error != null){
                log.debug("onBatchComplete() handle error:" + error.getError().getMessage());
            }else{
                if (servicePackMts.isDefaultPack()) {
                    service.checkInstalledPackVersion();
                }
            }
        }

        @Override
        public boolean isDefaultPack() {
            return servicePackMts.isDefaultPack();
        }

        @Override
        public boolean isCorePack() {
            return servicePackMts.isCorePack();
        }
    }

    /**
     * Receives the server comparison result from MtsPackVersionService on the main thread and
     * applies it to the installed-pack map.
     */
    static class IncomingHandler extends Handler {

        final MtsPackUpdateService service;

        Map<Integer,PackInfo> mapPackInfo;

        IncomingHandler(MtsPackUpdateService service){
            this.service = service;
        }

        public void setInstalledPackInfo(Map<Integer,PackInfo> mapPackInfo){
            this.mapPackInfo = mapPackInfo;
        }

        @Override
        public void handleMessage(final Message msg) {
            if (log.isInfoEnabled()) {
                log.debug("handleMessage(): what: " + msg.what);
            }
            log.info("handleMessage(): message what: " + msg.what);
            // The raw JSON string from the server; it is null if the sender put none in the
            // bundle.
            String packStatus = msg.getData().getString(MtsPackVersionService.EXTRA_PACK_COMPARE_RESULT);
            if (log.isVerboseEnabled()) {
                log.verbose("handleMessage(): packStatus: " + packStatus);
            }
            switch (msg.what) {

                case MtsPackUpdateService.WHAT_MESSAGE_PACK_VERSION_COMPARE_COMPLETE:
                    // Any exception while parsing or comparing is caught and logged, so control
                    // still reaches stopSelf below.
                    try {
                        Gson gson = new Gson();
                        MtsPackVersionListGson packVerGson = gson.fromJson(packStatus, MtsPackVersionListGson.class);

                        if (log.isInfoEnabled() && packVerGson != null && packVerGson.getPackList() != null) {
                            log.debug("handleMessage(): packVerGson size: " + packVerGson.getPackList().size());
                        }
                        // An empty string means no enterprise pack is configured.
                        String enterprisePackId = Preferences.getEnterprisePackId();
                        boolean isEnterpriseUpdate = false;
                        if (!enterprisePackId.equals("")) {
                            log.info("Enterprice pack id " + Preferences.getEnterprisePackId());
                        }

                        Vector<PackInfo> updatePacks = new Vector<PackInfo>();

                        // Each server entry is matched to the local pack by its numeric id.
                        for (PackVersion packVersion : packVerGson.getPackList()) {
                            PackInfo packInfo = mapPackInfo.get(Integer.valueOf(packVersion.getPackId()));
                            String version = packVersion.getVersion();

                                // Status "0" means a version is present. The versions are compared
                                // as strings, so any difference counts as an update: local "1.2"
                                // with server "1.3" takes the update path, "1.2" with "1.2" does
                                // not.
                                if (mapPackInfo != null && packVersion.getStatusCode().equalsIgnoreCase("0")) {
                                    log.info("onPackVersion() packID:" + packInfo.packId + " local_Ver:" + packInfo.version + " server_version:" + version);
                                    if (!packInfo.version.equals(version)) {
                                        // A changed core pack is handed to MtsCorePackService with
                                        // action.update.pack and gets no notification. Other packs
                                        // are marked update-available and may be notified.
                                        if (PackType.CORE.get().equals(packInfo.packType.get())) {
                                            Intent intent = new Intent();
                                            intent.setClass(service, MtsCorePackService.class);
                                            intent.setAction("action.update.pack");
                                            log.dumpIntent("CallStartService", intent);
                                            service.startService(intent);
                                        } else {
                                            updatePacks.add(packInfo);
                                            log.info("update available for packid: " + packInfo.packId);
                                            DownloadCPHelper.setUpdateAvaiable(packInfo.packId, true);
                                            // With the UI locked, only an automatic update of the enterprise pack is notified
                                            if (!Preferences.isUILocked()) {
                                                service.initNotification(packInfo);
                                            } else if (Preferences.getEnterprisePackId().equals(packInfo.packId) && service.isAutoUpdate && !service.isManualUpdate) {
                                                service.initNotification(packInfo);
                                            }
                                        }
                                        // Recorded for any changed pack whose id matches the
                                        // enterprise id; it only chooses the manual-update
                                        // feedback message.
                                        if (packInfo.packId.equalsIgnoreCase(enterprisePackId)) {
                                            isEnterpriseUpdate = true;
                                        }
                                    }else{
                                        log.info("handleMessage(): pack version same: " + packInfo.version);
                                    }
                                }else 
                                	if (packVersion.getStatusCode().equalsIgnoreCase("1")||packVersion.getStatusCode().equalsIgnoreCase("2")) {
                                    if (PackType.CORE.get().equals(packInfo.packType.get())) {
                                        CorePackInstallerService.removeConfig();
                                        CorePackInstallerService.removeExistingTOS();
                                    }
                                }
                        }
                        // Feedback goes only to manual runs; automatic runs report nothing to a
                        // caller.
                        if (service.isManualUpdate){
                            if (isEnterpriseUpdate) {
                                service.sendFeedbackMessage(1, "New Enterprise update found", enterprisePackId);
                            } else {
                                service.sendFeedbackMessage(2, "Pack is up to date", "");
                            }
                        }
                        // Reached only when the loop finishes without an exception, so a failed
                        // check leaves the previous timestamp.
                        Preferences.setLastPackUpdateTime(Calendar.getInstance().getTimeInMillis());

                    } catch (Exception e) {
                        if (log.isInfoEnabled()) {
                            log.errorWithThrowable("handleMessage()", e);
                        }
                    }
                    // Stops the service after each COMPLETE reply, whether it succeeded or not;
                    // control then falls into the default branch's break.
                    service.stopSelf();
                default:
                    break;
            }
        }
    }

    /**
     * One installed pack as read from the packs table, filled field by field in
     * getInstalledPackID.
     */
    static class PackInfo{
        final MtsPackUpdateService service;
        public String packId;
        public String version;
        public String title;
        public PackType packType;

        PackInfo(MtsPackUpdateService service){
            this.service = service;
        }
    }

}
