package jp.norvemex.mobileid.installer.util;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Vector;

/**
 * Root of a JSON config file holding the list of config items.
 */
public class ConfigItemsGson implements Serializable {

	@SerializedName("config")
	private Vector<ConfigItemGson> mConfigItemsGson;

	/**
	 * @return the ConfigItemGsons
	 */
	public Vector<ConfigItemGson> getConfigItemsGson() {
		return mConfigItemsGson;
	}

	/**
	 * @param configItemsGson the ConfigItemsGson to set
	 */
	public void setConfigItemsGson(Vector<ConfigItemGson> configItemsGson) {
		mConfigItemsGson = configItemsGson;
	}
	
}
