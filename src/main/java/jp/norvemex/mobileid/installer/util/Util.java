/*
 * Static helpers for an installer app, with no instances. `init()` stores the `Application` and
 * loads the default font, and it must run first: most helpers reach the package manager, system
 * services, resources and `Preferences` through `getApplication()`. Process-wide state lives in
 * static fields: a font cache, a map of open activities keyed by class name, a cached folder id
 * and an uninstaller reference. The rest enables and disables the app's own components, checks
 * network, roaming and free space, matches the device model against resource arrays, reads system
 * properties by reflection, and picks or starts the home launcher. Launcher selection goes through
 * an external service found by its intent action.
 */
package jp.norvemex.mobileid.installer.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.UserHandle;
import android.os.UserManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.Scanner;
import java.util.TimeZone;

import jp.norvemex.mobileid.logging.Logger;
import jp.norvemex.mobileid.installer.PackUninstaller;
import jp.norvemex.mobileid.installer.R;
import jp.norvemex.mobileid.installer.WInstallerApp;
import jp.norvemex.mobileid.installer.env.LauncherStrategy;
import jp.norvemex.mobileid.installer.interfaces.DataServerFactory;
import jp.norvemex.mobileid.installer.interfaces.DataServerInterface;
import jp.norvemex.mobileid.installer.launcher.IDLauncherFacadeFactory;
import jp.norvemex.mobileid.installer.launcher.model.LauncherFacadeException;
import jp.norvemex.mobileid.installer.launcher.model.LauncherInfo;
import jp.norvemex.mobileid.installer.mts.MtsCorePackService;
import jp.norvemex.mobileid.installer.pack.model.PackInfo;
import jp.norvemex.mobileid.installer.pack.model.ServicePack;

/**
 * Every member is static, so all state is shared by the whole process and nothing here needs an
 * instance.
 */
public class Util {

    /**
     * Hidden platform class looked up by reflection in the static initializer;
     * `storeRegisterInfo()` repeats the same name as a literal and does its own lookup.
     */
    private static final String ANDROID_PROPERTIES_CLASSNAME = "android.os.SystemProperties";
    private static Logger log = Logger.forClass(Util.class);
    /**
     * Set only by `init()`; until then `getApplication()` returns null, and any helper that
     * dereferences it throws `NullPointerException`.
     */
    private static Application sApp = null;
    private static final String TYPEFACE_ROBOTO_PATH = "fonts/Roboto-Regular.ttf";
    /**
     * Maps a font asset path to its loaded `Typeface`, shared by `init()`, `setTypeface()` and
     * `getDefaultTypeface()`; entries are never removed, so each asset is loaded once per process.
     */
    private static HashMap<String, Typeface> sLoadedTypefaces = new HashMap<String, Typeface>();
    /**
     * Stays null when the reflective lookup fails, in which case `getAndroidProp()` always answers
     * with the caller's default value.
     */
    private static Method sGetPropMethod;
    /**
     * False until `init()` or `initDebuggableBuildFlag()` reads the application flags.
     */
    private static boolean sDebuggableBuild = false;
    /**
     * Null until `setContextPackUninstaller()` is called; `getUninstaller()` hands back whatever
     * was stored last.
     */
    private static PackUninstaller pUni = null;
    /**
     * Cache behind `getStoredFolderId()`; because it is public, any code can overwrite it, and a
     * null or blank value makes the next call reread preferences.
     */
    public static String sFolderId = null;
    /**
     * Relative class name with a leading dot; the String overloads of
     * `componentEnable`/`componentDisable` append it to the app's package name.
     */
    private static final String ID_FAKE_HOME_CLASSNAME = ".MobileIdHome";
    /**
     * Return codes of `findDownloadTargetAvailabale()`: -1 for not enough space, 1 to download to
     * external storage, 2 to download to internal storage.
     */
    public static final int NO_ENOUGH_SPACE = -1;
    public static final int AVAILABLE_IN_EXTERNAL = 1;
    public static final int AVAILABLE_IN_INTERNAL = 2;
    /**
     * Channel id that `getNotificationChannel()` both registers and returns, so callers post on
     * the channel it just created.
     */
    private static final String NOTIFICATION_CHANNEL = "packs";

