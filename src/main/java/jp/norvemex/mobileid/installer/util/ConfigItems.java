package jp.norvemex.mobileid.installer.util;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import jp.norvemex.mobileid.http.support.ConfigSource;
import jp.norvemex.mobileid.jv.hubble.dm.RequestManager;
import jp.norvemex.mobileid.logging.Logger;

/** For loading config file items and providing methods for retrieving them. */
public class ConfigItems implements ConfigSource {

	@SuppressWarnings("all")
	private final static Logger log = Logger.forClass(ConfigItems.class);

	//
	// Constants
	//

	private static final String CONFIG_FILE_NAME = "config.json";
	private static final String DEFAULT_CONFIG_FILE_NAME = "default_config.json";
	private static final String USER_CONFIG_FILE_NAME = "user_config.json";
	private static final String VALUE_SET_DELIM = ",";

	
	
	//
	// 単例実装
	//
	private static ConfigItems mThisObject;

	
	/** The index into ConfigItemMapList where downloaded config items stored.*/
	private static int ACTIVE_CONFIG_ITEMS = 0;
	
	/** The index into ConfigItemList where inactive config items stored.
	 * <p>These items are filled from the most recently downloaded config file.
	 * <p>To activate them, call {@link #flipActiveItemLists(boolean) }.
	 */
	private static int INACTIVE_CONFIG_ITEMS = 1;
	
	//
	// ConfigItems members
	//
	
	/** List of config item maps.
	 *  <p>List elements 0,1 are initialized in the constructor.</p>
	 *  <p>ACTIVE_CONFIG_ITEMS and INACTIVE_CONFIG_ITEMS constants 
	 *     indicate where config items are stored.</p>
	 *  <p>Initial value: NULL
	 */
	private ArrayList<Map<String, ConfigItemGson>> mConfigItemMapList = null;

	/** Map of names to ConfigItems representing default/developer values.
	 *  <p>Initial value: NULL
	 */
	private Map<String, ConfigItemGson> mDefaultConfigItemMap = null;
	
	/** Map of names to ConfigItems representing user values.
	 *  <p>A user value is not used when the active item is marked as serverOverride.
	 *  <p>Initial value: NULL
	 */
	private Map<String, ConfigItemGson> mUserConfigItemMap = null;

	/** Map of names to ConfigItems loaded from the local override file.
	 *  <p>These values take precedence over all other values.
	 *  <p>Initial value: NULL
	 */
	private Map<String, ConfigItemGson> mLocalOverrideConfigItemMap = null;
	
	
	
	/** Constructs instance and sets members to defaults.
	 */
	protected ConfigItems() {
		mDefaultConfigItemMap = new HashMap<String, ConfigItemGson>();
		mUserConfigItemMap = new HashMap<String, ConfigItemGson>();
		mLocalOverrideConfigItemMap = new HashMap<String, ConfigItemGson>();
		
		mConfigItemMapList = new ArrayList<Map<String, ConfigItemGson>>(2);
		mConfigItemMapList.add(new HashMap<String, ConfigItemGson>());
		mConfigItemMapList.add(new HashMap<String, ConfigItemGson>());
	}

	/** Active list is flipped with inactive list if inactive list is not empty.
	 *
	 * @param	force		<code>true</code> to indicate an empty inactive list should cause active list to be enabled.
	 * <p>		Usually <code>false</code> will be passed in when inactive list is known not to be empty. 
	 */
	private void flipActiveItemLists(boolean force) {
		
		// Skip flip if inactive list is empty and flipping is not forced
		if ((getInactiveItems().size() == 0) && (force == false)) {
			if (log.isDebugEnabled()) {
				log.debug("flipActiveItemLists(): Inactive list is empty and force is not requested.  Flip to active will not occur.");
			}
			return;
		}
		
		// Flip active lists
		int temp = ACTIVE_CONFIG_ITEMS;
		ACTIVE_CONFIG_ITEMS = INACTIVE_CONFIG_ITEMS;
		INACTIVE_CONFIG_ITEMS = temp;
		
		if (log.isDebugEnabled()) {
			log.debug("flipActiveItemLists(): AFTER FLIP - ACTIVE = " + ACTIVE_CONFIG_ITEMS 
									+ " INACTIVE = " + INACTIVE_CONFIG_ITEMS); 
		}
	}
	
