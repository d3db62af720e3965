/*
 * Models a pack list for the installer: a list of packs, each with a PackInfo block of metadata
 * and a list of Content items, read from JSON by Gson through the @SerializedName keys. Content
 * also carries installer-side state that has no @SerializedName key: whether another pack already
 * installed it, where its file is stored, and an install reason code and text. It exposes part of
 * that state through ReportableContentAware. Every list getter below the root creates and keeps an
 * empty Vector when the JSON left the list out, while getPackList and getPackInfo can return null.
 * The dump methods walk the same tree from the root down, logging each level through the shared
 * logger with deeper indentation. Nested objects keep a final reference to the parent given to
 * their constructors.
 */
package jp.norvemex.mobileid.installer.pack.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Vector;

import jp.norvemex.mobileid.logging.Logger;
import java.util.ArrayList;
import java.util.Map;
import jp.norvemex.mobileid.jv.hubble.tasks.reportstatus.ReportableContentAware;

/**
 * パックリストの構造を持つ、GSONを使うためのモデルクラス。
 */
public class MtsPackListGson implements Serializable {
    /**
     * Shared by the dump methods of every nested class, which log through MtsPackListGson.log.
     * Static fields are left out of both Java serialization and Gson's default field handling,
     * with or without transient.
     */
    public static final transient Logger log = Logger.forClass(MtsPackListGson.class);

    /**
     * Package name compared with a Content's apkPackage by isIDClientApp. That match is exact and
     * case-sensitive, unlike the type check beside it.
     */
    public static final String ID_CLIENT_PACKAGE_NAME = "jp.norvemex.mobileid.installer";

    /**
     * Top-level "packList" array. It stays null when the JSON lacks it, and getPackList returns it
     * as is, without the empty-Vector default that the nested getters give.
     */
    @SerializedName("packList")
    private Vector<MtsPackListGson.PackMts> mPackList;

    /**
     * Logs each pack in index order between numbered start and end markers. A null list logs only
     * the outer markers, and a null element would throw a NullPointerException on its dump call.
     */
    public void dump() {
        log.debug("************* MtsPackListGson dump start. ******************");
        if (null != mPackList) {
            for (int i = 0; i < mPackList.size(); i++) {
                log.debug("** mPackList.get(" + i + ") dump start **");
                mPackList.get(i).dump();
                log.debug("** mPackList.get(" + i + ") dump end   **");
            }
        }
        log.debug("************* MtsPackListGson dump end.   ******************");
    }

    /**
     * May return null, so callers must check before iterating.
     */
    public Vector<MtsPackListGson.PackMts> getPackList() {
        return mPackList;
    }

    /**
     * One pack entry: its PackInfo metadata plus the list of content items that belong to it.
     */
    public static class PackMts implements Serializable {

        @SerializedName("packInfo")
        private MtsPackListGson.PackMts.PackInfo mPackInfo;

        @SerializedName("content")
        private Vector<MtsPackListGson.PackMts.Content> mContent;

        /**
         * Back-reference to the pack list passed to the constructor; it is final and set only
         * there.
         */
        final MtsPackListGson gson;

        public PackMts(MtsPackListGson parentGson) {
            this.gson = parentGson;
        }

        //////////////////////////
        //// public methods:
        //////////////////////////
        public void dump() {
            // Each part is logged only when present, so a pack with neither packInfo nor content
            // logs nothing. Content items use the six-space indent (dump(false)) because they sit
            // directly under the pack, not inside a PackInfo box.
            if (null != mPackInfo) {
                MtsPackListGson.log.debug("**** mPackInfo dump start  ****");
                mPackInfo.dump();
                MtsPackListGson.log.debug("**** mPackInfo dump end    ****");
            }
            if (null != mContent) {
                for (int i = 0; i < mContent.size(); i++) {
                    MtsPackListGson.log.debug("**** mContent.get(" + i + ") dump start  ****");
                    mContent.get(i).dump(false);
                    MtsPackListGson.log.debug("**** mContent.get(" + i + ") dump end    ****");
                }
            }
        }

