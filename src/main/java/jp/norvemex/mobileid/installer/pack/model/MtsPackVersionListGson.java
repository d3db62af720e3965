package jp.norvemex.mobileid.installer.pack.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Vector;

public class MtsPackVersionListGson implements Serializable {

    @SerializedName("versions")
    private Vector<MtsPackVersionListGson$PackVersion> mPackVersionList;

    /**
     * パックバージョンリストの取得
     *
     * @return パックバージョンリスト
     */
    public Vector<MtsPackVersionListGson$PackVersion> getPackList() {
        // Returns null when "versions" is missing. Despite the name, the entries are pack
        // versions.
        return mPackVersionList;
    }
}
