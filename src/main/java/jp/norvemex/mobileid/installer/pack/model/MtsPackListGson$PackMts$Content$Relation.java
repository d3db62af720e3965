package jp.norvemex.mobileid.installer.pack.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The id refers to the id of another content in the same pack. It stays null when the JSON has no
 * "id".
 */
public class MtsPackListGson$PackMts$Content$Relation implements Serializable {

    /** パック内のリレーションコンテント識別子（MtsPackListGson$PackMts$ContentのID参照） */
    @SerializedName("id")
    private String id;

    final MtsPackListGson$PackMts$Content content;

    public MtsPackListGson$PackMts$Content$Relation(MtsPackListGson$PackMts$Content content) {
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