        /**
         * パック毎のコンテンツリストの取得
         * @return パック毎のコンテンツリスト
         */
        public Vector<MtsPackListGson.PackMts.Content> getContent() {
            // Creates and keeps an empty Vector when the JSON had no content array. Later calls
            // then return the same list, and items added to it stay in this pack.
            if (null == mContent) {
                mContent = new Vector<>();
            }

            return mContent;
        }

        /**
         * パック情報の取得
         * @return パック情報
         */
        public MtsPackListGson.PackMts.PackInfo getPackInfo() {
            // Unlike the list getters, this returns null when the JSON had no packInfo.
            return mPackInfo;
        }

        /**
         * パック情報の設定
         * @param info パック情報
         */
        public void setPackInfo(MtsPackListGson.PackMts.PackInfo info) {
            mPackInfo = info;
        }

        /**
         * パック内コンテンツの構造を持つ、GSONを使うためのモデルクラス。
         */
        public static class Content implements Serializable, ReportableContentAware {

            //コンテンツタイプ
            public static final String CONTENT_TYPE_APP = "application";
            /**
             * Type values compared with getType(). isIcon, isSwitcherIcon and isIDClientApp use
             * the same literals with equalsIgnoreCase, so "ICON" or "Logo" also match.
             */
            public static final String CONTENT_TYPE_ICON = "icon";
            public static final String CONTENT_TYPE_LOGO = "logo";
            public static final String CONTENT_TYPE_CONFIG = "configuration";
            public static final String CONTENT_TYPE_LAYOUT = "layout";
            public static final String CONTENT_TYPE_WALLPAPER = "wallpaper";
            public static final String CONTENT_TYPE_RINGTONE = "ringtone";
            /**
             * Some type values are upper case. They match a JSON type of another case only through
             * an equalsIgnoreCase comparison, not through equals.
             */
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
            private MtsPackListGson.PackMts.Content.InstallStatus mInstallStatus;

            // コンテントがストアされている場所へのパス
            private String filePath;

            /**
             * Back-reference to the owning pack, set only by the constructor.
             * isInstalledByOtherPack, mInstallStatus and filePath are changed through the setters
             * below. apkPackage has no setter in this class, so isIDClientApp can be true only
             * when that field is filled by other means.
             */
            final MtsPackListGson.PackMts parentPack;

            /**
             * Starts every content as not installed by another pack, with an InstallStatus of code
             * 0 and a null reason. If an instance is built without this constructor, as Gson can
             * do for classes lacking a no-argument constructor, mInstallStatus is null. That is
             * why the install-status getters and setters check for it.
             */
            public Content(MtsPackListGson.PackMts parentPack) {
                this.parentPack = parentPack;
                isInstalledByOtherPack = false;
                mInstallStatus = new MtsPackListGson.PackMts.Content.InstallStatus(this);
            }

            //////////////////////////
            //// public methods:
            //////////////////////////

            public Object getAttributeObject(String attrKey) {
                // Returns the raw value as Gson's default Object handling left it, for example a
                // String, Double, Boolean, ArrayList or map. It returns null when there are no
                // attributes or the key is absent.
                return null != mAttributes
                        ? mAttributes.get(attrKey)
                        : null;
            }

            /**
             * Converts the raw value with String.valueOf. A missing map, a missing key or a JSON
             * null all fall back to an empty string. Under Gson's default number handling a JSON
             * number arrives as a Double, so order 2 reads as "2.0".
             */
            public String getAttributeValue(String attrKey) {
                return null != mAttributes && null != mAttributes.get(attrKey)
                        ? String.valueOf(mAttributes.get(attrKey))
                        : "";
            }

