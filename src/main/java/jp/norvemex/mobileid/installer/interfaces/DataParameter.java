/*
 * Holds the constants shared across the installer: pack ids, attribute and manifest names,
 * broadcast and intent action strings, intent extra keys, Handler message codes, configuration and
 * preference keys, system property names and error codes. Every nested holder is a non-static
 * inner class, but its members are static, so code reads them as DataParameter.ErrorCode.X without
 * any instance. The static final primitives and Strings are compile-time constants that are
 * inlined into the classes that use them. Changing one of those values therefore means recompiling
 * every class that uses it.
 */
package jp.norvemex.mobileid.installer.interfaces;

/**
 * @file DataParameter.java
 * @brief MobileID-specific data parameters
 * 
 *
 */
public class DataParameter {
	
	/**
	 * This field is not final, so it is not a compile-time constant: reads see its current value,
	 * and it cannot be a switch case label.
	 */
	public static long DEFAULT_PACK_ID = 0L;
	
	/**
	 * Like DEFAULT_PACK_ID, this is a mutable static rather than a constant. The value -1 differs
	 * from the default id 0, so the two can be told apart.
	 */
	public static long CORE_PACK_ID = -1L;
	
	/**
	 * Attribute name constants
	 * 
	 *
	 */
	public class Attribute {
		/**
		 * @brief Key constant for the default attribute.
		 */
		public static final String KEY_DEFAULT				= "default";
		
		/**
		 * @brief Key constant for locale-specific configurations
		 */
		public static final String KEY_LOCALE				= "locale";
	}
	
	/**
	 * The manifest name is matched by exact, case-sensitive string equality wherever it is
	 * compared.
	 */
	public class PackZip {
		public static final String MTS_MANIFEST_ENTRY = "manifest.json";
	}
	
	/**
	 * These status strings use the jp.norvemex.mobileid prefix without the ".installer" segment
	 * that the Install and IntentExtra strings carry, so the two groups never collide.
	 */
	public class ActionForSetupWizard {
		/**
		 * @brief Broadcast permission needed for pack activity intent.
		 */
		public static final String BROADCAST_PERMISSION = "jp.norvemex.mobileid.permission.PACK_ACTIVITY";
		
		/**
		 * @brief Setup wizard status constants.
		 */
		public static final String STATUS_DOWNLOADING = "jp.norvemex.mobileid.STATUS_DOWNLOADING";
		public static final String STATUS_DOWNLOAD_SUCCESS = "jp.norvemex.mobileid.STATUS_DOWNLOAD_SUCCESS";
		public static final String STATUS_DOWNLOAD_FAILED = "jp.norvemex.mobileid.STATUS_DOWNLOAD_FAILED";
		public static final String STATUS_DOWNLOAD_NO_ACTION = "jp.norvemex.mobileid.STATUS_DOWNLOAD_NO_ACTION";
		public static final String STATUS_INSTALLING = "jp.norvemex.mobileid.STATUS_INSTALLING";
		public static final String STATUS_INSTALL_SUCCESS = "jp.norvemex.mobileid.STATUS_INSTALL_SUCCESS";
		public static final String STATUS_INSTALL_FAILED = "jp.norvemex.mobileid.STATUS_INSTALL_FAILED";
		/**
		 * EXTRA_STATUS is an extra key, separate from the STATUS_ values above, and
		 * VALUE_STATUS_FATAL and VALUE_STATUS_RETRY are short plain words rather than prefixed
		 * strings.
		 */
		public static final String EXTRA_STATUS = "jp.norvemex.mobileid.EXTRA_STATUS";
		public static final String VALUE_STATUS_FATAL = "Fatal";
		public static final String VALUE_STATUS_RETRY = "Retry";
	}

	/**
	 * @brief Download status constants.
	 */
	public class Download {
		/**
		 * @brief Source of pack download info
		 */
		public static final String DL_SOURCE_PSI = "PSI";
		
