/*
 * Static accessors over the app's default SharedPreferences, plus a separate private "core_pack"
 * file, that keep flags, scheduled times, terms filenames, a core pack snapshot and device details
 * across launches. Every method reopens the preferences through Util.getApplication() and supplies
 * a fallback for unset keys, so this class caches nothing and each read sees the last committed
 * write. Setters write through commit(), which blocks until the value is stored. Each device
 * getter first reads a live value from the platform and returns it only while no override has been
 * stored with the matching setter.
 */
package jp.norvemex.mobileid.installer.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.Locale;

import jp.norvemex.mobileid.logging.Logger;
import jp.norvemex.mobileid.installer.ContentProvider;
import jp.norvemex.mobileid.installer.pack.model.ServicePack;
import jp.norvemex.mobileid.installer.pack.model.ServicePackMts;

/**
 * Has no instance state; every member is static, and all members share the same two preference
 * files.
 */
public class Preferences {
    private static final Logger log = Logger.forClass(Preferences.class);

    /**
     * Key names for the default preferences file; each is read and written only through its paired
     * methods below, so changing a value orphans data already stored under the old key.
     */
    public static final String
            PREF_TOS_PREFIX = "TOS",
            PREF_TOS_UPDATE_FLAG = "TOS_UPDATE_FLAG",
            PREF_UI_LOCKED_FLAG = "UI_Locked",
            PREF_SETUP_WIZARD_EXECUTED = "PREF_SETUP_WIZARD_EXECUTED",
            PREF_ENTERPRISE_PACK_ID = "Enterprise_PackId",
            PREF_CORE_PACK_OBJ_BEFORE_UPDATE_APK = "PREF_CORE_PACK_OBJ_BEFORE_UPDATE_APK",
            PREF_PARAM_UPDATE_EXECUTED = "PREF_PARAM_UPDATE_EXECUTED",
            PREF_DEFAULT_PACK_INSTALLED = "PREF_DEFAULT_PACK_INSTALLED",
            PREF_MTS_ID_APK_UPDATING_IN_SETUP_WIZARD = "PREF_MTS_ID_APK_UPDATING_IN_SETUP_WIZARD",
            PREF_SEND_REPORT_BY_POW_CONNECT = "PREF_SEND_REPORT_BY_POW_CONNECT",
            PREF_NEXT_SEND_REPORT_TIME = "PREF_NEXT_SEND_REPORT_TIME",
            PREF_RETRY_CONNECT_VERIFY_BY_POW_CONNECT = "PREF_RETRY_CONNECT_VERIFY_BY_POW_CONNECT",
            PREF_NEXT_RETRY_CONNECT_VERIFY_TIME = "PREF_NEXT_RETRY_CONNECT_VERIFY_TIME",
            PREF_PACK_UPDATE_BY_POW_CONNECT = "PREF_PACK_UPDATE_BY_POW_CONNECT",
            PREF_NEXT_PACK_UPDATE_TIME = "PREF_NEXT_PACK_UPDATE_TIME",
            PREF_DEVICE_CARRIER = "PREF_DEVICE_CARRIER",
    PREF_DEVICE_COLOR = "PREF_DEVICE_COLOR",
    PREF_DEVICE_FIRMWARE_VERSION= "PREF_DEVICE_FIRMWARE_VERSION",
            PREF_DEVICE_MAKE = "PREF_DEVICE_MAKE",
            PREF_DEVICE_MDN = "PREF_DEVICE_MDN",
            PREF_DEVICE_MEID = "PREF_DEVICE_MEID",
            PREF_DEVICE_MODEL = "PREF_DEVICE_MODEL",
            PREF_DEVICE_OS_VERSION = "PREF_DEVICE_OS_VERSION",
            PREF_DEV_MODE_ENABLED = "DEV_MODE_ENABLED",
            PREF_DEFAULT_PACK_SAME_VERSION = "DEFAULT_PACK_SAME_VERSION",
            PREF_LAST_PACK_UPDATE_TIME = "PREF_LAST_PACK_UPDATE_TIME",
            PREF_DEV_MODE_ENABLED_TS = "DEV_MODE_ENABLED_TS",
            PREF_LAST_UPDATE_TIME_FROM_SCHEME = "PREF_LAST_UPDATE_TIME_FROM_SCHEME",
            PREF_ID_VERSION = "PREF_ID_VERSION";
    /**
     * Fallback that getDevModeEnabled returns when the key has never been written.
     */
    public static final boolean PREF_DEV_MODE_ENABLED_DEFAULT = false;

