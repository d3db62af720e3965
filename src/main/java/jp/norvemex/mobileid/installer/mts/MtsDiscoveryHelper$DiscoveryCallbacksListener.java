package jp.norvemex.mobileid.installer.mts;

import com.google.gson.Gson;

import jp.norvemex.mobileid.http.support.ErrorDetail;
import jp.norvemex.mobileid.http.support.HttpError;
import jp.norvemex.mobileid.installer.interfaces.DataParameter;
import jp.norvemex.mobileid.installer.interfaces.ILoadPacks;
import jp.norvemex.mobileid.installer.pack.model.MtsCategoryGson;
import jp.norvemex.mobileid.installer.pack.model.MtsPackListGson;
import jp.norvemex.mobileid.installer.pack.model.PackResults;

/**
 * Passes discovery results on to an ILoadPacks listener and unregisters itself once it has handled
 * a response.
 */
class MtsDiscoveryHelper$DiscoveryCallbacksListener implements MtsDiscoveryCallbackManager$MtsDiscoveryCallbacks {

    final MtsDiscoveryHelper helper;

    private final ILoadPacks iLoadPacks;

    private final String folderId;

    /**
     * コンストラクタ
     */
    public MtsDiscoveryHelper$DiscoveryCallbacksListener(MtsDiscoveryHelper helper, ILoadPacks iLoadPacks, String folderId) {
        super();
        this.helper = helper;
        this.iLoadPacks = iLoadPacks;
        this.folderId = folderId;
    }

    @Override
    public long getPackID() {
        // Returns the default pack id. The manager compares it only for onPackByID and onPayload,
        // and both do nothing here.
        return DataParameter.DEFAULT_PACK_ID;
    }

    /**
     * カテゴリパック取得完了
     */
    @Override
    public void onBundlesForCategory(String jsonPackBundleIdList, long categoryId,
            int errorCode, ErrorDetail info) {
        MtsDiscoveryHelper.log.debug("onBundlesForCategory() catId:" + categoryId + " bundles:"
                + jsonPackBundleIdList);
        // A non-null info means the request failed. Status passed on: -6 for no connection, -16
        // for HTTP 422, -5 for any other error. A success passes 2.
        if (null != info) {
            MtsDiscoveryHelper.log.debug("onBundlesForCategory() getError:"
                    + MtsDataServerManager.getErrorMessage(info.getError()));
            if (info.getError().hasReasonFlag(HttpError.REASON_NO_CONNECTION)) {
                iLoadPacks.onPostExecuteLoadPacks(null, folderId, -6);
            } else if (info.getError().hasReasonFlag(HttpError.REASON_HTTP_STATUS)
                    && info.getError().getHttpResponseCode() == 422) {
                iLoadPacks.onPostExecuteLoadPacks(null, folderId, -16);
            } else {
                iLoadPacks.onPostExecuteLoadPacks(null, folderId, -5);
            }
            // Unregistered on every path, so this listener handles a single response.
            helper.unRegisterCallback(this);
        } else {
            // A null JSON string gives a null object. dump is then skipped, but the parser still
            // receives the null.
            final MtsPackListGson gson = new Gson().fromJson(jsonPackBundleIdList,
                    MtsPackListGson.class);
            if (null != gson) {
                gson.dump();
            }
            try {
                final PackResults results = MtsDiscoverParser.parseCategoeryPacks(gson);
                // A success reports the categoryId from the response, not the folderId given to
                // the constructor.
                iLoadPacks.onPostExecuteLoadPacks(results, String.valueOf(categoryId), 2);
            } catch (Exception e) {
                // A parse failure is only logged. iLoadPacks gets no call on this path.
                MtsDiscoveryHelper.log.errorWithThrowable("onBundlesForCategory()", e);
            }
            helper.unRegisterCallback(this);
        }
    }

    /**
     * カテゴリ取得完了
     */
    @Override
    public void onCategories(String jsonCategoriesList, ErrorDetail info) {
        MtsDiscoveryHelper.log.debug("onCategories() categories:" + jsonCategoriesList);
        if (null != info) {
            MtsDiscoveryHelper.log.debug("onCategories() getError:"
                    + MtsDataServerManager.getErrorMessage(info.getError()));
            if (info.getError().hasReasonFlag(HttpError.REASON_NO_CONNECTION)) {
                iLoadPacks.onPostExecuteLoadPacks(null, folderId, -6);
            } else if (info.getError().hasReasonFlag(HttpError.REASON_HTTP_STATUS)
                    && info.getError().getHttpResponseCode() == 422) {
                iLoadPacks.onPostExecuteLoadPacks(null, folderId, -16);
            } else {
                iLoadPacks.onPostExecuteLoadPacks(null, folderId, -5);
            }
            helper.unRegisterCallback(this);
        } else {
            // A parse failure here is reported to iLoadPacks with -17, unlike in
            // onBundlesForCategory.
            try {
                final MtsCategoryGson gson = new Gson().fromJson(jsonCategoriesList,
                        MtsCategoryGson.class);
                final PackResults results = MtsDiscoverParser.parseCategoery(gson);
                iLoadPacks.onPostExecuteLoadPacks(results, folderId, 2);
                helper.unRegisterCallback(this);
            } catch (Throwable e) {
                MtsDiscoveryHelper.log.debug("onCategories() getError: parser error");
                HttpError error = new HttpError(HttpError.TYPE_PARSE, HttpError.REASON_INVALID_RESPONSE);
                final ErrorDetail errodetail = new ErrorDetail(error);
                iLoadPacks.onPostExecuteLoadPacks(null, folderId, -17);
                helper.unRegisterCallback(this);
            }
        }
    }

    @Override
    public void onMtsPackSearch(String cursorJson, ErrorDetail info) {
        /* No Use */

    }

    @Override
    public void onPackByID(String cursorJson, long packId, ErrorDetail info) {
        /* No Use */

    }

    @Override
    public void onPayload(String jsonPackContent, long carrierId, ErrorDetail errorDetail) {
        MtsDiscoveryHelper.log.debug("onPayload() payload:" + jsonPackContent);

    }

    @Override
    public void onTandCs(String cursorJson, long carrierId, ErrorDetail info) {
        /* No Use */

    }
}
