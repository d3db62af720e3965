/*
 * MTS implementation of DataServerInterface. It turns pack lifecycle events (boot, connectivity
 * change, the app updating itself) into Intents that start carrier-specific services, and it
 * starts detail activities, loaders and helper classes. It also decides whether the device counts
 * as provisioned, and it links download progress callbacks to the home fragment's views. State
 * lives outside the instance, in Preferences flags, the singleton MtsDownloadCallbackManager and
 * the static terms-and-conditions helper. onConnectivityChange feeds each downloading pack back
 * through the factory's bootCompleteHandle, so losing and regaining the network resumes work the
 * same way a reboot does.
 */
package jp.norvemex.mobileid.installer.mts;

import android.app.ActionBar;
import android.app.Activity;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

import jp.norvemex.mobileid.http.support.ErrorDetail;
import jp.norvemex.mobileid.http.support.HttpError;
import jp.norvemex.mobileid.http.tasks.util.HttpUtils;
import jp.norvemex.mobileid.http.tasks.mts.MTSClient;
import jp.norvemex.mobileid.installer.ContentProvider;
import jp.norvemex.mobileid.installer.MobileIdHomeFragment;
import jp.norvemex.mobileid.installer.R;
import jp.norvemex.mobileid.installer.interfaces.DataServerFactory;
import jp.norvemex.mobileid.installer.interfaces.DataServerInterface;
import jp.norvemex.mobileid.installer.interfaces.ILoadPacks;
import jp.norvemex.mobileid.installer.mts.install.CorePackInstallerService;
import jp.norvemex.mobileid.installer.pack.model.PackInfo;
import jp.norvemex.mobileid.installer.pack.model.ServicePack;
import jp.norvemex.mobileid.installer.pack.model.ServicePackMts;
import jp.norvemex.mobileid.installer.service.ReportStatusConsumerService;
import jp.norvemex.mobileid.installer.util.ConfigItems;
import jp.norvemex.mobileid.installer.util.DownloadCPHelper;
import jp.norvemex.mobileid.installer.util.InstallerUtil;
import jp.norvemex.mobileid.installer.util.Preferences;
import jp.norvemex.mobileid.installer.util.SerializeUtil;
import jp.norvemex.mobileid.installer.util.Util;
import jp.norvemex.mobileid.jv.hubble.tasks.reportstatus.ReportStatusSerializer;
import jp.norvemex.mobileid.logging.Logger;

public class MtsDataServerManager implements DataServerInterface {
  static Logger log = Logger.forClass(MtsDataServerManager.class);
  /**
   * Set by loadTermsAndConditions and replaced on every call; because it is public and static, the
   * most recently created helper stays reachable after that call returns.
   */
  public static MtsTermAndConditionHelper mtsTermAndConditionHelper;

  @Override
  public void AfterIDUpdateItself(Context context) {
    log.debug("AfterIDUpdateItself(): ");
    if (Preferences.getIDAPKUpdatingInSetupWizard()) {
      DataServerFactory.getInstance(context).installDefaultPack(context, true);
    }

    ServicePackMts servicePackMts = Preferences.getCorePackBeforeUpdateAPK();
    log.debug("AfterIDUpdateItself() servicePackMts:" + servicePackMts);
    for(String corePackId : DownloadCPHelper.getCorePackIDs()) {
      // When nothing was saved, servicePackMts is null and the loop runs without doing anything.
      if (servicePackMts != null && servicePackMts.getId().equals(corePackId)) {
        //register the pack in the database
        CorePackInstallerService.registerInDB(servicePackMts);
        //delete the target folder
        InstallerUtil.deleteTargetFolder(context, servicePackMts);
        // The saved pack is cleared so that a later call does not register and report the same
        // pack again.
        Preferences.setCorePackBeforeUpdateAPK(null);
        //Send Report Status
        ReportStatusSerializer mReportStatusSerializer = new ReportStatusSerializer();
        boolean send = mReportStatusSerializer.processSuccessfulClientUpdate(corePackId, servicePackMts.getVersion(), null);
        // ReportStatusConsumerService is started only when the serializer reports that something
        // should be sent.
        if (send) {
          Intent serviceIntent = new Intent(Util.getApplication(),ReportStatusConsumerService.class);
          log.dumpIntent("CallStartService", serviceIntent);
          Util.getApplication().startService(serviceIntent);
        }
        break;
      }
    }
    // This runs whether or not a core pack matched, so the next call does not trigger a second
    // default pack install.
    Preferences.setIDAPKUpdatingInSetupWizard(false);
  }

