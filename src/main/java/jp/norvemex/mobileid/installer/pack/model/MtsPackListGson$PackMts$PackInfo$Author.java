package jp.norvemex.mobileid.installer.pack.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Every field stays null when its key is missing from the JSON.
 */
public class MtsPackListGson$PackMts$PackInfo$Author implements Serializable {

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

    final MtsPackListGson$PackMts$PackInfo info;

    public MtsPackListGson$PackMts$PackInfo$Author(MtsPackListGson$PackMts$PackInfo info) {
        this.info = info;
    }

    //////////////////////////
    //// public methods:
    //////////////////////////

    public void dump() {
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
