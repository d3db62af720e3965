package jp.norvemex.mobileid.installer.pack.model;

import android.content.ComponentName;

import java.util.ArrayList;

/**
 * Data structure for PreferredActivity metadata:
 * the activity, its list of PreferredIntentFilter
 * objects and the owning pack ID.
 */
public class PreferredActivityMeta {
	public ComponentName activity;
	/**
	 * Not initialised. It stays null until assigned, so check before iterating.
	 */
	public ArrayList<PreferredIntentFilter> intentFilters;
	public String packId;
	public boolean isStart = false;
}