            @SuppressWarnings("unchecked")
            public ArrayList<? extends String> getPermissionsList() {
                // Result stays null when there are no attributes, no permissions key, or the value
                // is not an ArrayList (for example a single string). Callers get null, not an
                // empty list.
                ArrayList<? extends String> ret = null;
                if (null != mAttributes
                        && null != mAttributes.get(MtsPackListGson.PackMts.Content.Attribute.ATTRIBUTE_PERMISSION)) {
                    Object tmp = mAttributes.get(MtsPackListGson.PackMts.Content.Attribute.ATTRIBUTE_PERMISSION);
                    if (tmp instanceof ArrayList) {
                        // Only the list itself is type-checked. Its elements are taken as strings
                        // without a per-element check, so a non-string element shows up only when
                        // a caller reads it as a String.
                        ret = (ArrayList<? extends String>) tmp;
                    }
                }
                return ret;
            }

            public boolean containsSentToUri() {
                // True whenever the sendToUri key maps to any non-null value, whatever its type.
                // An empty string still counts.
                return getAttributeObject(MtsPackListGson.PackMts.Content.Attribute.ATTRIBUTE_SENDTOURI) != null;
            }

            /**
             * isTabDump selects a ten-space indent for items listed inside a PackInfo box and six
             * spaces for items directly under a pack. Values are read through the getters, so size
             * prints "0" when unset. Version prints an empty string, which getVersion also stores
             * into the field.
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
                // Attribute entries are printed in the map's own key order, with each value in its
                // toString form.
                if (null != mAttributes) {
                    MtsPackListGson.log.debug(tab + "attributes = {");
                    for (String key : mAttributes.keySet()) {
                        MtsPackListGson.log.debug(tab + "  " + key + " : " + mAttributes.get(key));
                    }
                    MtsPackListGson.log.debug(tab + "}");
                }
            }

            /**
             * getContentId and getId both return the JSON "id"; getContentId is the
             * ReportableContentAware form.
             */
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
                // A null status yields a null reason. That happens only for a content whose
                // InstallStatus was never created and whose setters have not been called.
                return mInstallStatus == null ? null : mInstallStatus.getReason();
            }

            @Override
            public int getInstallReasonCode() {
                // Returns -1 only when no InstallStatus exists. A content built by its constructor
                // reports 0, so -1 marks an object that skipped the constructor and never had a
                // reason set.
                return mInstallStatus == null ? -1 : mInstallStatus.getReasonCode();
            }

            public boolean getIsInstalled() {
                // Reads the isInstalledByOtherPack flag, which stays false until setIsInstalled
                // changes it.
                return isInstalledByOtherPack;
            }

            public String getMd5sum() {
                return mMd5sum;
            }

            public String getName() {
                return mName;
            }

            public String getSize() {
                // Size is kept as a string. A missing value is reported as "0" rather than null,
                // and the field itself is left unchanged.
                return null != mSize ? mSize : "0";
            }

