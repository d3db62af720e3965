/*
 * Shows the welcome screen and reads the routing extras that ContinueClickListener later uses. A
 * ServicePack passed under EXTRA_HAS_DEFAULT hides the checkbox, and headless clients get their
 * own instructions text with both Wi-Fi notes hidden. The scheme and pack id extras are stored in
 * fields so the continue listener can forward them.
 */
package jp.norvemex.mobileid.installer;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import jp.norvemex.mobileid.installer.pack.model.ServicePack;
import jp.norvemex.mobileid.installer.util.Util;
import jp.norvemex.mobileid.logging.Logger;

public class WelcomeActivity extends ChameleonActivity {

    final Logger log = Logger.forClass(WelcomeActivity.class);

    Button mBtnCountiue;

    CheckBox mCb;

    static public final String EXTRA_HAS_DEFAULT = "EXTRA_HAS_DEFAULT";

    /**
     * Only its presence is checked here, to decide whether the checkbox is hidden.
     */
    ServicePack mPack;

    /**
     * Read by ContinueClickListener, where a non-null scheme routes to the pack details service.
     */
    String packid, scheme;

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log.debug("onCreate()");

        setResult(RESULT_CANCELED);

        setContentView(R.layout.welcome);

        getActionBar().setTitle(R.string.app_name_full);

        mBtnCountiue = (Button) findViewById(R.id.btnContinue);
        mCb = (CheckBox) findViewById(R.id.cb1);

        mBtnCountiue.setOnClickListener(mOnClickUpdatePrefs);

        mPack = (ServicePack) getIntent().getSerializableExtra(
                EXTRA_HAS_DEFAULT);

        scheme = getIntent().getStringExtra("scheme");

        packid = getIntent().getStringExtra("UpdatePackId");

        if (mPack != null) {
            log.debug("onCreate(): Found ServicePack serializable in intent extra under key = " + EXTRA_HAS_DEFAULT);

            mCb.setVisibility(View.GONE);
        } else {
            log.debug("onCreate(): Did NOT find ServicePack serializable in intent extra under key = " + EXTRA_HAS_DEFAULT);
        }

        // Overrides the canceled result set above before the user acts, so backing out also
        // reports OK.
        setResult(RESULT_OK);

        // Headless clients get different instruction text, and both Wi-Fi notes are hidden.
        if (Util.isHeadlessClient()) {
            final TextView welcome = (TextView) findViewById(R.id.tvInstructions);
            welcome.setText(R.string.str_headless_device_welcome_text);
            findViewById(R.id.tvWifiOnlyNote).setVisibility(View.GONE);
            findViewById(R.id.tvWifiOnlyNoteBackup).setVisibility(View.GONE);
        }

        // Regular weight for the heading, buttons and checkbox; light weight for the explanatory
        // text.
        Util.setTypeface((TextView) findViewById(R.id.tvWelcome), "fonts/Roboto-Regular.ttf");
        Util.setTypeface((TextView) findViewById(R.id.btnContinue), "fonts/Roboto-Regular.ttf");
        Util.setTypeface((TextView) findViewById(R.id.btnBack), "fonts/Roboto-Regular.ttf");
        Util.setTypeface((TextView) findViewById(R.id.tvInstructions), "fonts/Roboto-Light.ttf");
        Util.setTypeface((TextView) findViewById(R.id.tvWifiOnlyNote), "fonts/Roboto-Light.ttf");
        Util.setTypeface((TextView) findViewById(R.id.tvWifiOnlyNoteBackup), "fonts/Roboto-Light.ttf");
        Util.setTypeface(mCb, "fonts/Roboto-Regular.ttf");

        Util.setActionBarTitleToDefaultTypeface(this);
    }

    /**
     * Created at construction, before onCreate attaches it to the continue button.
     */
    View.OnClickListener mOnClickUpdatePrefs = new ContinueClickListener(this);

}
