package jp.norvemex.mobileid.installer.env;

import android.content.ComponentName;

/**
 * @file LauncherStrategy.java
 * @brief Interface definition of home screen app properties
 * 
 * Home application properties such as component name and icon resource.
 * 
 *
 */
public interface LauncherStrategy {
	public ComponentName getComponentName();
	/**
	 * Returns the home app's icon as an int resource id.
	 */
	public int			 getIconResource();
}