            public String getStoredPath() {
                // Where the content file was stored; null until setStoredPath is called.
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

            @Override
            public String getVersion() {
                // Replaces a missing version with an empty string and stores it, so the field
                // itself is no longer null after the first call.
                if (null == mVersion) {
                    mVersion = "";
                }
                return mVersion;
            }

            @Override
            public boolean isIDClientApp() {
                // Needs both conditions: the type equal to "application" in any case, and
                // apkPackage exactly equal to ID_CLIENT_PACKAGE_NAME. For example, type
                // "APPLICATION" with that package gives true, while a null apkPackage gives false.
                return ("application".equalsIgnoreCase(getType())
                        && MtsPackListGson.ID_CLIENT_PACKAGE_NAME.equals(apkPackage));
            }

            public boolean isIcon() {
                // Case-insensitive match against the icon type; a null type gives false.
                return "icon".equalsIgnoreCase(getType());
            }

            public boolean isSwitcherIcon() {
                // Logo-type content counts as the switcher icon, matched without regard to case.
                return "logo".equalsIgnoreCase(getType());
            }

            public void setFileName(String fileName) {
                this.mFileName = fileName;
            }

            public void setInstallReason(String reason) {
                // Creates the status on demand, so a reason can be set even on an object whose
                // InstallStatus was never built. A newly created status keeps code 0.
                if (mInstallStatus == null) {
                    mInstallStatus = new MtsPackListGson.PackMts.Content.InstallStatus(this);
                }
                mInstallStatus.mReason = reason;
            }

            public void setInstallReasonCode(int reasonCode) {
                if (mInstallStatus == null) {
                    mInstallStatus = new MtsPackListGson.PackMts.Content.InstallStatus(this);
                }
                // Only positive codes are logged, and only when verbose logging is on. Zero or
                // negative codes are stored without a log line.
                if (MtsPackListGson.log.isVerboseEnabled() && reasonCode > 0) {
                    MtsPackListGson.log.verbose("setInstallReasonCode(): contentId = " + this.getContentId() + ", installReasonCode = " + reasonCode);
                }
                // Overwrites any earlier code. Reason and code are separate fields, and each
                // setter changes only its own.
                mInstallStatus.mReasonCode = reasonCode;
            }

            public void setIsInstalled(boolean isInstalled) {
                isInstalledByOtherPack = isInstalled;
            }

            public void setVersion(String version) {
                this.mVersion = version;
            }

            /**
             * Key names looked up in a content's attribute map. getPermissionsList and
             * containsSentToUri read the permissions and sendToUri entries through these
             * constants.
             */
            public static class Attribute implements Serializable {

                //mimeType
                public static final String ATTRIBUTE_MIME_TYPE = "mimeType";

                //relation
                public static final String ATTRIBUTE_RELATION = "relation";

                //scheme
                public static final String ATTRIBUTE_SCHEME = "scheme";

                //sendToUri
                public static final String ATTRIBUTE_SENDTOURI = "sendToUri";

                //isDefaultNotification
                public static final String ATTRIBUTE_IS_DEFAULT_NOTIFICATION = "isDefaultNotification";

                //isDefaultAlarm
                public static final String ATTRIBUTE_IS_DEFAULT_ALARM = "isDefaultAlarm";

                //authority
                public static final String ATTRIBUTE_AUTHORITY = "authority";

                //isNotification
                public static final String ATTRIBUTE_IS_NOTIFICATION = "isNotification";

                //isRingtone
                public static final String ATTRIBUTE_IS_RINGTONE = "isRingtone";

                //isAlarm
                public static final String ATTRIBUTE_IS_ALARM = "isAlarm";

                //default
                public static final String ATTRIBUTE_DEFAULT = "default";

                //package
                public static final String ATTRIBUTE_PACKAGE = "package";

                //requiresPermission
                public static final String ATTRIBUTE_REQUIRE_PERMISSION = "requiresPermission";

                //order
                public static final String ATTRIBUTE_ORDER = "order";

                //permissions
                public static final String ATTRIBUTE_PERMISSION = "permissions";

                /**
                 * Back-reference to the content given at construction.
                 */
                final MtsPackListGson.PackMts.Content content;

                public Attribute(MtsPackListGson.PackMts.Content content) {
                    this.content = content;
                }
            }

            /**
             * Install outcome of one content: a numeric reason code, 0 by default, and an optional
             * reason text. Content's setters write the package-private fields directly; only the
             * getters are public.
             */
            public static class InstallStatus implements Serializable {
                final MtsPackListGson.PackMts.Content content;
                String mReason;
                int mReasonCode;

                public InstallStatus(MtsPackListGson.PackMts.Content content) {
                    this.content = content;
                    mReasonCode = 0;
                    mReason = null;
                }

                /**
                 * 失敗理由の取得
                 * @return 失敗理由のテキスト
                 */
                public String getReason() {
                    return mReason;
                }

                /**
                 * 失敗理由コードの取得
                 * @return 失敗理由コード
                 */
                public int getReasonCode() {
                    return mReasonCode;
                }
            }

            /**
             * Holds only an id filled from the JSON "id" key, with no setter. Nothing in this
             * class resolves that id to a Content.
             */
            public static class Relation implements Serializable {

                /** パック内のリレーションコンテント識別子（MtsPackListGson$PackMts$ContentのID参照） */
                @SerializedName("id")
                private String id;

                final MtsPackListGson.PackMts.Content content;

                public Relation(MtsPackListGson.PackMts.Content content) {
                    this.content = content;
                }

                /**
                 * リレーションコンテント識別子（MtsPackListGson$PackMts$ContentのID参照）の取得
                 * @return リレーションコンテント識別子
                 */
                public String getId() {
                    return id;
                }

            }
        }

