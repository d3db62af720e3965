/*
 * Screen started with a pack id that asks MtsPayloadService for that pack's details, then forwards
 * to MtsPackDetails. startMyActivity launches it with the id and an update flag. onResume reads
 * both and calls fetchPayload, which reads isDefault and packType from the content provider to
 * choose the service action. It passes this activity's Messenger so the service can reply.
 * IncomingHandler takes the reply: what=6 carries a serialized ServicePackMts under "sp", and
 * startProcess opens MtsPackDetails for a non-core pack and finishes. Because fetchPayload runs
 * from onResume, every resume starts the service again.
 */
package jp.norvemex.mobileid.installer.mts;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Messenger;
import android.view.View;
import android.view.Window;

import jp.norvemex.mobileid.logging.Logger;
import jp.norvemex.mobileid.installer.ContentProvider;
import jp.norvemex.mobileid.installer.pack.model.ServicePack;
import jp.norvemex.mobileid.installer.pack.model.ServicePackMts;
import jp.norvemex.mobileid.installer.util.Util;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

public class MtsUpdatePackDetailActivity extends Activity {

    public static final String EXTRA_UPDATE_PACK_ID = "UpdatePackId";
    static Logger log = Logger.forClass(MtsUpdatePackDetailActivity.class);

    private String packID;

    private Boolean isUpdateProcess;

    /**
     * The handler is built with the no-argument constructor, so replies run on the looper of the
     * thread that constructs the activity.
     */
    final Messenger mClientMessenger = new Messenger(new MtsUpdatePackDetailActivity.IncomingHandler(this));

    private final View.OnClickListener agreeClickListener = new MtsUpdatePackDetailActivity.AgreeClickListener(this);

    /**
     * A null packId launches nothing. NEW_TASK is needed because the start comes from the
     * application context rather than an activity; NO_HISTORY keeps this screen off the back
     * stack.
     */
    public static void startMyActivity(String packId, boolean isUpdateProcess) {
        if (log.isDebugEnabled()) {
            log.debug("startMyActivity(): packId = " + packId + ", updateProcess = " + isUpdateProcess);
        }
        if (packId != null) {
            final Intent intent = new Intent(Util.getApplication(), MtsUpdatePackDetailActivity.class);
            intent.putExtra(EXTRA_UPDATE_PACK_ID, packId);
            intent.putExtra("jp.norvemex.mobileid.installer.IS_UPDATE_PROCESS", isUpdateProcess);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
            log.dumpIntent("CallStartActivity", intent);
            Util.getApplication().startActivity(intent);
        }
    }

    /**
     * With no matching row the defaults stand: not default and SWITCHABLE, giving
     * "eaction.nondefault.pack". isDefault=1 wins over packType, so a default core pack gets
     * "eaction.default.pack". The id must parse as a long, or Long.valueOf throws before the
     * service starts.
     */
    private void fetchPayload(String packId) {
        boolean isDefaultPack = false;
        ServicePack.PackType packType = ServicePack.PackType.SWITCHABLE;

        ContentResolver contentResolver = getContentResolver();
        Cursor cursor = contentResolver.query(
                ContentProvider.URI_PACKS,
                new String[] {
                        "isDefault", "packType",
                },
                "id=?", new String[] {
                    packId
                }, "");

        if (cursor.moveToFirst()) {
            isDefaultPack = (cursor.getInt(cursor.getColumnIndex("isDefault")) == 1);
            packType = ServicePack.PackType.parse(cursor.getString(cursor.getColumnIndex("packType")));
        }
        cursor.close();
        String action;
        if (isDefaultPack) {
            action = "eaction.default.pack";
        } else if (ServicePack.PackType.CORE.get().equals(packType.get())) {
            action = "eaction.core.pack";
        } else {
            action = "eaction.nondefault.pack";
        }

        Intent intent = new Intent();
        intent.setClass(this, MtsPayloadService.class);
        intent.setAction(action);
        intent.putExtra("extra.client.messenger",mClientMessenger);
        intent.putExtra("extra.pack.id", Long.valueOf(packId));
        log.dumpIntent("CallStartService", intent);
        startService(intent);
    }

    /**
     * Does nothing for a null or core pack, and the activity stays open. isUpdateProcess is
     * unboxed here; it is non-null because onResume sets it before fetchPayload can trigger a
     * reply.
     */
    final void startProcess (final ServicePackMts servicePackMts) {
        if (servicePackMts != null && !ServicePack.PackType.CORE.get().equals(servicePackMts.getPackType().get())) {
            Intent i = new Intent(this, MtsPackDetails.class);
            i.putExtra("sp", servicePackMts);
            if (isUpdateProcess) {
                i.setAction("action.update.pack");
            }
            // Stamps the request time so the details screen knows when the update was asked for.
            i.putExtra("time_update_requested", System.currentTimeMillis());
            log.dumpIntent("CallStartActivity", i);
            startActivity(i);
            finish();
        }
    }

    private void initView() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.addToStack(this);
        // Must run before any content view is set; it enables the title-bar spinner that the
        // handler later hides.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        Util.setActionBarTitleToDefaultTypeface(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        log.debug("onResume()");
        super.onResume();
        // The id was put as a String extra, so reading it back as a Serializable and casting it to
        // String holds. A launch without extras throws here.
        packID = (String) getIntent().getExtras().getSerializable(EXTRA_UPDATE_PACK_ID);
        isUpdateProcess = getIntent().getBooleanExtra("jp.norvemex.mobileid.installer.IS_UPDATE_PROCESS", false);
        initView();
        log.debug("onResume() packID:" + packID);
        fetchPayload(packID);
    }

    static class AgreeClickListener implements View.OnClickListener
    {

        final MtsUpdatePackDetailActivity activity;

        AgreeClickListener(MtsUpdatePackDetailActivity activity)
        {
            this.activity = activity;
        }

        @Override
        public void onClick(View view)
        {

        }
    }

    static class IncomingHandler extends Handler
    {

        final MtsUpdatePackDetailActivity activity;

        IncomingHandler(MtsUpdatePackDetailActivity activity)
        {
            super();
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message message)
        {
            MtsUpdatePackDetailActivity.log.debug((new StringBuilder("IncomingHandler() what:")).append(message.what).toString());
            // Hides the spinner for every message, including codes the switch ignores.
            activity.setProgressBarIndeterminateVisibility(false);
            switch (message.what)
            {
            case 6:
                ServicePackMts servicePackMts = (ServicePackMts) message.getData().getSerializable("sp");
                // On a null pack the user is told and the activity finishes. The startProcess call
                // below then returns at its null check. A duration of 1 is Toast.LENGTH_LONG.
                if (servicePackMts == null)
                {
                    Toast.makeText(activity, "No pack found with this packid.", 1).show();
                    activity.finish();
                }
                activity.startProcess(servicePackMts);
                break;
            default:
                break;
            }
        }
    }
}
