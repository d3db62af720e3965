/*
 * Turns a pack id delivered in a start intent into the matching pack screen. onStartCommand checks
 * the "UpdatePackId" string extra and shows a preparing dialog. fetchPackById then starts
 * MtsPackContentService with the pack id and mClientMessenger. The content service's reply comes
 * back to IncomingHandler: message 7 carries the pack and -9 reports a query error. Each handled
 * reply first broadcasts ACTION_FINISH_PREPARING to close the preparing dialog, then opens an
 * error dialog, a limited-access dialog or MtsPackDetails, and stops the service.
 */
package jp.norvemex.mobileid.installer.mts;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import jp.norvemex.mobileid.installer.pack.model.ServicePackMts;
import jp.norvemex.mobileid.installer.util.DownloadCPHelper;
import jp.norvemex.mobileid.installer.util.Preferences;
import jp.norvemex.mobileid.logging.Logger;

public class MtsSchemeGetPackDetailsService extends Service {
  static Logger log = Logger.forClass(MtsSchemeGetPackDetailsService.class);

  /**
   * PackID provided by the scheme.
   */
  private String packID;
  /**
   * Flag to check whether the process is for update
   */
  private Boolean isUpdateProcess;

  /**
   * Passed to MtsPackContentService as "extra.client.messenger" so its replies reach
   * IncomingHandler; the handler is created with the service on the main thread, so replies are
   * handled there.
   */
  final Messenger mClientMessenger = new Messenger(new IncomingHandler(this));

  /**
   * Function that sends the request to the server.
   *
   * @param packID The Pack Id.
   */
  private void fetchPackById(String packID) {
    Intent intent = new Intent();
    intent.setClass(MtsSchemeGetPackDetailsService.this, MtsPackContentService.class);
    intent.putExtra("extra.client.messenger", mClientMessenger);
    // The pack id travels as a long, so the scheme value must be a decimal number that fits a
    // long; otherwise the preparing dialog is closed and no request is sent.
    try {
      intent.putExtra("extra.pack.id", Long.valueOf(packID));
    } catch (NumberFormatException e) {
      log.warn("fetchPackById(): PackID is not a valid number");
      sendBroadcast(new Intent("jp.norvemex.mobileid.installer.ACTION_FINISH_PREPARING"));
      // Nothing was sent, so no reply will ever come to stop the service later.
      stopSelf();
      return;
    }
    log.dumpIntent("CallStartService", intent);
    // The reply arrives later through mClientMessenger, and the service keeps running until the
    // handler stops it.
    startService(intent);
  }

  /**
   * Function for starting the PackDetails ACTIVITY. >> This function passes the ServicePackMts
   * object with pack information. >> The function sets the time when the request has been asked.
   *
   * @param servicePackMts ServicePackMts object
   * @param action         Action for the started activity; ignored when empty.
   */
  final void startProcess(ServicePackMts servicePackMts, String action) {
    if (servicePackMts != null) {
      final Intent intent = new Intent(MtsSchemeGetPackDetailsService.this, MtsPackDetails.class);
      intent.putExtra("sp", servicePackMts);
      // Stamps the request time in epoch milliseconds for the details screen.
      intent.putExtra("time_update_requested", System.currentTimeMillis());
      if (!action.equals("")) {
        intent.setAction(action);
      }
      // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a Service context, which has no
      // task of its own; CLEAR_TOP closes the activities above an existing MtsPackDetails so it is
      // reused.
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

      log.dumpIntent("CallStartActivity", intent);
      startActivity(intent);
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Binding is not supported; callers reach this service only through startService with the pack
    // id extra.
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      if (intent.hasExtra("UpdatePackId")) {
        packID = intent.getStringExtra("UpdatePackId");
        // A present but null or empty extra is treated like a missing one: the service just stops.
        if (packID != null && packID.length() > 0) {
          log.info("onStartCommand(): PackID = " + packID);
          Intent startDialogActivity = new Intent();
          startDialogActivity.setClass(getApplicationContext(), MtsDialogActivity.class);
          startDialogActivity.setAction(MtsDialogActivity.ACTION_SHOW_DIALOG_PREPARING_PACK_DETAILS);
          startDialogActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          log.dumpIntent("CallStartActivity", startDialogActivity);
          // The dialog opens before the request so the user sees progress; each handled reply, and
          // a non-numeric id in fetchPackById, closes it with the finish-preparing broadcast.
          startActivity(startDialogActivity);
          isUpdateProcess = intent.getBooleanExtra("jp.norvemex.mobileid.installer.IS_UPDATE_PROCESS", false);
          log.debug("onResume() packID:" + packID);
          fetchPackById(packID);
        } else {
          log.warn("onStartCommand(): PackID extra is zero length!");
          stopSelf();
        }
      } else {
        log.warn("onStartCommand(): PackID extra is missing!");
        stopSelf();
      }
    } else {
      log.warn("onStartCommand(): started with null intent; skipping");
      stopSelf();
    }

    return super.onStartCommand(intent, flags, startId);

  }