        /**
         * Pack metadata: id, name, description and version, plus separate terms, logo, icon and
         * screenshot boxes, an author box and a pack attribute block. The content boxes reuse
         * Content, so their items have the same fields and dump format as the pack's main content
         * list.
         */
        public static class PackInfo implements Serializable {

            /** パックID */
            @SerializedName("packId")
            private String mId;

            /** パック名 */
            @SerializedName("name")
            private String mName;

            /** パック説明文 */
            @SerializedName("desc")
            private String mDesc;

            /** パックコンテンツのバージョン */
            @SerializedName("ver")
            private String mVersion;

            /** 利用規約コンテンツボックス（利用規約コンテンツの配列） */
            @SerializedName("tandc")
            private Vector<MtsPackListGson.PackMts.Content> mTandCList;

            /** ロゴコンテンツボックス（ロゴコンテンツの配列） */
            @SerializedName("logo")
            private Vector<MtsPackListGson.PackMts.Content> mLogoList;

            /** アイコンコンテンツボックス（アイコンコンテンツの配列） */
            @SerializedName("icon")
            private Vector<MtsPackListGson.PackMts.Content> mIconList;

            /** スクリーンショットコンテンツボックス（スクリーンショットコンテンツの配列） */
            @SerializedName("screenshot")
            private Vector<MtsPackListGson.PackMts.Content> mScreenshotList;

            /** 作成者コンテンツボックス（作成者コンテンツの配列） */
            @SerializedName("author")
            private Vector<MtsPackListGson.PackMts.PackInfo.Author> mAuthorList;

            /** パック属性リスト（パック属性） */
            @SerializedName("attributes")
            private MtsPackListGson.PackMts.PackInfo.Attributes mAttributes;

            /**
             * Back-reference to the owning pack, set only by the constructor.
             */
            final MtsPackListGson.PackMts pack;

            public PackInfo(MtsPackListGson.PackMts pack) {
                this.pack = pack;
            }

            //////////////////////////
            //// public methods:
            //////////////////////////

