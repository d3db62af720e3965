/*
 * Handles a tap on the terms-of-service accept button. It clears the stored terms-update flag,
 * then lets the activity route to the next screen.
 */
package jp.norvemex.mobileid.installer;

import android.view.View;

import jp.norvemex.mobileid.installer.util.Preferences;

class AcceptClickListener implements View.OnClickListener {

    final TermsOfServices activity;

    AcceptClickListener(TermsOfServices activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
        Preferences.setTosUpdateFlag(false);

        activity.showNextScreen();

    }

}
