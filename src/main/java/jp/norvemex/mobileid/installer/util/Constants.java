/*
 * Holds the string constants the installer shares with other components: intent actions, extra
 * keys, status values, error keys, a permission name, provider authorities and one preference key.
 * Senders and receivers match these strings by exact text, so editing a value breaks every party
 * that still uses the old text. Most values use the jp.norvemex.mobileid.installer prefix, but
 * several use the shorter jp.norvemex.mobileid or jp.norvemex.mobileid.enterprise prefixes.
 * Because each is a static final String literal, Java inlines it into the classes that use it, so
 * those classes must be recompiled after any change.
 */
package jp.norvemex.mobileid.installer.util;

public class Constants {
	
    public static final String EXTRA_VALUE_SECRET = "<EXTRA_VALUE_SECRET>";
    /**
     * Same text as CONTENT_PROVIDER_AUTHORITY, but the two are separate constants, so changing one
     * does not change the other.
     */
    public static final String ID_CLIENT_PACKAGE_NAME = "jp.norvemex.mobileid.installer";
    public static final String PACKAGE_NAME_PREFACT = "jp.norvemex.mobileid.prefact";
    
    /**
     * This action and the two jp.norvemex.action strings below lie outside this app's namespace.
     * They must match the exact text used by the other side.
     */
    public static final String INTENT_ACTION_SETUP_COMPLETED = "jp.norvemex.android.ACTION_SETUP_COMPLETED";
	
	/**
	 * A class name held as plain text; the compiler will not flag it if the class is moved or
	 * renamed.
	 */
	public static final String SEARCH_COMPONENT_CLASS_NAME = "jp.norvemex.mobileid.installer.mts.MtsSearchActivity";
	
	/**
	 * Permission name; it must match the declared permission text exactly for senders and
	 * receivers to pair up.
	 */
	public final static String BROADCAST_PERMISSION = "jp.norvemex.mobileid.permission.PACK_ACTIVITY";

	/**
	 * Extra keys for a pack's name, id and update state; the value type each carries is set by the
	 * code that puts it.
	 */
	public final static String PACK_NAME = "jp.norvemex.mobileid.installer.PACK_NAME";
	public final static String PACK_ID = "jp.norvemex.mobileid.installer.PACK_ID";
	public final static String IS_UPDATE_PROCESS = "jp.norvemex.mobileid.installer.IS_UPDATE_PROCESS";

	public final static String DIR_NAME_SHORT = "";
	/**
	 * Broadcast action names for install progress and removal events; each ends in its own suffix,
	 * so keep them distinct.
	 */
	public final static String ACTION_CONFIGURING_HOMESCREEN = "jp.norvemex.mobileid.installer.ACTION_CONFIGURING_HOMESCREEN";
	public final static String ACTION_FINISH_PREPARING = "jp.norvemex.mobileid.installer.ACTION_FINISH_PREPARING";
	public final static String ACTION_FINISHED = "jp.norvemex.mobileid.installer.ACTION_FINISHED";
	public final static String ACTION_FINISHED_INSTALL_WITH_ERRORS = "jp.norvemex.mobileid.installer.ACTION_FINISHED_INSTALL_WITH_ERRORS";
	public final static String ACTION_REMOVED_APP = "jp.norvemex.mobileid.installer.ACTION_REMOVED_APP";
	public final static String ACTION_REMOVED_SHORTCUTS = "jp.norvemex.mobileid.installer.ACTION_REMOVED_SHORTCUTS";
	public final static String ACTION_REMOVED_WALLPAPER = "jp.norvemex.mobileid.installer.ACTION_REMOVED_WALLPAPER";
	public final static String ACTION_REMOVED_BOOKMARKS = "jp.norvemex.mobileid.installer.ACTION_REMOVED_BOOKMARKS";
	public final static String ACTION_REMOVED_RINGTONE = "jp.norvemex.mobileid.installer.ACTION_REMOVED_RINGTONE";
	public final static String ACTION_OFFER_DEFAULTS = "jp.norvemex.mobileid.installer.ACTION_OFFER_DEFAULTS";
	/**
	 * Provider authorities must equal the authority the provider declares, or lookups through
	 * content URIs fail.
	 */
	public final static String SUGGEST_PROVIDER_AUTHORITY = "jp.norvemex.mobileid.installer.SuggestProvider";
	public final static String CONTENT_PROVIDER_AUTHORITY = "jp.norvemex.mobileid.installer";

	/**
	 * Extra keys carrying progress percentages and status messages.
	 */
	public final static String EXTRA_PERCENT_FINISHED = "jp.norvemex.mobileid.installer.EXTRA_PERCENT_FINISHED";
	public final static String EXTRA_REMOVED_ITEM = "jp.norvemex.mobileid.installer.EXTRA_REMOVED_ITEM";
	public final static String EXTRA_APPS = "jp.norvemex.mobileid.installer.apps";
	public final static String EXTRA_SHORTCUTS = "jp.norvemex.mobileid.installer.shortcuts";
	public final static String EXTRA_WALLPAPERS = "jp.norvemex.mobileid.installer.wallpapers";
	public final static String EXTRA_BOOKMARKS = "jp.norvemex.mobileid.installer.bookmarks";
	public final static String EXTRA_RINGTONES = "jp.norvemex.mobileid.installer.ringtones";
	/**
	 * Differs from EXTRA_STATUS below only in its prefix (installer versus mobileid), so the two
	 * are different keys and not interchangeable.
	 */
	public final static String EXTRA_STATUS_MESSAGE = "jp.norvemex.mobileid.installer.EXTRA_STATUS";
	public final static String EXTRA_STATUS_PERCENT = "jp.norvemex.mobileid.installer.EXTRA_STATUS_PERCENT";

