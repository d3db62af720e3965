package jp.norvemex.mobileid.installer.mts;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import jp.norvemex.mobileid.installer.pack.model.ServicePackMts;

/**
 * Handles replies from the payload service. Every message hides the progress indicator, but only
 * what=6 triggers further work.
 */
class MtsUpdatePackDetailActivity$IncomingHandler extends Handler
{

    final MtsUpdatePackDetailActivity activity;

    MtsUpdatePackDetailActivity$IncomingHandler(MtsUpdatePackDetailActivity activity)
    {
        super();
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message message)
    {
        MtsUpdatePackDetailActivity.log.debug((new StringBuilder("IncomingHandler() what:")).append(message.what).toString());
        activity.setProgressBarIndeterminateVisibility(false);
        switch (message.what)
        {
        case 6:
            ServicePackMts servicePackMts = (ServicePackMts) message.getData().getSerializable("sp");
            // With no pack, finish() is requested, yet startProcess still runs; it returns without
            // action for null.
            if (servicePackMts == null)
            {
                // Duration 1 is Toast.LENGTH_LONG.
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
