package jp.norvemex.mobileid.installer.pack.model;

import java.io.Serializable;

/**
 * The content's setters write mReason and mReasonCode directly from this package. A fresh status
 * reports code 0 and a null reason.
 */
public class MtsPackListGson$PackMts$Content$InstallStatus implements Serializable {
    final MtsPackListGson$PackMts$Content content;
    String mReason;
    int mReasonCode;

    public MtsPackListGson$PackMts$Content$InstallStatus(MtsPackListGson$PackMts$Content content) {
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
