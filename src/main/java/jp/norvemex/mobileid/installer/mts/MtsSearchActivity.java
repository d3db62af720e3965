/*
 * Searches the server's packs for a query and lists the results. handleSearchIntent runs for the
 * launch intent and each new intent: a locked UI redirects to EnterpriseActivity. An ACTION_SEARCH
 * query goes to doSearch, which resets the list, saves the query as a recent suggestion and calls
 * MTSClient.searchPack. The client reports to MtsPackSearchCallbacksListener, whose
 * onMtsPackSearch posts a message through mClientMessenger to IncomingHandler. The handler hides
 * the progress bar, fills the list through makePacksList and writes the result text using mQuery.
 */
package jp.norvemex.mobileid.installer.mts;

import android.app.ActionBar;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.SearchRecentSuggestions;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.ArrayList;

import jp.norvemex.mobileid.http.support.ErrorDetail;
import jp.norvemex.mobileid.http.tasks.mts.MTSClient;
import jp.norvemex.mobileid.installer.ChameleonActivity;
import jp.norvemex.mobileid.installer.EnterpriseActivity;
import jp.norvemex.mobileid.installer.R;
import jp.norvemex.mobileid.installer.adapter.ListableListAdapter;
import jp.norvemex.mobileid.installer.dev.DeveloperLanding;
import jp.norvemex.mobileid.installer.dev.DeveloperPermissions;
import jp.norvemex.mobileid.installer.interfaces.DataServerFactory;
import jp.norvemex.mobileid.installer.pack.model.MtsPackListGson;
import jp.norvemex.mobileid.installer.pack.model.PackInfo;
import jp.norvemex.mobileid.installer.pack.model.ServicePack;
import jp.norvemex.mobileid.installer.pack.model.ServicePackMts;
import jp.norvemex.mobileid.installer.util.CustomTextView;
import jp.norvemex.mobileid.installer.util.PackCPHelper;
import jp.norvemex.mobileid.installer.util.Preferences;
import jp.norvemex.mobileid.installer.util.Util;
import jp.norvemex.mobileid.jv.au.lib.internal.discovery.DiscoveryClient.DiscoveryCallbacks;
import jp.norvemex.mobileid.logging.Logger;

public class MtsSearchActivity extends ChameleonActivity {

  static Logger log = Logger.forClass(MtsSearchActivity.class);

  private MTSClient client;
  private ActionBar mActionBar;
  TextView mSearchDesc;

  /**
   * Message codes and bundle key shared by the callback listener, which sends them, and
   * IncomingHandler, which reads them.
   */
  public static final int WHAT_SEARCH_ERROR = 0;
  public static final int WHAT_SEARCH_SUCCESS = 1;
  public static final String SEARCH_RESULT = "search_result";

  Context mContext;
  /**
   * Last search query; the handler formats it into the result text, and handleSearchIntent sets it
   * before calling doSearch.
   */
  String mQuery;

  private MtsPackSearchCallbacksListener searchCallbacksListener;
  /**
   * Wraps a handler built with the activity on the main thread, so search replies update views on
   * that thread.
   */
  final Messenger mClientMessenger = new Messenger(new IncomingHandler(this));

  private SearchView mSearchView;
  private MenuItem mSearchMenuItem;

  /**
   * ListableListAdapter for the listView.
   */
  ListableListAdapter mListableListAdapter = null;

  /**
   * Hook for unregistering the callback; currently does nothing.
   *
   * @param callbacks The DiscoveryCallbacks object.
   */
  final void unRegisterCallback(MtsPackSearchCallbacksListener callbacks) {
  }

