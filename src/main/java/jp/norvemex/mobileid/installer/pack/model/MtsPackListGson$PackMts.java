package jp.norvemex.mobileid.installer.pack.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Vector;

/**
 * One pack entry: its "packInfo" and its "content" list, with a link to the owning list.
 */
public class MtsPackListGson$PackMts implements Serializable {

    @SerializedName("packInfo")
    private MtsPackListGson$PackMts$PackInfo mPackInfo;

    @SerializedName("content")
    private Vector<MtsPackListGson$PackMts$Content> mContent;

    final MtsPackListGson gson;

    public MtsPackListGson$PackMts(MtsPackListGson parentGson) {
        this.gson = parentGson;
    }

    //////////////////////////
    //// public methods:
    //////////////////////////
    public void dump() {
        if (null != mPackInfo) {
            MtsPackListGson.log.debug("**** mPackInfo dump start  ****");
            mPackInfo.dump();
            MtsPackListGson.log.debug("**** mPackInfo dump end    ****");
        }
        if (null != mContent) {
            for (int i = 0; i < mContent.size(); i++) {
                MtsPackListGson.log.debug("**** mContent.get(" + i + ") dump start  ****");
                // dump(false) uses the shallower indent for top-level contents.
                mContent.get(i).dump(false);
                MtsPackListGson.log.debug("**** mContent.get(" + i + ") dump end    ****");
            }
        }
    }

    /**
     * パック毎のコンテンツリストの取得
     * @return パック毎のコンテンツリスト
     */
    public Vector<MtsPackListGson$PackMts$Content> getContent() {
        // Never null; an empty Vector is created and stored, so contents a caller adds stay on
        // this pack.
        if (null == mContent) {
            mContent = new Vector<>();
        }

        return mContent;
    }

    /**
     * パック情報の取得
     * @return パック情報
     */
    public MtsPackListGson$PackMts$PackInfo getPackInfo() {
        // May be null when the JSON lacks "packInfo" and setPackInfo has not been called.
        return mPackInfo;
    }

    /**
     * パック情報の設定
     * @param info パック情報
     */
    public void setPackInfo(MtsPackListGson$PackMts$PackInfo info) {
        mPackInfo = info;
    }
}
