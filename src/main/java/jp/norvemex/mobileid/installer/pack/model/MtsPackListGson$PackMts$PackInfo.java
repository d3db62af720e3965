package jp.norvemex.mobileid.installer.pack.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Vector;

/**
 * The box getters create an empty Vector on first call and store it, so they never return null.
 * The id, name, desc, version and attribute getters may return null.
 */
public class MtsPackListGson$PackMts$PackInfo implements Serializable {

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
    private Vector<MtsPackListGson$PackMts$Content> mTandCList;

    /** ロゴコンテンツボックス（ロゴコンテンツの配列） */
    @SerializedName("logo")
    private Vector<MtsPackListGson$PackMts$Content> mLogoList;

    /** アイコンコンテンツボックス（アイコンコンテンツの配列） */
    @SerializedName("icon")
    private Vector<MtsPackListGson$PackMts$Content> mIconList;

    /** スクリーンショットコンテンツボックス（スクリーンショットコンテンツの配列） */
    @SerializedName("screenshot")
    private Vector<MtsPackListGson$PackMts$Content> mScreenshotList;

    /** 作成者コンテンツボックス（作成者コンテンツの配列） */
    @SerializedName("author")
    private Vector<MtsPackListGson$PackMts$PackInfo$Author> mAuthorList;

    /** パック属性リスト（パック属性） */
    @SerializedName("attributes")
    private MtsPackListGson$PackMts$PackInfo$Attributes mAttributes;

    final MtsPackListGson$PackMts pack;

    public MtsPackListGson$PackMts$PackInfo(MtsPackListGson$PackMts pack) {
        this.pack = pack;
    }

    //////////////////////////
    //// public methods:
    //////////////////////////

    public void dump() {
        MtsPackListGson.log.debug("      packId = " + mId);
        MtsPackListGson.log.debug("      name = " + mName);
        MtsPackListGson.log.debug("      desc = " + mDesc);
        MtsPackListGson.log.debug("      ver = " + mVersion);
        if (null != mTandCList) {
            MtsPackListGson.log.debug("      tandc = {");
            for (int i = 0; i < mTandCList.size(); i++) {
                MtsPackListGson.log.debug("        (" + i + ") = {");
                // dump(true) indents each content one level deeper inside its box.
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
                // Author.dump takes no indent flag; its indent is fixed.
                mAuthorList.get(i).dump();
                MtsPackListGson.log.debug("        },");
            }
            MtsPackListGson.log.debug("      }");
        }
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
    public MtsPackListGson$PackMts$PackInfo$Attributes getAttributes() {
        // Null when the JSON has no "attributes"; check it before calling getIsDefault or
        // getLockAppUi.
        return mAttributes;
    }

    /**
     * 作成者コンテンツボックスの取得
     * @return 作成者コンテンツボックス
     */
    public Vector<MtsPackListGson$PackMts$PackInfo$Author> getAuthorList() {
        // The created Vector is stored, so items a caller adds stay on this pack info.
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
    public Vector<MtsPackListGson$PackMts$Content> getIconList() {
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
    public Vector<MtsPackListGson$PackMts$Content> getLogoList() {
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
    public Vector<MtsPackListGson$PackMts$Content> getScreenshotList() {
        if (null == mScreenshotList) {
            mScreenshotList = new Vector<>();
        }

        return mScreenshotList;
    }

    /**
     * 利用規約コンテンツボックスの取得
     * @return 利用規約コンテンツボックス
     */
    public Vector<MtsPackListGson$PackMts$Content> getTandCList() {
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
        // Unlike Content.getVersion, a missing version is returned as null.
        return mVersion;
    }
}