  @Override
  public void bootCompleteHandle(ServicePackMts servicePack, Context context) {
    if (servicePack.isDefaultPack()) {
      log.debug("bootCompleteHandle() servicePack.isDefaultPack()");
      if (shouldMakeDefaultPackCheck(context)) {
        boolean wasSetUpWizardExecuted = Preferences.wasSetUpWizardExecuted();
        Intent serviceIntent = new Intent();
        serviceIntent.setClass(context, MtsDefaultService.class);
        // If the setup wizard has already run, the default service is asked only to download;
        // otherwise the extra is false.
        serviceIntent.putExtra("extra.download.only", wasSetUpWizardExecuted);
        log.dumpIntent("CallStartService", serviceIntent);
        context.startService(serviceIntent);
      } else {
        log.debug("bootCompleteHandle() Not necessary to make default pack check.");
      }
    } else {
      if (servicePack.isCorePack()) {
        log.debug("bootCompleteHandle() servicePack.isCorePack()");
        if (Util.shouldMakeDefaultPackCheck()) {
          Intent serviceIntent = new Intent(context, MtsCorePackService.class);
          serviceIntent.setAction("action.install.when.launching");
          log.dumpIntent("CallStartService", serviceIntent);
          context.startService(serviceIntent);
        }
      } else {
        // Resume the download of a regular pack.
        log.debug("bootCompleteHandle() servicePack.regularPack()");
        Intent serviceIntent = new Intent(context, MtsResumeDownloadService.class);
        // The whole pack object travels as the "servicePack" extra, so the resume service gets its
        // state without a lookup.
        serviceIntent.putExtra("servicePack", servicePack);
        log.dumpIntent("CallStartService", serviceIntent);
        context.startService(serviceIntent);
      }
    }

  }

  @Override
  public String getCarrierFolderId() { return "MTSALLFOLDER"; }

  @Override
  public String getCarrierName() {
    return Util.getApplication().getString(R.string.mts_name);
  }

  @Override
  public ComponentName getSearchComponemt() {
    // Package and class names are hard-coded strings, so renaming MtsSearchActivity or its package
    // needs this updated too.
    return new ComponentName(
        "jp.norvemex.mobileid.installer", "jp.norvemex.mobileid.installer.mts.MtsSearchActivity");
  }

  @Override
  public void initTandC(Activity activity) {
    ActionBar bar = activity.getActionBar();
    bar.setDisplayShowCustomEnabled(true);
    bar.setCustomView(R.layout.terms_and_conditions);
    // The lookup finds the title view only because the custom layout was attached to the action
    // bar just before; reversing these steps would find nothing.
    TextView textView = (TextView) activity.findViewById(R.id.titre);
    textView.setText(R.string.terms_and_conditions);
  }

  @Override
  public void installDefaultPack(Context context, boolean downloadOnly) {
    log.debug("installDefaultPack()");
    // A calling IntentService is stopped before the default service is started, while a calling
    // MtsCorePackService is stopped only after the start call has been made.
    if (context instanceof IntentService) {
      ((IntentService)context).stopSelf();
    }
    Intent intent = new Intent();
    intent.setClass(context, MtsDefaultService.class);
    intent.putExtra("extra.download.only", downloadOnly);
    log.dumpIntent("CallStartService", intent);
    context.startService(intent);
    if (context instanceof  MtsCorePackService) {
      ((MtsCorePackService)context).stopSelf();
    }
  }

  @Override
  public int internetConnectionStatus() {
    // A constant 200 is returned without checking the network.
    return 200;
  }

