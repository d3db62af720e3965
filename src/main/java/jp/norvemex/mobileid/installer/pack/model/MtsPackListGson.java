package jp.norvemex.mobileid.installer.pack.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Vector;

import jp.norvemex.mobileid.logging.Logger;

/**
 * パックリストの構造を持つ、GSONを使うためのモデルクラス。
 */
public class MtsPackListGson implements Serializable {
    /**
     * Shared logger for the nested model classes, which all log through MtsPackListGson.log.
     */
    public static final transient Logger log = Logger.forClass(MtsPackListGson.class);

    public static final String ID_CLIENT_PACKAGE_NAME = "jp.norvemex.mobileid.installer";

    @SerializedName("packList")
    private Vector<MtsPackListGson$PackMts> mPackList;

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
     * Returns null when the JSON has no "packList"; unlike the nested list getters, this one does
     * not create an empty list.
     */
    public Vector<MtsPackListGson$PackMts> getPackList() {
        return mPackList;
    }
}
