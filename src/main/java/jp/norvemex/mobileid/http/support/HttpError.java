package jp.norvemex.mobileid.http.support;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An error with an error code, reason flags and an HTTP response code.
 */
public class HttpError extends Exception implements Parcelable {
	
	/**
	 * These fields are public, static and not final, so any code can reassign them.
	 */
	public static int ERROR_CODE_1 = 1;
    public static int ERROR_CODE_2 = 2;
    /**
     * Each reason value is a single bit, 2 to the power in its name, so reasons can be OR-ed
     * together. For example, REASON_BIT_4 | REASON_BIT_6 = 80.
     */
    public static int REASON_BIT_0 = 1;
    public static int REASON_BIT_1 = 2;
    public static int REASON_BIT_4 = 16;
    public static int REASON_BIT_6 = 64;
    public static int REASON_BIT_7 = 128;
    public static int REASON_BIT_11 = 2048;
    public static int REASON_BIT_12 = 4096;
    public static int REASON_BIT_15 = 32768;
    public static int REASON_BIT_16 = 65536;
    public static int REASON_BIT_17 = 131072;
    public static int REASON_BIT_18 = 262144;
    public static int REASON_BIT_19 = 524288;

    /**
     * Error codes, the first constructor argument. They are only logged, never tested as reasons.
     */
    public static int ERROR_REQUEST = 1;
    public static int ERROR_DOWNLOAD = 2;
    public static int ERROR_TYPE_GENERAL = 3;
    public static int ERROR_TYPE_NETWORK = 4;
    public static int TYPE_INTERNAL = 5;
    public static int TYPE_PARSE = 6;
    public static int REASON_FLAG_A = ERROR_REQUEST;
    public static int REASON_FLAG_DOWNLOAD = ERROR_DOWNLOAD;

    /**
     * Reasons, the second constructor argument: one bit each, from bit 2 up, so that no reason
     * holds the bits of ERROR_REQUEST or ERROR_DOWNLOAD. The other names below are the same bits
     * under the names their callers use.
     */
    public static int REASON_NO_CONNECTION = 1 << 2;
    public static int REASON_NO_SPACE = 1 << 3;
    public static int REASON_TIMEOUT = 1 << 4;
    public static int REASON_UNHANDLED_HTTP_CODE = 1 << 5;
    public static int REASON_CANCELED = 1 << 6;
    public static int REASON_UNKNOWN = 1 << 7;
    public static int REASON_REJECT_REGISTRATION = 1 << 8;
    public static int REASON_USE_WIFI = 1 << 9;
    public static int REASON_ENTERPRISE_CONNECTION = 1 << 10;
    public static int REASON_CHECKSUM_FAILED = 1 << 11;
    public static int REASON_INVALID_RESPONSE = 1 << 12;
    public static int REASON_INTERNAL_ERROR = 1 << 13;
    public static int REASON_CANNOT_CONNECT = 1 << 14;
    public static int REASON_NETWORK_NOT_AVAILABLE = 1 << 15;
    public static int REASON_REACH_LIMIT = 1 << 16;
    public static int REASON_FLAG_PAUSED = 1 << 17;
    public static int REASON_HTTP_STATUS = REASON_UNHANDLED_HTTP_CODE;
    public static int REASON_FLAG_E = REASON_HTTP_STATUS;
    public static int REASON_FLAG_I = REASON_CANCELED;
    public static int REASON_FLAG_J = REASON_REJECT_REGISTRATION;
    public static int REASON_FLAG_STORAGE = REASON_NO_SPACE;
    public static int REASON_FLAG_CHECKSUM = REASON_CHECKSUM_FAILED;
    public static int REASON_FLAG_PACK_SIZE_EXCEEDED = REASON_USE_WIFI;
    public static int ERROR_CODE_CANCELLED = REASON_CANCELED;
    public static int ERROR_CODE_NO_CONNECTION = REASON_NETWORK_NOT_AVAILABLE;
    public static int ERROR_CODE_INVALID_RESPONSE = REASON_ENTERPRISE_CONNECTION; // keep-alive page answered by a network in between
	
	/**
	 * Parcelable requires a public static CREATOR field.
	 */
	public static final Parcelable.Creator<HttpError> CREATOR = new HttpErrorCreator();
	/* Error code */
    private final int mErrorCode;
    
    /* Reason (mask) code */
    private final int mReasonCode;
    
    /* HTTP response code  */
    private int HTTPResponseCode = -1;
    
    public HttpError(final int errorCode, final int reasonCode) {
    	super();
    	
    	mErrorCode = errorCode;
    	mReasonCode = reasonCode;
    }
    
    /**
     * Builds this from a parcel.
     * @param in
     */
    HttpError(Parcel in) {
    	super();
    	
    	// Reads the same two ints, in the same order, that writeToParcel writes. The HTTP response
    	// code is not in the parcel, so it starts at -1.
    	mErrorCode = in.readInt();
    	mReasonCode = in.readInt();
    }
    
    /**
     * Gets the error code representing the error.
     * @return An int representing the error code.
     */
    public int getErrorCode() 
    {
        return mErrorCode;
    }
	
    /**
     * This is true only when every bit of the argument is set. A code of 16 fails for 80, and an
     * argument of 0 always passes.
     */
    public boolean hasReasonFlag(final int reasonCode) {
    	return (mReasonCode & reasonCode) == reasonCode;
    }
    
    /**
     * Returns the HTTP response code given by the server.
     * @return HTTP response code
     */
    public int getHttpResponseCode() 
    {
        return HTTPResponseCode;
    }

    /**
     * Sets the HTTP response code that was received from a failed server call.
     * @param responseCode The HTTP response code received from a failed attempt
     */
    public void setHttpResponseCode( int responseCode ) 
    {
        // The response code stays -1 until this is called.
        HTTPResponseCode = responseCode;
    }
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public String toString() {
		return "Error [mErrorCode=" + this.mErrorCode + ", mReasonCode=" + this.mReasonCode + 
				", HTTPResponseCode=" + this.HTTPResponseCode + "]";
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the parcel constructor: error code first, then reason code.
		dest.writeInt(mErrorCode);
		dest.writeInt(mReasonCode);
	}
}