	/** Returns the path of the config items file in the app files dir.
	 * @return		the File
	 */
	public static File getConfigItemsFile() {
		return new File(Util.getApplication().getFilesDir(), CONFIG_FILE_NAME);
	}
	
	/**
	 * Returns the default value for the name.
	 * If the name is not defined, a null value is returned
	 *
	 * @param	name	Name of the parameter
	 * @return			Default value or null
	 *
	 */
	private String getDefaultValue(String name) {

		// 値取得
		// Return requested config item, when name is not found then null is returned for valueGson
		String result;
		ConfigItemGson value = mThisObject.mDefaultConfigItemMap.get(name);
		if (value != null)
			result = value.getValue();
		else
			result = null;
		
		return result;
	}
	
	/** Returns stored items for Map.get and other Map methods.
	 * @return the active ConfigItemMap
	 */
	private Map<String, ConfigItemGson> getItems() {
		return mConfigItemMapList.get(ACTIVE_CONFIG_ITEMS);
	}

	/** Returns the path of the config items local override file.
	 * @return		the File
	 */
	private static File getLocalOverrideConfigItemsFile() {
		return new File(Util.getApplication().getExternalFilesDir(null), CONFIG_FILE_NAME);
	}
	
	/**
	 * Returns the local override value for the name.
	 * If the name is not defined, a null value is returned
	 *
	 * @param	name	Name of the parameter
	 * @return			Local override value or null
	 *
	 */
	private String getLocalOverrideValue(String name) {
		
		// 値取得
		// Return requested config item, when name is not found then null is returned for value
		String result = null;
		ConfigItemGson value = mThisObject.mLocalOverrideConfigItemMap.get(name);
		if (value != null) {
			result = value.getValue();
		}
		return result;
	}

	/** Returns the path of the user config items file
	 * @return		the File
	 */
	private static File getUserConfigItemsFile() {
		return new File(Util.getApplication().getFilesDir(), USER_CONFIG_FILE_NAME);
	}
	
	/**
	 * Gets values for ConfigItems
	 *
	 * @param	name	Name of the parameter
	 * @return			Value of the parameter, Will return null if not found.
	 *
	 */
	public static String getValue(String name) {

		// Check for local version of item first
		//
		String result = instance().getLocalOverrideValue(name);
		if (result != null) {
			if (log.isDebugEnabled())
				log.debug("getValue(): Using local override for name ["+ name + "] value [" + result + "]");
		}
		else {
			// 値取得
			// Return requested config item, when name is not found then null is returned for valueGson.
			ConfigItemGson valueGson = instance().getActiveItems().get(name);
			if (valueGson != null) {
				result = valueGson.getValue();

				// Get default value if item in active list is present but empty
				if (result == null)
					result = instance().getDefaultValue(name);
			}
			else {
				result = instance().getDefaultValue(name);
			}

			// Check for user config item next
			ConfigItemGson userGson = instance().getUserItems().get(name);
			// Use user item if present and active item does not exist or is not marked as serverOverride
			if ((userGson != null)
				&& ((valueGson == null) || (valueGson.isServerOverride() == false))) {
				result = userGson.getValue();
	
				if (log.isDebugEnabled())
					log.debug("getValue(): deferring to user value: " + result + " for name: " + name);
			}

			if (log.isVerboseEnabled()) {
				log.verbose("getValue(): name ["+ name + "] value [" + result + "]");
				if (result == null)
					log.verbose("getValue(): returning NULL: current items = " + instance().toStringLite());
			}
		}
		
		return result;
	}
	
