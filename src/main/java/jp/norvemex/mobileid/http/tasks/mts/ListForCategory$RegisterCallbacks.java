package jp.norvemex.mobileid.http.tasks.mts;

import jp.norvemex.mobileid.http.support.ErrorDetail;
import jp.norvemex.mobileid.http.tasks.mts.callback.RequestCallbacks;

class ListForCategory$RegisterCallbacks implements RequestCallbacks {
	final ListForCategory listForCategory;

	ListForCategory$RegisterCallbacks(ListForCategory listForCategory) {
		this.listForCategory = listForCategory;
	}

	/**
	 * Failure reports null data with -1 as the third argument, the same shape the HTTP error path
	 * uses.
	 */
	@Override
	public void onComplete(String contextID, int status, ErrorDetail error) {
		if (error == null) {
			listForCategory.requestListForCategory(contextID);
		} else {
			listForCategory.discoveryCallbacks.onBundlesForCategory(null, listForCategory.mCatId,
					-1, error);
		}

	}
}
