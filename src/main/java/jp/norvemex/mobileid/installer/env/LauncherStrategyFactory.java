package jp.norvemex.mobileid.installer.env;

import android.content.ComponentName;

import jp.norvemex.mobileid.logging.Logger;

/**
 * @file LauncherStrategyFactory.java
 * @brief Factory that creates a home screen object implementation.
 * 
 * Creates an implementation of object that holds the properties of a home screen app.
 * Only AndroidLauncher is currently supported.
 * 
 *
 */
public class LauncherStrategyFactory {
	
	private static Logger log = Logger.forClass(LauncherStrategyFactory.class);
	
	/**
	 * Always returns an AndroidLauncher. The given component name overrides the one its
	 * constructor chose, and the icon resource is kept. A null argument gives a null component
	 * name.
	 */
	public static LauncherStrategy getLauncherStrategy(ComponentName componentName) {
		AndroidLauncher al = new AndroidLauncher();
		al.cn = componentName;
		return al;
	}
	
	
}
