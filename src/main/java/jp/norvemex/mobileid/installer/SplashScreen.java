/*
 * Shows the splash screen: a web view with a summary and detail message styled in a bundled Roboto
 * font, plus a cancel button. onCreate stores the pack id and scheme extras in package-visible
 * fields before wiring the cancel listener, which reads them later along with clickCounter.
 */
package jp.norvemex.mobileid.installer;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Button;

import jp.norvemex.mobileid.installer.util.Util;

public class SplashScreen extends ChameleonActivity {
	int clickCounter = 0;
	private final int bypassConfigCounter = 999999999;
	private Button    cancelButton;
	String            packid;
	String            scheme;

	private final String ASSETS_PATH = "file:///android_asset/";
	/**
	 * Single quotes are part of the value because it is spliced unquoted into the CSS.
	 */
	private final String ROBOTO_REGULAR_PATH = "'fonts/Roboto-Regular.ttf'";
	private final String ROBOTO_REGULAR_NAME = "'Roboto-Regular'";

	private String getSplashPageContents(String title, String message) {
		return "<html>" +
			setWebViewCSS(ROBOTO_REGULAR_NAME, ROBOTO_REGULAR_PATH) +
					"<body>" +
					title +
					message +
					"</body></html>";
	}
	private String setWebViewCSS(String fontName, String fontFilePath) {
		return
		"<head><style type=\"text/css\">" +
		"@font-face {" +
		"font-family: " + fontName + ";" +
		"src: url(" + fontFilePath + ")}" +
		"body {" +
		"font-family: " + fontName + ";}" +
		"</style></head>" +
		"<body>";
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash_screen);
		// Either extra is null when absent; the listener treats a null scheme as the case for the
		// home screen.
		packid = getIntent().getStringExtra("UpdatePackId");
		scheme = getIntent().getStringExtra("scheme");
		cancelButton = (Button) findViewById(R.id.cancel_btn);
		cancelButton.setTypeface(Util.getDefaultTypeface());
		cancelButton.setOnClickListener(new CancelClickListener(SplashScreen.this));
		WebView webView = (WebView) findViewById(R.id.splash_web_view);
		String summaryContents = getSplashPageContents(getString(R.string.msg_splash_summary), getString(R.string.msg_splash_detail));
		webView.loadDataWithBaseURL(ASSETS_PATH, summaryContents, "text/html", "utf-8", null);
		Util.setActionBarTitleToDefaultTypeface(this);
	}
}
