/*
 * Represents a folder entry in a list, reporting TYPE_FOLDER through Listable and carrying a
 * title, id, icon URL and an in-memory icon bitmap.
 */
package jp.norvemex.mobileid.installer.pack.model;

import android.graphics.Bitmap;

import java.io.Serializable;

public class Folder implements Serializable, Listable {
    private static final long serialVersionUID = 1L;

    public String title;
    /** iconUrl
     * String <br>
     */
    public String iconUrl = "";
    /** icon
     * Bitmap <br>
     */
    private transient Bitmap mIcon;
    /** id
     * String <br>
     */
    public String id;

    /**
     * @see jp.norvemex.mobileid.installer.pack.model.Listable#getType()
     */
    @Override
    public int getType() {
        return Listable.TYPE_FOLDER;
    }

    public Bitmap getIcon(){
        return mIcon;
    }

    public void setIcon(Bitmap icon){
        this.mIcon = icon;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getIconUrl() {
        // Treats a URL of two characters or fewer as no URL, so "ab" yields "".
        return iconUrl.length() > 2 ? iconUrl : "";
    }

}
