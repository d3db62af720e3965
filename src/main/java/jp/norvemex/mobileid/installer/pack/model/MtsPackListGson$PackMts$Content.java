package jp.norvemex.mobileid.installer.pack.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

import jp.norvemex.mobileid.jv.hubble.tasks.reportstatus.ReportableContentAware;

/**
 * パック内コンテンツの構造を持つ、GSONを使うためのモデルクラス。
 */
public class MtsPackListGson$PackMts$Content implements Serializable, ReportableContentAware {

    //コンテンツタイプ
    public static final String CONTENT_TYPE_APP = "application";
    public static final String CONTENT_TYPE_ICON = "icon";
    public static final String CONTENT_TYPE_LOGO = "logo";
    public static final String CONTENT_TYPE_CONFIG = "configuration";
    public static final String CONTENT_TYPE_LAYOUT = "layout";
    public static final String CONTENT_TYPE_WALLPAPER = "wallpaper";
    public static final String CONTENT_TYPE_RINGTONE = "ringtone";
    public static final String CONTENT_TYPE_TERMSANDCOND = "TERMSANDCOND";
    public static final String CONTENT_TYPE_BOOKMARK = "bookmark";
    public static final String CONTENT_TYPE_THUMB = "thumb";
    public static final String CONTENT_TYPE_PREFERRED_ACTIVITIES = "PREFERREDACTIVITY";
    public static final String CONTENT_TYPE_SCREENSHOT = "SCREENSHOT";

    /**
     * コンテンツID
     */
    @SerializedName("id")
    private String mId;

    /**
     * コンテンツタイプ
     */
    @SerializedName("type")
    private String mType;

    /**
     * パック内のコンテンツ名
     */
    @SerializedName("name")
    private String mName;

    /**
     * コンテンツファイル名
     */
    @SerializedName("filename")
    private String mFileName;

    /**
     * コンテンツのURL
     */
    @SerializedName("url")
    private String mUrl;

    /**
     * コンテンツバージョン
     */
    @SerializedName("ver")
    private String mVersion;

    /**
     * コンテンツサイズ
     */
    @SerializedName("size")
    private String mSize;

    /**
     * ファイルMD5ハッシュ値
     */
    @SerializedName("md5sum")
    private String mMd5sum;

    /**
     * コンテンツデータの属性リスト（コンテンツタイプに依存）
     */
    @SerializedName("attributes")
    private Map<String, Object> mAttributes;

    /**
     * コンテンツが他のパックによりインストール済みかのフラグ
     */
    private boolean isInstalledByOtherPack;

    // アプリケーションコンテントのパッケージ名
    private String apkPackage;

    /**
     * インストール失敗時の理由コード・理由
     */
    private MtsPackListGson$PackMts$Content$InstallStatus mInstallStatus;

    // コンテントがストアされている場所へのパス
    private String filePath;

    final MtsPackListGson$PackMts parentPack;

    public MtsPackListGson$PackMts$Content(MtsPackListGson$PackMts parentPack) {
        this.parentPack = parentPack;
        isInstalledByOtherPack = false;
        mInstallStatus = new MtsPackListGson$PackMts$Content$InstallStatus(this);
    }

    //////////////////////////
    //// public methods:
    //////////////////////////

    public Object getAttributeObject(String attrKey) {
        // Returns the value as Gson parsed it, or null when the map or the key is missing.
        return null != mAttributes
                ? mAttributes.get(attrKey)
                : null;
    }

    /**
     * Never returns null: a missing map, key or value gives "". Gson parses JSON numbers in an
     * Object map as Double, so "order": 3 comes back as "3.0".
     */
    public String getAttributeValue(String attrKey) {
        return null != mAttributes && null != mAttributes.get(attrKey)
                ? String.valueOf(mAttributes.get(attrKey))
                : "";
    }

    /**
     * Returns null, not an empty list, when the map or key is missing or the value is not an
     * ArrayList. Element types are not checked, hence the unchecked cast.
     */
    @SuppressWarnings("unchecked")
    public ArrayList<? extends String> getPermissionsList() {
        ArrayList<? extends String> ret = null;
        if (null != mAttributes
                && null != mAttributes.get(MtsPackListGson$PackMts$Content$Attribute.ATTRIBUTE_PERMISSION)) {
            Object tmp = mAttributes.get(MtsPackListGson$PackMts$Content$Attribute.ATTRIBUTE_PERMISSION);
            if (tmp instanceof ArrayList) {
                ret = (ArrayList<? extends String>) tmp;
            }
        }
        return ret;
    }

