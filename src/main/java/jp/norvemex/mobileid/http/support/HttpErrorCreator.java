package jp.norvemex.mobileid.http.support;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds an HttpError from its parcel (error code and reason mask; the HTTP response code is not
 * parcelled).
 */
class HttpErrorCreator implements Parcelable.Creator<HttpError> {

	@Override
	public HttpError createFromParcel(Parcel in) {
		return new HttpError(in);
	}

	@Override
	public HttpError[] newArray(int size) {
		return new HttpError[size];
	}
}