	/**
	 * Gets values as Integer for ConfigItems
	 *
	 * @param	name	Name of the parameter
	 * @return			Value of the parameter; throws if not found or not a number.
	 *
	 */
	public static int getValueAsInt(String name) {

		String value = getValue(name);	

		// 戻り値生成
		return Integer.parseInt(value);
	}

	/**
	 * Gets values as a List for ConfigItems
	 *
	 * @param	name		Name of the parameter
	 * @return				Value of the parameter as a list, Will return null if not found.
	 *
	 */
	public static ArrayList<String> getValueAsList(String name) {

		String value = getValue(name);	

		ArrayList<String> list = null;
		// 戻り値生成
		if (value != null) {
			String[] values = value.trim().split(VALUE_SET_DELIM);
			list = new ArrayList<String>();
			
			for (String v : values) {
				list.add(v);
			}
		}
			
		return list;
	}

	
	/**
	 * Initializes ConfigItems.
	 *
	 * @return		the ConfigItems instance
	 *
	 */
	public static ConfigItems init() {
		if (mThisObject == null) {
			mThisObject = new ConfigItems();
		}
		instance().loadDefault();

		instance().loadLocalOverride();
		instance().loadUser();
		instance().load();
		
		//touch ConfigParam
		setValue("init",true);
		
		return mThisObject;
	}

	public static ConfigItems instance() {
		return mThisObject;
	}
	
	/** Returns true if parameter name exists in valueMap and has value "true".
	 * @param name			Param name
	 * @return				<code>true</code> if Param exists and has boolean value "true"
	 */
	public static boolean isTrue(String name) {
		
		String value = getValue(name);
		return Boolean.parseBoolean(value);
	}

	/**
	 * Loads the downloaded config items file into the inactive map and activates it.
	 *
	 */
	private void load() {

		BufferedReader reader = null;
		try {
			// Read from JSON file
			File jsonFile = getConfigItemsFile();
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(jsonFile), "UTF-8"));

