/*
 * Looks up configuration values by string key. getValue installs a DefaultConfig the first time it
 * finds no ConfigSource set, and setConfigItem replaces the source for all later lookups. The
 * constants are the keys passed to getValue; BatchFileDownload, for example, reads
 * MAX_MOBILE_NETWORK_PACK_SIZE as a whole number of MiB. Values come back as strings, and callers
 * parse them themselves.
 */
package jp.norvemex.mobileid.http.tasks.mts;

import jp.norvemex.mobileid.http.support.ConfigSource;
import jp.norvemex.mobileid.http.support.DefaultConfig;
import jp.norvemex.mobileid.logging.Logger;

public class ConfigItemsHubble {
	private final static Logger log = Logger.forClass(ConfigItemsHubble.class);
	public final static String MAX_FIRMWARE_VERSION_LENGTH = "maxFirmwareVersionLength";
	/**
	 * Compared with >= against the pack size truncated to MiB, so a value of 50 rejects packs of
	 * 50 MiB and above.
	 */
	public final static String MAX_MOBILE_NETWORK_PACK_SIZE = "maxMobileNetworkPackSize";

	public final static String DEVICE_MDN = "MDN";
	public final static String DEVICE_MEID = "MEID";
	public final static String DEVICE_COLOR = "deviceColor";
	public final static String DEVICE_MANUFACTURER = "deviceManufacturer";
	public final static String DEVICE_MODEL = "deviceModel";
	public final static String DEVICE_CARRIER = "deviceCarrier";
	public final static String DEVICE_OS_VERSION = "deviceOsVersion";
	public final static String DEVICE_OS = "deviceOs";
	public final static String DEVICE_VERSION = "deviceVersion";
	public final static String DEVICE_ID_VERSIONCODE = "deviceIdVersionCode";
	
	public final static String NON_CHARGE_HOST_NAME = "nonChargeHostName";
	public final static String CHARGE_HOST_NAME = "chargeHostName";
	public final static String KEEP_ALIVE_PAGE = "keepalivePage";
	public final static String KEEP_ALIVE_RESPONSE = "keepAliveResponse";
	public final static String CHECKSUM_RETRY_COUNT = "checkSumRetryCount";

	// ION ログ設定
	public final static String ION_LOG_LEVEL = "appsLibIonLogLevel";
	
	/**
	 * Stays null until setConfigItem or the first getValue sets it.
	 */
	private static ConfigSource configItemInterface;
	
	public static String getValue(String configItemID) {
		// Lazy default, so callers need no setup before their first lookup.
		if (configItemInterface==null) {
			if (log.isVerboseEnabled()) {
				log.verbose("getValue(): configItemInterface is null and not initialize; will be initialized to defaults");
			}
			configItemInterface = new DefaultConfig();
		}
		return configItemInterface.getIDItemValue(configItemID);
	}
	
	/**
	 * In most cases, if you want to use the default configItemInterface,
	 * this method should not be called,
	 * because it will be auto-initialize if not has been initialized.
	 * @param configItemInterface 
	 */
	public static void setConfigItem(ConfigSource configItemInterface) {
		// Passing null makes the next getValue fall back to a new DefaultConfig.
		ConfigItemsHubble.configItemInterface = configItemInterface;
	}
}