	/**
	 * Extra keys for sound and wallpaper URIs.
	 */
	public final static String EXTRA_ALARM_URI = "jp.norvemex.mobileid.installer.EXTRA_ALARM_URI";
	public final static String EXTRA_WALLPAPER_URI = "jp.norvemex.mobileid.installer.EXTRA_WALLPAPER_URI";
	public final static String EXTRA_NOTIFICATION_URI = "jp.norvemex.mobileid.installer.EXTRA_NOTIFICATION_URI";
	public final static String EXTRA_RINGTONE_URI = "jp.norvemex.mobileid.installer.EXTRA_RINGTONE_URI";

	/**
	 * Ends in packId, while EXTRA_EXTRA_PACK_ID ends in EXTRA_PACK_ID; a value stored under one
	 * key is not found under the other.
	 */
	public static final String EXTRA_PACK_ID = "jp.norvemex.mobileid.installer.packId";

	/**
	 * A SharedPreferences key, not an intent string; renaming it orphans any value already stored
	 * under the old key.
	 */
	public static final String PREF_ACTION_SETUP_COMPLETED_RECEIVED = "MiscReceiver.softbank.setup.completed.received";

	public static final String EXTRA_EXTRA_PACK_ID = "jp.norvemex.mobileid.installer.EXTRA_PACK_ID";

	public static final String EXTRA_EXTRA_EXCLUDE_PACK_ID = "jp.norvemex.mobileid.installer.EXTRA_EXCLUDE_PACK_ID";

	/**
	 * These two use the enterprise prefix rather than the installer one.
	 */
	public static final String ACTION_AUTO_UPDATE_OFF = "jp.norvemex.mobileid.enterprise.ACTION_AUTO_UPDATE_OFF";
	public static final String ACTION_AUTO_UPDATE_ON = "jp.norvemex.mobileid.enterprise.ACTION_AUTO_UPDATE_ON";

	/**
	 * The leading dot is the short form Android resolves against a package name to form a full
	 * class name.
	 */
	public static final String ID_FAKE_HOME_CLASSNAME = ".MobileIdHome";
    public static final String SET_PREFERRED_APPLICATION = "jp.norvemex.action.SET_PREFERRED_APPLICATION";
    public static final String FORCE_STOP_APPLICATION = "jp.norvemex.action.FORCE_STOP_APPLICATION";

	/**
	 * Further action strings with the installer prefix; receivers filter on the exact text.
	 */
	public static final String ACTION_NOTIFICATION="jp.norvemex.mobileid.installer.ACTION_NOTIFICATION";
    public static final String ACTION_ALARM = "jp.norvemex.mobileid.installer.ACTION_ALARM";
    public static final String ACTION_DISMISS_DIALOG = "jp.norvemex.mobileid.installer.ACTION_DISMISS_DIALOG";
    public static final String ACTION_CALL_FROM_INTENT_SENDER = "jp.norvemex.mobileid.installer.action.CALL_FROM_INTENT_SENDER";
    public static final String ACTION_UPDATE_STATUS= "jp.norvemex.mobileid.installer.ACTION_UPDATE_STATUS";

	/**
	 * Download and install actions drop the installer segment from their prefix.
	 */
	public static final String ACTION_DOWNLOAD="jp.norvemex.mobileid.ACTION_DOWNLOAD";
	public static final String ACTION_INSTALL="jp.norvemex.mobileid.ACTION_INSTALL";
	public static final String ACTION_ABORT_INSTALL="jp.norvemex.mobileid.installer.ACTION_ABORT_INSTALL";

	/**
	 * Status values under the bare mobileid prefix; they are plain strings, so comparisons must
	 * use equals.
	 */
	public static final String STATUS_INSTALL_FAILED="jp.norvemex.mobileid.STATUS_INSTALL_FAILED";
	public static final String STATUS_INSTALL_SUCCESS="jp.norvemex.mobileid.STATUS_INSTALL_SUCCESS";
	public static final String STATUS_INSTALLING="jp.norvemex.mobileid.STATUS_INSTALLING";
	public static final String STATUS_DOWNLOADING="jp.norvemex.mobileid.STATUS_DOWNLOADING";
	public static final String STATUS_DOWNLOAD_SUCCESS="jp.norvemex.mobileid.STATUS_DOWNLOAD_SUCCESS";
	public static final String STATUS_DOWNLOAD_FAILED="jp.norvemex.mobileid.STATUS_DOWNLOAD_FAILED";
	public static final String STATUS_DOWNLOAD_NO_ACTION="jp.norvemex.mobileid.STATUS_DOWNLOAD_NO_ACTION";
	public static final String EXTRA_VERSION = "jp.norvemex.mobileid.installer.EXTRA_VERSION";
	public static final String EXTRA_STATUS = "jp.norvemex.mobileid.EXTRA_STATUS";
	
	/**
	 * Extra keys for error details of a failed operation.
	 */
	public static final String ERROR_CODE = "jp.norvemex.mobileid.installer.ERROR_CODE";
	public static final String ERROR_REASON = "jp.norvemex.mobileid.installer.ERROR_REASON";
	public static final String ERROR_COUNT = "jp.norvemex.mobileid.installer.ERROR_COUNT";
	
	public static final String SETUP_WIZARD_FLOW = "jp.norvemex.mobileid.installer.SETUP_WIZARD_FLOW";
	
	/**
	 * The action text embeds a receiver class path but is still just a string to match.
	 */
	public final static String INTENT_RUN_TEST = "jp.norvemex.mobileid.installer.receiver.TestReceiver.RUN_TEST";
}