		/**
		 * @brief Download status constants.
		 */
		public static final String DL_STATUS_STARTED = "STARTED";
		/**
		 * Download statuses are bare uppercase words compared by exact string, unlike the prefixed
		 * setup-wizard statuses.
		 */
		public static final String DL_STATUS_DOWNLOADING = "DOWNLOADING";
		public static final String DL_STATUS_READY_TO_INSTALL = "READY_TO_INSTALL";
		public static final String DL_STATUS_INSTALLING = "INSTALLING";
		public static final String DL_STATUS_INSTALLED = "INSTALLED";
		/**
		 * All seven failure statuses start with "FAILED_", so a prefix test matches every failure
		 * state and none of the others.
		 */
		public static final String DL_STATUS_FAILED_NETWORK = "FAILED_NETWORK";
		public static final String DL_STATUS_FAILED_SECURITY = "FAILED_SECURITY";
		public static final String DL_STATUS_FAILED_INSTALL = "FAILED_INSTALL";
		public static final String DL_STATUS_FAILED_SERVER = "FAILED_SERVER";
		public static final String DL_STATUS_FAILED_DEVICE = "FAILED_DEVICE";
		public static final String DL_STATUS_FAILED_FILE = "FAILED_FILE";
		public static final String DL_STATUS_FAILED_PREP = "FAILED_PREP";
		public static final String DL_STATUS_INITIATED = "INITIATED";
		public static final String DL_STATUS_UNAVAILABLE = "UNAVAILABLE";
	}
	
	/**
	 * @brief Install-related intent actions.
	 */
	public class Install {
		/**
		 * @brief Intent action constants.
		 */
		public static final String ACTION_UPDATE_STATUS = "jp.norvemex.mobileid.installer.ACTION_UPDATE_STATUS";
		/**
		 * Every Install action carries the jp.norvemex.mobileid.installer prefix, so broadcasts
		 * from this group stay distinct from those in ActionForSetupWizard.
		 */
		public static final String ACTION_FINISHED_INSTALL_WITH_ERRORS = "jp.norvemex.mobileid.installer.ACTION_FINISHED_INSTALL_WITH_ERRORS";
		public static final String ACTION_CONFIGURING_HOMESCREEN = "jp.norvemex.mobileid.installer.ACTION_CONFIGURING_HOMESCREEN";
		public static final String ACTION_DISMISS_DIALOG = "jp.norvemex.mobileid.installer.ACTION_DISMISS_DIALOG";
		public static final String ACTION_OFFER_DEFAULTS = "jp.norvemex.mobileid.installer.ACTION_OFFER_DEFAULTS";
		public static final String ACTION_ABORT_INSTALL = "jp.norvemex.mobileid.installer.ACTION_ABORT_INSTALL";
		
		/**
		 * @brief Directory name for wallpapers.
		 */
		public static final String WALLPAPERS_DIR = "wallpapers";
	}
	
	/**
	 * @brief Intent extra keys.
	 */
	public class IntentExtra {
		/**
		 * @brief Extra parameter key constants.
		 */
		public static final String PACK_ID = "jp.norvemex.mobileid.installer.PACK_ID";
		/**
		 * Each key is a full package-qualified string, so these extras cannot clash with keys from
		 * other components on the same Intent.
		 */
		public static final String PACK_NAME = "jp.norvemex.mobileid.installer.PACK_NAME";
		public static final String IS_UPDATE_PROCESS = "jp.norvemex.mobileid.installer.IS_UPDATE_PROCESS";
		public static final String SETUP_WIZARD_FLOW = "jp.norvemex.mobileid.installer.SETUP_WIZARD_FLOW";
		public static final String ERROR_COUNT	= "jp.norvemex.mobileid.installer.ERROR_COUNT";
		public static final String ERROR_CODE 	= "jp.norvemex.mobileid.installer.ERROR_CODE";
		public static final String ERROR_REASON = "jp.norvemex.mobileid.installer.ERROR_REASON";
		
	}


	/**
	 * @brief Constants for load detail broadcasts.
	 */
	public class LoadDetails {
		/**
		 * @brief Broadcast action signalling that preparation has finished.
		 */
		public static final String ACTION_FINISH_PREPARING = "jp.norvemex.mobileid.installer.ACTION_FINISH_PREPARING";
	}
	
	/**
	 * @brief Message "what" codes used during installation.
	 */
	public class InstallingWhatMsg {
		/**
		 * These codes are Message.what values. The cancel code is the negation of the finished
		 * code (102 and -102), and all five values differ, so they can share one switch.
		 */
		public static final int WHAT_MESSAGE_FINISHED_INSTALL = 102;
		public static final int WHAT_MESSAGE_CANCLE_INSTALL = -102;
		public static final int WHAT_MESSAGE_ERROR_INSTALL = -103;
		public static final int WHAT_MESSAGE_DISMISS_DIALOG = 104;
		public static final int WHAT_MESSAGE_REMOVE_ITEMS = 105;
	}
	
