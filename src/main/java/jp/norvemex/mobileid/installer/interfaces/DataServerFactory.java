package jp.norvemex.mobileid.installer.interfaces;

import android.content.Context;

import jp.norvemex.mobileid.installer.mts.MtsDataServerManager;

/**
 * @brief Factory that creates the data server implementation.
 *
 */
public class DataServerFactory {
	/**
	 * @brief Returns a new data server instance.
	 */
	public static DataServerInterface getInstance(Context context) {
		// Every call builds a new MtsDataServerManager, so callers share no state through this
		// factory.
		return new MtsDataServerManager();
	}
}
