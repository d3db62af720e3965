package jp.norvemex.mobileid.installer.pack.model;

import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;

/**
 * Data structure holding a PreferredActivity
 * intent filter together with its sample intents.
 */
public class PreferredIntentFilter {
	public IntentFilter filter;
	/**
	 * Starts null. Callers must assign a list before adding sample intents.
	 */
	public ArrayList<Intent> sampleIntents;
}