            public void dump() {
                // Scalar fields are logged directly, so missing ones print as "null". Each box is
                // printed only when present, as numbered "(i) = {" entries whose items use the
                // deeper ten-space indent.
                MtsPackListGson.log.debug("      packId = " + mId);
                MtsPackListGson.log.debug("      name = " + mName);
                MtsPackListGson.log.debug("      desc = " + mDesc);
                MtsPackListGson.log.debug("      ver = " + mVersion);
                if (null != mTandCList) {
                    MtsPackListGson.log.debug("      tandc = {");
                    for (int i = 0; i < mTandCList.size(); i++) {
                        MtsPackListGson.log.debug("        (" + i + ") = {");
                        mTandCList.get(i).dump(true);
                        MtsPackListGson.log.debug("        },");
                    }
                    MtsPackListGson.log.debug("      }");
                }
                if (null != mLogoList) {
                    MtsPackListGson.log.debug("      logo = {");
                    for (int i = 0; i < mLogoList.size(); i++) {
                        MtsPackListGson.log.debug("        (" + i + ") = {");
                        mLogoList.get(i).dump(true);
                        MtsPackListGson.log.debug("        },");
                    }
                    MtsPackListGson.log.debug("      }");
                }
                if (null != mIconList) {
                    MtsPackListGson.log.debug("      icon = {");
                    for (int i = 0; i < mIconList.size(); i++) {
                        MtsPackListGson.log.debug("        (" + i + ") = {");
                        mIconList.get(i).dump(true);
                        MtsPackListGson.log.debug("        },");
                    }
                    MtsPackListGson.log.debug("      }");
                }
                if (null != mScreenshotList) {
                    MtsPackListGson.log.debug("      screenshot = {");
                    for (int i = 0; i < mScreenshotList.size(); i++) {
                        MtsPackListGson.log.debug("        (" + i + ") = {");
                        mScreenshotList.get(i).dump(true);
                        MtsPackListGson.log.debug("        },");
                    }
                    MtsPackListGson.log.debug("      }");
                }
                if (null != mAuthorList) {
                    MtsPackListGson.log.debug("      author = {");
                    for (int i = 0; i < mAuthorList.size(); i++) {
                        MtsPackListGson.log.debug("        (" + i + ") = {");
                        mAuthorList.get(i).dump();
                        MtsPackListGson.log.debug("        },");
                    }
                    MtsPackListGson.log.debug("      }");
                }
                // Attributes are printed from their raw string fields, so isDefault and lockAppUi
                // show the JSON text rather than the parsed booleans.
                if (null != mAttributes) {
                    MtsPackListGson.log.debug("      Attributes = {");
                    MtsPackListGson.log.debug("        pack_id = " + mAttributes.mPackId);
                    MtsPackListGson.log.debug("        pack_type = " + mAttributes.mPackType);
                    MtsPackListGson.log.debug("        isDefault = " + mAttributes.mIsDefault);
                    MtsPackListGson.log.debug("        lockAppUi = " + mAttributes.mLockAppUi);
                    MtsPackListGson.log.debug("      }");
                }

            }

            /**
             * パック属性リストの取得
             * @return パック属性リスト
             */
            public MtsPackListGson.PackMts.PackInfo.Attributes getAttributes() {
                // Returns null when the JSON had no attributes block; unlike the box getters, it
                // has no default object.
                return mAttributes;
            }

            /**
             * 作成者コンテンツボックスの取得
             * @return 作成者コンテンツボックス
             */
            public Vector<MtsPackListGson.PackMts.PackInfo.Author> getAuthorList() {
                // Each box getter creates and keeps an empty Vector on its first call when the
                // JSON omitted that box. Repeated calls then return the same list, and items added
                // to it persist.
                if (null == mAuthorList) {
                    mAuthorList = new Vector<>();
                }

                return mAuthorList;
            }

            /**
             * パック説明文の取得
             * @return パック説明文
             */
            public String getDesc() {
                return mDesc;
            }

            /**
             * アイコンコンテンツボックスの取得
             * @return アイコンコンテンツボックス
             */
            public Vector<MtsPackListGson.PackMts.Content> getIconList() {
                if (null == mIconList) {
                    mIconList = new Vector<>();
                }

                return mIconList;
            }

            /**
             * パックIDの取得
             * @return パックID
             */
            public String getId() {
                return mId;
            }

            /**
             * ロゴコンテンツボックスの取得
             * @return ロゴコンテンツボックス
             */
            public Vector<MtsPackListGson.PackMts.Content> getLogoList() {
                if (null == mLogoList) {
                    mLogoList = new Vector<>();
                }

                return mLogoList;
            }

            /**
             * パック名の取得
             * @return パック名
             */
            public String getName() {
                return mName;
            }

            /**
             * スクリーンショットコンテンツボックスの取得
             * @return スクリーンショットコンテンツボックス
             */
            public Vector<MtsPackListGson.PackMts.Content> getScreenshotList() {
                if (null == mScreenshotList) {
                    mScreenshotList = new Vector<>();
                }

                return mScreenshotList;
            }

            /**
             * 利用規約コンテンツボックスの取得
             * @return 利用規約コンテンツボックス
             */
            public Vector<MtsPackListGson.PackMts.Content> getTandCList() {
                if (null == mTandCList) {
                    mTandCList = new Vector<>();
                }

                return mTandCList;
            }