    /**
     * True for any non-null value under "sendToUri", including false or "".
     */
    public boolean containsSentToUri() {
        return getAttributeObject(MtsPackListGson$PackMts$Content$Attribute.ATTRIBUTE_SENDTOURI) != null;
    }

    /**
     * True gives the deeper indent used for contents listed inside a PackInfo box.
     */
    public void dump(boolean isTabDump) {
        String tab = "      ";
        if (isTabDump) {
            tab = "          ";
        }

        MtsPackListGson.log.debug(tab + "id = " + getId());
        MtsPackListGson.log.debug(tab + "size = " + getSize());
        MtsPackListGson.log.debug(tab + "url = " + getURL());
        MtsPackListGson.log.debug(tab + "md5sum = " + getMd5sum());
        MtsPackListGson.log.debug(tab + "name = " + getName());
        MtsPackListGson.log.debug(tab + "filename = " + getFileName());
        MtsPackListGson.log.debug(tab + "version = " + getVersion());
        MtsPackListGson.log.debug(tab + "type = " + getType());
        if (null != mAttributes) {
            MtsPackListGson.log.debug(tab + "attributes = {");
            for (String key : mAttributes.keySet()) {
                MtsPackListGson.log.debug(tab + "  " + key + " : " + mAttributes.get(key));
            }
            MtsPackListGson.log.debug(tab + "}");
        }
    }

    @Override
    public String getContentId() {
        return mId;
    }

    public String getFileName() {
        return mFileName;
    }

    public String getId() {
        return mId;
    }

    @Override
    public String getInstallReason() {
        return mInstallStatus == null ? null : mInstallStatus.getReason();
    }

    /**
     * -1 means no status object exists; a fresh status reports 0.
     */
    @Override
    public int getInstallReasonCode() {
        return mInstallStatus == null ? -1 : mInstallStatus.getReasonCode();
    }

    /**
     * The flag marks content already installed by another pack, not by this one.
     */
    public boolean getIsInstalled() {
        return isInstalledByOtherPack;
    }

    public String getMd5sum() {
        return mMd5sum;
    }

    public String getName() {
        return mName;
    }

    /**
     * Size stays a string; a missing size reads as "0".
     */
    public String getSize() {
        return null != mSize ? mSize : "0";
    }

    public String getStoredPath() {
        return filePath;
    }

    public void setStoredPath(String path) {
        filePath = path;
    }

    public String getType() {
        return mType;
    }

    public String getURL() {
        return mUrl;
    }

    /**
     * Replaces null with "" and keeps it, so later reads and dumps also see "".
     */
    @Override
    public String getVersion() {
        if (null == mVersion) {
            mVersion = "";
        }
        return mVersion;
    }

    /**
     * The type is compared ignoring case, the package name exactly; this is false while apkPackage
     * is null.
     */
    @Override
    public boolean isIDClientApp() {
        return ("application".equalsIgnoreCase(getType())
                && MtsPackListGson.ID_CLIENT_PACKAGE_NAME.equals(apkPackage));
    }

    public boolean isIcon() {
        return "icon".equalsIgnoreCase(getType());
    }

    /**
     * Content of type "logo" counts as the switcher icon.
     */
    public boolean isSwitcherIcon() {
        return "logo".equalsIgnoreCase(getType());
    }

    public void setFileName(String fileName) {
        this.mFileName = fileName;
    }

    /**
     * The status may be null, so it is created on demand before being written.
     */
    public void setInstallReason(String reason) {
        if (mInstallStatus == null) {
            mInstallStatus = new MtsPackListGson$PackMts$Content$InstallStatus(this);
        }
        mInstallStatus.mReason = reason;
    }

    public void setInstallReasonCode(int reasonCode) {
        if (mInstallStatus == null) {
            mInstallStatus = new MtsPackListGson$PackMts$Content$InstallStatus(this);
        }
        // Only positive codes are logged, and the level check comes first so the message is not
        // built otherwise.
        if (MtsPackListGson.log.isVerboseEnabled() && reasonCode > 0) {
            MtsPackListGson.log.verbose("setInstallReasonCode(): contentId = " + this.getContentId() + ", installReasonCode = " + reasonCode);
        }
        mInstallStatus.mReasonCode = reasonCode;
    }

    public void setIsInstalled(boolean isInstalled) {
        isInstalledByOtherPack = isInstalled;
    }

    public void setVersion(String version) {
        this.mVersion = version;
    }

}