	/**
	 * @brief Identifiers used to configure pack notifications.
	 */
	public class IDUpdate {
		/**
		 * NotificationManager treats a repeated id as a replacement, so posting again with 5
		 * updates the existing notification instead of adding a second one.
		 */
		public static final int NOTIFICATION_ID  			= 5;
	}

	/**
	 * @brief Configuration parameter keys.
	 */
	public class Config {
		/**
		 * Configuration keys are camelCase strings, so lookups must match this exact spelling.
		 */
		public static final String ENTERPRISE_CONNECTION_RETRY_COUNT = "enterpriseConnectionRetryCount";
		public static final String ENTERPRISE_CONNECTION_RETRY_INTERVAL = "enterpriseConnectionRetryInterval";
		
		public static final String MINIMUM_SPACE_REQUIRED_MB = "minimumSpaceRequiredMb";
		public static final String SPACE_REQUIRED_MULTIPLIER = "spaceRequiredMultiplier";
		
		public static final String UPDATE_CHECK_START_HOUR = "updateCheckStartHour";
		public static final String UPDATE_CHECK_WINDOW = "updateCheckWindow";
		public static final String UPDATE_CHECK_INTERVAL = "updateCheckInterval";
		
		public static final String STATUS_BROADCAST_INTERVAL = "statusBroadcastInterval";
		
		public static final String MAX_MOBILE_NETWORK_PACK_SIZE = "maxMobileNetworkPackSize";
		
		public static final String DEV_MODE_PASS_PHRASE = "devModePassPhrase";
		public static final String DEV_MODE_DURATION = "devModeDuration";
		
		public static final String AUTO_PULL_CHECK_UPDATE_PACK = "autoPullCheckUpdatePack";
		
		public static final String APP_DEV_SITE_NEWS_URL = "appDevSiteNewsUrl";
		
		public static final String SIDE_LOAD_DIRECTORY = "sideLoadDirectory";
		
		public static final String ALLOW_UPDATE_CHECK_WHILE_ROAMING = "allowUpdateCheckWhileRoaming";
		public static final String AUTO_CLICK_AFTER_WAIT = "autoClickPackInstalledDialogWait";
		public static final String SETUP_WIZARD_WITH_DIALOGS = "setupWizardWithDialogs";

		public static final String NON_CHARGE_HOST_NAME = "nonChargeHostName";
		
		/**
		 * @brief Device-related parameter keys.
		 */
		public static final String DEVICE_ID_VERSIONCODE = "deviceIdVersionCode";
		public static final String DEVICE_MANUFACTURER = "deviceManufacturer";
		public static final String DEVICE_MODEL = "deviceModel";
		public static final String DEVICE_OS = "deviceOs";
		public static final String DEVICE_VERSION = "deviceVersion";
		public static final String DEVICE_CARRIER = "deviceCarrier";
		public static final String DEVICE_COLOR = "deviceColor";
		/**
		 * DEVICE_MEID and DEVICE_MDN are the only uppercase keys in Config, and their values
		 * differ from their constant names only by the missing "DEVICE_" prefix.
		 */
		public static final String DEVICE_MEID = "MEID";
		public static final String DEVICE_MDN = "MDN";
		public static final String DEVICE_HAS_SIMCARD = "deviceHasSimCard";

		public static final String IS_ROAMING = "isRoaming";
		
		public static final String SPLASH_ENABLED = "splashEnabled";
		
		public static final String INFO_LOGS_ON = "infoLogsOn";
	}
	
	/**
	 * @brief Names of Android properties
	 */
	public class AndroidProp {
		/**
		 * Android properties with the "ro." prefix are read-only once set, so these names are only
		 * ever read.
		 */
		public static final String HOME_OPERARTOR_CARRIER_ID = "ro.home.operator.carrierid";
		public static final String DEVICE_COLOR_PROF = "ro.device.color.prof";
	}
	
	/**
	 * The group name "Default" is capitalised, unlike the lowercase "default" in
	 * Attribute.KEY_DEFAULT; string comparisons between the two do not match.
	 */
	public class MTSPermissionInfo {
		public static final String PERMISSION_GROUP_DEFAULT = "Default";
	}
	
