package jp.norvemex.mobileid.http.support;

/**
 * Contains detail about an error, and captures a stack trace.
 */
public class ErrorDetail {

	final HttpError error;
	
	public String detail;
	
	StackTraceElement[] stackTrace;
	
	/**
	 * Only error is fixed at construction. detail and stackTrace stay null until their setters are
	 * called.
	 */
	public ErrorDetail(HttpError error) {
		this.error = error;
	}
	
	public HttpError getError() {
		return error;
	}
	
	public void setDetail(String detail) {
		this.detail = detail;
	}
	
	public void setStackTrace(StackTraceElement[] stackTrace) {
		this.stackTrace = stackTrace;
	}
	
	/**
	 * Returns the detail about this error.
	 * @return The detail about this error.
	 */
	public String getDetail() {
		return detail;
	}
}
