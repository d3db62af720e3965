/*
 * Shows the terms of service in a web view and, on acceptance, hands control to the next step of
 * the startup flow. Intent extras steer it: the pack id and scheme are carried forward, a splash
 * flag sends the user to the splash screen, and a view-only extra hides the accept button. When no
 * terms text is available for the device locale, the screen skips itself by calling showNextScreen
 * at once. showNextScreen picks welcome, the pack details service, the enterprise screen or home,
 * then finishes this activity.
 */
package jp.norvemex.mobileid.installer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import jp.norvemex.mobileid.installer.mts.MtsSchemeGetPackDetailsService;
import jp.norvemex.mobileid.installer.util.Preferences;
import jp.norvemex.mobileid.installer.util.Util;

public class TermsOfServices extends ChameleonActivity {
	
    private Button mBtnAccept;

    private WebView mToSWebView;
    
	private boolean showSplashScreen;
	
	String packid, scheme;
	
	public static final String TOS_UPDATE_AVAILABLE = "tos update available";
	
	public void onBackPressed() {
        finish();
        super.onBackPressed();
    }
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);   
		// Reports canceled to a caller waiting on a result; nothing in this class sets a different
		// result.
		setResult(RESULT_CANCELED);
        setContentView(R.layout.tos);
    	
		showSplashScreen = getIntent().getBooleanExtra("showSplash", false);
		
		packid = getIntent().getStringExtra("UpdatePackId");
		
		scheme = getIntent().getStringExtra("scheme");
		
        mBtnAccept = (Button) findViewById(R.id.btnAccept);
        mBtnAccept.setText(R.string.str_tos_btn_accept);
        mBtnAccept.setOnClickListener(mOnClickUpdatePrefs);

        mToSWebView = (WebView) findViewById(R.id.wvTermsOfService);
        
        getActionBar().setTitle(R.string.app_name_full);
        
        // Both branches load the same terms text, and the update extra only adds the subtitle.
        if(getIntent().hasExtra(TermsOfServices.TOS_UPDATE_AVAILABLE))
        {
        	getActionBar().setSubtitle(R.string.str_tos_update_available);
        	
        	String html = Util.getTerms(getApplication().getResources().getConfiguration().locale);
        	
        	if(html != null)
        	{
        		mToSWebView.loadDataWithBaseURL(
    					"http://www.carrier.example",
    					html, 
    					"text/html", 
    					"utf-8", 
    					"");
        	}
        	
        	else
        	{
        		// showNextScreen finishes this activity while onCreate is still running, so the
        		// setup below still executes on a finishing activity.
        		showNextScreen();
        	}
        }
        
        else
        {
        	String html = Util.getTerms(getApplication().getResources().getConfiguration().locale);
        	
        	if(html != null)
        	{
        		mToSWebView.loadDataWithBaseURL(
    					"http://www.carrier.example",
    					html, 
    					"text/html", 
    					"utf-8", 
    					"");
        	}
        	
        	else
        	{
        		showNextScreen();
        	}
        }
        
        if(getIntent().hasExtra("JUST_TOS")) // view-only mode: no accept button
        {
        	mBtnAccept.setVisibility(View.GONE);
        }
        
        Util.setActionBarTitleToDefaultTypeface(this);
        
    }
	
	/**
	 * The field initializer runs at construction, before onCreate, so the listener already holds
	 * this activity when the button is wired.
	 */
	View.OnClickListener mOnClickUpdatePrefs = new AcceptClickListener(this);

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	final void showNextScreen() {

		Intent intent = new Intent();
		
		intent.putExtra("scheme", scheme);
		
		intent.putExtra("UpdatePackId", packid);
		
		// The splash flag wins over every other check; otherwise the first-launch flag sends the
		// user to welcome, which receives the scheme and pack id.
		if(showSplashScreen)
		{
        intent.setClass(this, SplashScreen.class);			
        log.dumpIntent("CallStartActivity", intent);
        startActivity(intent);
		}
		
		else
		{
		
			if(Preferences.isFirstLaunch())
			{
				intent.setClass(this, WelcomeActivity.class);			
				log.dumpIntent("CallStartActivity", intent);
				startActivity(intent); 
			}
			
			else
			{
				// With a scheme, the pack details service is started instead of an activity.
				if(scheme!=null){
		    		intent.setClass(this, MtsSchemeGetPackDetailsService.class);
		        	log.dumpIntent("CallStartService", intent);
		        	startService(intent);
		    	}
		    	
		    	else
		    	{
		        	// The UI-lock route finishes and returns early, so the home activity is not
		        	// also started.
		        	if (Preferences.isUILocked()) {
		                EnterpriseActivity.startEnterpriseActivity(this);
		                finish();
		                return;
		            }
		        
		            intent.setClass(this, MobileIdHomeActivity.class);
		            log.dumpIntent("CallStartActivity", intent);
		            startActivity(intent);
		    	}
			}
		}
		
        // Reached by every route except the UI-lock one, which has already finished.
        finish();
	}
	
}
