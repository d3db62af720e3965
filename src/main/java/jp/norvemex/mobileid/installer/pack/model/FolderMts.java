/*
 * Folder variant used with Gson that adds a focus flag and an icon URL getter that tolerates null.
 */
package jp.norvemex.mobileid.installer.pack.model;

/**
 * フォルダ(Gsonで使用)
 */
public class FolderMts extends Folder {
    /** フォルダがフォーカスしてるか?
     * boolean <br>
     */
    private boolean isFocus = false;

    @Override
    public String getIconUrl() {
        // Checks for null first, so a null iconUrl also yields "" instead of throwing.
        return (iconUrl != null && iconUrl.length() > 2) ? iconUrl : "";
    }

    public boolean getIsFocus() {
        return isFocus;
    }

    public void setIsFocus(boolean pIsFocus) {
        isFocus = pIsFocus;
    }
}
