package jp.norvemex.mobileid.installer.adapter;

import android.content.Context;

import java.util.Vector;

public class PackDetailsListAdapter$ScreenshotsItem extends PackDetailsListAdapter$ListItem {
	Context	mContext;

	public PackDetailsListAdapter$ScreenshotsItem(Context ctx) {
		this.mType = 4;
		this.mContext = ctx;
	}

	/**
	 * URLs of all the screenshots.
	 */
	private final Vector<String>	urlAry	= new Vector<String>();

	/**
	 * Null URLs are skipped, so the list handed to the screenshot viewer holds no nulls.
	 */
	public void addScreenshotUrl(String str) {
		if (str != null) {
			this.urlAry.add(str);
		}
	}

	/**
	 * Returns the live vector held by this item, not a copy.
	 */
	public Vector<String> getUrlAry() {
		return this.urlAry;
	}

}
