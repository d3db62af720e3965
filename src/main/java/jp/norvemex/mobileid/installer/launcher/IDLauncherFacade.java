package jp.norvemex.mobileid.installer.launcher;

import android.net.Uri;

import java.util.List;

import jp.norvemex.mobileid.installer.launcher.model.Desktop;
import jp.norvemex.mobileid.installer.launcher.model.DesktopItem;
import jp.norvemex.mobileid.installer.launcher.model.LauncherFacadeException;
import jp.norvemex.mobileid.installer.launcher.model.LauncherInfo;

/**
 * 
 * Interface to be implemented when the Installer needs to interface with the device's launcher.
 * 
 */
public interface IDLauncherFacade {
	
	/**
	 * Delete home screen items without a change notification.
	 * 
	 * @param objectIds
	 *          ids of the items to delete
	 * 
	 */
	public void deleteDesktopItemsByIDNoNotify (long[] objectIds);

	
	/**
	 * Unbind app widgets.
	 * 
	 * @param objectIds an int array of app widget id
	 * 
	 */
	public void deleteWidgetsFromHostByID (int[] objectIds);

	
	/**
	 * Synchronous request,  get all widgets, hotseat apps, apps , and folders. 
	 * 
	 * @return Desktop (HomeScreen, Folders, HotSeats)
	 * 
	 * @see jp.norvemex.mobileid.installer.launcher.IDLauncherFacadeSprintImpl#getCurrentFavorites()
	 * 
	 */
	public Desktop getDesktop () throws LauncherFacadeException;

	
	/**
	 * get Launcher specific Information eg. Bounds and Launcher Component.
	 * 
	 * @return LauncherInfo (Launcher Component, homescreens (rows, columns, active screens, MaxScreen ) )
	 * 
	 */
	public LauncherInfo getLauncherInfo ();


	/**
	 * Notify home screen databases to update.
	 * 
	 */
	public void notifyFavoritesChanges ();


	/**
	 * Restore a previously stored Desktop.
	 * 
	 * @param newDesktop  Desktop to restore
	 * @return List of Uri
	 */
	public List<Uri> restoreDesktop (Desktop newDesktop);


	/**
	 * 
	 * @param newDesktop  Desktop to set
	 * 
	 * @return List of Uri
	 */
	public List<Uri> setNewDesktop (Desktop newDesktop);


	/**
	 * add new HomeScreen Item. 
	 * 
	 * @return URI
	 * 
	 */
	public Uri addDesktopItemNoNotify (DesktopItem desktopItem);
}
