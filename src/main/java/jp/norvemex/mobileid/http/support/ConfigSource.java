package jp.norvemex.mobileid.http.support;

/**
 * Defines a config source that returns item values by name.
 */
public interface ConfigSource {
	/**
	 * Returns the value for itemName. DefaultConfig returns null for names it does not hold.
	 */
	public String getIDItemValue(String itemName);
}
