package jp.norvemex.mobileid.http.tasks.dispatch;

import com.android.volley.Request;
import com.android.volley.toolbox.UrlRewriter;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * Opens the HTTP(S) connection of a download, like Volley's HurlStack does for API calls: an
 * optional URL rewriter and an optional TLS socket factory (null means the platform's own).
 */
public class RequestConnector {

	private static final int CONNECT_TIMEOUT_MS = 15000;

	private static final int READ_TIMEOUT_MS = 30000;

	private final UrlRewriter urlRewriter;

	private final SSLSocketFactory sslSocketFactory;

	public RequestConnector(UrlRewriter urlRewriter, SSLSocketFactory sslSocketFactory) {
		this.urlRewriter = urlRewriter;
		this.sslSocketFactory = sslSocketFactory;
	}

	/**
	 * Opens the connection with the given headers (null values left out). A positive offset asks
	 * for the rest of the file from that byte.
	 */
	HttpURLConnection open(String url, int method, Map<String, String> headers, long offset) throws IOException {
		if (urlRewriter != null) {
			String rewritten = urlRewriter.rewriteUrl(url);
			if (rewritten == null) {
				throw new IOException("URL blocked by rewriter: " + url);
			}
			url = rewritten;
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		if (sslSocketFactory != null && connection instanceof HttpsURLConnection) {
			((HttpsURLConnection) connection).setSSLSocketFactory(sslSocketFactory);
		}
		connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
		connection.setReadTimeout(READ_TIMEOUT_MS);
		connection.setUseCaches(false);
		connection.setDoInput(true);
		// Downloads are fetched with GET only.
		if (method != Request.Method.GET) {
			throw new IllegalArgumentException("unsupported method " + method);
		}
		connection.setRequestMethod("GET");
		if (headers != null) {
			for (Map.Entry<String, String> header : headers.entrySet()) {
				if (header.getKey() != null && header.getValue() != null) {
					connection.setRequestProperty(header.getKey(), header.getValue());
				}
			}
		}
		if (offset > 0) {
			connection.setRequestProperty("Range", "bytes=" + offset + "-");
		}
		return connection;
	}
}
