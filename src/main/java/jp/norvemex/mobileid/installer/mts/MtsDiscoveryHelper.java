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

/**
 * Loads the pack list for one folder. The constructor registers a listener with the shared
 * discovery manager, and connect sends the request.
 */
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
        // The listener is registered before any request can be sent, so the result of connect
        // finds it in the map.
        mtsPackContentCallbackManager = MtsDiscoveryCallbackManager.getInstance();
        mtsPackContentCallbackManager.registerListener(new MtsDiscoveryHelper$DiscoveryCallbacksListener(this, listener,
                folderID));
        client = new MTSClient(context);
    }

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
    final void unRegisterCallback(MtsDiscoveryHelper$DiscoveryCallbacksListener listener) {
        // Removal happens later, on another thread.
        mtsPackContentCallbackManager.removeListerner(listener);
    }
    //--------------------------------------------------------------------------------------------
    //	implements method
    //--------------------------------------------------------------------------------------------
    public void connect() {
        log.debug("connect()");
        DataServerInterface server = DataServerFactory.getInstance(context);
        try {
            // The carrier folder id requests the category list. Any other id is read as a numeric
            // category id. The match ignores case.
            if (folderID.equalsIgnoreCase(server.getCarrierFolderId())) {
                // carrier category
                log.debug("onConnected() requestCategories");
                client.requestCategories(mtsPackContentCallbackManager);
            } else {
                // category
                log.debug("onConnected() requestBundlesForCategory");
                // A non-numeric folderID makes Long.valueOf throw NumberFormatException. A null
                // folderID fails in the comparison above. Both are caught below, and no request is
                // sent.
                client.requestBundlesForCategory(Long.valueOf(folderID), 30, 0,
                        mtsPackContentCallbackManager);
            }
        } catch (Exception e) {
            // Failures are only logged. ILoadPacks is not told, and the registered listener stays
            // in the manager.
            log.errorWithThrowable("onConnected()", e);
        }
    }
}
