/*
 * Holds one file download's id, URL, checksum, version, target name and folder, size, progress and
 * HTTP headers, and can be passed between Android components as a Parcelable. Header reads and
 * writes lock on the object, and getHeaders hands out a copy. Only the id, URL, checksum, name,
 * version, size, folder and headers go into a parcel, so the other fields return to their defaults
 * on the receiving side.
 */
package jp.norvemex.mobileid.jv.au.lib.internal.discovery.models;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * jp.norvemex.mobileid.jv.au.lib.internal.discovery.models.DownloadRequest
 *
 */
public class DownloadRequest implements Parcelable {
    private final long mId;
    /**
     * Starts as the size given to the constructor; setSize and setDownloadedSize both overwrite
     * this same field.
     */
    private long mSize;
    private String mUrl;
    private final String mMd5Sum;
    private String targetFileName;
    private final String mVersion;
    private String targetFileFolder;
    /**
     * This progress counter and the two fields below are not written to a parcel, so a copy read
     * back from one gets 0, true and null.
     */
    private int bytesSoFar = 0;
    private boolean isNeedCheckMobileNetworkPackSize = true;
    private String tempFilePath;
    /** HTTP request headers. */
    private Map<String, String> mHeaders;

    public DownloadRequest(long id, long size, String url, String md5Sum, String targetFileName,
            String version, String targetFileFolder,
            Map<String, String> headers) {
        mId = id;
        mSize = size;
        mUrl = url;
        mMd5Sum = md5Sum;
        this.targetFileName = targetFileName;
        mVersion = version;
        this.targetFileFolder =targetFileFolder;
        // A null header map is replaced by an empty one, so getHeaders has a map to copy; a
        // non-null map is kept as the same object, not copied.
        if (headers!=null) {
            mHeaders = headers;
        }
        else {
            mHeaders = new HashMap<String, String>();
        }
    }

    public long getId() {
        return mId;
    }

    public String getName() {
        return targetFileName;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getMd5() {
        return mMd5Sum;
    }

    public String getVersion() {
        return mVersion;
    }

    /**
     * Returns the target folder, not a full file path.
     */
    public String getLocalFile() {
        return targetFileFolder;
    }

    public long getSize() {
        return mSize;
    }

    public void setTargetFileName(String targetFileName) {
        this.targetFileName = targetFileName;
    }

    public void setSize(long downloadedSize) {
        mSize = downloadedSize;
    }

    public void setDownloadedSize(long downloadedSize) {
        mSize = downloadedSize;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public void setTargetFileFolder(String localFile) {
        targetFileFolder = localFile;
    }
    public void setBytesSofar(int hasReadSize) {
        bytesSoFar = hasReadSize;
    }

    public int getBytesSofar() {
        return bytesSoFar;
    }

    /**
     * @param isNeedCheckMobileNetworkPackSize
     *            the isNeedCheckMobileNetworkPackSize to set
     */
    public void setIsNeedCheckMobileNetworkPackSize(boolean isNeedCheckMobileNetworkPackSize) {
        this.isNeedCheckMobileNetworkPackSize = isNeedCheckMobileNetworkPackSize;
    }

    /**
     * @return the isNeedCheckMobileNetworkPackSize
     */
    public boolean getIsNeedCheckMobileNetworkPackSize() {
        return isNeedCheckMobileNetworkPackSize;
    }

    /**
     * @param tempFilePath
     *            the tempFilePath to set
     */
    public void setTempFilePath(String tempFilePath) {
        this.tempFilePath = tempFilePath;
    }

    /**
     * @return the tempFilePath
     */
    public String getTempFilePath() {
        return tempFilePath;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in createFromParcel field by field;
        // reordering either side assigns values to the wrong fields.
        dest.writeLong(mId);
        dest.writeString(mUrl);
        dest.writeString(mMd5Sum);
        dest.writeString(targetFileName);
        dest.writeString(mVersion);
        dest.writeLong(mSize);
        dest.writeString(targetFileFolder);
        if (mHeaders != null) {
            // Headers travel as a Bundle of string values; a null map is written as a null Bundle.
            Bundle bundle = new Bundle();
            for (String key : mHeaders.keySet()) {
                bundle.putString(key, mHeaders.get(key));
            }
            dest.writeBundle(bundle);
        } else {
            dest.writeBundle(null);
        }
    }

    /**
     * Returns a copy of the internal header map.
     */
    public Map<String, String> getHeaders() {
        synchronized (this) {
            // Copying under the lock means callers can change the returned map without affecting
            // this request.
            return new HashMap<String, String>(mHeaders);
        }
    }

    /**
     * Updates the download request headers.
     * 
     * @param headers
     *            The updated set of headers for the download.
     */
    public void setHeaders(Map<String, String> headers) {
        synchronized (this) {
            // Stores the caller's map itself, so later changes to that map show up in this
            // request.
            mHeaders = headers;
        }
    }

    public static final Parcelable.Creator<DownloadRequest> CREATOR = new Parcelable.Creator<DownloadRequest>() {

        @Override
        public DownloadRequest createFromParcel(Parcel source) {
            long id = source.readLong();
            String url = source.readString();
            String md5Sum = source.readString();
            String name = source.readString();
            String version = source.readString();
            long size = source.readLong();
            String folder = source.readString();
            Bundle bundle = source.readBundle();
            // A null Bundle leaves map null, which the constructor turns into an empty header map.
            Map<String, String> map = null;
            if (bundle != null) {
                map = new HashMap<String, String>();

                for (String key : bundle.keySet()) {
                    map.put(key, bundle.getString(key));
                }
            }
            return new DownloadRequest(id, size, url, md5Sum, name, version, folder, map);
        }

        @Override
        public DownloadRequest[] newArray(int size) {
            return new DownloadRequest[size];
        }

    };

}
