/*
 * Downloads the missing files of a service pack in the background and reports progress to the
 * caller and the user. onStartCommand reads a ServicePackMts and an optional client Messenger from
 * the intent and builds a DownloadCallbacksListener, which posts the first notification for
 * non-core packs. It then runs connect on a new thread. connect turns the pack's uninstalled
 * content, icons, logos and T&C files into DownloadRequests, records the download in the content
 * provider and hands the batch to an MTSClient keyed by pack id. The listener turns batch
 * callbacks into Messenger messages, notification updates and provider status. disconnect stops
 * the service once no listeners remain.
 */
package jp.norvemex.mobileid.installer.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.Notification.Builder;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.Html;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import jp.norvemex.mobileid.http.support.ErrorDetail;
import jp.norvemex.mobileid.http.support.HttpError;
import jp.norvemex.mobileid.http.tasks.mts.MTSClient;
import jp.norvemex.mobileid.installer.BuildConfig;
import jp.norvemex.mobileid.installer.ContentProvider;
import jp.norvemex.mobileid.installer.R;
import jp.norvemex.mobileid.installer.mts.MtsDataServerManager;
import jp.norvemex.mobileid.installer.mts.MtsDefaultPackActivity;
import jp.norvemex.mobileid.installer.mts.MtsDownloadActivity;
import jp.norvemex.mobileid.installer.mts.MtsDownloadCallbackManager;
import jp.norvemex.mobileid.installer.mts.MtsDownloadClientManager;
import jp.norvemex.mobileid.installer.mts.MtsPackDetails;
import jp.norvemex.mobileid.installer.mts.MtsPackInstallerService;
import jp.norvemex.mobileid.installer.pack.model.MtsPackListGson;
import jp.norvemex.mobileid.installer.pack.model.ServicePack;
import jp.norvemex.mobileid.installer.pack.model.ServicePackMts;
import jp.norvemex.mobileid.installer.util.ConfigItems;
import jp.norvemex.mobileid.installer.util.DownloadCPHelper;
import jp.norvemex.mobileid.installer.util.InstallerUtil;
import jp.norvemex.mobileid.installer.util.Preferences;
import jp.norvemex.mobileid.installer.util.Util;
import jp.norvemex.mobileid.jv.au.lib.internal.discovery.models.DownloadRequest;
import jp.norvemex.mobileid.logging.Logger;

/**
 * One service instance can serve several packs at once: each start registers its own listener, and
 * the fields below are overwritten on every start.
 */
public class DownloadServicebySDK extends Service {

    /**
     * These three values are not HTTP reason flags; handleError compares them with equals against
     * MtsDataServerManager.getErrorMessage(error) to pick the use-Wi-Fi, checksum and
     * enterprise-connection branches.
     */
    public static final String REASON_USE_WIFI = " REASON_USE_WIFI";
    public static final String REASON_CHECKSUM_FAILED = " REASON_CHECKSUM_FAILED";
    public static final String REASON_ENTERPRISE_CONNECTION = " REASON_ENTERPRISE_CONNECTION";

    /**
     * Set in the constructor and used by connect to register the MTSClient under the pack id;
     * disconnect removes it again through MtsDownloadClientManager.getInstance().
     */
    final MtsDownloadClientManager mtsDownloadClientManager;
    /**
     * Left null until init runs in onStartCommand, which happens before the download thread
     * starts, so connect can register its listener on it.
     */
    private MtsDownloadCallbackManager mtsDownloadCallbackManager;

    static Logger log = Logger.forClass(DownloadServicebySDK.class);

    /**
     * Extras that onStartCommand reads: the pack as a Serializable and the client Messenger as a
     * Parcelable.
     */
    public final static String EXTRA_PACK_MTS = "extra.Pack.mts";
    public final static String EXTRA_CLIENT_MESSENGER = "extra.Client.Messenger";

    public static String EXTRA_ERROR_MESSAGE = "extra.error.message";

    /**
     * Assigned in onStartCommand; every notification method dereferences it, so they work only
     * after a start command has run.
     */
    private NotificationManager mNotificationManager = null;

    /**
     * Set to this service in onStartCommand; notification builders, PendingIntents and
     * DownloadCPHelper calls all read it, including those made from the download thread and the
     * listener.
     */
    Context context;

    public DownloadServicebySDK() {
        mtsDownloadClientManager = MtsDownloadClientManager.getInstance();
    }

    public DownloadServicebySDK(ServicePackMts sp, Messenger messenger, Context context) {
        this();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; callers start the service and receive results through the
        // Messenger they put in the intent.
        return null;
    }

    /**
     * Only fetches the callback manager; the context argument is not read.
     */
    private void init(Context context) {
        mtsDownloadCallbackManager = MtsDownloadCallbackManager.getInstance();
    }