  /**
   * Static, so it keeps only the service reference passed in; the no-argument Handler uses the
   * looper of the thread that builds it.
   */
  static class IncomingHandler extends Handler {
    final MtsSchemeGetPackDetailsService service;

    IncomingHandler(MtsSchemeGetPackDetailsService service) {
      super();
      this.service = service;
    }

    @Override
    public void handleMessage(Message msg) {

      MtsSchemeGetPackDetailsService.log.debug("IncomingHandler() what:" + msg.what);
      // Only -9 and 7 are acted on; any other value is only logged and leaves the service running.
      switch (msg.what) {
        // Query error
        case -9:
          final Intent intentSchemeFinishPreparing = new Intent("jp.norvemex.mobileid.installer.ACTION_FINISH_PREPARING");
          MtsSchemeGetPackDetailsService.log.dumpIntent("CallSendBroadcast", intentSchemeFinishPreparing);
          service.sendBroadcast(intentSchemeFinishPreparing);

          Intent startSchemeDialogActivity = new Intent();
          startSchemeDialogActivity.setAction(MtsDialogActivity.ACTION_SHOW_DIALOG_SCHEME);
          startSchemeDialogActivity.setClass(this.service, MtsDialogActivity.class);
          // A new task is needed because the service has no activity task; the scheme dialog gets
          // error code 510.
          startSchemeDialogActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          startSchemeDialogActivity.putExtra(MtsDialogActivity.EXTRA_DIALOG_ERROR_CODE, 510);

          MtsSchemeGetPackDetailsService.log.dumpIntent("CallStartActivity", startSchemeDialogActivity);
          service.startActivity(startSchemeDialogActivity);
          service.stopSelf();

          break;

        // Pack details received
        case 7:
          Bundle data = msg.getData();
          ServicePackMts servicePackMts = (ServicePackMts) data.getSerializable("sp");
          final Intent intentSchemeFinishPreparing2 = new Intent("jp.norvemex.mobileid.installer.ACTION_FINISH_PREPARING");
          MtsSchemeGetPackDetailsService.log.dumpIntent("CallSendBroadcast", intentSchemeFinishPreparing2);
          service.sendBroadcast(intentSchemeFinishPreparing2);
          // A locked UI only allows packs whose lockAppUi is set; any other pack gets the
          // limited-access dialog with code 511 instead of its details, and CLEAR_TASK empties the
          // task first.
          if (Preferences.isUILocked() && !servicePackMts.getLockAppUi()) {
            MtsSchemeGetPackDetailsService.log.debug("Preferences.isUILocked(): True && servicePackMts is not enterprise pack");

            Intent limitedAccessDialogDetail = new Intent();
            limitedAccessDialogDetail.setAction(MtsDialogActivity.ACTION_SHOW_DIALOG_LIMITED_ACCESS);
            limitedAccessDialogDetail.setClass(service, MtsDialogActivity.class);
            limitedAccessDialogDetail.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            limitedAccessDialogDetail.putExtra(MtsDialogActivity.EXTRA_DIALOG_ERROR_CODE, 511);

            MtsSchemeGetPackDetailsService.log.dumpIntent("CallStartActivity", limitedAccessDialogDetail);
            service.startActivity(limitedAccessDialogDetail);

          } else {
            // With a locally known version, an equal server version goes to install from the
            // scheme and any other version becomes an update; no local version means install.
            // Example: local "1.0" and server "1.1" gives action.update.pack.
            if (DownloadCPHelper.getPackVersion(servicePackMts.getPackId()) != null) {
              if (servicePackMts.getVersion()
                      .equals(DownloadCPHelper.getPackVersion(servicePackMts.getPackId()))) {
                service.startProcess(servicePackMts, "action.install_from_scheme");
              } else {
                service.startProcess(servicePackMts, "action.update.pack");
              }
            } else {
              service.startProcess(servicePackMts, "action.install_from_scheme");
            }
          }
          // Runs after whichever screen was started, so one start with a pack id serves one reply.
          service.stopSelf();
      }
    }

  }
}
