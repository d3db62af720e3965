package jp.norvemex.mobileid.http.tasks.dispatch;

import android.content.Context;

/**
 * Builds the download manager that HttpManager keeps.
 */
public class DownloadManagerFactory {

	public static DownloadManager create(Context context, RequestConnector connector) {
		return new DownloadManager(context, connector);
	}
}
