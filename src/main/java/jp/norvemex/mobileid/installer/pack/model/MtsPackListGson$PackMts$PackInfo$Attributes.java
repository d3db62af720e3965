package jp.norvemex.mobileid.installer.pack.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The flags arrive as strings and are read with Boolean.parseBoolean: only "true", in any case,
 * gives true; null, "1" or "yes" give false.
 */
public class MtsPackListGson$PackMts$PackInfo$Attributes implements Serializable {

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

    final MtsPackListGson$PackMts$PackInfo info;

    public MtsPackListGson$PackMts$PackInfo$Attributes(MtsPackListGson$PackMts$PackInfo info) {
        this.info = info;
    }

    /**
     * デフォルトパック判定基準タグの取得
     * @return デフォルトパック判定基準タグ
     */
    public boolean getIsDefault() {
        return Boolean.parseBoolean(mIsDefault);
    }

    /**
     * アプリケーション画面ロック制御タグの取得
     * @return アプリケーション画面ロック制御タグ
     */
    public boolean getLockAppUi() {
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