    static {
        // Looks up the static `get(String, String)` of the properties class once; any failure is
        // only printed and leaves `sGetPropMethod` null.
        try {
            final Class<?> systemProperties = Class.forName(ANDROID_PROPERTIES_CLASSNAME);
            sGetPropMethod = systemProperties.getMethod("get", String.class, String.class);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     *  Activity 를 Stack 에 추가한다.
     * @param child 추가할 Activity
     */
    public static void addToStack(Activity child) {
        // The key is the fully qualified class name, so two instances of one activity class share
        // one slot.
        String className = child.getClass().getName();
        // Only the first instance of each class is kept; a later instance of the same class is
        // neither stored nor finished by `removeAllStack()`.
        if (!sActivityStack.containsKey(className)) {
            log.debug("addToStack() add [" + className + "] class.");
            sActivityStack.put(className, child);
        }
    }
    
    /**
     * Decodes Base64 with the `NO_PADDING` flag and reads the bytes as UTF-8; the input comes back
     * unchanged only when the UTF-8 conversion throws `UnsupportedEncodingException`.
     */
    public static String base64Decode(String value) {

	try {
	    byte[] decoded = Base64.decode(value.getBytes(), Base64.NO_PADDING);

	    return new String(decoded, "UTF-8");
	}
	catch (UnsupportedEncodingException ex) {
	}

	return value;
    }
    
    /**
     * Activity 가 Stack 에 추가 되었는지 확인한다.
     * @param child 확인할 Activity
     * @return true(Stack 에 추가 되어있음) / false(Stack 에 추가되어 있지 않음)
     */
    public static boolean checkStack(Activity child) {
        // Uses the same class-name key as `addToStack()`, so it reports whether any instance of
        // that class was registered.
        String className = child.getClass().getName();
        boolean bl = sActivityStack.containsKey(className);
        log.debug("checkStack(" + className + ") returns " + bl);
        return bl;
    }
    
    /**
     * Deletes only the direct entries of the directory, not recursively; `File.delete()` fails on
     * a non-empty subdirectory, so such entries stay and are logged as not deleted.
     */
    public static void cleanDirectory(String directoryName) {
	
        int cnt = 0;
        File toCleanDir = new File(directoryName);
        
        // If the directory does not exist or it is NOT a directory then do nothing.
        if (toCleanDir.exists() && toCleanDir.isDirectory()) {
            // Fetch all the list of files first.
            String[] fileNames = toCleanDir.list(); 
             
            // Each success raises `cnt`, which the closing verbose log compares with the total
            // number of entries listed.
            for (String fileName : fileNames) {
                 
                File fileToRemove = new File(directoryName, fileName);
                if (null == fileToRemove || !fileToRemove.delete()) {
                    log.warn("cleanDirectory(): " + fileToRemove.getAbsolutePath() + " NOT deleted."); 
                } else {
                    cnt++;
                    if (log.isVerboseEnabled()) {
                        log.verbose("cleanDirectory(): " + fileToRemove.getAbsolutePath() + " deleted."); 
                    }
                }
            }
                 
            if (log.isVerboseEnabled()) {
                log.verbose("cleanDirectory(): " + cnt + " files removed from directory with total files of " + fileNames.length); 
            }
        } else { 
            if (log.isVerboseEnabled()) {
                // Even though this is a warning, it is written only when verbose logging is
                // enabled.
                log.warn("cleanDirectory(): " + directoryName + " does not exist OR is not a directory."); 
            }
        }
    }
    
    /**
     * コンポーネントを無効にする（COMPONENT_ENABLED_STATE_DISABLED）。
     * 
     * @param ctx　Context
     * @param toClass　無効にするサービスのクラス名
     */
    public static void componentDisable(Context ctx, Class<?> toClass) {
        // Builds the component from the app's own package and the given class's fully qualified
        // name.
        String pkg = ctx.getApplicationContext().getPackageName();
        PackageManager pm = ctx.getPackageManager();
        ComponentName cname = new ComponentName(pkg, toClass.getName());

        // Reading the state first skips a redundant write; the manifest default state also counts
        // as "not disabled", so it is explicitly set to disabled.
        int state = pm.getComponentEnabledSetting(cname);
        if (state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
            // `DONT_KILL_APP` keeps the app's process alive while its own component changes state.
            pm.setComponentEnabledSetting(
                    cname,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
            log.debug("componentDisable() : " + cname.getClassName() + " Disabled.");
        } else {
            log.debug("componentDisable() : " + cname.getClassName() + " already Disabled.");
        }
    }
    
    /**
     * コンポーネントを無効にする（COMPONENT_ENABLED_STATE_DISABLED）。
     * 
     * @param ctx　Context
     * @param toComponent　無効にするサービスのクラス名
     */
    public static void componentDisable(Context ctx, String toComponent) {
        String pkg = ctx.getApplicationContext().getPackageName();
        PackageManager pm = ctx.getPackageManager();
        // The class name is package plus suffix: for package "a.b" and ".MobileIdHome" it becomes
        // "a.b.MobileIdHome", so the suffix needs its leading dot.
        ComponentName cname = new ComponentName(pkg, pkg + toComponent);

        int state = pm.getComponentEnabledSetting(cname);
        if (state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
            pm.setComponentEnabledSetting(
                    cname,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
            log.debug("componentDisable() : " + cname.getClassName() + " Disabled.");
        } else {
            log.debug("componentDisable() : " + cname.getClassName() + " already Disabled.");
        }
    }
    
    /**
     * コンポーネントを有効にする。
     * @param ctx　Context
     * @param toClass　有効にするサービスのクラス名
     */
    public static void componentEnable(Context ctx, Class<?> toClass) {
        String pkg = ctx.getApplicationContext().getPackageName();
        PackageManager pm = ctx.getPackageManager();
        ComponentName cname = new ComponentName(pkg, toClass.getName());

        int state = pm.getComponentEnabledSetting(cname);
        // A component still in `COMPONENT_ENABLED_STATE_DEFAULT` is not equal to `ENABLED`, so it
        // is switched to an explicit enabled state.
        if (state != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
            pm.setComponentEnabledSetting(
                    cname,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);
            log.debug("componentEnable() : " + cname.getClassName() + " Enabled.");
        } else {
            log.debug("componentEnable() : " + cname.getClassName() + " is already Enabled.");
        }
    }
    
    /**
     * コンポーネントを有効にする。
     * @param ctx　Context
     * @param toComponent　有効にするサービスのクラス名
     */
    public static void componentEnable(Context ctx, String toComponent) {
        String pkg = ctx.getApplicationContext().getPackageName();
        PackageManager pm = ctx.getPackageManager();
        // Same package-plus-suffix naming as the String overload of `componentDisable`;
        // `enableId()` passes `ID_FAKE_HOME_CLASSNAME` here.
        ComponentName cname = new ComponentName(pkg, pkg + toComponent);

        int state = pm.getComponentEnabledSetting(cname);
        if (state != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
            pm.setComponentEnabledSetting(
                    cname,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);
            log.debug("componentEnable() : " + cname.getClassName() + " Enabled.");
        } else {
            log.debug("componentEnable() : " + cname.getClassName() + " is already Enabled.");
        }
    }
    
    /**
     * Copies the whole file into `os` and takes ownership of it: `os` is flushed and closed in
     * `finally` whether the copy succeeds or fails. Returns true only if every read and write
     * completed without an exception.
     */
    public static boolean copyFileToOutputStream(File inputFile, OutputStream os) {

	if (log.isDebugEnabled()) {
	    log.debug("copyFileToOutputStream(): Copying file = " + inputFile.getAbsolutePath());
	}

	boolean retValue = false;
	BufferedInputStream bis = null;
	// Copies in 32 KiB chunks; `bytesRead` is the count actually filled, so the last partial chunk
	// is written with its exact length.
	byte[] buf = new byte[32768]; // 32K
	int bytesRead;
	int totalBytes = 0;
	
	try {
	    bis = new BufferedInputStream(new FileInputStream(inputFile));
	    while ((bytesRead = bis.read(buf)) != -1) {
		os.write(buf, 0, bytesRead);
		totalBytes += bytesRead;
	    }
	    
	    // Reached only after `read()` returns -1, meaning end of file; any exception in the loop
	    // leaves this false.
	    retValue = true;
	    
	    if (log.isDebugEnabled()) {
		log.debug("copyFileToOutputStream(): Bytes written = " + totalBytes);
	    }
	}
	catch (Exception e) {
	    log.warnWithThrowable("copyFileToOutputStream(): ", e);
	}
	finally {
	    if (null != bis) {
		try {
		    bis.close();
		}
		catch (IOException e) {
		    log.warn("copyFileToOutputStream(): " + e.toString());
		}
	    }
	    
	    // Flush and close failures are only logged and do not change the result already computed.
	    if (null != os) {
		try {
		    os.flush();
		    os.close();
		}
		catch (IOException e) {
		    log.warn("copyFileToOutputStream(): " + e.toString());
		}
	    }
	}

	if (log.isDebugEnabled()) {
	    log.debug("copyFileToOutputStream(): Returning = " + retValue);
	}
	
	return retValue;
    }
    
    /**
     * 旧パック専用処理（端末毎）<br>
     * ANDR-262の発生要因が含まれる端末の判定<br>
     * 
     * @return true:ANDR-262の発生要因が含まれている。<br>
     *         false:ANDR-262の発生要因が含まれていない。<br>
     */
    public static boolean deviceImplementsAndr262() {
	// The model is lowercased so the prefix test below ignores case.
	String model = Build.MODEL.toLowerCase();
	
	// True for one manufacturer, compared lowercased, only on API level 16 or higher.
	if (Build.MANUFACTURER.toLowerCase().equals("samsung") && (Build.VERSION.SDK_INT >= 16)) {
	    return true;
	}
	    
	// Otherwise true only for models whose lowercased name starts with "xt1056".
	if (model.startsWith("xt1056")) {
	    return true;
	}
	
	return false;
    }

    /**
     * 外部ストレージ直下の指定したファイルにデータを書き出す。<br>
     * 
     * @param name - 書き出し先のファイル名
     * @param append - 追記する場合はtrue
     * @param val - 書き出すデータ
     */
    public static void dumpToSdCard(String name, boolean append, byte[] val) throws IOException {

        // The path is the external storage root plus "/" plus `name`; `name` may include
        // subdirectories, but `FileOutputStream` fails if they do not exist.
        String file = Environment.getExternalStorageDirectory().getPath();
        file += "/" + name;
        
        // With `append` true, bytes go after the existing content; with false, the file is
        // truncated first.
        BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(file, append));
        try {
            output.write(val);
            output.flush();
        } finally {
            // Closing in `finally` releases the file even when `write` throws; that `IOException`
            // still reaches the caller.
            output.close();
        }

    }

    /**
     * ＩＤ起動ランチャーを有効にする。
     */
    public static void enableId() {
        // Needs `init()` first, because the component is resolved against the package of
        // `getApplication()`.
        componentEnable(getApplication(), ID_FAKE_HOME_CLASSNAME);
    }

    /**
     * ＩＤ起動ランチャーを無効にする。
     */
    public static void disableId() {
        componentDisable(getApplication(), ID_FAKE_HOME_CLASSNAME);
    }
    
    /**
     * 指定位置ファイルのファイル名を文字列へ変換<br>
     * @param fileName - 元となるファイル名<br>
     * @param path - 変換後のファイル名に追加するパス<br>
     * @return 作成した文字列<br>
     */
    public static String fileNameToLocal(String fileName,String path){
        // Example: `fileName` "a.txt" and `path` "tos" give "tos_a.txt"; nothing is checked or
        // normalized.
        return path+"_"+fileName;
    }

    /**
     * 指定位置ファイルを文字列へ変換<br>
     * @param file - 元となるファイル<br>
     * @return 変換後の文字列<br>
     */
    public static String fileToString(File file) {

        Scanner scanner = null;
        String ret = null;
        try {
            // The delimiter "\\A" matches only at the start of input, so `next()` returns the
            // entire file as one token.
            scanner=new Scanner(file,"UTF-8");
            ret=scanner.useDelimiter("\\A").next();

        } catch (FileNotFoundException e) {
            // A missing file makes the method return null.
            log.warn("fileToString(): Exception: " + e.toString());
        } catch (NoSuchElementException e) {
            // An empty file has no token, so `next()` throws and the method also returns null.
            log.warn("fileToString(): Exception: " + e.toString());
        }
        finally{
            if(scanner != null){
                scanner.close();
            }
        }
        return ret;

    }
    
    /**
     * ダウンロードファイルの空容量チェック<br>
     * 
     * @param maxFileSize - ダウンロードするファイルのサイズ(byte)
     * @return {@link #AVAILABLE_IN_EXTERNAL} <br> 外部(SDCard)に対して必要分の容量<br>
     *         {@link #AVAILABLE_IN_INTERNAL} <br> 内部に対して必要分の容量<br>
     *         {@link #NO_ENOUGH_SPACE}       <br>　空容量なし<br>
     */
    public static int findDownloadTargetAvailabale(int maxFileSize) {

        // Internal storage must always hold twice the download size, whichever target is chosen.
        final int MAGNIFICATION = 2;
        boolean spaceInExternal = false;
        String sdState = null;
        long internalAvailable = 0;
        long externalAvailable = 0;
        long neededInternal = 0;

        // 引数のサイズが０以下か判定
        if (maxFileSize > 0) {
            // sd cardの状態を判定
            sdState = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(sdState)) {
                // sd cardが有効 -> sd card空容量計算
                StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
                // Casting to long before multiplying keeps large volumes from overflowing int
                // arithmetic.
                externalAvailable = (long)stat.getAvailableBlocks() * stat.getBlockSize();
                // sd cardの空容量がDLファイルよりも大きい場合trueとする
                spaceInExternal = (externalAvailable > maxFileSize);
                log.debug("findDownloadTargetAvailabale(): SD card available: " + externalAvailable);
            } else {
                // sd cardが無効 -> 空容量計算しない
                log.debug("findDownloadTargetAvailabale(): SD card not in usable state: " + sdState);
            }

            // 内部容量計算
            StatFs stat = new StatFs(Environment.getDataDirectory().getPath());

            // 内部に必要な容量
            neededInternal = (long) maxFileSize * (MAGNIFICATION); // 必要容量をDLファイルの２倍に設定
            // Example with 100 MB: external free 150 MB makes internal need 200 MB; external free
            // 80 MB, or no card, makes it 300 MB, covering the file itself too.
            if (!spaceInExternal) {
                // sd cardの空容量が無い場合、内部にもダウンロードファイルサイズの容量が必要
                neededInternal += maxFileSize;
            }

            // Internal free bytes, with the same long-cast block arithmetic as the external check.
            internalAvailable = (long)stat.getAvailableBlocks() * stat.getBlockSize();

            // 内部空容量が足りるか否か
            boolean spaceInInternal = (internalAvailable > neededInternal);

            // Example with 100 MB and external room: internal free 250 MB gives
            // `AVAILABLE_IN_EXTERNAL`; 180 MB gives `NO_ENOUGH_SPACE` despite the card space.
            log.debug("findDownloadTargetAvailabale(): Internal available: " + internalAvailable);
            log.debug("findDownloadTargetAvailabale(): Needed internal: " + neededInternal);

            // 内部空容量が足りるか否か
            if (spaceInInternal) {
                // 内部空容量が必要な容量以上の場合、
                // sd cardが有効な場合はsd cardのみダウンロード
                if (spaceInExternal) {
                    // sc cardのみ使用可
                    return AVAILABLE_IN_EXTERNAL;
                }

                // 内部が使用可の場合は内部のみダウンロード
                return AVAILABLE_IN_INTERNAL;
            }

        }

        // Reached when `maxFileSize` is zero or negative, or when internal space falls short, even
        // if the card has room.
        return NO_ENOUGH_SPACE;
    }

    /**
     * 対象モデルか判定
     * 
     * @return true:ISP導入を行わない。<br>
     *         false:ISP導入を行う。<br>
     */
    public static boolean forceDefaultPackInstall() {
        // Never changed below, so the result is true unless a model prefix matches.
        boolean shouldDownload = true;
        String make = Build.MANUFACTURER.toLowerCase();
        String model = Build.MODEL.toLowerCase();
        // The carrier is only logged, but this call still needs `getApplication()` and the data
        // server to return a non-null name.
        String carrier = getCarrier().toLowerCase().replace(" ","");

        if (model != null) {
            log.debug("forceDefaultPackInstall(): carrier = " + carrier + " manufacturer = " + make + " model = " + model);
            // Each entry of the resource array is a prefix tested against the lowercased model, so
            // only lowercase entries can match.
            String filters[] = getApplication().getResources().getStringArray(R.array.forceDefaultPackInstall);
            for (String filter : filters) {
                if (model.startsWith(filter)) {
                    return false;
                }
            }
        }
        return shouldDownload;
    }
    
    /**
     * Formats date into string representation.<br/>
     * NOTE: Be careful with SimpleDateFormat - it IS NOT THREAD-SAFE!
     *
     * @param format - format specifier (SimpleDateFormat class)
     * @param date - Date object to format
     * @return Formatted date
     */
    public static String formatDate(Date date, SimpleDateFormat format){
        // The caller supplies and owns the format; sharing one instance between threads needs
        // outside synchronization.
        return format.format(date);
    }
    
    /**
     * Returns the system property `name`, or `defValue` when the reflective method is missing or
     * the call throws.
     */
    public static String getAndroidProp(String name, String defValue) {
        String out = defValue;
        if (sGetPropMethod != null) {
            try {
                // The platform method is static, so the receiver passed to `invoke` is null.
                out = (String) sGetPropMethod.invoke(null, name, defValue);
            } catch (Exception ex) {
                if (log.isDebugEnabled()) {
                    log.debug("getAndroidProp(): " + ex.toString());
                }
            }
        }

        if (log.isVerboseEnabled()) {
            log.verbose("getAndroidProp(): name [" + name + "] default value [" + defValue + "] return value [" + out + "]");
        }
        
        return out;
    }
    
    public static Application getApplication() {
        return sApp;
    }

    /**
     * キャリア名取得する。
     * @return キャリア名
     */
    public static String getCarrier() {
        // Uses the application context, so it fails before `init()`.
        DataServerInterface d = DataServerFactory.getInstance(getApplication());
        return d.getCarrierName();
    }

    /**
     * デフォルトの会員規約を取得します。
     * @return デフォルトの会員規約
     */
    public static String getDefaultTerms() {

        // Returns null when the default terms file is missing or empty, since `fileToString()`
        // reports both as null.
        String fileName = Preferences.getDefaultTermsFilename();
        
        if (log.isVerboseEnabled()) {
            log.verbose("getDefaultTerms(): fileName = " + fileName);
        }
        
        return fileToString(new File(MtsCorePackService.getTosDir(), fileName));
    }

    /**
     * 登録済みのデフォルトのTypefaceを返却する。
     *
     * @return TYPEFACE_ROBOTO_PATH
     */
    public static Typeface getDefaultTypeface() {
        // Null until `init()` has loaded the font into the cache.
        return sLoadedTypefaces.get(TYPEFACE_ROBOTO_PATH);
    }
    
    /**
     * 現在時刻のGMT時間を取得します
     * @return GMT時間（ミリ秒）
     */
    public static long getGmtTimeInMillis() {
    	// Epoch milliseconds do not depend on the time zone, so this equals the current UTC
    	// instant.
    	Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    	return cal.getTimeInMillis();
    }

    /**
     * 指定したパッケージのPackageInfoを取得し、なければnullを返す。
     * @param packageId パッケージ名
     */
    public static PackageInfo getPackageInfo(String packageId) {

        // Flags 0 request basic package info only; null is returned when the package is not
        // installed.
        PackageInfo ret = null;
        PackageManager mgr = getApplication().getPackageManager();

        try {
            ret = mgr.getPackageInfo(packageId, 0);
            if (log.isDebugEnabled()) {
                log.debug("isPackageInstalled(): " + packageId + " package does exist; versionCode = " + ret.versionCode);
            }
        } catch (NameNotFoundException e) {
            if (log.isDebugEnabled()) {
                log.debug("isPackageInstalled(): " + packageId + " package does not exist");
            }
        }

        return ret;
    }

    /**
     * The one channel the app's notifications are posted on, created when first asked for. Low
     * importance: the notifications set no sound.
     */
    public static String getNotificationChannel(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                new NotificationChannel(NOTIFICATION_CHANNEL, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        // `NotificationChannel` needs API level 26 or later; re-creating an existing id does not
        // add a second channel, so calling this repeatedly is allowed.
        return NOTIFICATION_CHANNEL;
    }

    /**
     * プロジェクト内部からnextInt()が呼べるための処理です。<br>
     * @return Randomインスタンス。IMEIが取得できればIMEIと現在時刻を元に、
     *         取得できなければ既定の方法で初期化します
     */
    public static Random getRandomWithIMEI() {
        // The seed is the IMEI read as a number plus the current time. Without an IMEI that
        // parses as a number, the default Random seeding is used.
        TelephonyManager manager = (TelephonyManager) getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        // `getDeviceId()` can return null or a value that is not a decimal number, and both fall
        // back to default seeding.
        String imei =  manager.getDeviceId();

        log.debug("getRandomWithIMEI() IMEI:"+ imei);

        Random rand = null;
        if (imei != null) {
            try {
                // `Long.parseLong` also rejects values beyond the long range; the addition with
                // the current time wraps silently on overflow.
                rand = new Random(Long.parseLong(imei) + System.currentTimeMillis() );
            } catch (NumberFormatException e) {
                rand = new Random();
            }
        } else {
            rand = new Random();
        }
        return rand;
    }

    public static String getStoredFolderId(Context c) {
        // A null or blank cached value triggers a reread; once non-blank, later calls return the
        // cache even with a different `Context`.
        if (sFolderId == null || sFolderId.trim().equals("")) {
            DataServerInterface d = DataServerFactory.getInstance(c);
            // Key "folderId" wins when stored; otherwise the carrier folder id from the data
            // server is used, and the cache keeps whichever was found.
            sFolderId = PreferenceManager.getDefaultSharedPreferences(c).getString("folderId", d.getCarrierFolderId());
        }
        return sFolderId;
    }

    /**
     * 引数のlocaleに対するファイル名を取得し、規約を取得します。
     * @param locale ロケール
     * @return 規約文字列
     */
    public static String getTerms(Locale locale) {

        // The file name depends on the locale; `Preferences` decides the mapping.
        String fileName = Preferences.getTermsFilename(locale);
        
        if (log.isVerboseEnabled()) {
            log.verbose("getTerms(): fileName [" + fileName + "]");
        }
        
        // Null here, from a missing or empty file, falls back to the default terms, which may
        // themselves be null.
        String content = fileToString(new File(MtsCorePackService.getTosDir(), fileName));
        
        //指定した言語の会員規約が取得されない場合、デフォルトの会員規約を設定する。
        if (null == content) {
            content = getDefaultTerms();
        }

        return content;
    }

    /**
     * アンインストーラインスタンスを取得します。
     * @return アンインストーラインスタンス
     */
    public static PackUninstaller getUninstaller() {
        // Null until `setContextPackUninstaller()` has stored an instance.
        return pUni;
    }

    /**
     * 引数のパッケージのアプリがすでにインストールされているかを判定する。<br>
     *  @param packageId 判定するアプリのパッケージ名
     */
    public static boolean hasInstall(String packageId, Context context) {
        PackageManager manager = context.getPackageManager();

        try {
            // Only the lookup's success matters; the returned info is discarded, and
            // `NameNotFoundException` means not installed.
            manager.getPackageInfo(packageId, PackageManager.GET_ACTIVITIES);
        } catch (NameNotFoundException e) {
            return false;
        }

        return true;
    }

    /**
     * アプリケーションクラスから必要な情報を取得します。
     * @param app アプリケーションクラス
     */
    public static void init(Application app) {
        // Must run before the helpers that call `getApplication()`, since they dereference the
        // stored instance.
        sApp = app;
        // A repeated `init()` keeps the already loaded font and does not read the asset again.
        Typeface roboto = sLoadedTypefaces.get(TYPEFACE_ROBOTO_PATH);
        if (null == roboto) {
            roboto = Typeface.createFromAsset(app.getResources().getAssets(), TYPEFACE_ROBOTO_PATH);
            sLoadedTypefaces.put(TYPEFACE_ROBOTO_PATH, roboto);
        }

        // Refreshes the debuggable flag from the newly stored application.
        initDebuggableBuildFlag();
    }

    /**
     *  デバッグ可能なビルドかどうかのフラグを初期化します。
     */
    public static void initDebuggableBuildFlag() {
        // Example: if flags includes the `FLAG_DEBUGGABLE` bit, the mask is non-zero and the flag
        // becomes true.
        sDebuggableBuild  = (getApplication().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
    /**
     * 指定したコンテクストからインターネット接続可かを判定する。
     * @param context コンテキスト
     * @return インターネット接続可かを返却する。
     */
    public static Boolean internetConnectionPresent(Context context) {

	//初期化
	int code = 0;

        //データ通信有無判定
        if(isAnyDataNetworkConnectedOrConnecting(getApplication())){

            //サーバ接続可否判定
            DataServerInterface dataServer = DataServerFactory.getInstance( context );

            // Asked only when a network is active; otherwise `code` stays 0. The local check uses
            // the application context, the server query the given context.
            code = dataServer.internetConnectionStatus();
        }

        boolean connectable = false;

        // HTTPステータスコードは200～399はサーバ接続成功
        if (code >= 200 && code <= 399) {
            connectable = true;
        }

        log.debug("internetConnectionPresent(): HTTP Status Code = " + code + "; net error? " + !connectable);

        return connectable;
    }

    /**
     * Home appが既にデフォルトのアプリか確認する。
     * @param homeApp デフォルトとするHomeアプリケーションのComponentName
     * @return true:homeAppはすでにデフォルトのアプリ<br>
     *         false:それ以外
     */
    public static boolean isAlreadyDefaultHomeApp(ComponentName homeApp){
        boolean ret = false;
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        PackageManager pm = getApplication().getPackageManager();
        // Resolving a MAIN/HOME intent gives the activity the system would start for home; null
        // when nothing resolves.
        ComponentName resolved = intent.resolveActivity(pm);

        if (resolved != null) {

            if (log.isVerboseEnabled()) {
                log.verbose("isAlreadyDefaultHomeApp(): homeApp = " + homeApp.toString() + ", resolved activity = " + resolved.toString());
            }

            // Package and class are compared separately, so only an exact component match returns
            // true.
            if(resolved.getPackageName().equals(homeApp.getPackageName()) &&
               resolved.getClassName().equals(homeApp.getClassName())){

                ret = true;

            }

        }else{

            if (log.isVerboseEnabled()) {
                log.verbose("isAlreadyDefaultHomeApp(): resolved activity is NULL");
            }
            
        }
        return ret;
    }

    /**
     * データネットワークが接続可能か判定する。
     * @param context　コンテキスト
     * @return true:データネットワーク接続可
     *         false:データネットワーク接続不可
     */
    public static boolean isAnyDataNetworkAvailable(Context context) {
        ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMan.getActiveNetworkInfo();
        // Looks only at the active network; true when one exists and reports itself available,
        // even if not yet connected.
        return (netInfo != null && netInfo.isAvailable());
    }

    /**
     * データネットワークが接続済もしくは接続中か判定する。
     * @param context コンテキスト
     * @return true:データネットワーク接続済もしくは接続中
     *         false:データネットワーク未接続
     */
    public static boolean isAnyDataNetworkConnectedOrConnecting(Context context) {
        ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMan.getActiveNetworkInfo();
        // Stricter than `isAnyDataNetworkAvailable`: the active network must be connected or in
        // the middle of connecting.
        return (netInfo != null && netInfo.isConnectedOrConnecting());
    }

    /*
    * App Standby状態か判定する。
    */
    public static boolean isAppStandby(Context context) {
        boolean bret = false;//Build.VERSION_CODES M or more
        // App standby exists from API level 23; on older versions the method always returns false.
        if(Build.VERSION.SDK_INT>=23) {
            UsageStatsManager mManager;
            mManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            bret = mManager.isAppInactive(context.getPackageName());
            log.debug("isAppStandby:"+bret);
        }
        return (bret);
    }

    /**
     * 指定したコンテクストからインターネット接続可かを判定する。
     * @param ctx
     * @return true:データネットワーク接続済
     *         false:データネットワーク未接続
     */
    public static boolean isConnected(Context ctx) {
        ConnectivityManager constmanager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ninfo = constmanager.getActiveNetworkInfo();
        log.debug("isConnected NetworkInfo:"+ninfo);
        // Stricter still than the connecting check: a network that is only connecting counts as
        // not connected.
        if (ninfo != null && ninfo.isConnected()) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * アプリケーションが "android:debuggable" のモードでビルドされたかどうか
     * 
     * @return 自身のアプリケーションが debuggable フラグが立っていたら true。 
     */
    public static boolean isDebuggableBuild() {
        // Only as current as the last `initDebuggableBuildFlag()` call; false before `init()`.
        return sDebuggableBuild;
    }

    /**
     * 本ヘッドレス端末判定<br>
     * @return 本ヘッドレス端末：ture
     *         本ヘッドレス端末以外：false
     */
    public static boolean isHeadlessClient() {
        boolean ret = false;
        String model = Build.MODEL.toLowerCase();
        if (model != null) {
            // Any entry of the resource array that prefixes the lowercased model marks the device;
            // the loop stops at the first match.
            String filters[] = getApplication().getResources().getStringArray(R.array.isHeadlessClient);
            for (String filter : filters) {
                if (model.startsWith(filter)) {
                    ret = true;
                    break;
                }
            }
        }
        log.debug("isHeadlessClient(): model = " + model + " (" + ret + ")");
        return ret;
    }

    /**
     * 対象端末（HTC端末）判定<br>
     * 
     * @return true:HTC端末<br>
     *         false:それ以外の端末<br>
     */
    public static boolean isHtcDevice() {
        // A case-insensitive match on the manufacturer alone; model and version are ignored.
        return Build.MANUFACTURER.equalsIgnoreCase("htc");
    }
    
    public static boolean isIdInForeground(Context context) {
	
        ActivityManager am = (ActivityManager) context.getSystemService(context.ACTIVITY_SERVICE);
        // Asks for just one task, the most recent, and compares its top activity's package with
        // the app's own, ignoring case.
        List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(1);
        if (list != null && list.size() > 0) {
                if (list.get(0).topActivity.getPackageName().toString().equalsIgnoreCase(getApplication().getPackageName().toString())) {
                	return true;

                }
        }
        return false;
    }

    /**
     * モバイルネットワークが接続可能か判定する。
     * @param context　コンテキスト
     * @return true:モバイルネットワーク接続可
     *         false:モバイルネットワーク接続不可
     */
    public static boolean isMobileNetworkAvailable(Context context) {
        ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMan.getActiveNetworkInfo();
        // The active network must be of mobile or WiMAX type and available; Wi-Fi and other types
        // return false.
        return (netInfo != null)
            && (netInfo.getType() == ConnectivityManager.TYPE_MOBILE || netInfo.getType() == ConnectivityManager.TYPE_WIMAX)
            && netInfo.isAvailable();
    }
    
    /**
     * 対象端末（MB855）判定
     * 
     * @return true:MB855<br>
     *         false:それ以外の端末<br>
     */
    public static boolean isMotoMB855() {
        // Both the manufacturer and the exact model must match, each ignoring case.
        return Build.MANUFACTURER.equalsIgnoreCase("motorola") && Build.MODEL.equalsIgnoreCase("MB855");
    }
    
    /**
     * ローミング判定
     * @param context　コンテキスト
     * @return true:ローミング状態ではない、またはWi-Fi接続中
     *         false:Wi-Fi以外でローミング中、またはネットワーク未接続
     */
    public static boolean isRoamingWithWifi(Context context){
        ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMan.getActiveNetworkInfo();
        if (netInfo == null) {
            return false;
        }
        int type = netInfo.getType();

        // Config value "isRoaming"; when it is "true" in any case, every non-Wi-Fi network is
        // treated as roaming.
        String isRoamingName = ConfigItems.getValue("isRoaming");
        // Example: Wi-Fi returns true even while roaming; mobile, not roaming, config absent
        // returns true; mobile, not roaming, config "true" returns false.
        if((!netInfo.isRoaming() && !"true".equalsIgnoreCase(isRoamingName)) || type == ConnectivityManager.TYPE_WIFI){
            return true;
        }
        return false;
    }

    /**
     * SNAPSHOTビルド判定
     * @return SNAPSHOTビルドの場合はtrue, それ以外の場合はfalseを返却する
     */
    public static boolean isSnapshotBuild() {
        boolean ret = false;

        try {
            // Reads the app's own package, so `NameNotFoundException` is not expected, only
            // logged.
            PackageInfo info = getApplication().getPackageManager().getPackageInfo(getApplication().getPackageName(), 0);
            // Example: version name "1.2.0-SNAPSHOT" contains a hyphen and gives true; "1.2.0"
            // gives false.
            if (info.versionName.indexOf('-') >= 0) {
                ret = true;
            }
        } catch (NameNotFoundException e) {
            if (log.isDebugEnabled()) {
                log.debugWithThrowable("isSnapshotBuild()", e);
            }
        }

        return ret;
    }
    
    /**
     * ユーザプロファイル判定 
     * @return	true:仕事用プロファイルのユーザ <br>
     *			false:それ以外
     */
    public static boolean isWorkProfileUser(Context context) {
	boolean ret = false;
	
        try {
    	        // Reads the hidden `USER_OWNER` constant by reflection; any reflection failure is
    	        // logged and the method returns false.
    	        Field field = UserHandle.class.getDeclaredField("USER_OWNER");
    	        int userId = ((Integer)field.get(null)).intValue();
    	        log.debug("isWorkProfileUser(): owner number getDeclaredField:" + userId);
    	        UserManager um = (UserManager)context.getSystemService(Context.USER_SERVICE);
    	        // Serial number of the user this process runs as, later compared with the owner
    	        // constant.
    	        long owner = um.getSerialNumberForUser(android.os.Process.myUserHandle());
    	        Method method = UserHandle.class.getDeclaredMethod("getCallingUserId");
    	        // The calling user id is only logged and plays no part in the result.
    	        int callingUserId = ((Integer)method.invoke(null)).intValue();
    	        log.debug("isWorkProfileUser(): getSerialNumberForUser:" + owner + " getCallingUserId:" + callingUserId);
    	        
    	        // Example: `USER_OWNER` 0 and current serial 0 gives false without scanning;
    	        // current serial 10 with profile serials 10 and 0 gives true.
    	        if (userId != owner) {
    	            List<UserHandle> userProfileList = um.getUserProfiles();
    	            for(UserHandle userProfile : userProfileList) {
    	        	long profile = um.getSerialNumberForUser(userProfile);
    	        	log.debug("isWorkProfileUser(): SerialNumber:" + profile + " identifier:" + userProfile.toString());
    	        	if (userId == profile) {
    	        	    ret = true;
    	        	}
    	            }
    	        }
    	} catch (NoSuchFieldException e) {
    	        log.errorWithThrowable("isWorkProfileUser(): Could not get the USER_OWNER field", e);
    	} catch (IllegalAccessException e) {
    	        log.errorWithThrowable("isWorkProfileUser(): Could not get the USER_OWNER field", e);
    	} catch (NoSuchMethodException e) {
    	        log.errorWithThrowable("isWorkProfileUser(): Could not get the getCallingUserId method", e);
    	} catch (InvocationTargetException e) {
    	        log.errorWithThrowable("isWorkProfileUser(): Could not get the getCallingUserId method", e);
    	}
	
        log.debug("isWorkProfileUser(): ret :" + ret);
	return ret;
    }

    /**
     * バックグランドで動作しているアプリケーションの強制終了処理
     * @param targetPkg 終了するパッケージ名
     */
    public static void killBackgroundProcesses(String targetPkg) {

        // 追加起動用インテントの宣言
        Intent startService = null;

        try {
            // 追加機能のサービス取得
            startService = new Intent();
            // The target service is found by this action, not by a fixed package.
            startService.setAction("jp.norvemex.action.FORCE_STOP_APPLICATION");
            PackageManager pm = getApplication().getPackageManager();

            // サービスオブジェクトの取得
            ResolveInfo info = pm.resolveService(startService, PackageManager.GET_SIGNATURES);

            // サービス一覧の取得(サービスが存在しない場合、NULLが返ってくる)
            if (null != info) {

                // サービス情報の取得
                String packageName = info.serviceInfo.packageName;
                String className = info.serviceInfo.name;

                // サービス起動
                Intent intent = new Intent();
                intent.setClassName(packageName, className);
                // The package to stop travels in this extra, so the key must stay as the resolved
                // service reads it.
                intent.putExtra("ForceStopService.extra.package.name", targetPkg);
                log.dumpIntent("CallStartService", intent);

                // サービス起動
                getApplication().startService(intent);
            }

        } catch (Exception e) {
            // Any failure, including a refused `startService`, is logged and swallowed; the caller
            // gets no result.
            log.errorWithThrowable("killBackgroundProcesses()", e);
        }
    }

    /**
     * prefAct.apkのサービスが登録されているか確認する
     * 
     * @return true : サービスが存在する
     */
    private static boolean prefActServiceExist() {

        boolean bRet = false;

        PackageManager pmger = getApplication().getPackageManager();
        PackageInfo pInfo;
        try {
            // Any declared service in that package counts; a missing package is logged as an error
            // and gives false.
            pInfo = pmger.getPackageInfo("jp.norvemex.mobileid.prefact", PackageManager.GET_SERVICES);
            // `services` is null when the package declares no services, hence the null and length
            // checks.
            if ((null != pInfo) && (null != pInfo.services) && (pInfo.services.length > 0) ) {
                bRet = true;
                if (log.isDebugEnabled()) {
                    log.debug("prefActServiceExist(): PrefAct.apk Service exists.");
                }
            }

        } catch (PackageManager.NameNotFoundException e) {
            log.errorWithThrowable("prefActServiceExist(): Could not find the package jp.norvemex.mobileid.prefact, Please add PrefAct.apk as a pre-load", e);
        }

        return bRet;
    }
    
    /**
     * 画面スタックからActivityを全て削除する。
     */
    public static void removeAllStack() {
        log.debug("removeAllStack() start.");
        // Calls `finish()` on every tracked activity; the loop never modifies the map, so
        // iterating its values stays valid.
        Collection<Activity> c = sActivityStack.values();
        if (c != null && c.size() > 0) {
            for(Activity activity : c) {
                log.debug("removeAllStack() call " + activity.getClass().getName() + ".finish().");
                activity.finish();
            }
        }
        // Replacing the map, rather than clearing it, leaves no trace of the finished activities,
        // so they can register again.
        sActivityStack = new HashMap<String, Activity>();
    }

    /**
     * Though declared after most methods, it is initialized during class loading, before any
     * static method can run.
     */
    private static HashMap<String, Activity> sActivityStack = new HashMap<String, Activity>();
    
    /**
     * アクションバータイトルのタイプフェースをデフォルトに設定します。
     * @param 設定先activity
     */
    public static void setActionBarTitleToDefaultTypeface(Activity activity) {
        // Looks up the platform's own action bar title view id; 0 means the id does not exist, and
        // the method then does nothing.
        int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
        if (actionBarTitleId > 0) {
            TextView title = (TextView) activity.findViewById(actionBarTitleId);
            if (title != null) {
                setTypefaceToDefault(title);
            }
        }
    }

    /**
     * アンインストーラインスタンスを設定します。
     * @param 設定するインスタンス
     */
    public static void setContextPackUninstaller(PackUninstaller uni) {
        // One shared slot; a later call replaces the earlier instance.
        pUni = uni;
    }

    /**
     * 指定したHome appをデフォルトとして設定する。
     * @param homeApp デフォルトとするHomeアプリケーションのComponentName
     */
    public static void setHomeAppAsDefault(ComponentName homeApp) {

        /* アクティビティなしの時（初回のみ）はhomeAppはnull */
        if(null == homeApp){
            if (log.isDebugEnabled()) {
                log.debug("setHomeAppAsDefault(): homeApp: null. nothing to do.");
            }
        }else{
            if (log.isDebugEnabled()) {
                log.debug("setHomeAppAsDefault(): homeApp: " + homeApp.toString());
            }

            // Without the helper service nothing changes; only a warning is logged.
            if (!prefActServiceExist()) {

                log.warn("setHomeAppAsDefault(): PrefAct.apk service does not exist; please sign by platform CA and install.");

            } else {

                // Skips the service call when the home intent already resolves to exactly this
                // component.
                if (isAlreadyDefaultHomeApp(homeApp)){

                    if (log.isDebugEnabled()) {
                        log.debug("setHomeAppAsDefault(): " + homeApp.toString() + " is already the default; no need to set again.");
                    }

                }else{

                    Intent i = new Intent();

                    i.setAction(Intent.ACTION_MAIN);
                    i.addCategory(Intent.CATEGORY_HOME);

                    // The filter adds `CATEGORY_DEFAULT`, which the sample intent lacks; the
                    // service gets both.
                    IntentFilter filter = new IntentFilter();

                    filter.addAction(Intent.ACTION_MAIN);
                    filter.addCategory(Intent.CATEGORY_HOME);
                    filter.addCategory(Intent.CATEGORY_DEFAULT);

                    // Passes false as the "start" extra, whereas `startHomeScreen(Context)` passes
                    // true for the same call.
                    startPrefActService(i, filter, homeApp, false);
                }
            }
        }
    }

    /**
     * 指定したPackIdのHome appをデフォルトとして設定する。
     * @param packId パックID
     */
    public static void setHomeAppAsDefault(String packId) {
        if (log.isDebugEnabled()) {
            log.debug("setHomeAppAsDefault(packId): packId: " + packId);
        }
        // The pack's own home app comes first; the launcher strategy's component is the fallback.
        ComponentName homeApp = HomeAppHelper.instance().retrievePackHomeAppInfo(packId);

        /*
         * パックにHome appがない場合はLauncherStrategyのものを使用する。
         */
        if(null == homeApp){
            homeApp = WInstallerApp.getLauncherStrategy().getComponentName();
        }

        // When both lookups give null, nothing is set; this is only logged at debug level.
        if(null == homeApp){
            if (log.isDebugEnabled()) {
                log.debug("setHomeAppAsDefault(packId): homeApp is null; launcher must not be set or installed for facade.");
            }
        }else{
            setHomeAppAsDefault(homeApp);
        }
    }

    /**
     * パックにユニークな名前空間接頭辞を設定する
     * @param 名前空間接頭辞を保持するパックインスタンス
     */
    public static void setPackNamespacePrefix(PackInfo pack) {
        // Source of the hash, in priority order: pack id, then pack name, then a random number.
        int hash = 0;

        if (pack.id != null) {
            hash = pack.id.hashCode();
        } else if (pack.name != null) {
            hash = pack.name.hashCode();
        } else {
            // The random fallback gives a different prefix on every call, so it does not repeat
            // across runs.
            hash = RANDOM.nextInt();
        }

        // Example: an id whose hash is 255 gives "ff"; a negative hash such as -1 gives the eight
        // digits "ffffffff".
        pack.namespacePrefix = Integer.toHexString(hash);
    }

    /**
     * 指定したフォントをTextViewに設定する。読み込み済みのフォントは再利用する。
     * @param tv　設定先のTextView
     * @param fontPath　フォントのアセットパス
     */
    public static void setTypeface(TextView tv, String fontPath) {
        Context c = tv.getContext();
        // Fonts are cached by asset path, so each path is read from assets only once per process.
        Typeface tf = sLoadedTypefaces.get(fontPath);
        if (tf == null) {
            tf = Typeface.createFromAsset(c.getResources().getAssets(), fontPath);
            sLoadedTypefaces.put(fontPath, tf);
        }
        tv.setTypeface(tf);
    }

    /**
     * 指定のTextViewにデフォルトのTypefaceを設定する。
     */
    public static void setTypefaceToDefault(TextView tv) {
        if (tv != null) {
            // Before `init()` the default is null, so the view is given a null typeface.
            tv.setTypeface(getDefaultTypeface());
        }
    }

    /**
     * デフォルトのソリューションパックチェックの必要性を判定します。
     * @return デフォルトパックが未インストールで、未ダウンロード、もしくは、失敗した場合にtrue、それ以外の場合にfalseを返却する。
     */
    public static boolean shouldMakeDefaultPackCheck() {
        ServicePack sp = DownloadCPHelper.getDownloadingDefaultPack(getApplication());
        // True only when the default pack was never installed and its download is either unknown
        // or marked failed; an active download returns false.
        boolean result = !Preferences.wasDefaultPackInstalled() && (sp == null || sp.hasFailureStatus());

        return result;
    }

    /**
     * Home appを起動する。
     * @param homeApp 起動するHome appアプリケーションのComponentName
     */
    public static void startHomeApp(ComponentName homeApp) {

        if (log.isDebugEnabled() && null != homeApp) {
            log.debug("startHomeApp(): homeApp: " + homeApp.toString());
        }

        Intent intent = new Intent();
        // A null `homeApp` leaves the intent implicit, so the system picks the home activity.
        if(null != homeApp){
            intent.setComponent(homeApp);
        }

        // `FLAG_ACTIVITY_NEW_TASK` is needed because the activity is started from the application
        // context, not from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        if (log.isVerboseEnabled()) {
            log.verbose("startHomeApp(): Starting activity with intent = " + intent.toUri(0));
        }
        log.dumpIntent("CallStartActivity", intent);

        getApplication().startActivity(intent);

    }

    /**
     * ホーム画面を起動する。
     */
    public static void startHomeScreen(Context c) {
        // Without the helper service, a plain home intent is sent and the system chooses the
        // launcher.
        if (!prefActServiceExist()) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            log.dumpIntent("CallStartActivity", intent);
            c.startActivity(intent);
        } else {
            PackageManager pm = c.getPackageManager();
            /* PrefActサービス起動 */
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_HOME);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            Intent i = new Intent(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_HOME);

            /* 現在のランチャーの情報を取得する。 */
            LauncherStrategy ls = WInstallerApp.getLauncherStrategy();
            // With a current launcher known, the helper service is asked to set it as preferred
            // and, with "start" true, to launch it.
            if(null!=ls.getComponentName()){
                log.debug("startHomeScreen() current launcher: "+ls.getComponentName().toString());
                startPrefActService(i, filter, ls.getComponentName(), true);

                try{
                    // After the service call, the launcher strategy is refreshed from the facade;
                    // on failure a plain home intent is also started.
                    LauncherInfo info = IDLauncherFacadeFactory.getFacadeInstance().getLauncherInfo();
                    ComponentName launcherCN = info.getLauncher();
                    log.debug("startHomeScreen() setlauncherStrategy: "+launcherCN.toString());
                    WInstallerApp.setlauncherStrategy(launcherCN);
                } catch (LauncherFacadeException e) {
                    log.error("Could not get the Launcher ComponentName");
                    // インテントを生成
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                    log.dumpIntent("CallStartActivity", intent);
                    c.startActivity(intent);

                }
            }else{
                // No current launcher: same fallback as when the helper service is missing.
                log.debug("startHomeScreen() current luncher == null.");
                log.error("Could not get the Launcher ComponentName");
                // インテントを生成
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                log.dumpIntent("CallStartActivity", intent);
                c.startActivity(intent);
            }
        }
    }

    /**
     * 指定したPackIdからHome appを起動する。Home appが登録されていない場合はデフォルトで起動する。
     *
     * @param packId パックID
     */
    public static void startHomeScreen(String packId) {
        ComponentName homeApp = null;

        // The stored home app is fetched only when the pack reports having one.
        if (HomeAppHelper.instance().packHasHomeAppInfo(packId)) {
            homeApp = HomeAppHelper.instance().retrievePackHomeAppInfo(packId);
        }

        /*
         * パックにHome appがない場合はLauncherStrategyのものを使用する。
         */
        if(null == homeApp){
            homeApp = WInstallerApp.getLauncherStrategy().getComponentName();
        }

        if (log.isDebugEnabled()) {
            if(null == homeApp){
                log.debug("startHomeScreen() WInstallerApp.getLauncherStrategy().getComponentName() returns null. start app without ComponentName parameter.");
            }else{
                log.debug("startHomeScreen(): Calling startHomeApp() using launcher: " + homeApp.toString());
            }
        }

        // `homeApp` may still be null here, which `startHomeApp()` turns into an implicit home
        // intent.
        startHomeApp(homeApp);
    }
    
    /**
     * setPreferredActivityをサービスから行う。
     * 
     * @param intent
     * @param filter 
     * @param 設定するhomeApp
     * @param 起動フラグ
     */
    public static void startPrefActService(Intent intent, IntentFilter filter, ComponentName homeApp, boolean BL){
        // Changes the caller's intent object in place; that intent is then passed to the service
        // as the "sampleIntent" extra.
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        
        //PrefActサービス起動　サービス/アクティビティでBindなし呼び出し
        Intent iService = new Intent();
        iService.setAction("jp.norvemex.action.SET_PREFERRED_APPLICATION");
        PackageManager pm = getApplication().getPackageManager();
        
        //サービスオブジェクトの取得
        ResolveInfo rsv_info = pm.resolveService(iService, PackageManager.GET_SIGNATURES);
        
       // サービス一覧の取得(サービスが存在しない場合、NULLが返ってくる)
        if (rsv_info!=null) {
        
            //サービスのパッケージ名取得 
            String packageName = rsv_info.serviceInfo.packageName;
            
            //サービスのクラス名取得
            String className = rsv_info.serviceInfo.name;
        
            Intent intent_service = new Intent();
            intent_service.setClassName(packageName, className);
            intent_service.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The four extra keys are what the resolved service receives; renaming one changes
            // what the service sees.
            intent_service.putExtra("sampleIntent", intent);
            intent_service.putExtra("filter", filter);
            intent_service.putExtra("newHandler", homeApp);
            intent_service.putExtra("start", BL);

            if (log.isDebugEnabled()){
                log.debug("startPrefActService(): Starting PrefAct Service using intent = " + intent_service.toUri(0));
            }

            if (log.isVerboseEnabled()) {
                log.verbose("startPrefActService(): homeApp intent = " + intent.toUri(0) + ", intentFilter = " + filter.toString());
            }

            log.dumpIntent("CallStartService", intent_service);
            
            //サービスの起動
            getApplication().startService(intent_service);
            
        }
    }

    /**
     * Register情報をメモリに格納
     */
    public static void storeRegisterInfo() {
        // Repeats the reflective property lookup on its own instead of using `sGetPropMethod`.
        try {
            // SystemPropertiesの呼び出し
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", String.class, String.class);
            TelephonyManager tm = (TelephonyManager) getApplication().getSystemService(Context.TELEPHONY_SERVICE);
            // キャリアID
            String carrierCode = (String) get.invoke(null, "ro.home.operator.carrierid", "");
            // 端末の色
            String color = (String) get.invoke(null, "ro.device.color.prof", "00");
            // メーカー
            String make = Build.MANUFACTURER;
            // デバイス名
            String deviceModel = Build.DEVICE;
            // IMEI
            String imei = tm.getDeviceId();
            // 電話番号
            String mdn = tm.getLine1Number();
            // OSバージョン
            String deviceOS = String.valueOf(Build.VERSION.SDK_INT);
            
            String firmwareVerion = Build.ID;

            // 自アプリのバージョンコードを取得
            String idVersion = String.valueOf(getApplication().getPackageManager().getPackageInfo(getApplication().getPackageName(), PackageManager.GET_ACTIVITIES).versionCode);

            // Every value is read before the first write, so any caught exception above leaves all
            // stored device values unchanged.
            Preferences.setDeviceCarrier(carrierCode);
            Preferences.setDeviceColor(color);
            Preferences.setDeviceMake(make);
            Preferences.setDeviceModel(deviceModel);
            Preferences.setDeviceMEID(imei);
            Preferences.setDeviceMDN(mdn);
            Preferences.setDeviceOSVersion(deviceOS);
            Preferences.setDeviceFirmwareVersion(firmwareVerion);
            Preferences.setDeviceIDVersion(idVersion);
        } catch (NoSuchMethodException e) {
            log.errorWithThrowable("storeRegisterInfo", e);
        } catch (ClassNotFoundException e) {
            log.errorWithThrowable("storeRegisterInfo", e);
        } catch (IllegalArgumentException e) {
            log.errorWithThrowable("storeRegisterInfo", e);
        } catch (IllegalAccessException e) {
            log.errorWithThrowable("storeRegisterInfo", e);
        } catch (InvocationTargetException e) {
            log.errorWithThrowable("storeRegisterInfo", e);
        } catch (NameNotFoundException e) {
            log.errorWithThrowable("storeRegisterInfo", e);
        }
    }
    
    /**
     * Shared generator created once at class load; `setPackNamespacePrefix()` uses it when a pack
     * has neither id nor name.
     */
    static final Random RANDOM = new Random();
}