            /**
             * パックコンテンツのバージョンの取得
             * @return パックコンテンツのバージョン
             */
            public String getVersion() {
                return mVersion;
            }

            /**
             * Pack-level flags kept as the JSON strings; the boolean getters parse them on each
             * call.
             */
            public static class Attributes implements Serializable {

                /** パックIDタグ */
                @SerializedName("pack_id")
                String mPackId;

                /** パックタイプタグ */
                @SerializedName("pack_type")
                String mPackType;

                /** デフォルトパック判定基準タグ */
                @SerializedName("isDefault")
                String mIsDefault;

                /** アプリケーション画面ロック制御タグ */
                @SerializedName("lockAppUi")
                String mLockAppUi;

                final MtsPackListGson.PackMts.PackInfo info;

                public Attributes(MtsPackListGson.PackMts.PackInfo info) {
                    this.info = info;
                }

                /**
                 * デフォルトパック判定基準タグの取得
                 * @return デフォルトパック判定基準タグ
                 */
                public boolean getIsDefault() {
                    // Boolean.parseBoolean is true only for "true" in any case. null, "1" or "yes"
                    // give false, so a missing isDefault means not default.
                    return Boolean.parseBoolean(mIsDefault);
                }

                /**
                 * アプリケーション画面ロック制御タグの取得
                 * @return アプリケーション画面ロック制御タグ
                 */
                public boolean getLockAppUi() {
                    // Parsed the same way as getIsDefault: a missing value, or any value other
                    // than "true", yields false.
                    return Boolean.parseBoolean(mLockAppUi);
                }

                /**
                 * パックIDタグの取得
                 * @return パックIDタグ
                 */
                public String getPackId() {
                    return mPackId;
                }

                /**
                 * パックタイプタグの取得
                 * @return パックタイプタグ
                 */
                public String getPackType() {
                    return mPackType;
                }
            }

            /**
             * One entry of the "author" box. All its fields are plain strings with no defaults, so
             * missing ones read as null.
             */
            public static class Author implements Serializable {

                /** 作成者ID */
                @SerializedName("dev_id")
                private String mDevId;

                /** 作成者名 */
                @SerializedName("name")
                private String mName;

                /** E-Mailアドレス */
                @SerializedName("email")
                private String mEmail;

                /** 作成者URL */
                @SerializedName("url")
                private String mUrl;

                /** 電話番号 */
                @SerializedName("phone")
                private String mPhone;

                final MtsPackListGson.PackMts.PackInfo info;

                public Author(MtsPackListGson.PackMts.PackInfo info) {
                    this.info = info;
                }

                //////////////////////////
                //// public methods:
                //////////////////////////

                public void dump() {
                    // Uses the deepest indent, since PackInfo.dump calls it inside a numbered
                    // entry of the author box.
                    MtsPackListGson.log.debug("          dev_id = " + mDevId);
                    MtsPackListGson.log.debug("          name = " + mName);
                    MtsPackListGson.log.debug("          email = " + mEmail);
                    MtsPackListGson.log.debug("          url = " + mUrl);
                    MtsPackListGson.log.debug("          phone = " + mPhone);
                }

                /**
                 * 作成者IDの取得
                 * @return 作成者ID
                 */
                public String getDeviceID() {
                    // Returns the dev_id value under the name getDeviceID.
                    return mDevId;
                }

                /**
                 * E-Mailアドレスの取得
                 * @return E-Mailアドレス
                 */
                public String getEmail() {
                    return mEmail;
                }

                /**
                 * 作成者名の取得
                 * @return 作成者名
                 */
                public String getName() {
                    return mName;
                }

                /**
                 * 電話番号の取得
                 * @return 電話番号
                 */
                public String getPhone() {
                    return mPhone;
                }

                /**
                 * 作成者URLの取得
                 * @return 作成者URL
                 */
                public String getURL() {
                    return mUrl;
                }
            }
        }
    }
}
