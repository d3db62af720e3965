package jp.norvemex.mobileid.installer.env;

import android.content.ComponentName;

/**
 * @file BaseLauncherStrategy.java
 * @brief Base implementation of home screen app properties
 * 
 * Implementation-specific home app properties will be provided in sub-classes
 * 
 *
 */
public class BaseLauncherStrategy implements LauncherStrategy {
	/**
	 * Package-private with no initial values, so the getters return null and 0 until a subclass or
	 * the factory assigns them.
	 */
	ComponentName cn;
	int icon;
	
	public ComponentName getComponentName() {
		return cn;
	}
	public int getIconResource() {
		return icon;
	}
}
