package jp.norvemex.mobileid.http.tasks.util;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import jp.norvemex.mobileid.http.support.ErrorDetail;
import jp.norvemex.mobileid.http.support.HttpError;
import jp.norvemex.mobileid.http.tasks.database.DownloadDao;
import jp.norvemex.mobileid.logging.Logger;

/**
 * Static helpers shared by the server tasks: common headers, error mapping, checksum and the
 * temp-file steps of a download.
 */
public class HttpUtils {

	private static final Logger log = Logger.forClass(HttpUtils.class);

	/**
	 * A new map on every call, so callers may add or remove headers. Holds x-context-id once the
	 * device has registered.
	 */
	public static Map<String, String> getRequestHeaders(Context context) {
		Map<String, String> headers = new HashMap<String, String>();
		String contextId = ContextIdStore.getContextId(context);
		if (contextId != null) {
			headers.put("x-context-id", contextId);
		}
		return headers;
	}

	/**
	 * Path between the host name and the API path. The server's paths start right after the host.
	 */
	public static String getBaseFolder(Context context) {
		return "";
	}

	/**
	 * Maps a Volley error to an HttpError. An error that carries a response keeps its HTTP status
	 * and its body (as the detail).
	 */
	public static ErrorDetail createResponse(VolleyError volleyError) {
		HttpError error;
		String detail = null;
		NetworkResponse response = volleyError.networkResponse;
		if (volleyError instanceof NoConnectionError) {
			error = new HttpError(HttpError.ERROR_TYPE_NETWORK, HttpError.REASON_NO_CONNECTION);
		} else if (volleyError instanceof TimeoutError) {
			error = new HttpError(HttpError.ERROR_TYPE_NETWORK, HttpError.REASON_TIMEOUT);
		} else if (volleyError instanceof ParseError) {
			error = new HttpError(HttpError.TYPE_PARSE, HttpError.REASON_INVALID_RESPONSE);
		} else if (response != null) {
			error = new HttpError(HttpError.ERROR_REQUEST, HttpError.REASON_HTTP_STATUS);
			if (response.data != null) {
				detail = new String(response.data, StandardCharsets.UTF_8);
			}
		} else {
			error = new HttpError(HttpError.ERROR_TYPE_GENERAL, HttpError.REASON_UNKNOWN);
		}
		if (response != null) {
			error.setHttpResponseCode(response.statusCode);
		}
		ErrorDetail errorDetail = new ErrorDetail(error);
		errorDetail.setDetail(detail);
		errorDetail.setStackTrace(volleyError.getStackTrace());
		return errorDetail;
	}

	/**
	 * Names of the reasons set in the error, for the log.
	 */
	public static String getReasonText(HttpError error) {
		if (error == null) {
			return "";
		}
		String[] names = {"REASON_NO_CONNECTION", "REASON_NO_SPACE", "REASON_TIMEOUT", "REASON_UNHANDLED_HTTP_CODE",
				"REASON_CANCELED", "REASON_UNKNOWN", "REASON_REJECT_REGISTRATION", "REASON_USE_WIFI",
				"REASON_ENTERPRISE_CONNECTION", "REASON_CHECKSUM_FAILED", "REASON_INVALID_RESPONSE",
				"REASON_INTERNAL_ERROR", "REASON_CANNOT_CONNECT", "REASON_NETWORK_NOT_AVAILABLE",
				"REASON_REACH_LIMIT", "REASON_FLAG_PAUSED"};
		int[] flags = {HttpError.REASON_NO_CONNECTION, HttpError.REASON_NO_SPACE, HttpError.REASON_TIMEOUT,
				HttpError.REASON_UNHANDLED_HTTP_CODE, HttpError.REASON_CANCELED, HttpError.REASON_UNKNOWN,
				HttpError.REASON_REJECT_REGISTRATION, HttpError.REASON_USE_WIFI,
				HttpError.REASON_ENTERPRISE_CONNECTION, HttpError.REASON_CHECKSUM_FAILED,
				HttpError.REASON_INVALID_RESPONSE, HttpError.REASON_INTERNAL_ERROR, HttpError.REASON_CANNOT_CONNECT,
				HttpError.REASON_NETWORK_NOT_AVAILABLE, HttpError.REASON_REACH_LIMIT, HttpError.REASON_FLAG_PAUSED};
		StringBuilder text = new StringBuilder("errorCode:").append(error.getErrorCode());
		for (int i = 0; i < flags.length; i++) {
			if (error.hasReasonFlag(flags[i])) {
				text.append(' ').append(names[i]);
			}
		}
		if (error.getHttpResponseCode() != -1) {
			text.append(" http_status:").append(error.getHttpResponseCode());
		}
		return text.toString();
	}

	/**
	 * True when the hex MD5 of the file equals md5 (any case). No md5, or an unreadable file,
	 * gives false.
	 */
	public static boolean isChecksumEqual2(String md5, File file) {
		if (md5 == null) {
			log.warn("isChecksumEqual2(): no checksum for " + file);
			return false;
		}
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			InputStream in = new FileInputStream(file);
			try {
				byte[] buffer = new byte[32768];
				int read;
				while ((read = in.read(buffer)) != -1) {
					digest.update(buffer, 0, read);
				}
			} finally {
				in.close();
			}
			StringBuilder hex = new StringBuilder();
			for (byte b : digest.digest()) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString().equalsIgnoreCase(md5.trim());
		} catch (Exception e) {
			log.warnWithThrowable("isChecksumEqual2()", e);
			return false;
		}
	}

	/**
	 * Copies src to dest, creating dest's folders and replacing an older dest.
	 */
	public static void copyFile2(String src, String dest) throws IOException {
		File destFile = new File(dest);
		File parent = destFile.getParentFile();
		if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
			throw new IOException("cannot create " + parent);
		}
		InputStream in = new FileInputStream(src);
		try {
			OutputStream out = new FileOutputStream(destFile);
			try {
				byte[] buffer = new byte[32768];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/**
	 * Ends a download: deletes its temp file and its downloads row.
	 */
	public static void finishDownload(Context context, long batchId, long contentId, String tempFilePath) {
		if (tempFilePath != null) {
			File tempFile = new File(tempFilePath);
			if (tempFile.exists() && !tempFile.delete()) {
				log.warn("finishDownload(): cannot delete " + tempFilePath);
			}
		}
		DownloadDao.deleteRecord(context, contentId, batchId);
	}
}
