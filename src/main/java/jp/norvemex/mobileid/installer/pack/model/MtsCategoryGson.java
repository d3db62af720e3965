/*
 * Maps a JSON category list, read through Gson's SerializedName keys, into nested objects: the
 * root holds Category entries, and each Category holds string fields, an Attributes object with
 * pack id and pack type, and a list of content items typed from MtsPackListGson. Categories
 * compare by their order string read as an integer, so a list of them sorts by that number. Both
 * list getters return a non-null vector when the JSON key is missing, but only the root getter
 * keeps the vector it creates.
 */
package jp.norvemex.mobileid.installer.pack.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Vector;

public class MtsCategoryGson implements Serializable {

    /** CategoriesList
     * Vector<MtsCategoryGson.Category> <br>
     */
    @SerializedName("categoriesList")
    private Vector<MtsCategoryGson.Category> mCategoriesList;

    /**
     * When the categoriesList key was absent, creates and stores an empty vector on the first
     * call, so later calls return that same instance and elements added to it are kept.
     */
    public Vector<MtsCategoryGson.Category> getCategoriesList() {
        if (mCategoriesList == null) {
            mCategoriesList = new Vector<MtsCategoryGson.Category>();
        }

        return mCategoriesList;
    }

    /**
     * カテゴリインスタンス(Gsonで使用)
     */
    public static class Category implements Comparable<MtsCategoryGson.Category>, Serializable {
        /** MtsCategoryGson
         * MtsCategoryGson <br>
         */
        final MtsCategoryGson gson;

        /** フォーカス
         * boolean <br>
         */
        @SerializedName("focus")
        private boolean mFocus;

        /** ID
         * String <br>
         */
        @SerializedName("id")
        private String mId;

        /** 名称
         * String <br>
         */
        @SerializedName("name")
        private String mName;

        /** 説明
         * String <br>
         */
        @SerializedName("desc")
        private String mDesc;

        /** カテゴリ並び順
         * String <br>
         */
        @SerializedName("order")
        private String mOrder;

        /** バージョン
         * String <br>
         */
        @SerializedName("ver")
        private String mVer;

        /** 属性
         * MtsCategoryGson.Category.Attributes <br>
         */
        @SerializedName("attributes")
        private MtsCategoryGson.Category.Attributes mAttributes;

        /** ContentList
         * Vector<MtsPackListGson.PackMts.Content> <br>
         */
        @SerializedName("content")
        private Vector<MtsPackListGson.PackMts.Content> mContentList;

        /** コンストラクタ
         */
        public Category(MtsCategoryGson gson) {
            this.gson = gson;
        }

        /** フォーカス
         * boolean <br>
         */
        public boolean getFocus() {
            // False when the focus key is absent, as for any unset boolean field.
            return mFocus;
        }

        /** ID
         * String <br>
         */
        public String getID() {
            return mId;
        }

        /** Name
         * String <br>
         */
        public String getName() {
            return mName;
        }

        /** Desc
         * String <br>
         */
        public String getDesc() {
            return mDesc;
        }

        /** Order
         * String <br>
         */
        public String getOrder() {
            // Kept as the JSON string; compareTo converts it to a number each time it compares.
            return mOrder;
        }

        /** Ver
         * String <br>
         */
        public String getVer() {
            return mVer;
        }

        /** 属性
         * MtsCategoryGson.Category.Attributes <br>
         */
        public MtsCategoryGson.Category.Attributes getAttributes() {
            return mAttributes;
        }

        /** ContentList
         * Vector<MtsPackListGson.PackMts.Content> <br>
         */
        public Vector<MtsPackListGson.PackMts.Content> getContentList() {
            // Unlike getCategoriesList, a missing content list yields a new empty vector on every
            // call without storing it, so elements added to the returned vector are not kept on
            // the category.
            if (mContentList == null) {
                return new Vector<MtsPackListGson.PackMts.Content>();
            }

            return mContentList;
        }

        /**
         * 並び順(数値)で比較する
         */
        @Override
        public int compareTo(MtsCategoryGson.Category another) {
            // Both order strings are parsed with Integer.valueOf, so "2" sorts before "10" (2 < 10
            // gives -1), where a string comparison would put "10" first. A null or non-numeric
            // order throws NumberFormatException. The three branches cover every pair of ints, so
            // the result is always -1, 0 or 1.
            int ret   = 0;
            int order = Integer.valueOf(this.getOrder());
            int anotherOrder = Integer.valueOf(another.getOrder());
            if (order < anotherOrder) {
                ret = -1;
            } else if (order == anotherOrder) {
                ret = 0;
            } else if (order > anotherOrder) {
                ret = 1;
            }
            return ret;
        }

        /**
         * プロパティ情報(Gsonで使用)
         */
        public static class Attributes implements Serializable {
            /** 親カテゴリ
             * MtsCategoryGson.Category <br>
             */
            final MtsCategoryGson.Category category;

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
            public Attributes(MtsCategoryGson.Category category) {
                this.category = category;
            }

            /** PackId
             * String <br>
             */
            public String getPackId() {
                // The raw pack_id string from the JSON, or null when that key is absent.
                return mPackId;
            }

            /** PackType
             * String <br>
             */
            public String getPackType() {
                // The pack_type string as read from the JSON, or null when absent; it is not
                // converted to a number or a code.
                return mPackType;
            }
        }
    }
}
