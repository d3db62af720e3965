package jp.norvemex.mobileid.http.tasks.mts;

import com.a.a.aa;
import com.a.a.m;
import com.a.a.u;
import com.a.a.v;

import jp.norvemex.mobileid.http.support.ErrorDetail;
import jp.norvemex.mobileid.http.tasks.image.HttpManager;
import jp.norvemex.mobileid.http.tasks.util.HttpUtils;

class Categories$ResponseListener implements u, v<String> {
	
	final Categories categories;
	
	Categories$ResponseListener(Categories categories) {
		this.categories = categories;
	}
	
	@Override
	public void onErrorResponse(aa error) {
		categories.log.errorWithThrowable("error " + error.toString(), error);
		ErrorDetail errorDetail = HttpUtils.createResponse(error);
		m r = error.a;
		if (r!=null) {
			categories.log.debug("onErrorResponse() error statusCode:"+r.a);
		}
		// Every error response reaches onCategories with a null body.
		categories.discoveryCallbacks.onCategories(null, errorDetail);
	}
	@Override
	public void onResponse(String resp) {
		int status = HttpManager.requestTimeout;
		// The raw response body is passed on unparsed, with no error.
		categories.discoveryCallbacks.onCategories(resp, null);
	}
}