  @Override
  public boolean isCopPack(ServicePack item) {
    // Compares the string values of the pack types; only content-overlay and content-only packs
    // count as COP packs.
    return item.getPackType().get().equals(ServicePack.PackType.CONTENTOVERLAY.get())
        || item.getPackType().get().equals(ServicePack.PackType.CONTENTONLY.get());
  }

  @Override
  public boolean isMTS() {
    return true;
  }

  @Override
  public boolean isProvisioningComplete() {
    // Values from ConfigItems take precedence over device values. The method returns false when
    // the carrier ID is "Chameleon" (case-insensitive), when MEID or MDN is null or starts with
    // "000000", or when there is no SIM. For example, an MEID of "00000012345" yields false.
    try {
      // The carrier id is read through the hidden SystemProperties API
      Class<?>[] paramTypes = new Class[2];
      paramTypes[0] = String.class;
      paramTypes[1] = String.class;

      // This reflective lookup runs before any ConfigItems value is read, so if it throws, the
      // catch blocks fall through to true even when the config supplies every value.
      Method methodGet = Class.forName("android.os.SystemProperties").getMethod("get",paramTypes); // throws NoSuchMethodException
      TelephonyManager tManager = (TelephonyManager) Util.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
      String deviceCarrierId = ConfigItems.getValue("deviceCarrier");
      if (deviceCarrierId == null) {
        // "Chameleon" is the fallback returned when the property has no value, and the carrier
        // check below rejects it.
        deviceCarrierId = (String) methodGet.invoke(null, "ro.home.operator.carrierid", "Chameleon");// throws IllegalAccessException, IllegalArgumentException, InvocationTargetException
      }
      String MEID = ConfigItems.getValue("MEID");
      if (MEID == null) {
        MEID = tManager.getDeviceId();
      }
      String MDN = ConfigItems.getValue("MDN");
      if (MDN == null) {
        MDN = tManager.getLine1Number();
      }
      Integer iSIMState = TelephonyManager.SIM_STATE_ABSENT;
      boolean providedHasSim = ConfigItems.isTrue("deviceHasSimCard");
      boolean hasSimCard = providedHasSim;
      if(!providedHasSim) {
        log.debug("isProvisioningComplete() hasSimCard:" + hasSimCard);
        // Any SIM state other than absent counts as a card being present; a configured
        // "deviceHasSimCard" of true skips the query.
        hasSimCard = tManager.getSimState() != iSIMState;
      }
      if (deviceCarrierId.equalsIgnoreCase("Chameleon"))
        return false;
      if (MEID == null || MEID.startsWith("000000")) {
        log.debug("isProvisioningComplete() MEID:" + MEID);
        return false;
      }
      if (MDN == null || MDN.startsWith("000000")) {
        log.debug("isProvisioningComplete() MDN:" + MDN);
        return false;
      }
      if (!hasSimCard) {
        log.debug("isProvisioningComplete() SIM_STATE_ABSENT");
        return false;
      }
    } catch (NoSuchMethodException ex) {
      // method doesn't exist
      log.errorWithThrowable("isProvisioningComplete()", ex);
    } catch (ClassNotFoundException ex) {
      // class doesn't exist
      log.errorWithThrowable("isProvisioningComplete()", ex);
    } catch (IllegalArgumentException ex) {
      log.errorWithThrowable("isProvisioningComplete()", ex);
    } catch (IllegalAccessException ex) {
      log.errorWithThrowable("isProvisioningComplete()", ex);
    } catch (InvocationTargetException ex) {
      log.errorWithThrowable("isProvisioningComplete()", ex);
    }
    // Reached both when every check passes and after any caught reflection exception.
    return true;
  }

  @Override
  public String loadCopMetaData(ServicePack server) {
    return null;
  }