    /**
     * Reads false on a fresh install until setDevModeEnabled(true) is committed.
     */
    public static boolean getDevModeEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(Util.getApplication()).getBoolean(PREF_DEV_MODE_ENABLED, PREF_DEV_MODE_ENABLED_DEFAULT);
    }

    /**
     * Writes the flag and the current wall-clock time in one commit, so getDevModeEnabledTs
     * reports when the flag was last set, whether to true or to false.
     */
    public static void setDevModeEnabled(boolean enabled) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(Util.getApplication());
        SharedPreferences.Editor editor = sharedPrefs.edit();

        editor.putBoolean(PREF_DEV_MODE_ENABLED, enabled);
        editor.putLong(PREF_DEV_MODE_ENABLED_TS, System.currentTimeMillis());

        editor.commit();
    }

    /**
     * Returns 0 until setDevModeEnabled has been called at least once.
     */
    public static long getDevModeEnabledTs() {
        return PreferenceManager.getDefaultSharedPreferences(Util.getApplication()).getLong(PREF_DEV_MODE_ENABLED_TS, 0);
    }

    /**
     * Returns an empty string when no id has been stored through setEnterprisePackid.
     */
    public static String getEnterprisePackId() {
        return PreferenceManager.getDefaultSharedPreferences(Util.getApplication()).getString(PREF_ENTERPRISE_PACK_ID, "");
    }

    /**
     * Defaults to false until setIDAPKUpdatingInSetupWizard stores a value.
     */
    public static boolean getIDAPKUpdatingInSetupWizard()
    {
        return PreferenceManager.getDefaultSharedPreferences(Util.getApplication()).getBoolean(PREF_MTS_ID_APK_UPDATING_IN_SETUP_WIZARD, false);
    }

    public static void setIDAPKUpdatingInSetupWizard(boolean status)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(Util.getApplication());
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(PREF_MTS_ID_APK_UPDATING_IN_SETUP_WIZARD, status);
        editor.commit();
    }

    /**
     * Logs the requested value before committing it.
     */
    public static void setSendReportByPowConnect(boolean isReport)
    {
        log.debug("setSendReportByPowConnect() isSet:"+isReport);
        PreferenceManager.getDefaultSharedPreferences(Util.getApplication()).edit().putBoolean(PREF_SEND_REPORT_BY_POW_CONNECT, isReport).commit();
    }

    /**
     * Stays false until setSendReportByPowConnect(true) has been committed.
     */
    public static boolean isSendReportByPowConnect()
    {
        return PreferenceManager.getDefaultSharedPreferences(Util.getApplication()).getBoolean(PREF_SEND_REPORT_BY_POW_CONNECT, false);
    }

    /**
     * Boxed from a primitive read, so the result is never null; 0 means no time has been stored
     * yet.
     */
    public static Long getNextSendReportTime()
    {
        return PreferenceManager.getDefaultSharedPreferences(Util.getApplication()).getLong(PREF_NEXT_SEND_REPORT_TIME, 0);
    }

    public static void setNextSendReportTime(long nextTime)
    {
        PreferenceManager.getDefaultSharedPreferences(Util.getApplication()).edit().putLong(PREF_NEXT_SEND_REPORT_TIME, nextTime).commit();
    }

    /**
     * Pairs with getNextRetryConnectVerifyTime, which returns 0 until a time is stored.
     */
    public static void setRetryConnectVerifyByPowConnect(boolean isSet)
    {
        PreferenceManager.getDefaultSharedPreferences(Util.getApplication()).edit().putBoolean(PREF_RETRY_CONNECT_VERIFY_BY_POW_CONNECT, isSet).commit();
    }

    public static boolean isRetryConnectVerifyByPowConnect()
    {
        return PreferenceManager.getDefaultSharedPreferences(Util.getApplication()).getBoolean( PREF_RETRY_CONNECT_VERIFY_BY_POW_CONNECT, false);
    }

    /**
     * Returns 0 when setNextRetryConnectVerifyTime has never been called.
     */
    public static Long getNextRetryConnectVerifyTime()
    {
        return PreferenceManager.getDefaultSharedPreferences(Util.getApplication()).getLong(PREF_NEXT_RETRY_CONNECT_VERIFY_TIME, 0);
    }

    public static void setNextRetryConnectVerifyTime(long nextTime)
    {
        PreferenceManager.getDefaultSharedPreferences(Util.getApplication()).edit().putLong(PREF_NEXT_RETRY_CONNECT_VERIFY_TIME, nextTime).commit();
    }

    /**
     * Logs the requested value, then commits it under PREF_PACK_UPDATE_BY_POW_CONNECT.
     */
    public static void setPackUpdateByPowConnect(boolean isSet)
    {
        log.debug("setPackUpdateByPowConnect() isSet:"+isSet);
        PreferenceManager.getDefaultSharedPreferences(Util.getApplication()).edit().putBoolean(PREF_PACK_UPDATE_BY_POW_CONNECT, isSet).commit();
    }

    public static boolean isPackUpdateByPowConnect()
    {
        return PreferenceManager.getDefaultSharedPreferences(Util.getApplication()).getBoolean(PREF_PACK_UPDATE_BY_POW_CONNECT, false);
    }

    /**
     * Boxed from a primitive read and never null; 0 stands for no stored time.
     */
    public static Long getNextPackUpdateTime()
    {
        return PreferenceManager.getDefaultSharedPreferences(Util.getApplication()).getLong(PREF_NEXT_PACK_UPDATE_TIME, 0);
    }

    public static void setNextPackUpdateTime(long nextTime)
    {
        PreferenceManager.getDefaultSharedPreferences(Util.getApplication()).edit().putLong(PREF_NEXT_PACK_UPDATE_TIME, nextTime).commit();
    }

    /**
     * Uses a literal key with no constant and defaults to true, so a fresh install counts as a
     * first launch until setFirstLaunch(false) is committed.
     */
    public static boolean isFirstLaunch() {
        return PreferenceManager.getDefaultSharedPreferences(Util.getApplication()).getBoolean("firstLaunch", true);
    }

    public static void setFirstLaunch(boolean firstLaunch) {
        PreferenceManager.getDefaultSharedPreferences(Util.getApplication()).edit().putBoolean("firstLaunch", firstLaunch).commit();
    }

    /**
     * Defaults to true, so the core pack files count as missing until
     * setCorePackFilesMissing(false) records otherwise.
     */
    public static boolean isCorePackFilesMissing() {
        return PreferenceManager.getDefaultSharedPreferences(Util.getApplication()).getBoolean("corePackFilesMissing", true);
    }

    public static void setCorePackFilesMissing(boolean missing) {
        PreferenceManager.getDefaultSharedPreferences(Util.getApplication()).edit().putBoolean("corePackFilesMissing", missing).commit();
    }

    /**
     * Literal key "showDefaultUpdateFlag"; reads false until setDefaultUpdateShown stores true.
     */
    public static boolean getDefaultUpdateShown() {
        return PreferenceManager.getDefaultSharedPreferences(Util.getApplication()).getBoolean("showDefaultUpdateFlag", false);
    }

    public static void setDefaultUpdateShown(boolean defaultUpdateShown) {
        PreferenceManager.getDefaultSharedPreferences(Util.getApplication()).edit().putBoolean("showDefaultUpdateFlag", defaultUpdateShown).commit();
    }

    /**
     * Stored under "TOS.DEFAULT", built from PREF_TOS_PREFIX; returns an empty string when unset.
     */
    public static String getDefaultTermsFilename() {
        return PreferenceManager.getDefaultSharedPreferences(Util.getApplication()).getString(PREF_TOS_PREFIX + ".DEFAULT", "");
    }

    public static void setDefaultTermsFilename(String filename) {
        PreferenceManager.getDefaultSharedPreferences(Util.getApplication()).edit().putString(PREF_TOS_PREFIX + ".DEFAULT", filename).commit();
    }

    /**
     * The key is "TOS." plus Locale.toString(), e.g. Locale.JAPAN gives "TOS.ja_JP"; returns ""
     * when that locale has no stored filename.
     */
    public static String getTermsFilename(Locale locale) {
        return PreferenceManager.getDefaultSharedPreferences(Util.getApplication()).getString(PREF_TOS_PREFIX + "." + locale.toString(), "");
    }

    /**
     * Takes the locale as a string, so callers must pass the same form Locale.toString() produces,
     * such as "ja_JP", for getTermsFilename to find the entry.
     */
    public static void setTermsFilename(String locale, String filename) {
        PreferenceManager.getDefaultSharedPreferences(Util.getApplication()).edit().putString(PREF_TOS_PREFIX + "." + locale, filename).commit();
    }

    /**
     * Returns the result of commit(), which is true once the value has been written to storage.
     */
    public static boolean setDefaultPackSameVersion(boolean setInstall) {
        return PreferenceManager.getDefaultSharedPreferences(Util.getApplication()).edit().putBoolean(PREF_DEFAULT_PACK_SAME_VERSION, setInstall).commit();
    }

    public static boolean isDefaultPackSameVersion() {
        boolean isInstalled = PreferenceManager.getDefaultSharedPreferences(Util.getApplication()).getBoolean(PREF_DEFAULT_PACK_SAME_VERSION, false);

        log.debug("isDefaultPackSameVersion() PREF_DEFAULT_PACK_SAME_VERSION:"+isInstalled);
        return isInstalled;
    }

    /**
     * Reads false until setTosUpdateFlag(true) is committed.
     */
    public static boolean isTosUpdated() {
        return PreferenceManager.getDefaultSharedPreferences(Util.getApplication()).getBoolean(PREF_TOS_UPDATE_FLAG, false);
    }

    public static void setTosUpdateFlag(boolean flag) {
        PreferenceManager.getDefaultSharedPreferences(Util.getApplication()).edit().putBoolean(PREF_TOS_UPDATE_FLAG, flag).commit();
    }

    /**
     * Reads false until setUILockedFlag(true) is committed.
     */
    public static boolean isUILocked() {
        return PreferenceManager.getDefaultSharedPreferences(Util.getApplication()).getBoolean(PREF_UI_LOCKED_FLAG, false);
    }

    public static void setUILockedFlag(boolean flag) {
        PreferenceManager.getDefaultSharedPreferences(Util.getApplication()).edit().putBoolean(PREF_UI_LOCKED_FLAG, flag).commit();
    }
    /**
     * Logs the stored flag before returning it; false when never set.
     */
    public  static boolean wasSetUpWizardExecuted() {
        boolean isExecuted = PreferenceManager.getDefaultSharedPreferences(Util.getApplication()).getBoolean(PREF_SETUP_WIZARD_EXECUTED, false);

        log.debug("wasSetUpWizardExecuted() PREF_SETUP_WIZARD_EXECUTED:"+isExecuted);
        return isExecuted;
    }

    public  static void setSetUpWizardExecuted(boolean isExecuted) {
        PreferenceManager.getDefaultSharedPreferences(Util.getApplication()).edit().putBoolean(PREF_SETUP_WIZARD_EXECUTED, isExecuted).commit();
    }

    /**
     * An empty string read back through getEnterprisePackId cannot be told apart from an unset
     * key.
     */
    public static void setEnterprisePackid(String packid) {
        PreferenceManager.getDefaultSharedPreferences(Util.getApplication()).edit().putString(PREF_ENTERPRISE_PACK_ID, packid).commit();
    }

    /**
     * Returns 0 until setLastPackUpdateTime stores a time.
     */
    public static Long getLastPackUpdateTime() {
        return PreferenceManager.getDefaultSharedPreferences(Util.getApplication()).getLong(PREF_LAST_PACK_UPDATE_TIME, 0);
    }

    public static void setLastPackUpdateTime(long lastPackUpdateTime) {
        PreferenceManager.getDefaultSharedPreferences(Util.getApplication()).edit().putLong(PREF_LAST_PACK_UPDATE_TIME, lastPackUpdateTime).commit();
    }

    /**
     * Stores the given time only when it differs from the stored one (0 if never stored) and
     * reports whether it did. For example, with nothing stored, passing 1500 writes 1500 and
     * returns true, and a second call with 1500 returns false; passing 0 first returns false and
     * writes nothing.
     */
    public static boolean checkAndUpdateLastUpdateTime(long lastUpdateTimeFromScheme) {
        boolean changed = false;

            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(Util.getApplication());

            if (sharedPrefs.getLong(PREF_LAST_UPDATE_TIME_FROM_SCHEME, 0) != lastUpdateTimeFromScheme) {
                changed = true;
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putLong(PREF_LAST_UPDATE_TIME_FROM_SCHEME, lastUpdateTimeFromScheme);

                editor.commit();
            }
            log.debug("checkAndUpdateLastUpdateTimeFromScheme() returns " + changed);

        return changed;
    }

    /**
     * Logs the stored flag before returning it; false when never set.
     */
    public  static boolean wasParamUpdateExecuted() {
        boolean isExecuted = PreferenceManager.getDefaultSharedPreferences(Util.getApplication()).getBoolean(PREF_PARAM_UPDATE_EXECUTED, false);

        log.debug("wasParamUpdateExecuted() PREF_PARAM_UPDATE_EXECUTED:"+isExecuted);
        return isExecuted;
    }

    public  static void setParamUpdateExecuted(boolean isExecuted) {
        PreferenceManager.getDefaultSharedPreferences(Util.getApplication()).edit().putBoolean(PREF_PARAM_UPDATE_EXECUTED, isExecuted).commit();
    }

    /**
     * Defaults to false until setDefaultPackInstalled(true) is committed.
     */
    public  static boolean wasDefaultPackInstalled() {
        boolean isInstalled = PreferenceManager.getDefaultSharedPreferences(Util.getApplication()).getBoolean(PREF_DEFAULT_PACK_INSTALLED, false);

        return isInstalled;
    }

    public  static void setDefaultPackInstalled(boolean isInstalled) {
        PreferenceManager.getDefaultSharedPreferences(Util.getApplication()).edit().putBoolean(PREF_DEFAULT_PACK_INSTALLED, isInstalled).commit();
    }

    /**
     * Reads the core pack snapshot from the private "core_pack" file rather than from the default
     * preferences, matching where setCorePackBeforeUpdateAPK writes it. May return null when
     * neither decoding nor the recovery below produces an object.
     */
    public static ServicePackMts getCorePackBeforeUpdateAPK() {
        SharedPreferences pref = Util.getApplication().getSharedPreferences("core_pack", Context.MODE_PRIVATE);
        String coreServicePackMtsJson = pref.getString(PREF_CORE_PACK_OBJ_BEFORE_UPDATE_APK, "");
        ServicePackMts coreServicePackMts = null;
        Gson gson = new Gson();
        try {
            // Gson parsing is tried first; a JsonSyntaxException sends control to the fallbacks
            // below.
            coreServicePackMts = gson.fromJson(coreServicePackMtsJson, ServicePackMts.class);
        } catch (JsonSyntaxException e) {
            log.error("getCorePackBeforeUpdateAPK() can't parse to Gson");

            // Second attempt decodes the same key, from the same preferences object, through
            // SerializeUtil.
            coreServicePackMts = (ServicePackMts) SerializeUtil.getSerializePref(PREF_CORE_PACK_OBJ_BEFORE_UPDATE_APK, pref);
            // If the stored value could not be deserialized either, rebuild the core pack from the downloads table
            if(coreServicePackMts == null &&
                    pref.getString(PREF_CORE_PACK_OBJ_BEFORE_UPDATE_APK,"{}").length() > 3){
                // Reached only when the stored text is longer than three characters, so a
                // near-empty value such as "{}" is not rebuilt.
                coreServicePackMts = new ServicePackMts();
                // Only the pack type and the id are filled in; every other field keeps the value
                // the constructor gave it.
                coreServicePackMts.setPackType(ServicePack.PackType.CORE);

                // Asks the app's content provider for the packId of each downloads row whose
                // packType equals the CORE type string.
                Cursor c = Util.getApplication().getContentResolver().query(ContentProvider.URI_DOWNLOADS, new String[]{"packId"}, "packType=?", new String[]{ServicePack.PackType.CORE.get()}, null);
                if(c.moveToFirst()) {
                    // Each row overwrites the id, so with several CORE rows the last row returned
                    // decides the id; with no rows the id stays as constructed.
                    do{
                        String packId = c.getString(c.getColumnIndex("packId"));
                        coreServicePackMts.setId(packId);
                    }while (c.moveToNext());
                }
                c.close();
            }
        } catch (Throwable t) {
            // Any other failure, including one raised in the recovery path, is logged, and the
            // method returns whatever value was assigned before the failure.
            log.errorWithThrowable("getCorePackBeforeUpdateAPK()", t);
        }

        return coreServicePackMts;
    }

    /**
     * Serializes the snapshot to JSON with Gson and commits it to the "core_pack" file under
     * PREF_CORE_PACK_OBJ_BEFORE_UPDATE_APK, the same place getCorePackBeforeUpdateAPK reads.
     */
    public static void setCorePackBeforeUpdateAPK(ServicePackMts core) {
        Gson gson = new Gson();
        String coreServicePackMtsJson = gson.toJson(core);
        SharedPreferences pref = Util.getApplication().getSharedPreferences("core_pack", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString(PREF_CORE_PACK_OBJ_BEFORE_UPDATE_APK, coreServicePackMtsJson);
        edit.commit();

    }

    /**
     * The system property, read with "" as the second argument, only serves as the default, so a
     * carrier stored with setDeviceCarrier takes priority over the device property.
     */
    public static String getDeviceCarrier() {
        String carrier = "";
        String deviceCarrier = Util.getAndroidProp("ro.home.operator.carrierid", carrier);
        carrier = PreferenceManager.getDefaultSharedPreferences(Util.getApplication()).getString(PREF_DEVICE_CARRIER, deviceCarrier);
        log.debug("getDeviceCarrier() carrier:"+carrier);
        return carrier;
    }

    /**
     * After this commit, getDeviceCarrier returns the stored value instead of the system property.
     */
    public static void setDeviceCarrier(String carrier) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(Util.getApplication());
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(PREF_DEVICE_CARRIER, carrier);
        editor.commit();
    }

    public static String getDeviceColor() {
        // Passes "00" as the second argument of Util.getAndroidProp; the property's result becomes
        // the default, and a color stored through setDeviceColor overrides it.
        String color = "00";
        String deviceColor = Util.getAndroidProp("ro.device.color.prof", color);
        color = PreferenceManager.getDefaultSharedPreferences(Util.getApplication()).getString(PREF_DEVICE_COLOR, deviceColor);
        log.debug("getDeviceCarrier() colorPref:"+color);
        return color;
    }

    public static void setDeviceColor(String color) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(Util.getApplication());
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(PREF_DEVICE_COLOR, color);
        editor.commit();
    }

    public static String getDeviceFirmwareVersion() {
        // Build.ID is only the default; once setDeviceFirmwareVersion stores a value, that value
        // is returned instead.
        String firmwareVersion = Build.ID;
        firmwareVersion = PreferenceManager.getDefaultSharedPreferences(Util.getApplication()).getString(PREF_DEVICE_FIRMWARE_VERSION, firmwareVersion);
        log.debug("getDeviceFirmwareVersion() firmwareVersionPref:"+firmwareVersion);
        return firmwareVersion;
    }

    public static void setDeviceFirmwareVersion(String firmwareversion) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(Util.getApplication());
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(PREF_DEVICE_FIRMWARE_VERSION, firmwareversion);
        editor.commit();
    }

    /**
     * Defaults to this app's own versionCode as a decimal string, e.g. 42 becomes "42"; if the
     * package lookup fails, the default stays "", and a stored PREF_ID_VERSION value overrides
     * either case.
     */
    public static String getDeviceIDVersion() {
        String idVersionStr = "";
        try {
            idVersionStr = String.valueOf((Util.getApplication().getPackageManager().getPackageInfo(Util.getApplication().getPackageName(), PackageManager.GET_ACTIVITIES).versionCode));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        idVersionStr = PreferenceManager.getDefaultSharedPreferences(Util.getApplication()).getString(PREF_ID_VERSION, idVersionStr);
        log.debug("getDeviceIDVersion() IDVersionPref:"+idVersionStr);
        return idVersionStr;
    }

    public static void setDeviceIDVersion(String idVersion) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(Util.getApplication());
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(PREF_ID_VERSION, idVersion);
        editor.commit();
    }

    public static String getDeviceMake() {
        // Build.MANUFACTURER is only the fallback; a value saved with setDeviceMake replaces it.
        String make = Build.MANUFACTURER;
        make = PreferenceManager.getDefaultSharedPreferences(Util.getApplication()).getString(PREF_DEVICE_MAKE, make);
        log.debug("getDeviceMake() makePref:"+make);
        return make;
    }

    public static void setDeviceMake(String make) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(Util.getApplication());
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(PREF_DEVICE_MAKE, make);
        editor.commit();
    }

    /**
     * A null line number from TelephonyManager is turned into "" before it serves as the default,
     * so with no stored override the result is an empty string rather than null.
     */
    public static String getDeviceMDN() {
        TelephonyManager tMgr = (TelephonyManager) Util.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        String mdn = tMgr.getLine1Number();
        if(mdn==null){
            mdn = "";
        }
        mdn = PreferenceManager.getDefaultSharedPreferences(Util.getApplication()).getString(PREF_DEVICE_MDN, mdn);
        log.debug("getDeviceMDN() MDNPref:"+mdn);
        return mdn;
    }

    public static void setDeviceMDN(String mdn) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(Util.getApplication());
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(PREF_DEVICE_MDN, mdn);
        editor.commit();
    }

    public static String getDeviceMEID() {
        TelephonyManager tMgr = (TelephonyManager) Util.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        // The TelephonyManager device id is passed straight through as the default; a value stored
        // with setDeviceMEID replaces it.
        String meid = tMgr.getDeviceId();
        meid = PreferenceManager.getDefaultSharedPreferences(Util.getApplication()).getString(PREF_DEVICE_MEID, meid);
        log.debug("getDeviceMEID() MEIDPref:"+meid);

        return meid;
    }

    public static void setDeviceMEID(String meid) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(Util.getApplication());
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(PREF_DEVICE_MEID, meid);
        editor.commit();
    }

    public static String getDeviceModel() {
        // Uses Build.DEVICE as the default value; a model stored with setDeviceModel overrides it.
        String model = Build.DEVICE;
        model = PreferenceManager.getDefaultSharedPreferences(Util.getApplication()).getString(PREF_DEVICE_MODEL, model);
        log.debug("getDeviceModel() modelPref:"+model);
        return model;
    }

    public static void setDeviceModel(String model) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(Util.getApplication());
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(PREF_DEVICE_MODEL, model);
        editor.commit();
    }

    public static String getDeviceOSVersion() {
        // The API level as a decimal string, e.g. SDK_INT 28 gives "28", which any value stored
        // with setDeviceOSVersion overrides.
        String osVersion =  String.valueOf(Build.VERSION.SDK_INT);
        osVersion = PreferenceManager.getDefaultSharedPreferences(Util.getApplication()).getString(PREF_DEVICE_OS_VERSION, osVersion);
        log.debug("getDeviceOSVersion() osVersionPRef:"+osVersion);
        return osVersion;
    }

    public static void setDeviceOSVersion(String osVersion) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(Util.getApplication());
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(PREF_DEVICE_OS_VERSION, osVersion);
        editor.commit();
    }
}