  /**
   * Shows or hides the progress bar while searching for packages.
   *
   * @param visible Refers to the visibility of the progressbar.
   */
  final void setProgressVisibility(boolean visible) {
    // A layout without a progress view makes this a no-op.
    if (findViewById(R.id.progress) != null) {
      findViewById(R.id.progress).setVisibility(visible ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * Do search with given query.
   *
   * @param aQuery Search query.
   */
  private void doSearch(String aQuery) {
    if (DeveloperPermissions.isDevModePassPhraseValid(aQuery)) {
      // The passphrase is neither saved as a suggestion nor sent to the server; this screen closes
      // and the developer landing opens.
      finish();
      DeveloperLanding.startMyActivity();
    } else {
      if (!Util.isAnyDataNetworkAvailable(this)) {
        // Without a data network only the description changes: no progress bar, no request, and
        // the previous list stays.
        mSearchDesc.setText(getString(R.string.m_search_nodata));
      } else {
        setProgressVisibility(true);
        //show searching title
        TextView title = (TextView) findViewById(R.id.pack_list_title);
        title.setText(R.string.m_search_title);
        // A fresh empty adapter clears the previous search's rows before the new reply is added.
        mListableListAdapter = new ListableListAdapter(this, new ArrayList<>(), null);
        ListView websitesListView = (ListView) findViewById(R.id.websites_list);
        websitesListView.setAdapter(mListableListAdapter);

        websitesListView
                .setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
                  @Override
                  public void onItemClick(AdapterView<?> av, View v, int position, long id) {
                    ServicePack selectedPack = (ServicePack) av.getItemAtPosition(position);
                    // Local pack details decide the route: an installed pack with an update opens
                    // the update detail screen with the update flag set; any other pack, including
                    // one with no local details, goes to DataServerFactory's packDetail.
                    PackInfo info = PackCPHelper
                            .loadPackDetails(MtsSearchActivity.this, selectedPack.getId());
                    if (info != null && info.isUpdateAvailable()) {
                      Intent intent = new Intent(MtsSearchActivity.this,
                              MtsUpdatePackDetailActivity.class);
                      intent.putExtra("UpdatePackId", selectedPack.getId());
                      intent.putExtra("jp.norvemex.mobileid.installer.IS_UPDATE_PROCESS", true);
                      MtsSearchActivity.log.dumpIntent("CallStartActivity", intent);
                      startActivity(intent);
                    } else {
                      DataServerFactory.getInstance(mContext)
                              .packDetail(getApplicationContext(), selectedPack);
                    }
                  }
                });

        //Saves query in search suggestions database.
        SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
                "jp.norvemex.mobileid.installer.SuggestProvider", 1);
        // Saved before the request is sent, so the query is kept even if the search then fails.
        suggestions.saveRecentQuery(aQuery, null);

        // The result is reported to searchCallbacksListener, which forwards it to IncomingHandler.
        client.searchPack(aQuery, searchCallbacksListener);
      }
    }
  }

  private void handleSearchIntent(Intent aIntent) {
    // Checked on every search intent, from onCreate and from onNewIntent, so a locked UI never
    // reaches doSearch.
    if (Preferences.isUILocked()) {
      log.debug("handleSearchIntent(): MtsSearchActivity Called. But LockUI Enable. ");
      EnterpriseActivity.startEnterpriseActivity(MtsSearchActivity.this);
      finish();
    } else {
      if (Intent.ACTION_SEARCH.equals(aIntent.getAction())) {
        mQuery = aIntent.getStringExtra(SearchManager.QUERY);
        doSearch(mQuery);
      } else if (Intent.ACTION_VIEW.equals(aIntent.getAction())) {
        log.debug("handleSearchIntent(): ACTION VIEW");
      }
    }
  }

  /**
   * make packs list,create java object
   *
   * @param aResult Search result as JSON.
   * @return Number of packs in the result.
   */
  final int makePacksList(String aResult) {
    Context context = getApplicationContext();
    // Gson returns null for a null or empty string; the exception this causes in the loop is
    // caught below and the count stays 0.
    MtsPackListGson gsonObj = new Gson().fromJson(aResult, MtsPackListGson.class);
    // The returned count is the number of packs that parsed and were added to the list.
    int packCount = 0;

    try {
      // Example: three packs where the second fails to parse give one row and a count of 1.
      for (int i = 0; i < gsonObj.getPackList().size(); i++) {
        ServicePackMts servicePackMts = MtsServicePackParser
                .parsePack(gsonObj.getPackList().elementAt(i), context);
        mListableListAdapter.add(servicePackMts);
        packCount++;
      }
    } catch (Exception e) {
      // A parse failure stops the loop. Packs added before it stay in the adapter and the list is
      // refreshed below.
      log.errorWithThrowable("Make Pack List", e);
    }
    mListableListAdapter.notifyDataSetChanged();

    return packCount;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    setContentView(R.layout.m_activity_search);
    mContext = this;

    // The listener and client must exist before handleSearchIntent runs, since doSearch uses both.
    searchCallbacksListener = new MtsPackSearchCallbacksListener(this, mClientMessenger, mContext);
    client = new MTSClient(this);

    // Load ActionBar instance
    mActionBar = getActionBar();
    mActionBar.setDisplayShowCustomEnabled(true);
    mActionBar.setCustomView(R.layout.m_action_bar);

    // Set before handleSearchIntent because doSearch and the handler write the search description
    // to it.
    mSearchDesc = (TextView) findViewById(R.id.desc_search_result);

    // <read Action><handle Search query data>
    handleSearchIntent(getIntent());

    // apply Android default fonts
    Util.setActionBarTitleToDefaultTypeface(this);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.m_search, menu);

    SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
    mSearchMenuItem = menu.findItem(R.id.action_search);
    mSearchView = (SearchView) mSearchMenuItem.getActionView();
    // Ties the search view to this activity's searchable configuration, so submitted queries come
    // back as ACTION_SEARCH intents for handleSearchIntent.
    mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
    mSearchView.setIconifiedByDefault(true);
    CustomTextView.applyFonts(mSearchView);
    return true;
  }

  /**
   * process scheme to open SearchResult
   */
  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);

    log.debug("onNewIntent(): ON NEW INTENT");

    // <dispose custom search bar>
    mSearchMenuItem.collapseActionView();
    // <read Action><handle Search query data>
    handleSearchIntent(intent);
  }

  /**
   * Static and holding its activity reference explicitly; it runs on the main thread.
   */
  static class IncomingHandler extends Handler {
    final MtsSearchActivity activity;

    IncomingHandler(MtsSearchActivity activity) {
      super();
      this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
      MtsSearchActivity.log.debug("Search IncomingHandler() what:" + msg.what);
      //when a message is received the title on the list will change from searching to search results.
      ((TextView) activity.findViewById(R.id.pack_list_title)).setText(R.string.m_websites_title);
      activity.setProgressVisibility(false);
      //Changes the description shown on top of the progressbar to Search Results of query.
      switch (msg.what) {

        case MtsSearchActivity.WHAT_SEARCH_ERROR:
          activity.mSearchDesc
                  .setText(String.format(activity.getString(R.string.m_search_result_none), activity.mQuery));
          break;
        case MtsSearchActivity.WHAT_SEARCH_SUCCESS:
          String resultGson = msg.getData().getString(MtsSearchActivity.SEARCH_RESULT);
          int numSearchPack = activity.makePacksList(resultGson);
          // Zero covers both an empty result and a reply that failed to parse before any pack was
          // added.
          if (numSearchPack == 0) {
            //no pack found
            activity.mSearchDesc
                    .setText(String.format(activity.getString(R.string.m_search_result_none), activity.mQuery));
          } else if (numSearchPack > 0) {
            //there are packs in the list of views
            activity.mSearchDesc
                    .setText(String.format(activity.getString(R.string.m_search_result_ok), activity.mQuery));
          } else {
            MtsSearchActivity.log.error("PackSize Error: Pack size is invalid!");
          }
          break;
      }
    }

  }

  /**
   * Only onMtsPackSearch forwards anything; the other DiscoveryCallbacks just log or do nothing.
   */
  static class MtsPackSearchCallbacksListener implements DiscoveryCallbacks {
    final MtsSearchActivity activity;
    Context context;
    Messenger mClientMessenger;

    public MtsPackSearchCallbacksListener(MtsSearchActivity activity, Messenger aHandler,
                                          Context aContext) {
      this.activity = activity;
      mClientMessenger = aHandler;
      context = aContext;
    }

    private void sendMessage(int what, String result) {
      // Message.obtain reuses a pooled message. The result travels in the bundle under
      // SEARCH_RESULT and is empty for errors. A null messenger drops the message.
      Message msg = Message.obtain();
      Bundle bundle = new Bundle();
      bundle.putString(MtsSearchActivity.SEARCH_RESULT, result);
      msg.setData(bundle);
      msg.what = what;
      if (mClientMessenger != null) {
        try {
          MtsSearchActivity.log
                  .dumpBundle("Messenger#send instance[" + mClientMessenger.toString() + "],what=[" +
                          msg.what + "]", msg.getData());
          mClientMessenger.send(msg);
        } catch (RemoteException e) {
          MtsSearchActivity.log.errorWithThrowable("onPostExecute error", e);
        }
      }
    }

    @Override
    public void onBundlesForCategory(String response, long index, int resultType,
                                     ErrorDetail errorResponse) {
      MtsSearchActivity.log.debug("onBundlesForCategory() catId:" + index + " bundles:" + response);
    }

    @Override
    public void onCategories(String response, ErrorDetail errorResponse) {
      MtsSearchActivity.log.debug("onCategories() categories:" + response);
    }

    @Override
    public void onMtsPackSearch(String response, ErrorDetail errorResponse) {
      MtsSearchActivity.log.debug("onMtsPackSearch():" + response);
      // Any error detail, whatever the response body, becomes WHAT_SEARCH_ERROR, which the handler
      // shows as no results for mQuery.
      if (errorResponse != null) {
        MtsSearchActivity.log.debug(
                "onMtsPackSearch() getError:" + MtsDataServerManager.getErrorMessage(errorResponse.getError()));
        sendMessage(MtsSearchActivity.WHAT_SEARCH_ERROR, "");
        activity.unRegisterCallback(this);
      } else {
        try {
          sendMessage(MtsSearchActivity.WHAT_SEARCH_SUCCESS, response);
        } catch (Exception e) {
          MtsSearchActivity.log.errorWithThrowable("onMtsSearch() with result", e);
        }
        activity.unRegisterCallback(this);
      }
    }

    @Override
    public void onPackByID(String response, long packID, ErrorDetail errorResponse) {
    }

    @Override
    public void onPayload(String response, long aPackId, ErrorDetail aError) {
      MtsSearchActivity.log.debug("onPayload() payload:" + response);
    }

    @Override
    public void onTandCs(String response, long packId, ErrorDetail errorResponse) {
      MtsSearchActivity.log.debug("onTandCs() id:" + packId);
    }
  }
}
