package jp.norvemex.mobileid.http.tasks.dispatch;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * A Volley request whose reply is read as a String. Headers and a JSON body can be set before it
 * is queued.
 */
public class ApiRequest extends Request<String> {

	private final Response.Listener<String> listener;

	private Map<String, String> headers;

	private String body;

	public ApiRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
		super(method, url, errorListener);
		this.listener = listener;
	}

	/**
	 * A null map sends no headers of its own.
	 */
	public void setHeaders(Map<String, String> headers) {
		this.headers = headers;
	}

	public void setBody(String body) {
		this.body = body;
	}

	/**
	 * Headers whose value is null are left out.
	 */
	@Override
	public Map<String, String> getHeaders() {
		Map<String, String> result = new HashMap<String, String>();
		if (headers != null) {
			for (Map.Entry<String, String> header : headers.entrySet()) {
				if (header.getValue() != null) {
					result.put(header.getKey(), header.getValue());
				}
			}
		}
		return result;
	}

	@Override
	public String getBodyContentType() {
		return "application/json; charset=utf-8";
	}

	@Override
	public byte[] getBody() {
		return body != null ? body.getBytes(StandardCharsets.UTF_8) : null;
	}

	@Override
	protected Response<String> parseNetworkResponse(NetworkResponse response) {
		String parsed;
		try {
			parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			parsed = new String(response.data, StandardCharsets.UTF_8);
		}
		return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
	}

	@Override
	protected void deliverResponse(String response) {
		listener.onResponse(response);
	}
}
