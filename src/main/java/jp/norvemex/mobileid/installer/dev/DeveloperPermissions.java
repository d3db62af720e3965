/*
 * Holds developer-mode switches (URL editing, loading from SD, URL or cable, a default URL and an
 * expiry) and persists them as JSON in SecureSharedPreferences. The constructor sets defaults,
 * then overlays any stored JSON through loadFromJSON. Developer mode itself is switched on by a
 * matching passphrase. It stays on only for the configured number of hours after it was enabled,
 * which isDeveloperModeEnabled checks against Preferences.
 */
package jp.norvemex.mobileid.installer.dev;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;

import java.util.ArrayList;

import jp.norvemex.mobileid.installer.util.ConfigItems;
import jp.norvemex.mobileid.installer.util.Preferences;
import jp.norvemex.mobileid.installer.util.Util;
import jp.norvemex.mobileid.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeveloperPermissions {

	private static Logger log = Logger.forClass(DeveloperPermissions.class);
	
	/**
	 * Short JSON keys, written by toJSON and matched by loadFromJSON.
	 */
	private static final String JSON_FIELD_LOAD_URL = "lUrl";
	private static final String JSON_FIELD_LOAD_SD = "lSd";
	private static final String JSON_FIELD_LOAD_CABLE = "lc";
	private static final String JSON_FIELD_EDIT_URL = "eUrl";
	private static final String JSON_FIELD_EXPIRES = "tLive";
	private static final String JSON_FIELD_DEFAULT_URL = "dUrl";
	/**
	 * Name of the preference entry holding the JSON, inside the store named below.
	 */
	private static final String PREFS_FIELDS_PERMISSIONS = "z2";
	private static final String PREFS_STORE_NAME = "z1";
	
	private boolean allowedEditURL; 
	private boolean allowedLoadSD; 
	private boolean allowedLoadURL;
	private boolean allowedLoadCable;
	private String defaultURL;
	private long expiresAt;
	/**
	 * Set only after a JSON string has been read without error.
	 */
	boolean permissionsLoaded = false;
	/**
	 * Static and read only by the constructor, so a change reaches only instances built
	 * afterwards.
	 */
	public static boolean DEV_BUILD = false;
    protected SecureSharedPreferences preferences;

	public DeveloperPermissions(Context ctx) {
		// Edit URL and cable start enabled only when DEV_BUILD is already true at construction.
		allowedEditURL = false || DeveloperPermissions.DEV_BUILD;
		allowedLoadSD = true;
		allowedLoadURL = true;
		allowedLoadCable = false || DeveloperPermissions.DEV_BUILD;
		defaultURL = "http://";
		expiresAt=-1;

        preferences = new SecureSharedPreferences(ctx, PREFS_STORE_NAME);
		String permsFile = preferences.getString(PREFS_FIELDS_PERMISSIONS, null);
		if (permsFile != null) {
			// Stored data is applied without being saved back.
			this.loadFromJSON(permsFile, false);
		} else {
			permissionsLoaded = false;
			log.info("Permissions MUST HAVE BEEN NULL");
		}
		toLog("DeveloperPermissions.Construct");
	}
	
	
	/**
	 * Each configured entry is base64-decoded and compared exactly with the input; a null or empty
	 * input, or a missing or empty list, is invalid.
	 */
	public static boolean isDevModePassPhraseValid( String pp ) {
		boolean valid = false;
		if (TextUtils.isEmpty(pp)) {
			valid = false;
		} else {
			ArrayList<String> devModePassPhrases = ConfigItems.getValueAsList("devModePassPhrase");
			if (devModePassPhrases != null && devModePassPhrases.size()>0 ) {
				String decodedPassPhrase;
				for (String ePassPhrase : devModePassPhrases){
					decodedPassPhrase = Util.base64Decode(ePassPhrase);
					if (decodedPassPhrase.equals(pp)) {
						valid = true;
						break;
					}
				}
			} else {
				valid = false;
			}
			
			if(valid) {
				// Enabling is persisted in Preferences; isDeveloperModeEnabled then decides how
				// long it holds.
				Preferences.setDevModeEnabled(true);
				DEV_BUILD = true;
			}
		}
		return valid;
	}
	
	public static void resetDevMode() {
		Preferences.setDevModeEnabled(false);
	}
	
	private String toJSON() {
		
		// Calling accumulate on a fresh object with distinct keys stores each value as a single
		// entry.
		JSONObject jo = new JSONObject();
		try {
			jo.accumulate(JSON_FIELD_DEFAULT_URL, defaultURL);
			jo.accumulate(JSON_FIELD_EDIT_URL, allowedEditURL);
			jo.accumulate(JSON_FIELD_LOAD_SD, allowedLoadSD);
			jo.accumulate(JSON_FIELD_LOAD_URL, allowedLoadURL);
			jo.accumulate(JSON_FIELD_LOAD_CABLE, allowedLoadCable);
			jo.accumulate(JSON_FIELD_EXPIRES, expiresAt);
		} catch (JSONException e) {
			// On failure the fields added so far are still serialized.
			e.printStackTrace();
		}

		return jo.toString();
	}
	
	public String getDefaultURL() {
		return defaultURL;
	}

	public boolean isAllowedEditURL() {
		return allowedEditURL;
	}

	public boolean isAllowedLoadCable() {
		return allowedLoadCable;
	}

	public boolean isAllowedLoadSD() {
		return allowedLoadSD;
	}

	public boolean isAllowedLoadURL() {
		return allowedLoadURL;
	}

	public boolean isDeveloperModeEnabled() {
		// Example: with a duration of 2, the mode holds until 7,200,000 ms after the stored enable
		// time.
		boolean result = false;
		if(Preferences.getDevModeEnabled()) {
			// Hours are turned into milliseconds, for example 24 gives 86,400,000.
			if( (Preferences.getDevModeEnabledTs() + 
					(( ConfigItems.getValueAsInt( "devModeDuration" ) * 60 * 60 * 1000L ) ) )>=System.currentTimeMillis()) {
				result = true;
			} else {
				log.verbose("isDeveloperModeEnabled(): time has expired; passphrase must be resent via search.");
				// Expiry has a side effect: the enabled flag is cleared, so later calls return
				// false without rechecking the time.
				DeveloperPermissions.resetDevMode();
			}
		
		}
	
		return result;
	}


	/**
	 * Keys are compared ignoring case; unknown ones are logged and skipped.
	 */
	public void loadFromJSON(String json, boolean save) {

		JSONObject jo = null;

		try {
		    jo = new JSONObject(json);
		    JSONArray names = jo.names();

		    for (int i = 0; names != null && i < names.length(); i++) {
		        String name = names.getString(i);
		        if (name.equalsIgnoreCase(JSON_FIELD_LOAD_URL)) {
		        	allowedLoadURL = jo.getBoolean(JSON_FIELD_LOAD_URL);
		        } else if (name.equalsIgnoreCase(JSON_FIELD_LOAD_SD)) {
		        	allowedLoadSD = jo.getBoolean(JSON_FIELD_LOAD_SD);
		        } else if (name.equalsIgnoreCase(JSON_FIELD_LOAD_CABLE)) {
		        	allowedLoadCable = jo.getBoolean(JSON_FIELD_LOAD_CABLE);
		        } else if (name.equalsIgnoreCase(JSON_FIELD_EDIT_URL)) {
		        	allowedEditURL = jo.getBoolean(JSON_FIELD_EDIT_URL);
		        } else if (name.equalsIgnoreCase(JSON_FIELD_DEFAULT_URL)) {
		            defaultURL = jo.getString(JSON_FIELD_DEFAULT_URL);
		        } else if (name.equalsIgnoreCase(JSON_FIELD_EXPIRES)) {
		        	expiresAt = jo.getLong(JSON_FIELD_EXPIRES);
		        } else {
		        	log.debug("****** UNKNOWN JSON NAME******* " + name + "\n");
		        }
		    }
		    // Saving writes this object's full state re-serialized, not the raw input, so keys
		    // missing from the input are stored with their current values.
		    if (save) {
				preferences.putString(PREFS_FIELDS_PERMISSIONS, this.toJSON());
			}
		    this.permissionsLoaded = true;
		} catch (JSONException e) {
		    // A parse or type error keeps the fields already read, skips saving and leaves
		    // permissionsLoaded as it was.
		    e.printStackTrace();
		}
	}
	
	public String toDebugString() {
		StringBuffer sb = new StringBuffer();
		// Calling isDeveloperModeEnabled here can reset an expired dev mode, so building this
		// string, and logging through toLog, carries that side effect.
		sb.append("*Dev_Mode_Enabled=").append(this.isDeveloperModeEnabled()).append("\n");
		sb.append("*load from URL=").append(this.isAllowedLoadURL()).append("\n");
		sb.append("*edit URL=").append(this.isAllowedEditURL()).append("\n");
		sb.append("*load from SD=").append(this.isAllowedLoadSD()).append("\n");
		sb.append("*load from cable=").append(this.isAllowedLoadCable()).append("\n");
		sb.append("*default URL=").append(this.getDefaultURL()).append("\n");
		// expiresAt is shown relative to the current time with no minimum resolution.
		sb.append("*Expires=").append("(").append(DateUtils.getRelativeTimeSpanString( expiresAt, System.currentTimeMillis(), 0L )).append(")").append("\n");
		return sb.toString();
	}
	
	public void toLog(String aHeader) {
		// The banner and dump are built only when the logger accepts level 3.
		if (log.isLoggable(3)) {
			log.debug("*****************************************");
			log.debug("*     " +aHeader );
			log.debug("*****************************************");
			log.debug(this.toDebugString());
			log.debug("*****************************************");
		}
	}
}