    @Override
    public void onCreate() {
        log.debug("onCreate() ");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        log.debug("onStartCommand() ");

        // A null intent carries no pack to download, so the service stops itself right away
        // instead of continuing.
        if (intent == null) {  // startService() was called with NULL intent
            stopSelf();
            return START_STICKY;
        }

        // The pack extra is required: the listener constructor and connect both dereference it
        // without a null check.
        ServicePackMts sp = (ServicePackMts) intent.getSerializableExtra(EXTRA_PACK_MTS);

        final Messenger clientMessenger = (Messenger) intent.getParcelableExtra(EXTRA_CLIENT_MESSENGER);

        mNotificationManager = ((NotificationManager) getSystemService(NOTIFICATION_SERVICE));

        // The listener built next calls initNotification, which creates Intents and a
        // PendingIntent from this field, so the field must already hold the service.
        context = this;  // MUST be set before downloadCallbacksListener()

        final ServicePackMts servicePackMts = sp;
        // For non-core packs, building the listener posts an indeterminate ongoing notification at
        // once on the main thread, before any request exists.
        final DownloadCallbacksListener downloadCallbacksListener
                = new DownloadCallbacksListener(this, sp, clientMessenger);

        init(this);

        // connect parses the pack, writes to the content provider and starts the network client,
        // so it runs off the main thread; onStartCommand returns without waiting for it.
        new Thread(new Runnable() {

            @Override
            public void run() {
                // do the actual download in new thread
                connect(clientMessenger, downloadCallbacksListener, servicePackMts);
            }
        }).start();

        // If the process is killed, the system does not restart the service with a null intent; a
        // new download needs a new start command.
        return START_NOT_STICKY;
    }

    /**
     * Builds the request list from four sources, each skipping entries already marked installed.
     * Main content also skips bookmarks when BuildConfig.UNSUPPORT_BOOKMARK is set and names files
     * by the last segment of the stored path. Icons, logos and T&C use
     * InstallerUtil.getUniFileName(id, fileName). All targets sit under the pack's temp folder.
     * Ids and sizes go through Long.parseLong, so a non-numeric value throws
     * NumberFormatException. An empty result means nothing is left to fetch.
     */
    private List<DownloadRequest> addContentToReq(ServicePackMts sp) {

        List<DownloadRequest> fileList = new ArrayList<DownloadRequest>();

        // Per-pack temporary folder; every request is written below it.
        File file = new File(InstallerUtil.getPackTmpFolderPath(DownloadServicebySDK.this, sp.getId()));

        // One empty map is passed to every request built below; nothing is added to it here.
        HashMap<String, String> map = new HashMap<>();

        // content
        int index = 0;
        for (MtsPackListGson.PackMts.Content content : sp.getContentList()) {
            if (log.isDebugEnabled()) log.debug(
                    "addContentToReq(): Checking filename: [" + (index++) + "] id: " + content.getId() + ", file: " + content.getFileName());

            // The type check is case-insensitive, so "Bookmark" and "BOOKMARK" are skipped too.
            if (BuildConfig.UNSUPPORT_BOOKMARK && content.getType().equalsIgnoreCase("bookmark")) {
                if (log.isDebugEnabled())
                    log.debug("addContentToReq(): DownloadRequest ignore bookmark");
            } else {
                if (!content.getIsInstalled()) {  //add only when item is not installed
                    DownloadRequest req = null;

                    long contentId = Long.parseLong(content.getId());
                    long fileSize = Long.parseLong(content.getSize());
                    String urlDownload = content.getURL();
                    String md5CheckSum = content.getMd5sum();

                    // Only the last path segment is kept; for a stored path
                    // "/data/packs/theme/bg.png" the request file name is "bg.png".
                    String fileName = Uri.parse(content.getStoredPath()).getLastPathSegment();
                    String versionDownload = content.getVersion();  //use content's version instead of package version
                    String downFilePath;
                        // Wallpapers go to a "wallpapers/" subfolder with a trailing slash; all
                        // other content uses the bare temp folder path.
                        if(content.getType().equalsIgnoreCase("wallpaper")) {
                        downFilePath = file.getAbsolutePath() + "/wallpapers/";
                    }else
                    {
                        downFilePath = file.getAbsolutePath();
                    }

                        req = new DownloadRequest(
                            contentId,
                            fileSize,
                            urlDownload,
                            md5CheckSum,
                            fileName,
                            versionDownload,
                            downFilePath,
                            map);
                    if (log.isDebugEnabled())
                        log.debug("addContentToReq(): Download fileName added: " + fileName + " filePath: " + downFilePath);
                    fileList.add(req);
                }
            }
        }

        //icon list
        if (sp.getIconList() != null) {
            // Unlike main content, each icon's request is built first and then added only if the
            // icon is not installed; the logo loop below works the same way.
            for (MtsPackListGson.PackMts.Content icon : sp.getIconList()) {

                long contentId = Long.parseLong(icon.getId());
                long fileSize = Long.parseLong(icon.getSize());
                String urlDownload = icon.getURL();
                String md5CheckSum = icon.getMd5sum();

                String fileName = InstallerUtil.getUniFileName(icon.getId(), icon.getFileName());
                String versionDownload = icon.getVersion();
                String downFilePath = file.getAbsolutePath();
                DownloadRequest req = new DownloadRequest(
                            contentId,
                            fileSize,
                            urlDownload,
                            md5CheckSum,
                            fileName,
                            versionDownload,
                            downFilePath,
                            map);


                if (!icon.getIsInstalled()) {
                    log.debug("onConnected() fileName:" + fileName + " filePath:" + downFilePath);
                    fileList.add(req);
                }
            }
        }

        //logo
        if (sp.getLogoList() != null) {
            for (MtsPackListGson.PackMts.Content logo : sp.getLogoList()) {

                long contentId = Long.parseLong(logo.getId());
                long fileSize = Long.parseLong(logo.getSize());
                String urlDownload = logo.getURL();
                String md5CheckSum = logo.getMd5sum();
                String fileName = InstallerUtil.getUniFileName(logo.getId(), logo.getFileName());
                String versionDownload = logo.getVersion();
                String downFilePath = file.getAbsolutePath();
                DownloadRequest req = new DownloadRequest(
                        contentId,
                        fileSize,
                        urlDownload,
                        md5CheckSum,
                        fileName,
                        versionDownload,
                        downFilePath,
                        map);

                if (!logo.getIsInstalled()) {
                    log.debug("onConnected() fileName:" + fileName + " filePath:" + downFilePath);
                    fileList.add(req);
                }
            }
        }

        //TandC
        if (sp.getTandCList() != null && sp.getTandCList().size() > 0) {
            for (MtsPackListGson.PackMts.Content content : sp.getTandCList()) {
                if (!content.getIsInstalled()) {

                    long contentId = Long.parseLong(content.getId());
                    long fileSize = Long.parseLong(content.getSize());
                    String urlDownload = content.getURL();
                    String md5CheckSum = content.getMd5sum();
                    String fileName = InstallerUtil.getUniFileName(content.getId(), content.getFileName());
                    String versionDownload = content.getVersion();
                    String downFilePath = file.getAbsolutePath();

                    DownloadRequest req = new DownloadRequest(
                            contentId,
                            fileSize,
                            urlDownload,
                            md5CheckSum,
                            fileName,
                            versionDownload,
                            downFilePath,
                            map);

                    if (log.isDebugEnabled())
                        log.debug("onConnected() fileName:" + fileName + " filePath:" + downFilePath);

                    fileList.add(req);
                }
            }
        }

        return fileList;
    }

