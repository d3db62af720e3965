package jp.norvemex.mobileid.installer.pack.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * プロパティ情報(Gsonで使用)
 */
public class MtsCategoryGson$Category$Attributes implements Serializable {
    /** 親カテゴリ
     * MtsCategoryGson$Category <br>
     */
    final MtsCategoryGson$Category category;

    /** PACK_ID
     * String <br>
     */
    @SerializedName("pack_id")
    private String mPackId;

    /** PACK_TYPE
     * String <br>
     */
    @SerializedName("pack_type")
    private String mPackType;

    /** コンストラクタ
     */
    public MtsCategoryGson$Category$Attributes(MtsCategoryGson$Category category) {
        // Nothing here sets pack_id or pack_type. They are only read from JSON under their
        // SerializedName keys, so both getters return null when those keys are absent.
        this.category = category;
    }

    /** PackId
     * String <br>
     */
    public String getPackId() {
        return mPackId;
    }

    /** PackType
     * String <br>
     */
    public String getPackType() {
        return mPackType;
    }
}
