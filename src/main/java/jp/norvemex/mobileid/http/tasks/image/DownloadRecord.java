/*
 * Immutable snapshot of one downloads row as built by DownloadDao.readRecord, with file paths
 * turned into File objects and the JSON header string parsed into a map. A null path gives a null
 * File, and Gson returns null for a null header string, so getTargetFile, getTempFile and
 * getHeaders can return null.
 */
package jp.norvemex.mobileid.http.tasks.image;

import com.google.gson.Gson;

import java.io.File;
import java.util.Map;

public class DownloadRecord {
	
	private final long id;
	
	private final long contentId;
	
	private final long batchId;
	
	private final File targetFile;

	private final File tempFile;

	private final int totalSize;
	
	private final String url;
	
	private final Map<String, String> headers;
	
	private final String extra;
	
	private final String status;
	
	private final String network;
	
	private final String version;
	/**
	 * Temp file length measured when the record was read and not updated afterwards.
	 */
	private final int tempFileSize;
	
	public DownloadRecord(
			long id,
			long contentId,
			long batchId,
			String targetFileName,
			String tempFileName,
			int totalSize,
			String url,
			String headers,
			String extra,
			String status,
			String network,
			String version,
			int tempFileSize) {
		
		this.id = id;
		this.contentId = contentId;
		this.batchId = batchId;
		this.targetFile = targetFileName != null ? new File(targetFileName) : null;
		this.tempFile = tempFileName != null? new File(tempFileName) : null;
		this.totalSize = totalSize;
		this.url = url;
		
		Gson gson = new Gson();
		// HeaderMapTypeToken carries the HashMap<String, String> type, so Gson builds a string map
		// rather than a map of generic objects.
		this.headers = (Map<String, String>) gson.fromJson(headers, new HeaderMapTypeToken(this).getType());
		this.extra = extra;
		this.status = status;
		this.network = network;
		this.version = version;
		this.tempFileSize = tempFileSize;
	}
	
	public final String getUrl() {
		return url;
	}
	
	public Map<String, String> getHeaders() {
		return headers;
	}
	
	public final int getTotalSize() {
		return totalSize;
	}

	public final File getTargetFile() {
		return targetFile;
	}

	public final File getTempFile() {
		return tempFile;
	}

	public final String getStatus() {
		return status;
	}


}