    /**
     * The same pack id always gives the same id, so each notify for a pack replaces its previous
     * notification. The value is also the PendingIntent request code, which keeps one pack's
     * intent from overwriting another's. A null id throws NullPointerException.
     */
    static public int getNotificationId(String shortId) {
        // notification id can be any integer, but make it unique (hash) if multiple packs are being downloaded
        return shortId.hashCode();
    }

    /**
     * Any exception here, including a null mNotificationManager, is caught and only logged.
     */
    final void cancleNotification(ServicePack servicePack) {
        try {
            mNotificationManager.cancel(getNotificationId(servicePack.getId()));
        } catch (Exception e) {
            log.debug("no previous notification");
        }
    }

    /**
     * Fills the builder without posting it; initialOngoingNotification does the posting. For a
     * default pack the title becomes "Default " + carrier + " Configuration" and a tap opens
     * MtsDefaultPackActivity. For any other pack, a title "Foo" becomes "Foo pack" and a tap opens
     * MtsPackDetails. FLAG_UPDATE_CURRENT makes a later call for the same pack replace the extras
     * of the existing PendingIntent.
     */
    final void initNotification(Builder builder,
                                ServicePackMts sp) {
        String title = sp.getTitle() + " pack";
        boolean notifyDefault = sp.isDefaultPack();
        String packId = sp.getId();
        long when = Calendar.getInstance().getTimeInMillis();
        Intent notificationIntent;
        // Raise the notification
        final int notifyId = getNotificationId(packId);
        StringBuilder contentTitle = new StringBuilder();
        if (notifyDefault) {
            contentTitle.append("Default ").append(Util.getCarrier()).append(" Configuration");
        } else {
            contentTitle.append(title);
        }
        if (notifyDefault) {
            notificationIntent = new Intent(context, MtsDefaultPackActivity.class);
            notificationIntent.putExtra("EXTRA_HAS_DEFAULT", sp);
            notificationIntent.putExtra("DefaultPackActivity.FROM_NOTIFICATION", true);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        } else {
            notificationIntent = new Intent(context, MtsPackDetails.class);
            notificationIntent.putExtra("sp", sp);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notifyId, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentTitle(contentTitle.toString())
                .setContentText("0%")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentIntent(pendingIntent)
                .setProgress(100, sp.downloadPercent, false)
                .setWhen(when)
                .setOngoing(true);
    }

    /**
     * Switches the bar to indeterminate until the first batch progress callback arrives. The
     * builder is null for core packs, so they get no notification at all.
     */
    final synchronized void initialOngoingNotification(Builder builder, ServicePack sp) {
        if (builder != null) {
            builder.setProgress(100, 0, true);
            mNotificationManager.notify(getNotificationId(sp.getId()), builder.build());
        }
    }

    /**
     * Runs on the worker thread started by onStartCommand. It resets the percent and registers the
     * listener before any request is made. It then ends in one of four ways: nothing to download,
     * not enough space, request handed to the client, or failure caught below.
     */
    public void connect(Messenger messenger, final DownloadCallbacksListener downloadCallbacksListener, final ServicePackMts sp) {
        sp.downloadPercent = 0;

        log.debug("connect() mtsDownloadCallbackManager.registerListener(downloadCallbacksListener)");
        mtsDownloadCallbackManager.registerListener(downloadCallbacksListener);

        final MTSClient sdkclient  =  new MTSClient(context);
        List<DownloadRequest> reqList = addContentToReq(sp);


        try {
            // Nothing to download, because everything is installed or skipped. A record is still
            // created and marked READY_TO_INSTALL, and the client gets what=2, the same code as a
            // successful batch in onBatchComplete.
            if(reqList.size() <= 0)
            {
                DownloadCPHelper.createDownloadsRecord(sp, context);  //Still need to create DownloadRecord even no file to download
                DownloadCPHelper.updateDownloadStatus(context, sp.getId(), "READY_TO_INSTALL");  //Set download to complete so that installer will continue

                Message msg = Message.obtain();
                Bundle bundle = new Bundle();
                bundle.putSerializable("sp", sp);
                msg.setData(bundle);
                msg.what = 2;

                //notify to upper client
                if (messenger != null) {
                    try {
                        log.dumpBundle("Messenger#send instance[" + messenger.toString() + "],what=[" + msg.what + "]", msg.getData());
                        messenger.send(msg);
                    } catch (RemoteException e) {

                        log.errorWithThrowable("RemoteException", e);
                    }
                }
                disconnect(sp, downloadCallbacksListener);
                // Reports batch completion through the manager with no error, using the pack id
                // parsed as the batch id.
                mtsDownloadCallbackManager.onBatchComplete(Long.valueOf(sp.getId()), null);
            }
            else
            {
                // Computed before the space check but stored in the downloads record only on the
                // path that starts the download.
                int packFileSize = MtsDownloadActivity.getPackFileSize(sp);
                // On too little space the client gets what=-4 and no downloads record is created;
                // the ongoing notification posted by the listener is removed.
                if (!DownloadCPHelper.isSpaceEnoughForPackDownloading(reqList, sp)) {

                    Message msg = Message.obtain();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("sp", sp);
                    msg.setData(bundle);
                    msg.what = -4;

                    //notify to upper client
                    if (messenger != null) {
                        try {
                            log.dumpBundle("Messenger#send instance[" + messenger.toString() + "],what=[" + msg.what + "]", msg.getData());
                            messenger.send(msg);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                            log.errorWithThrowable("RemoteException", e);
                        }

                    }
                    disconnect(sp, downloadCallbacksListener);
                    cancleNotification(sp);

                } else {
                    // The record must exist before the update, because the update matches an
                    // existing row by packId and would change nothing otherwise.
                    DownloadCPHelper.createDownloadsRecord(sp, context);
                    ContentValues values = new ContentValues();
                    values.put("packSize", packFileSize);
                    getContentResolver().update(ContentProvider.URI_DOWNLOADS, values, "packId=?", new String[]{sp.getId() });
                    Bundle bundle = new Bundle();

                    // Default and core packs carry a false network-type-check flag; every other
                    // pack sends an empty bundle.
                    if (sp.isCorePack() || sp.isDefaultPack()) {
                        bundle.putBoolean("bundleKeyIsNeedCheckNetworkType", false);   //no network type check for default pack and core pack
                    }


                    // The pack id is the batch id, matching getBatchID in the listener, and the
                    // callback manager the listener was registered with is the callback target.
                    sdkclient.requestDownload(Long.valueOf(sp.getId()), reqList, mtsDownloadCallbackManager, bundle);
                    // Registered under the pack id so that disconnect can remove this client when
                    // the batch ends.
                    mtsDownloadClientManager.addClient(sdkclient, sp.getId());   // keep track of this client
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Message msg = Message.obtain();
            Bundle bundle = new Bundle();
            bundle.putSerializable("sp", sp);
            msg.setData(bundle);
            msg.what = -1;

            //notify to upper client
            if (messenger != null) {
                try {
                    log.dumpBundle("Messenger#send instance[" + messenger.toString() + "],what=[" + msg.what + "]", msg.getData());
                    messenger.send(msg);
                } catch (RemoteException r) {

                    log.errorWithThrowable("RemoteException", r);
                }

            }
            log.errorWithThrowable("downloadContent", e);

            DownloadCPHelper.updateDownloadStatus(context, sp.getId(), "FAILED_NETWORK");

            disconnect(sp, downloadCallbacksListener);
            cancleNotification(sp);
        }
    }

    /**
     * Stops the service only when the callback manager has no listeners left, so another pack
     * downloading in the same instance keeps it alive. With a null listener it stops
     * unconditionally. The client entry for the pack is removed in both cases.
     */
    final void disconnect(ServicePackMts sp, DownloadCallbacksListener downloadCallbacksListener) {
        MtsDownloadClientManager.getInstance().removeClient(sp.getId());
        if (downloadCallbacksListener != null) {
            MtsDownloadCallbackManager instance = MtsDownloadCallbackManager.getInstance();
            instance.removeListerner(downloadCallbacksListener);

            if (instance.getCallbackSize() == 0) {
                stopSelf();
            }
        } else {
            stopSelf();
        }
    }

    /**
     * Short form: the argument named summary becomes the content text, the title falls back to the
     * default failed title, and no expanded summary is set. With reason 0 and null text, as
     * onBatchPaused passes, the default failed-summary text is used.
     */
    synchronized void failedNotification(Builder builder,
                                         ServicePackMts servicePackMts,
                                         String summary, int reason) {
        failedNotification(builder, servicePackMts, null, summary, null, reason, null);
    }


    /**
     * Notify download failed.
     */
    synchronized void failedNotification(Builder builder,
                                         ServicePackMts servicePackMts,
                                         String tickerText, CharSequence text,
                                         String summary, int reason, String errExtraCode) {
        // The builder is null for core packs, so failures of a core pack post nothing.
        if (builder != null) {
            long when = System.currentTimeMillis();
            builder.setOngoing(false);
            builder.setSmallIcon(android.R.drawable.stat_notify_error);
            if (servicePackMts.isDefaultPack()) {
                // The default-pack ticker is a format string filled with the carrier name.
                builder.setTicker(String.format(context.getText(R.string.mts_msg_get_default_failed).toString(), Util.getCarrier()));
            } else {
                builder.setTicker(context.getText(R.string.mts_msg_download_failed));
            }

            // With no text given, the failed-summary resource is formatted with the pack title and
            // parsed as HTML.
            if (text == null) {
                text = Html.fromHtml(String.format(context.getString(R.string.mts_msg_download_failed_summary), servicePackMts.getTitle()));
            }

            builder.setWhen(when);
            builder.setProgress(100, servicePackMts.downloadPercent, false);

            if (tickerText != null) {
                builder.setContentTitle(tickerText);
            } else {
                builder.setContentTitle(context.getText(R.string.mts_msg_download_failed_title));
            }
            builder.setContentText(text);

            // A non-zero reason adds an error code line. The code is the reason followed by the
            // extra code as plain strings: reason 210 with no extra gives "210", reason 20 with
            // extra "X" gives "20X". With a summary it goes into a BigTextStyle; without one, an
            // InboxStyle shows the text and the code on two lines.
            if (reason != 0) {
                String errCode = String.valueOf(reason);
                if (errExtraCode != null)
                    errCode = errCode + errExtraCode;  //append the extra code
                String errMsg = String.format(Util.getApplication().getResources().getString(R.string.mtsDownloadMsgDispPatternErrorCode), String.valueOf(errCode));
                if (summary != null) {
                    builder.setStyle(new Notification.BigTextStyle().bigText(summary + errMsg));
                } else {
                    builder.setStyle(new Notification.InboxStyle().addLine(text).addLine(errMsg));
                }
            } else if (summary != null) {
                builder.setStyle(new Notification.BigTextStyle().bigText(summary));
            }

            // Uses the pack's id, so this replaces the ongoing progress notification in place.
            mNotificationManager.notify(getNotificationId(servicePackMts.getId()), builder.build());
        }
    }

    /**
     * Reuses the listener's builder, so setStyle(null) clears any expanded style left by an
     * earlier failed notification, for example after a pause. At 42 percent the text reads "42%"
     * and the bar shows 42 of 100.
     */
    final synchronized void updateOngoingNotification(Builder builder,
                                                      ServicePack servicePack) {
        if (builder != null) {
            builder.setContentTitle(servicePack.getTitle());
            builder.setSmallIcon(android.R.drawable.stat_sys_download);
            builder.setContentText(servicePack.downloadPercent + "%");
            builder.setProgress(100, servicePack.downloadPercent, false);
            builder.setStyle(null);
            mNotificationManager.notify(getNotificationId(servicePack.getId()),
                    builder.build());
        }
    }

    /**
     * Uses a fresh builder so no progress bar or failure style from the listener's builder carries
     * over. Tapping starts MtsPackInstallerService with the pack in its extra. The PendingIntent
     * uses the pack's notification id as request code, so each pack keeps its own.
     */
    final synchronized void updateCompleteNotification(ServicePack servicePack) {
        log.debug("updateCompleteNotification() packid:" + servicePack.getId());
        Builder builder = new Builder(context, Util.getNotificationChannel(context));

        Intent it = new Intent();
        it.putExtra("MtsPackInstallerService.Extra.service.pack", servicePack);
        it.setClass(context, MtsPackInstallerService.class);
        final int notificationId = getNotificationId(servicePack.getId());
        PendingIntent contentIntent = PendingIntent.getService(context, notificationId, it, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(contentIntent);
        builder.setOngoing(false);
        builder.setSmallIcon(android.R.drawable.stat_sys_download_done);
        builder.setContentTitle(context.getString(R.string.mts_msg_download_completed));
        builder.setContentText(Html.fromHtml(String.format(context.getString(R.string.mts_msg_download_complted_install), servicePack.getTitle())));

        mNotificationManager.notify(getNotificationId(servicePack.getId()), builder.build());
    }

    //For MtsDownloadCallbackManager
    class DownloadCallbacksListener implements MtsDownloadCallbackManager.MtsDownloadCallbacks {

        final DownloadServicebySDK service;
        Notification.Builder builder;
        ServicePackMts servicePackMts;
        Messenger mClientMessenger;
        /**
         * -1 means no content of this pack has failed.
         */
        long mDownloadErrorContentId = -1;

        DownloadCallbacksListener(DownloadServicebySDK service,
                                  ServicePackMts servicePackMts,
                                  Messenger messenger) {
            this.service = service;
            this.servicePackMts = servicePackMts;
            this.mClientMessenger = messenger;
            if (!servicePackMts.isCorePack()) {
                Builder builder = new Builder(service, Util.getNotificationChannel(service));
                service.initNotification(builder, servicePackMts);
                service.initialOngoingNotification(builder, servicePackMts);
                this.builder = builder;
            } else {
                this.builder = null;
            }
        }


        @Override
        public long getContentID() {
            // The listener works at batch level and is not tied to one content item.
            return -1;
        }


        @Override
        public long getBatchID() {
            // Must match the batch id passed to requestDownload, which is the same pack id parsed
            // as a long.
            return Long.valueOf(servicePackMts.getId());
        }

        @Override
        public boolean isCorePack() {
            return servicePackMts.isCorePack();
        }

        @Override
        public boolean isDefaultPack() {
            return servicePackMts.isDefaultPack();
        }

        /**
         * Per-content progress is not used; overall progress arrives through
         * onBatchProgressUpdate.
         */
        @Override
        public void onProgressUpdate(long contentId, int percentage) {

        }

        @Override
        public void onDownloadPaused(long contentId) {
            log.debug("onDownloadPaused() contentId:" + contentId);
        }

        @Override
        public void onDownloadComplete(long contentId, ErrorDetail errDetail) {
            log.debug("onDownloadComplete()");
            if (errDetail != null) {
                log.debug("onDownloadComplete() handle error:" + MtsDataServerManager.getErrorMessage(errDetail.getError())+ " contentId:" + contentId);
                // Every listener hears every content, so only this pack's own failing content is
                // kept, the last one. setInstallReasonCode() reads it when the batch ends with an error.
                for (MtsPackListGson.PackMts.Content c : servicePackMts.getContentList()) {
                    if (Long.parseLong(c.getId()) == contentId) {
                        mDownloadErrorContentId = contentId;
                    }
                }
            }

        }

        /**
         * Writes the percent into the pack before serializing it, so the client reads the current
         * value. Callers pass what=1 for progress and what=2 for completion.
         */
        private void sendProgressMessage(int percentage, int statusMsg) {
            Message msg = Message.obtain();
            Bundle bundle = new Bundle();
            servicePackMts.downloadPercent = percentage;
            bundle.putSerializable("sp", servicePackMts);
            msg.setData(bundle);
            msg.what = statusMsg;
            if (mClientMessenger != null) {
                try {
                    log.dumpBundle("Messenger#send instance[" + mClientMessenger.toString() + "],what=[" + msg.what + "]", msg.getData());
                    mClientMessenger.send(msg);
                } catch (RemoteException e) {
                    log.errorWithThrowable("onBatchComplete error", e);
                }

            }
        }

        /**
         * A pause shows a failed-style notification with the default text and no error code, and
         * sends the client what=-3. The listener stays registered and the service keeps running,
         * so the batch can continue later.
         */
        @Override
        public void onBatchPaused(long batchId) {
            log.debug("onBatchPaused() batchId:" + batchId);
            service.failedNotification(builder, servicePackMts, null, 0);

            Message msg = Message.obtain();
            Bundle bundle = new Bundle();
            bundle.putSerializable("sp", servicePackMts);
            msg.setData(bundle);
            msg.what = -3;
            try {
                if (mClientMessenger != null) {
                    log.dumpBundle("Messenger#send instance[" + mClientMessenger.toString() + "],what=[" + msg.what + "]", msg.getData());
                    mClientMessenger.send(msg);
                }
            } catch (RemoteException e) {

                log.errorWithThrowable("sendErrorToCallback()", e);
            }
        }

        @Override
        /**
         * - will raise notifiction if batch complete successfully
         ***/
        public void onBatchComplete(long batchId, ErrorDetail errorDetail) {
            log.debug("onBatchComplete() at DownloadServiceBySDK batchId:" + batchId);
            if (errorDetail != null) //handle error instead
            {
                log.debug("onBatchComplete() handle error:" + errorDetail.getError().getErrorCode() + " :" + MtsDataServerManager.getErrorMessage(errorDetail.getError()));
                handleError(errorDetail.getError());
            } else {
                sendProgressMessage(100, 2);
                servicePackMts.downloadPercent = 100;
                if (!servicePackMts.isCorePack()) {
                    // Raise notification
                    if (Preferences.wasParamUpdateExecuted()
                            && servicePackMts.isDefaultPack()) {
                        log.debug("Broadcast intent to send defaultPack: "
                                + servicePackMts.getId());
                        Intent i = new Intent(
                                "chameleon.internal.action.NEW_DEFAULT_PACK");
                        i.putExtra("defaultId",
                                servicePackMts.getId());
                        log.dumpIntent("CallSendBroadcast", i);
                        service.sendBroadcast(i);
                    }
                    service.updateCompleteNotification(servicePackMts);
                }
                DownloadCPHelper.updateDownloadStatus(service.context, servicePackMts.getId(), "READY_TO_INSTALL");
                disconnect(servicePackMts, this);
            }
        }

        /**
         * Stamps the code on the first content whose id matches the one recorded in
         * onDownloadComplete. While that field is still -1 and no content id is -1, no content is
         * changed.
         */
        private void setInstallReasonCode(int errorCode) {
            //iterate through the content list and find the corresponding content object
            // then set the InstallReasonCode to that object
            List<MtsPackListGson.PackMts.Content> contentList = servicePackMts.getContentList();

            for (MtsPackListGson.PackMts.Content c : contentList) {
                log.debug("setInstallReasonCode() ID:" + c.getId() + " mDownloadErrorContentId:" + mDownloadErrorContentId);
                if (Long.parseLong(c.getId()) == mDownloadErrorContentId) {
                    c.setInstallReasonCode(errorCode);
                    break;
                }
            }
        }

        /**
         * FAILED_NETWORK is written to the provider and the pack before any branch runs, the
         * cancel branch included. Default packs also get an alarm through
         * MtsDefaultPackActivity.addAlarm.
         */
        private void handleError(HttpError error) {
            int errorCode = 0;

            DownloadCPHelper.updateDownloadStatus(service.context, servicePackMts.getId(), "FAILED_NETWORK");
            servicePackMts.setStatus("FAILED_NETWORK");
            if (servicePackMts.isDefaultPack() && "FAILED_NETWORK".equals(servicePackMts.getStatus())) {
                MtsDefaultPackActivity.addAlarm(Util.getApplication(), servicePackMts);
            }
            Message msg = Message.obtain();
            Bundle bundle = new Bundle();
            bundle.putSerializable("sp", servicePackMts);
            msg.setData(bundle);

            // Reason flags are tested first and then the error message strings; the first match
            // wins. A reached limit sends what=-4, the same code as the space check in connect,
            // and shows no error code.
            if (error.hasReasonFlag(HttpError.REASON_REACH_LIMIT)) {
                service.failedNotification(builder, servicePackMts,
                        service.context.getString(R.string.mts_title_reach_limit),
                        service.context.getString(R.string.mts_msg_reach_limit),
                        service.context.getString(R.string.mts_msg_reach_limit),
                        0, null);
                msg.what = -4;
                service.disconnect(servicePackMts, this);
            } else if (error.hasReasonFlag(HttpError.REASON_CANNOT_CONNECT)) {
                service.failedNotification(builder, servicePackMts,
                        service.context.getString(R.string.mts_title_cannot_connect_server),
                        service.context.getString(R.string.mts_not_able_to_download_msg),
                        service.context.getString(R.string.mts_not_able_to_download_msg),
                        20,
                        MtsDownloadActivity.getCannotConnectToServerErrorExtraCode(-5, servicePackMts, -2));
                msg.what = -5;
                msg.arg1 = -2;
                setInstallReasonCode(20);
                service.disconnect(servicePackMts, this);
            } else if (error.hasReasonFlag(HttpError.REASON_NETWORK_NOT_AVAILABLE)) {
                service.failedNotification(builder, servicePackMts,
                        service.context.getString(R.string.mms_title_cannot_update),
                        service.context.getString(R.string.mms_network_not_available),
                        service.context.getString(R.string.mms_network_not_available),
                        20,
                        MtsDownloadActivity.getCannotConnectToServerErrorExtraCode(-6, servicePackMts, 0));
                msg.what = -6;
                service.disconnect(servicePackMts, this);
                setInstallReasonCode(20);
            } else if (error.hasReasonFlag(HttpError.REASON_CANCELED)) {
                service.disconnect(servicePackMts, this);
                service.cancleNotification(servicePackMts);
                return;
            } else if (REASON_USE_WIFI.equals(MtsDataServerManager.getErrorMessage(error))) {
                String mobileNetworkPackSize = ConfigItems.getValue("maxMobileNetworkPackSize");
                String titleStringUsingArgs = String.format(service.context.getString(R.string.mts_error_more_than_x_use_wifi_title), mobileNetworkPackSize);
                String msgStringUsingArgs = String.format(service.context.getString(R.string.mts_error_more_than_x_use_wifi_msg), mobileNetworkPackSize);
                service.failedNotification(builder, servicePackMts, titleStringUsingArgs, msgStringUsingArgs, msgStringUsingArgs, 0, null);
                msg.what = -12;
                service.disconnect(servicePackMts, this);
            } else if (REASON_CHECKSUM_FAILED.equals(MtsDataServerManager.getErrorMessage(error))) {
                errorCode = 210;
                String errExtraCode = null;
                if (servicePackMts.isDefaultPack()) {
                    errorCode = 20;
                    errExtraCode = MtsDownloadActivity.getCannotConnectToServerErrorExtraCode(-13, servicePackMts, 0);
                }
                service.failedNotification(builder, servicePackMts,
                        service.context.getString(R.string.mts_title_download_fail),
                        service.context.getString(R.string.mts_download_fail_msg),
                        service.context.getString(R.string.mts_download_fail_msg),
                        errorCode, errExtraCode);
                msg.what = -13;
                service.disconnect(servicePackMts, this);
                setInstallReasonCode(errorCode);
            } else if (REASON_ENTERPRISE_CONNECTION.equals(MtsDataServerManager.getErrorMessage(error))) {

                service.failedNotification(builder, servicePackMts,
                        service.context.getString(R.string.mms_title_cannot_update),
                        service.context.getString(R.string.mms_network_not_available),
                        service.context.getString(R.string.mms_network_not_available),
                        20,
                        MtsDownloadActivity.getCannotConnectToServerErrorExtraCode(-6, servicePackMts, 0));
                msg.what = -6;
                service.disconnect(servicePackMts, this);
                setInstallReasonCode(20);

                //set alarm to retry download
                log.debug("Setting alarm for retry");
                int retryMinutes = ConfigItems.getValueAsInt("enterpriseConnectionRetryInterval");
                AlarmManager am = (AlarmManager) service.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
                Intent retryIntent = new Intent(service.getApplicationContext(), MtsResumeDownloadEnterpriseConnectionService.class);
                // Request code 0 with no update flag means every pack shares one retry
                // PendingIntent, and a later set with it replaces the pending alarm.
                PendingIntent pi = PendingIntent.getService(service.getApplicationContext(), 0, retryIntent, PendingIntent.FLAG_IMMUTABLE);
                // With 15 minutes the trigger is now plus 15*60*1000 = 900000 ms of elapsed
                // realtime. The product is computed in int, so it stays exact up to 35791 minutes.
                long timeToTrigger = SystemClock.elapsedRealtime() + retryMinutes * 60 * 1000;
                am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, timeToTrigger, pi);
                // The trigger time is stored as elapsed realtime, not wall-clock time, so it is
                // only meaningful until the device reboots.
                Preferences.setNextRetryConnectVerifyTime(timeToTrigger);
            } else {
                errorCode = 20;
                service.failedNotification(builder, servicePackMts,
                        service.context.getString(R.string.mts_title_download_fail),
                        service.context.getString(R.string.mts_not_able_to_download_msg),
                        service.context.getString(R.string.mts_not_able_to_download_msg),
                        errorCode,
                        MtsDownloadActivity.getCannotConnectToServerErrorExtraCode(-2, servicePackMts, 0));

                msg.what = -2;
                service.disconnect(servicePackMts, this);
                setInstallReasonCode(errorCode);
            }

            // Every branch except cancel reaches this send after it has unregistered; a missing
            // Messenger skips the send and a RemoteException is only logged.
            try {
                if (mClientMessenger != null) {
                    log.dumpBundle("Messenger#send instance[" + mClientMessenger.toString() + "],what=[" + msg.what + "]", msg.getData());
                    mClientMessenger.send(msg);
                }
            } catch (RemoteException re) {

                log.errorWithThrowable("sendErrorToCallback()", re);
            }
        }

        /**
         * Each batch progress callback updates the pack percent, sends the client what=1,
         * refreshes the ongoing notification and stores the progress with the temp folder path in
         * the provider.
         */
        @Override
        public void onBatchProgressUpdate(long batchId, int progress) {

            servicePackMts.downloadPercent = progress;
            sendProgressMessage(progress, 1);
            service.updateOngoingNotification(builder, servicePackMts);
            File file = new File(InstallerUtil.getPackTmpFolderPath(service, servicePackMts.getId()));
            DownloadCPHelper.updateDownloadsProgress(servicePackMts.getId(), progress, file.getAbsolutePath(), service.context);
        }

    }
}