			// Attempt to parse JSON into ConfigItemsGson class
			try {
				if (log.isVerboseEnabled()) log.verbose("load(): Attempting to load JSON file = " + jsonFile.getAbsolutePath());
				ConfigItemsGson configItemsGson = new Gson().fromJson(reader, ConfigItemsGson.class);

				// Copy config items from ConfigItemsGson to inactive map, then make it active
				if (configItemsGson != null) {
					vectorToMap(configItemsGson.getConfigItemsGson(), getInactiveItems());
					flipActiveItemLists(false);

					log.debug("load(): Successful");
				}
				else {
					log.warn("load(): Config file parsing of server file returned NULL; may be empty!  Previous items will remain.");
				}
			}
			catch (Exception e) {
				log.debugWithThrowable("load(): ", e);
			}

		} catch (FileNotFoundException e) {
			log.debug("load(): " + e.toString());
		} catch (UnsupportedEncodingException e) {
			log.debug("load(): " + e.toString());
		} catch (Exception e) {
			log.debugWithThrowable("load(): ", e);
		} finally {
			if (reader != null) {
				try { reader.close(); } catch (IOException e) { }
			}
		}
	}
	
	/** 
	 * Loads values from assets default ConfigItems into the default map.
	 *
	 */
	private void loadDefault() {

		BufferedReader reader = null;
		try {
			/// Read from JSON file
			
			reader = new BufferedReader(new InputStreamReader(Util.getApplication().getResources().
					getAssets().open(DEFAULT_CONFIG_FILE_NAME), "UTF-8"));

			// Attempt to parse JSON into ConfigItemsGson class
			try {
				ConfigItemsGson configItemsGson = new Gson().fromJson(reader, ConfigItemsGson.class);

				// Copy config items into default config items map
				vectorToMap(configItemsGson.getConfigItemsGson(), mDefaultConfigItemMap);
				
				if (log.isDebugEnabled()) {
					log.debug("loadDefault(): Successful");
				}
			}
			catch (Exception e) {
				log.debugWithThrowable("loadDefault(): " + e.toString(), e);
			}

		} catch (IOException e) {
			log.debug("loadDefault(): " + e.toString());
		} finally {
			if (reader != null) {
				try { reader.close(); } catch (IOException e) { }
			}
		}
	}
	
	/** 
	 * Loads values from the optional local override file into the local override map.
	 *
	 */
	private void loadLocalOverride() {

		BufferedReader reader = null;
		try {
			// Read from JSON file
			File jsonFile = getLocalOverrideConfigItemsFile();
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(jsonFile)));

			// Attempt to parse JSON into ConfigItemsGson class
			try {
				ConfigItemsGson configItemsGson = new Gson().fromJson(reader, ConfigItemsGson.class);

				// Copy config items from ConfigItemsGson to local override map
				vectorToMap(configItemsGson.getConfigItemsGson(), mLocalOverrideConfigItemMap);

				log.verbose("loadLocalOverride(): Local override file exists and loaded for config items; " +
						"Path = " + jsonFile.getAbsolutePath() + " - Remove file if no overrides wanted.");
			}
			catch (Exception e) {
				log.verbose("loadLocalOverride(): " + e.toString());
			}

		} catch (IOException e) {
			log.verbose("loadLocalOverride(): -OPTIONAL FILE-" + e.toString());
		} finally {
			if (reader != null) {
				try { reader.close(); } catch (IOException e) { }
			}
		}
	}

	/** 
	 * Loads values from user local file into user map 
	 *
	 */
	private void loadUser() {

		BufferedReader reader = null;
		try {
			// Read from JSON file
			File jsonFile = getUserConfigItemsFile();
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(jsonFile), "UTF-8"));

			// Attempt to parse JSON into ConfigItemsGson class
			try {
				ConfigItemsGson configItemsGson = new Gson().fromJson(reader, ConfigItemsGson.class);

				// Copy config items from ConfigItemsGson to user map
				vectorToMap(configItemsGson.getConfigItemsGson(), mUserConfigItemMap);
				
				if (log.isDebugEnabled()) {
					log.debug("loadUser(): Successful");
				}
			}
			catch (Exception e) {
				log.debugWithThrowable("loadUser(): " + e.toString(), e);
			}

		} catch (IOException e) {
			log.debug("loadUser(): " + e.toString());
		} finally {
			if (reader != null) {
				try { reader.close(); } catch (IOException e) { }
			}
		}
	}
	
	/** Copies values from map to vector.
	 * @param vector					The vector (cleared before copy)
	 * @param map						The map
	 */
	private void mapToVector(Vector<ConfigItemGson> vector, Map<String, ConfigItemGson> map) {
		vector.clear();
		for (Object obj : map.keySet()) {
			vector.add(map.get(obj));
		}
	}
	
	/** Writes user config items to file.
	 * On error, file may have been written incompletely or defaulted to previous content.
	 * @return			<code>true</code> if items were persisted successfully
	 */
	private boolean persistUserItems() {

		boolean retval = false;

		// Make a vector from the map so generated JSON will be similar to other config item files
		Vector<ConfigItemGson> userItemsVector = new Vector<ConfigItemGson>();
		mapToVector(userItemsVector, getUserItems());
		ConfigItemsGson configItemsGson = new ConfigItemsGson();
		configItemsGson.setConfigItemsGson(userItemsVector);

		BufferedWriter writer = null;
		try {
			writer = new BufferedWriter(new FileWriter(getUserConfigItemsFile()));
			new Gson().toJson(configItemsGson, writer);
			retval = true;
		} 
		catch (IOException e) {
			log.debugWithThrowable("persistUserItems(): ", e);
		} 
		finally {
			if (writer != null) {
				try { writer.close(); } catch (IOException e) { log.debug("persistUserItems(): " + e.toString()); }
			}
			
			if (log.isDebugEnabled()) {
				log.debug("persistUserItems(): Returning: " + retval);
				if (log.isVerboseEnabled()) {
					log.verbose("persistUserItems(): Updated USER Config: " + toString(getUserItems()));
				}
			}
		}
		
		return retval;
	}
	
	/**
	 * Refreshes items that can change externally.
	 *
	 */
	public static void refresh() {

		// Load downloaded items
		mThisObject.load();
		
		// Set the config items for the DM request manager
		 RequestManager.setConfigItem(instance());

		if (log.isVerboseEnabled()) {
			log.verbose("refresh(): " + mThisObject.toStringLite());
		}

	}

	/**
	 * Refreshes items that can change locally.
	 *
	 */
	public static void refreshLocalOverride() {

		instance().loadLocalOverride();

		// Set the config items for the DM request manager
		 RequestManager.setConfigItem(instance());
		 
		if (log.isVerboseEnabled()) {
			log.verbose("refreshLocalOverride(): " + mThisObject.toStringLite());
		}
	} 
	
	/** Sets an integer config item value and persists option.
	 * @param name					Param name
	 * @param value					Param value
	 */
	public static void setValue(String name, int value) {
		setValue(name, String.valueOf(value));
	}
	
	/** Stores the value for the named item in the user map and persists the user items. */
	public static void setValue(String name, String value) {

		// Store given name,value in user map, based on an existing active or default item if any
		ConfigItemGson item = instance().getActiveItems().get(name);
		if (item == null) {
			item = instance().getDefaultItems().get(name);
		}
		
		if (item == null) {
			item = new ConfigItemGson();
			item.setName(name);
		}
		else {
			item = new Gson().fromJson(new Gson().toJson(item), ConfigItemGson.class);
		}
		
		item.setValue(value);
		item.setTimestampToNow();
		
		if (log.isVerboseEnabled()) {
			log.verbose("setValue(): Ready to persist entry with others: " + item.toString());
		}
		
		instance().getUserItems().put(name, item);
		instance().persistUserItems();
	}
	
	/** Sets a boolean config item value and persists option.
	 * @param name					Param name
	 * @param value					Param value
	 */
	public static void setValue(String name, boolean value) {
		setValue(name, String.valueOf(value));
	}
	
	/** Copies values from vector to map; nothing is changed if vector is null.
	 * @param vector					The vector
	 * @param map						The map (cleared before copy)
	 */
	private void vectorToMap(Vector<ConfigItemGson> vector, Map<String, ConfigItemGson> map) {
		if (vector != null) {
			map.clear();
			
			for (int ii = 0; ii < vector.size(); ++ii) {
				map.put(vector.get(ii).mName, vector.get(ii));
			}
		}
	}

	/** Returns active items for Map.get and other Map methods.
	 * @return the active ConfigItemMap
	 */
	public Map<String, ConfigItemGson> getActiveItems() {
		return mConfigItemMapList.get(ACTIVE_CONFIG_ITEMS);
	}

	/** Returns default config items values.
	 * <p>Config values are usually loaded from assets/default_config.json.</p>
	 * @return		default items
	 */
	public Map<String, ConfigItemGson> getDefaultItems() {
		return mDefaultConfigItemMap;
	}
	
	@Override
	public String getIDItemValue(String key) {

		return getValue(key);
	}

	/** Returns inactive items for Map.get and other Map methods.
	 * <p>These items are filled from the most recently downloaded config file.
	 * <p>To activate them, call {@link #flipActiveItemLists(boolean) }.
	 * @return the inactive ConfigItemMap
	 */
	public Map<String, ConfigItemGson> getInactiveItems() {
		return mConfigItemMapList.get(INACTIVE_CONFIG_ITEMS);
	}
	
	/** Returns local override items values.
	 * <p>Config values are loaded from the local override file in the external files dir if present.</p>
	 * @return		local override items
	 */
	public Map<String, ConfigItemGson> getLocalOverrideItems() {
		return mLocalOverrideConfigItemMap;
	}
	
	/** Returns user items values.
	 * <p>Config values are loaded from user config file if present.</p>
	 * @return		user items
	 */
	public Map<String, ConfigItemGson> getUserItems() {
		return mUserConfigItemMap;
	}
	
	/** Removes all config from active and inactive lists. */
	public void removeAllItems() {
		getInactiveItems().clear();
		
		// Now force a flip to empty config lists
		flipActiveItemLists(true);
		
		getInactiveItems().clear();
	}

	@Override
	public String toString() {
		StringBuilder build = new StringBuilder("Class [ConfigGson]: ");
		
		if (getItems() != null) {
			// Active list
			build.append("*** config items=[" + getItems().size() + "] ");
			for(String key : getItems().keySet()) {
				build.append(key + " = [");
				build.append(getItems().get(key).toString());
				build.append("] ");
			}
		}
		else {
			build.append("** ConfigItemMap is NULL **");
		}

		
		if (getDefaultItems() != null) {
			build.append("*** default config items=[" + getDefaultItems().size() + "] ");
			for(String key : getDefaultItems().keySet()) {
				build.append(key + " = [");
				build.append(getDefaultItems().get(key).toString());
				build.append("] ");
			}
		}
		else {
			build.append("** DefaultConfigItemMap is NULL **");
		}

		if (getUserItems() != null) {
			build.append("*** user config items=[" + getUserItems().size() + "] ");
			for(String key : getUserItems().keySet()) {
				build.append(key + " = [");
				build.append(getUserItems().get(key).toString());
				build.append("] ");
			}
		}
		else {
			build.append("** UserConfigItemMap is NULL **");
		}
		
		return build.toString();
	}
	
	/** Returns map as a formatted string. 
	 *  @param map Map of config items
	 *  @return String representing map
	 */
	public String toString(Map<String, ConfigItemGson> map) {
		StringBuilder build = new StringBuilder();
		
		if (map != null) {
			build.append("default config items=[" + map.size() + "] ");
			for(String key : map.keySet()) {
				build.append(key + " = [");
				build.append(map.get(key).toString());
				build.append("] ");
			}
		}
		else {
			build.append("** ItemMap is NULL **");
		}
		return build.toString();
	}
	
	/** Returns names and values of all maps as a formatted string. 
	 *  @return String representing the maps
	 */
	public String toStringLite() {
		StringBuilder build = new StringBuilder("Class [ConfigItems]: ");
		
		if (getItems() != null) {
			// Active list
			build.append("*** config items=[" + getItems().size() + "] ");
			for(String key : getItems().keySet()) {
				build.append(key + " = [");
				build.append(getItems().get(key).getValue());
				build.append("] ");
			}
		}
		else {
			build.append("** ConfigItemMap is NULL **");
		}

		
		if (mDefaultConfigItemMap != null) {
			build.append("*** default config items=[" + mDefaultConfigItemMap.size() + "] ");
			for(String key : mDefaultConfigItemMap.keySet()) {
				build.append(key + " = [");
				build.append(mDefaultConfigItemMap.get(key).getValue());
				build.append("] ");
			}
		}
		else {
			build.append("** DefaultConfigItemMap is NULL **");
		}

		if (mUserConfigItemMap != null) {
			build.append("*** user config items=[" + mUserConfigItemMap.size() + "] ");
			for(String key : mUserConfigItemMap.keySet()) {
				build.append(key + " = [");
				build.append(mUserConfigItemMap.get(key).getValue());
				build.append("] ");
			}
		}
		else {
			build.append("** UserConfigItemMap is NULL **");
		}
		
		if (mLocalOverrideConfigItemMap != null) {
			build.append("*** local override config items=[" + mLocalOverrideConfigItemMap.size() + "] ");
			for(String key : mLocalOverrideConfigItemMap.keySet()) {
				build.append(key + " = [");
				build.append(mLocalOverrideConfigItemMap.get(key).getValue());
				build.append("] ");
			}
		}
		else {
			build.append("** LocalOverrideConfigItemMap is NULL **");
		}
		

		return build.toString();
	}
	
}
