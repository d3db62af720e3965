package jp.norvemex.mobileid.installer.env;

import android.content.ComponentName;
import android.os.Build;
import jp.norvemex.mobileid.installer.R;

/**
 * @file AndroidLauncher.java
 * @brief OS(Android) default home screen implementation
 * 
 * Class that provides properties of Android default home screen app (Launcher or Launcher2)
 *
 */
public class AndroidLauncher extends BaseLauncherStrategy {
	public static final String PACKAGE = "com.android.launcher";
	
	/**
	 * Package-private, so only this package creates it. LauncherStrategyFactory replaces cn right
	 * after construction.
	 */
	AndroidLauncher() {
		String launcherClass;
		// Below API level 8 the older Launcher class is chosen. Both classes use the same package
		// name.
		if (Build.VERSION.SDK_INT < 8) {
			launcherClass = "com.android.launcher.Launcher";	// Launcher
		} else {
			launcherClass = "com.android.launcher2.Launcher";	// Launcher2
		}
		cn = new ComponentName(PACKAGE, launcherClass);
		icon = R.drawable.ic_launcher_home;	// launcher icon drawable resource
	}
	
}