	/**
	 * @brief Preference keys for pack attributes
	 */
	public class PackInfo {
		/**
		 * This nested PackInfo shares its simple name with the model class
		 * jp.norvemex.mobileid.installer.pack.model.PackInfo. A file that imports the model class
		 * must qualify this one as DataParameter.PackInfo.
		 */
		public static final String PREF_PACK_ID = "packId";
		public static final String PREF_PACK_PSI_ID = "packPsiId";
		public static final String PREF_PACK_NAME = "packName";
		public static final String PREF_PACK_VERSION = "packVersion";
		public static final String PREF_PACK_VERSION_CODE = "packVersionCode";
		public static final String PREF_IS_UPDATE_AVAILABLE = "isUpdateAvailable";
		public static final String PREF_IS_DEFAULT = "isDefault";
		public static final String PREF_IS_NEW_INSTALL = "isNewInstall";
		public static final String PREF_ACTIVATION_TIME = "activationTime";
		public static final String PREF_IS_LOCKED = "isLocked";
	}
	
	
	/**
	 * Most codes are ints grouped by range: 10–40 for registration and connection, 210–220 for
	 * download, 300–380 for install, 400 for layout parsing and 500–511 for pack details.
	 * PACK_INSTALL_BAD_CONTENT_SENDTOURI is a String and is stored as a reason next to an int
	 * code.
	 */
	public class ErrorCode {
		/**
		 * @brief Connection and payload error codes.
		 */
		public static final int CANNOT_CONNECT_TO_SERVER = 20;
		public static final int PAYLOAD_NUMBER_FORMAT_EXCEPTION = 40;

		/**
		 * @brief Pack details error codes.
		 */
		public static final int PACK_DETAILS_INVALID_PACK_ID = 500;
		public static final int PACK_DETAILS_NO_PACK_ID = 501;
		public static final int PACK_DETAILS_NO_TITLE = 502;
		public static final int PACK_DETAILS_NO_PACK_AVAILABLE = 510;
		public static final int PACK_DETAILS_RESTRICTED = 511;
		
		/**
		 * DUPLICATE_REGISTRATION (22) falls inside the registration and connection range, between
		 * 20 and 30.
		 */
		public static final int DUPLICATE_REGISTRATION = 22;

		/**
		 * @brief Download error codes.
		 */
		public static final int DOWNLOAD_CHECKSUM_FAILED = 210;
		public static final int DOWNLOAD_ERROR_REQUIRE_PERMISSION = 220;
		
		/**
		 * @brief Registration-related error codes.
		 */
		public static final int DEVICE_NOT_PROVISIONED = 10;
		public static final int FAIL_REGISTER = 30;
		
		/**
		 * @brief Install error codes
		 */
		public static final int FAIL_INSTALL_PACK_CORE = 300;
		/**
		 * PACK_INSTALL_UNKNOWN has the same value, 300, as FAIL_INSTALL_PACK_CORE. A code of 300
		 * matches both, and the two cannot both be case labels in one switch.
		 */
		public static final int PACK_INSTALL_UNKNOWN = 300;
		public static final int PACK_INSTALL_APK = 310;
		public static final int PACK_INSTALL_APK_NO_SPACE = 311;
		public static final int PACK_INSTALL_APK_CLIENT = 312;
		public static final int PACK_INSTALL_WALLPAPER = 330;
		public static final int PACK_INSTALL_RINGTONE = 340;
		public static final int PACK_INSTALL_BOOKMARK = 350;
		public static final int PACK_INSTALL_PREFACT = 360;
		public static final int PACK_INSTALL_BAD_CONTENT = 370;
		/**
		 * BusinessHomeScreenHelper stores this String through setInstallReason, paired with the
		 * int code PACK_INSTALL_BAD_CONTENT, 370.
		 */
		public static final String PACK_INSTALL_BAD_CONTENT_SENDTOURI = "1";
		public static final int PACK_INSTALL_NO_TITLE = 380;
		/**
		 * The core config and terms codes, 371 and 372, sit numerically just after
		 * PACK_INSTALL_BAD_CONTENT (370), not in a range of their own.
		 */
		public static final int PACK_INSTALL_CORE_CONFIG = 371;
		public static final int PACK_INSTALL_CORE_TOS = 372;

		/**
		 * @brief Layout parse error code
		 */
		public static final int PACK_INSTALL_LAYOUT_PARSE = 400;
	}
	
	/**
	 * @brief Directory name constants.
	 */
	public class Dev {
		public final static String DIR_NAME_SHORT = "";
	}
}