  @Override
  public void loadImgToView(ImageView screenShot, String imageURL, int size) {
    // A fixed "x-test" header is put into the map returned by HttpUtils.getRequestHeaders before
    // the screenshot request.
    HttpUtils.getRequestHeaders(screenShot.getContext()).put("x-test", "ID-TEST");
    MtsImageHelper mtsImg = new MtsImageHelper();
    mtsImg.loadScreenshot(screenShot, imageURL, size);
  }

  @Override
  public void loadImgToView(ImageView screenShot, String imageURL, TextView para) {
    // Both the image and the optional caption start hidden; para may be null here and is still
    // passed to the helper.
    screenShot.setVisibility(View.GONE);
    if( para != null)
      para.setVisibility(View.GONE);
    MtsImageHelper mtsImg = new MtsImageHelper();
    mtsImg.loadScreenshot(screenShot, imageURL, para);
  }

  @Override
  public void loadPacks(Activity activity, ILoadPacks iloadpack, String searchquery) {
    // Each call builds a fresh discovery helper and connects it; results are delivered through
    // iloadpack.
    MtsDiscoveryHelper mtsdis = new MtsDiscoveryHelper(activity, iloadpack, searchquery);
    mtsdis.connect();
  }

  @Override
  public void loadTermsAndConditions(String cup, String cupID, Messenger mMessenger, Context context) {
    mtsTermAndConditionHelper = new MtsTermAndConditionHelper(context, mMessenger);
    // cup must parse as a long; a null or non-numeric value throws NumberFormatException from
    // Long.valueOf.
    mtsTermAndConditionHelper.connect(cupID, Long.valueOf(cup));
  }

  @Override
  public void onConnectivityChange() {
    MTSClient invoker = new MTSClient(Util.getApplication());
    // A null context ID triggers an internal parameter-updated broadcast before pending downloads
    // are dispatched.
    String legacyRefreshTokenStr = invoker.getContextId();
    if (legacyRefreshTokenStr == null) {
      Intent intentMTS = new Intent("chameleon.intent.action.PARAM_UPDATED_INTERNAL");
      log.dumpIntent("CallSendBroadcast", intentMTS);
      Util.getApplication().sendBroadcast(intentMTS);
    }
    ServicePackMts[] packs = DownloadCPHelper.getMtsDownloadingPacks(Util.getApplication());
    if (packs.length != 0) {
      log.info("onConnectivityChange() packs.length ConnectivityReceiver: " +packs.length);
      for(ServicePackMts servicePack : packs) {
        // Dispatch goes through whichever implementation the factory returns, not through this
        // instance directly.
        DataServerFactory.getInstance(Util.getApplication()).bootCompleteHandle(servicePack, Util.getApplication());
      }
    }
  }

  @Override
  public void onConnectivityChangePackBrowserRefresh() {
    MobileIdHomeFragment fragment = MobileIdHomeFragment.getInstance();
    // The catalog is refreshed only when the fragment exists and is visible.
    if (fragment != null && fragment.isVisible()) {
      fragment.refreshCatalog();
    }
  }

  @Override
  public void packDetail(Context context, ServicePack sp) {
    Intent intent = new Intent(context, MtsPackDetails.class);
    intent.putExtra("sp", sp);
    // The activity is started from the application context, which requires FLAG_ACTIVITY_NEW_TASK;
    // this variant also clears any activities above an existing MtsPackDetails.
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
    log.dumpIntent("CallStartActivity", intent);
    Util.getApplication().startActivity(intent);
  }

  @Override
  public void packDetails(Context context, ServicePack sp)
  {
    Intent intent = new Intent(context, MtsPackDetails.class);
    intent.putExtra("sp", sp);
    // Same as packDetail, except FLAG_ACTIVITY_MULTIPLE_TASK replaces clear-top, so the details
    // screen can open in an additional task.
    intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
    log.dumpIntent("CallStartActivity", intent);
    Util.getApplication().startActivity(intent);
  }

