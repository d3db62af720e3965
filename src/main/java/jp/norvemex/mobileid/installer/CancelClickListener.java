/*
 * Handles the cancel button on the splash screen, reading and resetting the splash screen's
 * package-visible click counter, pack id and scheme fields. When the counter matches the fixed
 * value it routes onward: the welcome screen on first launch, the pack-details service when a
 * scheme is present, or the home screen otherwise. Either way it then closes the splash.
 */
package jp.norvemex.mobileid.installer;

import android.content.Intent;
import android.view.View;

import jp.norvemex.mobileid.installer.mts.MtsSchemeGetPackDetailsService;
import jp.norvemex.mobileid.installer.util.Preferences;

class CancelClickListener implements View.OnClickListener {
	private final SplashScreen splashScreen;
	CancelClickListener(SplashScreen splashScreen) {
		this.splashScreen = splashScreen;
	}
	@Override
	public void onClick(View view) {
		// Hidden bypass: only taken when the click counter equals the bypass value
		if((splashScreen.clickCounter) == 999999999){
			splashScreen.clickCounter = 0;
			if(Preferences.isFirstLaunch()==true){
				Intent i = new Intent(splashScreen, WelcomeActivity.class);
				i.putExtra("UpdatePackId", splashScreen.packid);
				i.putExtra("scheme", splashScreen.scheme);
				ChameleonActivity.log.dumpIntent("CallStartActivity", i);
				splashScreen.startActivity(i);
			} else if(splashScreen.scheme != null){
				Intent i = new Intent(splashScreen, MtsSchemeGetPackDetailsService.class);
				i.putExtra("UpdatePackId", splashScreen.packid);
				i.putExtra("scheme", splashScreen.scheme);
				ChameleonActivity.log.dumpIntent("CallStartService", i);
				splashScreen.startService(i);
			} else {
				Intent i = new Intent(splashScreen, MobileIdHomeActivity.class);
				ChameleonActivity.log.dumpIntent("CallStartActivity", i);
				splashScreen.startActivity(i);
			}
			// Finishing after each routed start keeps the splash off the back stack.
			splashScreen.finish();
		}else{
			splashScreen.finish();
		}
	}
}
