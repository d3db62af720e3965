/*
 * Holds the locally stored details of an installed pack as a mostly public, serializable record,
 * and offers two static helpers that read the pack store. determineState looks up the stored
 * record for an incoming pack by its ID and picks an install state by comparing version strings.
 * loadPackSwitcherIcon fetches one icon blob for a row ID through the content resolver. The OEM
 * launcher is kept as a package string and a class string, joined into a ComponentName only on
 * read.
 */
package jp.norvemex.mobileid.installer.pack.model;

import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

import jp.norvemex.mobileid.installer.ContentProvider;
import jp.norvemex.mobileid.installer.util.PackCPHelper;
import jp.norvemex.mobileid.jv.hubble.tasks.reportstatus.ReportStatusHelper.State;
import jp.norvemex.mobileid.logging.Logger;

public class PackInfo implements Serializable {

	/**
	 * Static, so it is shared by all instances and is not written when a PackInfo is serialized.
	 */
	private static Logger log = Logger.forClass(PackInfo.class);
	
	/** Database row ID */
	private int _id;
	
	/** Pack ID */
	public String id;
	
	/** Pack name */
	public String name;
	
	/** Pack description */
	public String description;
	
	/** Pack author */
	public String author;
	
	/** Pack version String */
	public String version;
	
	/** Pack version code*/
	public int versionCode;
	
	/** Pack namespace prefix */
	public String namespacePrefix;
	
	/** Intent to go to details activity */
	public String detailsIntent;
	
	/** Install intent */
	public String installIntent;
	
	/** Icon source URL */
	public String srcUrl;
	
	/** Download percentage */
	public int downloadPercent;
	
	/** Byte array icon */
	public byte[] iconBytes = null;

	/** Byte array switcher icon image */
	public byte[] switcherIconBytes = null;

	/** Serialized extras data */
	public byte[] extras;
	
	/** Support contact email - optional */
	public String contactEmail;
	
	/** Support contact phone - optional */
	public String contactPhone;
	
	/** Support contact URL - optional */
	public String contactUrl;

	/** PSI ID - optional */
	public String psiId;
	
	/** The type of the pack - one of: switchable, contentonly, contentoverlay, enterprise, core */
	public ServicePack.PackType packType = ServicePack.PackType.SWITCHABLE;

	/** Optional OEM launcher component */
	private String oemLauncherPkg;
	private String oemLauncherClass;
	public int oemIconResource;

	private boolean defaultPack;

	/**
	 * Starts true, so a record counts as fully available until setAllContentAvailable(false) is
	 * called.
	 */
	private boolean allContentAvailable = true;
	
	private boolean locked;

	/** Pack activation time */
	public long activationTime;

	private boolean updateAvailable;
	
	public boolean notReady;
	
	public boolean newInstall;
	
	/**
	 * No stored record gives INITIAL_INSTALL. Otherwise only the version strings are compared, not
	 * versionCode, so a stored "1.0" against an incoming "1.0" gives REINSTALL, and against "1.1"
	 * or "0.9" gives UPDATE.
	 */
	public static State determineState(Context context, ServicePackMts pack) {
		log.debug("PackInfo determineState");
		State newState = null;

		PackInfo packInfo = PackCPHelper.loadPackDetails(context, pack.getId());
		if (packInfo == null) {
			newState = State.INITIAL_INSTALL;
		}
		else {
			if (packInfo.version.equals(pack.getVersion())) {
				newState = State.REINSTALL;
			}
			else {
				newState = State.UPDATE;
			}
		}
		
		log.debug("PackInfo determineState newState = " + newState);

		return newState;
	}

	public static byte[] loadPackSwitcherIcon(Context context, long packRowId) {
		
		byte[] packSwitcherIconBytes = null;
		String[] cols = {"swIcon"};
		Cursor c = null;
		try {
			// Targets a single pack row by appending packRowId to the packs URI, and projects only
			// the switcher icon column.
			c = context.getContentResolver().query(ContentUris.withAppendedId(ContentProvider.URI_PACKS, packRowId), cols, null, null, "name");
			// An empty result skips this branch, so the method returns null.
			if (c.moveToFirst()) {
				packSwitcherIconBytes = c.getBlob(c.getColumnIndex("swIcon"));
			}
		}
		finally {
			// Runs even if reading the blob throws, so the cursor is not left open.
			if (c != null) c.close();
		}

		return packSwitcherIconBytes;
	}

	public int getDatabaseId() {
		return _id;
	}
	
	/**
	 * Returns null unless both package and class are set; setOemLauncher always sets or clears
	 * them together.
	 */
	public ComponentName getOemLauncher() {
		ComponentName launcher = null;
		if (oemLauncherPkg != null  &&  oemLauncherClass != null) {
			launcher = new ComponentName(oemLauncherPkg, oemLauncherClass);
		}
		return launcher;
	}
	
	public boolean isAllContentAvailable() {
		return allContentAvailable;
	}

	public boolean isDefaultPack() {
		return defaultPack;
	}

	public boolean isLocked() {
		return locked;
	}

	public boolean isUpdateAvailable() {
		return updateAvailable;
	}

	public void setAllContentAvailable(boolean allContentAvailable) {
		this.allContentAvailable = allContentAvailable;
	}
	
	public void setDatabaseId(int id) {
		_id = id;
	}

	public void setDefaultPack(boolean defaultPack) {
		this.defaultPack = defaultPack;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	/**
	 * A null launcher clears both strings, which makes getOemLauncher return null again.
	 */
	public void setOemLauncher(ComponentName launcher) {
		if (launcher == null) {
			oemLauncherPkg = null;
			oemLauncherClass = null;
		}
		else {
			oemLauncherPkg = launcher.getPackageName();
			oemLauncherClass = launcher.getClassName();
		}
	}

	public void setUpdateAvailable(boolean updateAvailable) {
		this.updateAvailable = updateAvailable;
	}
	
	@Override
	public String toString() {
		return "PackInfo:id[" + id + "] name[" + name + "] version[" + version + "] versionCode[" + versionCode + "]";
	}
}
