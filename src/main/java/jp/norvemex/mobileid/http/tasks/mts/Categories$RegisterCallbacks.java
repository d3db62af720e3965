package jp.norvemex.mobileid.http.tasks.mts;

import jp.norvemex.mobileid.http.support.ErrorDetail;
import jp.norvemex.mobileid.http.tasks.mts.callback.RequestCallbacks;

class Categories$RegisterCallbacks implements RequestCallbacks {
	
	final Categories categories;
	
	Categories$RegisterCallbacks(Categories categories) {
		this.categories = categories;
	}
	
	@Override
	public void onComplete(String contextId, int statusCode, ErrorDetail error) {
		// Categories are requested only when a context id was obtained; otherwise the error goes
		// to onCategories with a null body.
		if (error==null) {
			categories.requestCategories(contextId);
		} else {
			categories.discoveryCallbacks.onCategories(null, error);
		}
	}
}
