/*
 * Loads the pack list for one folder. The constructor registers a listener for that folder with
 * the shared discovery callback manager. connect then asks MTSClient for either the carrier
 * categories or one numeric category's bundles, passing the manager as callbacks. The manager
 * hands each result to every registered listener, and DiscoveryCallbacksListener keeps only the
 * one for its own folder. It reports to the ILoadPacks given at construction either parsed
 * PackResults with code 2 or null with an error code, then unregisters itself.
 */
package jp.norvemex.mobileid.installer.mts;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import jp.norvemex.mobileid.logging.Logger;
import jp.norvemex.mobileid.http.tasks.mts.MTSClient;
import jp.norvemex.mobileid.installer.interfaces.DataServerFactory;
import jp.norvemex.mobileid.installer.interfaces.DataServerInterface;
import jp.norvemex.mobileid.installer.interfaces.ILoadPacks;
import com.google.gson.Gson;
import jp.norvemex.mobileid.http.support.ErrorDetail;
import jp.norvemex.mobileid.http.support.HttpError;
import jp.norvemex.mobileid.installer.interfaces.DataParameter;
import jp.norvemex.mobileid.installer.pack.model.MtsCategoryGson;
import jp.norvemex.mobileid.installer.pack.model.MtsPackListGson;
import jp.norvemex.mobileid.installer.pack.model.PackResults;

public class MtsDiscoveryHelper {

    static Logger log = Logger.forClass(MtsDiscoveryHelper.class);
    private final MTSClient client;
    private final Context context;
    private final String folderID;
    private final MtsDiscoveryCallbackManager mtsPackContentCallbackManager;

    public MtsDiscoveryHelper(Context context, ILoadPacks listener, String folderID) {
        super();
        log.debug("MtsDiscoveryHelper() construct");
        this.folderID = folderID;
        this.context = context;
        // The manager is shared by all helpers, so listeners from other helpers receive the same
        // results; the folder check in each listener keeps them apart.
        mtsPackContentCallbackManager = MtsDiscoveryCallbackManager.getInstance();
        mtsPackContentCallbackManager.registerListener(new MtsDiscoveryHelper.DiscoveryCallbacksListener(this, listener,
                folderID));
        client = new MTSClient(context);
    }

