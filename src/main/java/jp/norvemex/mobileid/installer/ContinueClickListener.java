/*
 * Handles the welcome screen's continue tap. It records that the first launch is over, then routes
 * to the pack details service, the enterprise screen or the home screen, and closes the welcome
 * screen.
 */
package jp.norvemex.mobileid.installer;

import android.content.Intent;
import android.view.View;

import jp.norvemex.mobileid.installer.mts.MtsSchemeGetPackDetailsService;
import jp.norvemex.mobileid.installer.util.Preferences;

class ContinueClickListener implements View.OnClickListener {

    final WelcomeActivity activity;

    ContinueClickListener(WelcomeActivity activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
        activity.setResult(WelcomeActivity.RESULT_OK);

        Preferences.setFirstLaunch(false);

        Intent intent = new Intent();
        // A scheme from the launching intent takes priority over the UI lock, and the scheme and
        // pack id are forwarded as extras to the service.
        if (activity.scheme != null) {
            intent.setClass(activity.getApplicationContext(), MtsSchemeGetPackDetailsService.class);
            intent.putExtra("UpdatePackId", activity.packid);
            intent.putExtra("scheme", activity.scheme);
            activity.log.dumpIntent("CallStartService", intent);
            activity.startService(intent);
        } else if (Preferences.isUILocked()) {
            EnterpriseActivity.startEnterpriseActivity(activity);
        } else {
            intent.setClass(activity, MobileIdHomeActivity.class);
            activity.log.dumpIntent("CallStartActivity", intent);
            activity.startActivity(intent);
        }
        // Finish runs on every branch, so the welcome screen does not stay on the back stack after
        // continue.
        activity.finish();
    }

}
