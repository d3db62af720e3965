package jp.norvemex.mobileid.installer.pack.model;

/**
 * Model holding values for the ringtone settings
 */
public class RingtoneSetting {
	/**
	 * All three start null. Readers must handle any of them being unset.
	 */
	public String mDefaultRingtone = null;
	public String mDefaultNotification = null;
	public String mDefaultAlarm = null;
}
