package jp.norvemex.mobileid.http.tasks.dispatch;

import java.util.Map;

/**
 * The result of a finished download: its response headers (names in lower case) and the path of
 * the temp file that holds the whole file.
 */
public class DownloadException {

	public final Map<String, String> headers;

	public final String filePath;

	public DownloadException(Map<String, String> headers, String filePath) {
		this.headers = headers;
		this.filePath = filePath;
	}
}
