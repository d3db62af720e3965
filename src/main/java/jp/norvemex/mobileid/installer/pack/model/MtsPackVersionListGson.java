/*
 * Gson model for pack version results: a "versions" array whose entries each hold a pack id, a
 * status code string and a version string. getPackList returns the parsed array unchanged, and it
 * is null when the array is absent.
 */
package jp.norvemex.mobileid.installer.pack.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Vector;

public class MtsPackVersionListGson implements Serializable {

    @SerializedName("versions")
    private Vector<MtsPackVersionListGson.PackVersion> mPackVersionList;

    /**
     * パックバージョンリストの取得
     *
     * @return パックバージョンリスト
     */
    public Vector<MtsPackVersionListGson.PackVersion> getPackList() {
        return mPackVersionList;
    }

    /**
     * 各パックのバージョン管理
     *
     */

    public static class PackVersion implements Serializable {

        /**
         * 対象パックID
         */
        @SerializedName("id")
        private String packId;

        /**
         * バージョン情報取得結果
         */
        @SerializedName("statusCode")
        private String statusCode;

        /**
         * パックバージョン
         */
        @SerializedName("version")
        private String version;

        /**
         * Back-reference to the list passed to the constructor.
         */
        final MtsPackVersionListGson versionList;

        public PackVersion(MtsPackVersionListGson parentMtsPackVersionListGson) {
            this.versionList = parentMtsPackVersionListGson;
        }

        /**
         * 対象パックIDの取得
         *
         * @return 対象パックID
         */
        public String getPackId() {
            return packId;
        }

        /**
         * バージョン情報取得結果の取得
         *
         * @return バージョン情報取得結果
         */
        public String getStatusCode() {
            return statusCode;
        }

        /**
         * バージョンの取得
         *
         * @return バージョン（未設定時は"-1"）
         */
        public String getVersion() {
            // A missing version is reported as the string "-1" (String.valueOf(-1)). The field
            // stays null, so each call builds that string again.
            return version == null ? String.valueOf(-1) : version;
        }
    }
}