  @Override
  public Object registerStatusListener(Context mContext, final PackInfo info, final MobileIdHomeFragment fragment, final TextView view, ArrayList<PackInfo> infoArrayList) {
    final ArrayList<PackInfo> list = infoArrayList;
    MtsDownloadCallbackManager.MtsDownloadCallbacks listener = new MtsDownloadCallbackManager.MtsDownloadCallbacks() {
      @Override
      public long getBatchID() {
        // info.id must be a numeric string; otherwise Long.valueOf throws whenever the manager
        // asks for the batch ID.
        return Long.valueOf(info.id);
      }

      @Override
      public long getContentID() {
        return 0;
      }

      @Override
      public boolean isCorePack() {
        return info.packType == ServicePack.PackType.CORE;
      }

      @Override
      public boolean isDefaultPack() {
        return info.isDefaultPack();
      }

      @Override
      public void onBatchComplete(long batchId, ErrorDetail errorDetail) {
        log.debug("onBatchComplete() batchId:" + batchId);
        if (errorDetail != null) {
          log.debug("onBatchComplete() handle error:" + errorDetail.getError().getErrorCode());
          // list is the caller's infoArrayList itself, so a failed batch is removed from the
          // caller's data.
          list.remove(info);
        }
        // The refresh is scheduled only while the fragment is attached to an activity.
        if (fragment.getActivity() != null) {
          new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
              // The refresh runs 500 ms later on the main thread.
              fragment.refreshSwitchablePacks();
            }
          }, 500);
        }
        // The listener unregisters itself, so one registration covers a single batch completion.
        MtsDownloadCallbackManager.getInstance().removeListerner(this);
      }

      @Override
      public void onBatchPaused(long batchId) {
      }

      @Override
      public void onBatchProgressUpdate(long batchId, final int downloadPercent) {
        // The percentage is stored on info even when the fragment is detached, so a later redraw
        // can show it.
        info.downloadPercent = downloadPercent;
        if (fragment.getActivity() != null) {
          fragment.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
              // The resource string is formatted with the percentage and then parsed as HTML.
              view.setText(Html.fromHtml(String.format(fragment.getString(R.string.percent_download),
                  downloadPercent)));
            }
          });
        }
      }

      @Override
      public void onDownloadComplete(long batchId, ErrorDetail errorDetail) {
      }

      @Override
      public void onDownloadPaused(long batchId) {
      }

      @Override
      public void onProgressUpdate(long batchId, int percent) {
      }
    };

    MtsDownloadCallbackManager.getInstance().registerListener(listener);
    return listener;
  }

  @Override
  public Object removeStatusListener(PackInfo info, Object listener) {
    // Objects of any other type are ignored; the return value is null in every case.
    if (listener instanceof MtsDownloadCallbackManager.MtsDownloadCallbacks) {
      MtsDownloadCallbackManager.getInstance()
        .removeListerner((MtsDownloadCallbackManager.MtsDownloadCallbacks) listener);
    }
    return null;
  }

  @Override
  public void retryDownloadDefaultPack(Context context, ServicePack servicePack) {
    // The servicePack argument is not used; the default pack is retried as a full install rather
    // than download-only.
    installDefaultPack(context, false);
  }

  @Override
  public ArrayList<ServicePack> searchPacks(String searchQuery, int searchType) {
    return null;
  }

  @Override
  public void startDetailFromDB(Context context, PackInfo info) throws IOException, ClassNotFoundException {
    // installIntent holds a serialized ServicePackMts; deserialization errors propagate to the
    // caller, and a different stored type causes a ClassCastException.
    ServicePackMts servicePackMts = (ServicePackMts) SerializeUtil.StringTOObject(info.installIntent);
    Intent intent = new Intent(context, MtsPackDetails.class);
    intent.putExtra("sp", servicePackMts);
    log.dumpIntent("CallStartActivity", intent);
    context.startActivity(intent);
  }

  @Override
  public void startInstallerFromDB(Context context, String installIntent, String packId) {
    if(log.isDebugEnabled()) {
      log.debug("startInstallerFromDB()");
    }

    // If anything in this block throws, the pack's row is deleted from the downloads table, so an
    // unreadable stored install request is dropped rather than retried.
    try {
      ServicePackMts servicePackMts = (ServicePackMts) SerializeUtil.StringTOObject(installIntent);
      Intent serviceIntent = new Intent();
      serviceIntent.putExtra("MtsPackInstallerService.Extra.service.pack", servicePackMts);
      serviceIntent.putExtra("jp.norvemex.mobileid.installer.SETUP_WIZARD_FLOW", Preferences.wasSetUpWizardExecuted());
      serviceIntent.setClass(context, MtsPackInstallerService.class);
      serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      log.dumpIntent("CallStartService", serviceIntent);
      context.startService(serviceIntent);
    } catch (Exception e ) {
      int rowsdeleted= context.getContentResolver().delete(ContentProvider.URI_DOWNLOADS, "packId=?",
          new String[] { packId});
      log.debug("startInstallerFromDB(): removing pack = " + packId + " removed = " + rowsdeleted);

    }
  }

  /**
   * Flags are tested in a fixed order, and only the first match is returned, with a leading space;
   * if none match, the result is empty. For example, an error flagged both NO_SPACE and TIMEOUT
   * gives " REASON_NO_SPACE". Only the unhandled-HTTP-code case appends the response code.
   */
  public static String getErrorMessage(HttpError error) {
    String errorStatus = "";
    if (error.hasReasonFlag(HttpError.REASON_NO_CONNECTION)) {
      errorStatus = " REASON_NO_CONNECTION";
    } else if (error.hasReasonFlag(HttpError.REASON_NO_SPACE)) {
      errorStatus = " REASON_NO_SPACE";
    } else if (error.hasReasonFlag(HttpError.REASON_TIMEOUT)) {
      errorStatus = " REASON_TIMEOUT";
    } else if (error.hasReasonFlag(HttpError.REASON_UNHANDLED_HTTP_CODE)) {
      errorStatus = " REASON_UNHANDLED_HTTP_CODE http_status:" + error.getHttpResponseCode();
    } else if (error.hasReasonFlag(HttpError.REASON_CANCELED)) {
      errorStatus = " REASON_CANCELED";
    } else if (error.hasReasonFlag(HttpError.REASON_UNKNOWN)) {
      errorStatus = " REASON_UNKNOWN";
    } else if (error.hasReasonFlag(HttpError.ERROR_REQUEST)) {
      errorStatus = " ERROR_REQUEST";
    } else if (error.hasReasonFlag(HttpError.ERROR_DOWNLOAD)) {
      errorStatus = " ERROR_DOWNLOAD";
    } else if (error.hasReasonFlag(HttpError.REASON_REJECT_REGISTRATION)) {
      errorStatus = " REASON_REJECT_REGISTRATION";
    } else if (error.hasReasonFlag(HttpError.REASON_USE_WIFI)) {
      errorStatus = " REASON_USE_WIFI";
    } else if (error.hasReasonFlag(HttpError.REASON_ENTERPRISE_CONNECTION)) {
      errorStatus = " REASON_ENTERPRISE_CONNECTION";
    } else if (error.hasReasonFlag(HttpError.REASON_CHECKSUM_FAILED)) {
      errorStatus = " REASON_CHECKSUM_FAILED";
    }
    return errorStatus;
  }

  /**
   * Whether the downloading default pack still has to be checked.
   * @param context the context used to look up the downloading default pack
   * @return true if the default pack was not installed and is missing, failed, initializing or downloading
   */
  private static boolean shouldMakeDefaultPackCheck(Context context) {
    ServicePack defaultPack = DownloadCPHelper.getDownloadingDefaultPack(context);
    if(!Preferences.wasDefaultPackInstalled()){
      // The status tests are prefix matches except for DOWNLOADING. For example, "FAILED" matches,
      // while a pack that exists but has a null status does not, so the method returns false for
      // it.
      if (defaultPack == null
          || (defaultPack.getStatus() != null
          && (defaultPack.getStatus().startsWith("FAIL")
          || (defaultPack.getStatus().startsWith("INITI"))
          || defaultPack.getStatus().equals("DOWNLOADING")))){
        return true;
      }
    }
    return false;
  }
}