    /**
     * Reads an asset file line by line and joins the lines with no separator, so "a" and "b" on
     * two lines become "ab"; any failure is printed and yields an empty string.
     */
    private String readStringFromAssetsFile(String fileName) {
        String progress = "";
        String nextLine;
        String file = fileName;
        try {
            InputStream in = context.getAssets().open(file);
            InputStreamReader ir = new InputStreamReader(in);
            BufferedReader re = new BufferedReader(ir);
            StringBuffer buff = new StringBuffer();
            while ((nextLine = re.readLine()) != null) {
                buff.append(nextLine);
            }
            progress = buff.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return progress;
    }
    //--------------------------------------------------------------------------------------------
    //	unregister Discovery Listener
    //--------------------------------------------------------------------------------------------
    /**
     * Listenerの除去
     */
    final void unRegisterCallback(MtsDiscoveryHelper.DiscoveryCallbacksListener listener) {
        // Removal happens later on its own thread, so when this is called from inside a callback
        // the listener leaves after the manager's dispatch loop finishes.
        mtsPackContentCallbackManager.removeListerner(listener);
    }
    //--------------------------------------------------------------------------------------------
    //	implements method
    //--------------------------------------------------------------------------------------------
    public void connect() {
        log.debug("connect()");
        DataServerInterface server = DataServerFactory.getInstance(context);
        try {
            // A folder id equal to the carrier folder id, ignoring case, asks for the category
            // list; any other id is read as a number and asks for that category's bundles.
            if (folderID.equalsIgnoreCase(server.getCarrierFolderId())) {
                // carrier category
                log.debug("onConnected() requestCategories");
                client.requestCategories(mtsPackContentCallbackManager);
            } else {
                // category
                log.debug("onConnected() requestBundlesForCategory");
                // Long.valueOf throws NumberFormatException for a folder id such as "abc"; that,
                // like a null folder id failing equalsIgnoreCase above, lands in the catch below
                // and no request is sent.
                client.requestBundlesForCategory(Long.valueOf(folderID), 30, 0,
                        mtsPackContentCallbackManager);
            }
        } catch (Exception e) {
            log.errorWithThrowable("onConnected()", e);
        }
    }

    /**
     * Listener bound to one helper, one ILoadPacks and one folder id; it acts only on
     * onBundlesForCategory and onCategories, and unregisters itself after reporting a result.
     */
    static class DiscoveryCallbacksListener implements MtsDiscoveryCallbackManager.MtsDiscoveryCallbacks {

        final MtsDiscoveryHelper helper;

        private final ILoadPacks iLoadPacks;

        private final String folderId;

        /**
         * コンストラクタ
         */
        public DiscoveryCallbacksListener(MtsDiscoveryHelper helper, ILoadPacks iLoadPacks, String folderId) {
            super();
            this.helper = helper;
            this.iLoadPacks = iLoadPacks;
            this.folderId = folderId;
        }

        @Override
        public long getPackID() {
            // Every instance returns DataParameter.DEFAULT_PACK_ID, so the manager forwards
            // onPayload and onPackByID to it only for that carrier id.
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
            // The manager passes every folder's result to every listener; another folder's is left
            // to that folder's listener.
            if (!folderId.equals(String.valueOf(categoryId))) {
                return;
            }
            // A non-null ErrorDetail means the request failed, so nothing is parsed and iLoadPacks
            // gets null with an error code.
            if (null != info) {
                MtsDiscoveryHelper.log.debug("onBundlesForCategory() getError:"
                        + MtsDataServerManager.getErrorMessage(info.getError()));
                // Error mapping: no connection gives -6, an HTTP status error with code 422 gives
                // -16, and anything else gives -5; an HTTP status error with code 500, for
                // example, falls through to -5.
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
                final MtsPackListGson gson = new Gson().fromJson(jsonPackBundleIdList,
                        MtsPackListGson.class);
                // Gson returns null for a null or empty JSON string, so dump is called only on a
                // parsed object.
                if (null != gson) {
                    gson.dump();
                }
                try {
                    final PackResults results = MtsDiscoverParser.parseCategoeryPacks(gson);
                    // The folder check above makes String.valueOf(categoryId) equal to folderId
                    // here; a folderId of "12" matches categoryId 12, while "012" would have
                    // returned early.
                    iLoadPacks.onPostExecuteLoadPacks(results, String.valueOf(categoryId), 2);
                } catch (Exception e) {
                    // A parse failure is logged and reported to iLoadPacks with -17.
                    MtsDiscoveryHelper.log.errorWithThrowable("onBundlesForCategory()", e);
                    iLoadPacks.onPostExecuteLoadPacks(null, folderId, -17);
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
            // Only a listener created for the carrier folder handles the category list; listeners
            // for numeric categories return at once.
            if (!folderId.equalsIgnoreCase(DataServerFactory.getInstance(helper.context).getCarrierFolderId())) {
                return;
            }
            if (null != info) {
                MtsDiscoveryHelper.log.debug("onCategories() getError:"
                        + MtsDataServerManager.getErrorMessage(info.getError()));
                // Same error mapping as onBundlesForCategory: -6 without connection, -16 for HTTP
                // 422, otherwise -5.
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
                // A parse failure here is reported to iLoadPacks with -17, as in
                // onBundlesForCategory.
                try {
                    // Catching Throwable covers errors as well as exceptions thrown by Gson or the
                    // parser, and unregistering happens on both paths.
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
            // Payloads are only logged, and the listener stays registered.
            MtsDiscoveryHelper.log.debug("onPayload() payload:" + jsonPackContent);

        }

        @Override
        public void onTandCs(String cursorJson, long carrierId, ErrorDetail info) {
            /* No Use */

        }
    }
}
