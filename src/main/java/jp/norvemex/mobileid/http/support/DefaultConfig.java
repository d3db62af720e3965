/*
 * Serves a fixed set of configuration values by name from a map filled once in the constructor.
 */
package jp.norvemex.mobileid.http.support;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import jp.norvemex.mobileid.logging.Logger;

public class DefaultConfig implements ConfigSource {
	private final Logger logger = Logger.forClass(DefaultConfig.class);
	
	private Map<String,String> values = null;
	
	public DefaultConfig() {
		loadDefaults();
	}
	
	private void loadDefaults() {
		values = new HashMap<String,String>();
		
		values.put("chargeHostName", "https://id.provider.example");
		values.put("nonChargeHostName", "https://id.nc.provider.example");
		values.put("keepalivePage", "/keepalive.html");
		// Numeric settings, the log level included, are kept as decimal strings, so callers parse
		// them.
		values.put("checkSumRetryCount", "1");
		values.put("maxMobileNetworkPackSize", "20");
		values.put("appsLibIonLogLevel", String.valueOf(Log.WARN));
		values.put("keepAliveResponse", "server-up");
	}
	
	@Override
	public String getIDItemValue(String name) {
		final String value = values.get(name);
		
		// Unknown names return null; isVerboseEnabled throws a RuntimeException until Logger is
		// initialized, so lookups need Logger.init to have run.
		if(logger.isVerboseEnabled()) logger.verbose("getIDItemValue(): name [" + name + "] value [" + value + "]");
		
		return value;
	}

}
