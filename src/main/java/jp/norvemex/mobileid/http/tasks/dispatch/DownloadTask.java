package jp.norvemex.mobileid.http.tasks.dispatch;

import android.content.Context;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.norvemex.mobileid.http.support.ErrorDetail;
import jp.norvemex.mobileid.http.support.HttpError;
import jp.norvemex.mobileid.jv.au.lib.internal.discovery.models.DownloadRequest;
import jp.norvemex.mobileid.logging.Logger;

/**
 * One file download, run by the DownloadManager on a worker thread. The bytes go to a temp file
 * that a later run continues from its length. The holder gets progress and exactly one completion.
 */
public class DownloadTask {

	private static final Logger log = Logger.forClass(DownloadTask.class);

	private final int method;

	private final DownloadRequest downloadRequest;

	private final DownloadHolder holder;

	private String status = "STATUS_PENDING";

	private String tempFileName;

	private String tempFilePath;

	private int bytesSoFar;

	private volatile boolean cancelled;

	private DownloadException result;

	public DownloadTask(int method, DownloadRequest downloadRequest, DownloadHolder holder) {
		this.method = method;
		this.downloadRequest = downloadRequest;
		this.holder = holder;
	}

	public long getId() {
		return downloadRequest.getId();
	}

	public long getContentId() {
		return downloadRequest.getId();
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public DownloadRequest getDownloadRequest() {
		return downloadRequest;
	}

	/**
	 * The request's folder and file name: "/sdcard/app" and "a.apk" give "/sdcard/app/a.apk".
	 */
	public File getTargetFile() {
		return new File(downloadRequest.getLocalFile(), downloadRequest.getName());
	}

	public long getTotalSize() {
		return downloadRequest.getSize();
	}

	public String getUrl() {
		return downloadRequest.getUrl();
	}

	public Map<String, String> getHeaders() {
		return downloadRequest.getHeaders();
	}

	public String getVersion() {
		return downloadRequest.getVersion();
	}

	/**
	 * Bytes in the temp file: those of earlier runs plus those received so far in this one.
	 */
	public int getBytesSoFar() {
		return bytesSoFar;
	}

	public void setBytesSoFar(int bytesSoFar) {
		this.bytesSoFar = bytesSoFar;
	}

	public void setTempFileName(String tempFileName) {
		this.tempFileName = tempFileName;
	}

	/**
	 * The request gets the same path, for the listeners that copy the finished file.
	 */
	public void setTempFilePath(String tempFilePath) {
		this.tempFilePath = tempFilePath;
		downloadRequest.setTempFilePath(tempFilePath);
	}

	/**
	 * Names a new temp file under filesDir/downloads on first use; a path restored from the
	 * downloads table is kept.
	 */
	public synchronized File getTempFile(Context context) {
		if (tempFilePath == null) {
			File folder = new File(context.getFilesDir(), "downloads");
			if (!folder.isDirectory() && !folder.mkdirs()) {
				log.warn("getTempFile(): cannot create " + folder);
			}
			setTempFileName("content_" + getContentId() + "_" + System.currentTimeMillis() + ".tmp");
			setTempFilePath(new File(folder, tempFileName).getAbsolutePath());
		}
		return new File(tempFilePath);
	}

	/**
	 * Stops the task at its next block, or before it starts. It still reports its completion once,
	 * with a cancel error.
	 */
	void cancel() {
		cancelled = true;
	}

	/**
	 * Runs the download on the calling (worker) thread. A lost or timed-out connection ends with
	 * REASON_FLAG_PAUSED, so a batch waits for the network and resumes; an HTTP error status or a
	 * file that cannot be written ends the download for good.
	 */
	void execute(Context context, RequestConnector connector) {
		ErrorDetail error;
		try {
			error = cancelled ? newError(HttpError.REASON_CANCELED) : fetch(context, connector);
		} catch (RuntimeException e) {
			log.errorWithThrowable("execute() id:" + getId(), e);
			error = newError(HttpError.REASON_UNKNOWN);
		}
		holder.onDownloadComplete(getId(), error, error == null ? result : null);
	}

	/**
	 * Returns null once the whole file is in the temp file (result then set), else the error.
	 */
	private ErrorDetail fetch(Context context, RequestConnector connector) {
		HttpURLConnection connection = null;
		OutputStream out = null;
		boolean writing = false;
		try {
			File tempFile = getTempFile(context);
			long offset = tempFile.length();
			// A temp file that already holds the whole size is fetched again from the start.
			if (getTotalSize() > 0 && offset >= getTotalSize()) {
				offset = 0;
			}
			connection = connector.open(getUrl(), method, getHeaders(), offset);
			int responseCode = connection.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_PARTIAL) {
				log.info("fetch() id:" + getId() + " http_status:" + responseCode);
				ErrorDetail error = newError(HttpError.REASON_UNHANDLED_HTTP_CODE);
				error.getError().setHttpResponseCode(responseCode);
				return error;
			}
			// A 200 carries the whole file, so the temp file starts over.
			if (responseCode == HttpURLConnection.HTTP_OK) {
				offset = 0;
			}
			Map<String, String> headers = new HashMap<String, String>();
			for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
				if (field.getKey() != null && !field.getValue().isEmpty()) {
					headers.put(field.getKey().toLowerCase(Locale.US), field.getValue().get(0));
				}
			}
			int contentLength = connection.getContentLength();
			long totalBytes = contentLength >= 0 ? offset + contentLength : getTotalSize();
			bytesSoFar = (int) offset;

			InputStream in = connection.getInputStream();
			writing = true;
			out = new FileOutputStream(tempFile, offset > 0);
			writing = false;
			byte[] buffer = new byte[8192];
			long received = 0;
			long start = SystemClock.elapsedRealtime();
			int read = 0;
			while (!cancelled && (read = in.read(buffer)) != -1) {
				writing = true;
				out.write(buffer, 0, read);
				writing = false;
				received += read;
				bytesSoFar += read;
				long elapsed = Math.max(1, SystemClock.elapsedRealtime() - start);
				holder.onProgressUpdate(this, read, totalBytes, received * 1000 / elapsed);
			}
			writing = true;
			out.close();
			out = null;
			if (read != -1) {
				return newError(HttpError.REASON_CANCELED);
			}
			// A body cut short is a lost connection too.
			if (contentLength >= 0 && received < contentLength) {
				log.info("fetch() id:" + getId() + " got " + received + " of " + contentLength + " bytes");
				return newError(HttpError.REASON_FLAG_PAUSED);
			}
			result = new DownloadException(headers, tempFile.getAbsolutePath());
			return null;
		} catch (MalformedURLException e) {
			log.errorWithThrowable("fetch() id:" + getId(), e);
			return newError(HttpError.REASON_UNKNOWN);
		} catch (IOException e) {
			log.warnWithThrowable("fetch() id:" + getId(), e);
			if (cancelled) {
				return newError(HttpError.REASON_CANCELED);
			} else if (writing) {
				return newError(HttpError.REASON_FLAG_STORAGE);
			}
			return newError(HttpError.REASON_FLAG_PAUSED);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					log.warn("fetch(): " + e);
				}
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static ErrorDetail newError(int reason) {
		return new ErrorDetail(new HttpError(HttpError.ERROR_DOWNLOAD, reason));
	}
}
