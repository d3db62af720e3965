package jp.norvemex.mobileid.installer.pack.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Vector;

public class MtsCategoryGson implements Serializable {

    /** CategoriesList
     * Vector<MtsCategoryGson$Category> <br>
     */
    @SerializedName("categoriesList")
    private Vector<MtsCategoryGson$Category> mCategoriesList;

    public Vector<MtsCategoryGson$Category> getCategoriesList() {
        // The list is created once and kept, so callers never get null, and additions survive
        // later calls even when the JSON had no categoriesList.
        if (mCategoriesList == null) {
            mCategoriesList = new Vector<MtsCategoryGson$Category>();
        }

        return mCategoriesList;
    }
}
