/*
 * Holds one external component row of a content pack table in public mutable fields, with a
 * toString that joins most of those fields into one bracketed debug line.
 */
package jp.norvemex.mobileid.installer.pack.model;

import java.util.LinkedList;

/**
 * コンテンツパック表外部コンポーネントリスト
 */
public class ComponentsRow {

    /** インストール済みか?
     * boolean <br>
     */
    public boolean isInstalled = false;

    /** 種別
     * int <br>
     */
    public int type;

    /** コンテンツのTitle
     * String <br>
     */
    public String title;

    /** コンテンツのパッケージ
     * String <br>
     */
    public String ComponentsPackage;

    /** コンテンツのパス
     * String <br>
     */
    public String path;

    /** コンテンツのVersion
     * String <br>
     */
    public String componentVersion;

    /** コンテンツのcontentID
     * String <br>
     */
    public String MTS_contentID;

	public ComponentsRow() {
	}

	@Override
	public String toString() {
		LinkedList<String> arrDbg =  new LinkedList<String>();

		// Each later fragment starts by closing the previous field's bracket, and the final "]"
		// closes the last field, giving e.g. "Class[ComponentsRow]: isInstalled[false] title[null]
		// ... MTS_contentID[null]"; type is not printed.
		arrDbg.add("isInstalled[" + isInstalled);
		arrDbg.add("] title[" + title);
		arrDbg.add("] ComponentsPackage[" + ComponentsPackage);
		arrDbg.add("] path[" + path);
		arrDbg.add("] componentVersion[" + componentVersion);
		arrDbg.add("] MTS_contentID[" + MTS_contentID);

		String ret = "Class[ComponentsRow]: ";
    	for( String debugFragment : arrDbg ) {
    		ret += debugFragment;
    	}
    	ret += "]";
		return ret;
	}
}
