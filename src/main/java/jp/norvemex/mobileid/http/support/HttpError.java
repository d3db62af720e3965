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
