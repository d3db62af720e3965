package jp.norvemex.mobileid.installer;

import android.app.Activity;
import android.app.Fragment;
import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Hashtable;

import jp.norvemex.mobileid.installer.adapter.ListableListAdapter;
import jp.norvemex.mobileid.installer.adapter.PackSwitchAdapter;
import jp.norvemex.mobileid.installer.interfaces.DataServerFactory;
import jp.norvemex.mobileid.installer.interfaces.ILoadPacks;
import jp.norvemex.mobileid.installer.launcher.IDLauncherFacadeFactory;
import jp.norvemex.mobileid.installer.mts.MtsServicePackParser;
import jp.norvemex.mobileid.installer.pack.model.Folder;
import jp.norvemex.mobileid.installer.pack.model.Listable;
import jp.norvemex.mobileid.installer.pack.model.PackInfo;
import jp.norvemex.mobileid.installer.pack.model.PackResults;
import jp.norvemex.mobileid.installer.pack.model.ServicePack;
import jp.norvemex.mobileid.installer.util.DownloadCPHelper;
import jp.norvemex.mobileid.installer.util.InstallerUtil;
import jp.norvemex.mobileid.installer.util.PackCPHelper;
import jp.norvemex.mobileid.installer.util.Util;
import jp.norvemex.mobileid.logging.Logger;

/**
 * Main content of Home: a pager over the installed switchable packs, where a tap on a card makes
 * that pack active, and the catalog list, which starts with the server's categories and shows a
 * category's packs when its row is tapped.
 */
public class MobileIdHomeFragment extends Fragment implements ILoadPacks {
    private static Logger log = Logger.forClass(MobileIdHomeFragment.class);

    /**
     * The fragment Home shows now; null while none is created.
     */
    private static MobileIdHomeFragment sInstance;

    /**
     * Catalog row that stands while a folder loads. Binding it runs mLoadFolder.
     */
    private static final Listable PLACEHOLDER = new Listable() {
        @Override
        public int getType() {
            return Listable.TYPE_TEMP;
        }
    };

    private final ArrayList<PackInfo> mPacks = new ArrayList<PackInfo>();
    /**
     * Switcher logos by pack id. The pack parser drops an entry from its own thread when the logo
     * file changes.
     */
    private final Hashtable<String, Bitmap> mLogos = new Hashtable<String, Bitmap>();
    private ViewPager mPager;
    private PackSwitchAdapter mPackAdapter;
    private ListableListAdapter mCatalogAdapter;
    private TextView mEmpty;
    private String mFolderId;
    private boolean mLoading;

    public static MobileIdHomeFragment getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sInstance = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        mPager = (ViewPager) view.findViewById(R.id.pager);
        mPackAdapter = new PackSwitchAdapter(this, mPacks, mLogos);
        mPager.setAdapter(mPackAdapter);

        mEmpty = (TextView) view.findViewById(android.R.id.empty);
        mCatalogAdapter = new ListableListAdapter(getActivity(), new ArrayList<Listable>(), mLoadFolder);
        ListView catalog = (ListView) view.findViewById(R.id.catalog_list);
        catalog.setEmptyView(mEmpty);
        catalog.setAdapter(mCatalogAdapter);
        catalog.setOnItemClickListener(mCatalogClicked);

        showFolder(Util.getStoredFolderId(getActivity()));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshSwitchablePacks();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (sInstance == this) {
            sInstance = null;
        }
    }

    /**
     * Reloads the installed switchable packs into the pager and marks the active one. The pages
     * are rebuilt, since the adapter keeps built pages as they are.
     */
    public void refreshSwitchablePacks() {
        Activity activity = getActivity();
        if (activity == null || mPackAdapter == null) {
            return;
        }
        mPacks.clear();
        mPacks.addAll(PackCPHelper.loadSwitchablePackDetails(activity));

        PackInfo active = DownloadCPHelper.getActivePackInfo(activity);
        PackInfo current = null;
        for (PackInfo pack : mPacks) {
            if (!mLogos.containsKey(pack.id)) {
                Bitmap logo = BitmapFactory.decodeFile(InstallerUtil.getIconFile(pack.id, MtsServicePackParser.SWITCHER_ICON));
                if (logo != null) {
                    mLogos.put(pack.id, logo);
                }
            }
            if (active != null && active.id.equals(pack.id)) {
                current = pack;
            }
        }
        mPackAdapter.setCurrentPack(current);

        int item = mPager.getCurrentItem();
        mPager.setAdapter(mPackAdapter);
        mPager.setCurrentItem(item);
    }

    public void invalidateBitmapCache(String packId) {
        mLogos.remove(packId);
    }

    /**
     * Loads the folder the catalog shows again.
     */
    public void refreshCatalog() {
        if (mCatalogAdapter != null) {
            showFolder(mFolderId);
        }
    }

    /**
     * Leaves only the placeholder row in the catalog; the folder loads once that row is bound.
     */
    void showFolder(String folderId) {
        mFolderId = folderId;
        mLoading = false;
        mEmpty.setText("");
        mCatalogAdapter.removeAllItems();
        mCatalogAdapter.add(PLACEHOLDER);
    }

    final Runnable mLoadFolder = new Runnable() {
        @Override
        public void run() {
            if (!mLoading && getActivity() != null) {
                mLoading = true;
                log.debug("loadPacks() folderId:" + mFolderId);
                DataServerFactory.getInstance(getActivity()).loadPacks(getActivity(), MobileIdHomeFragment.this, mFolderId);
            }
        }
    };

    /**
     * Codes: 2 success; -6 no connection; -5, -16, -17 server or parse errors. A result for a
     * folder the catalog no longer shows is dropped.
     */
    @Override
    public void onPostExecuteLoadPacks(final PackResults packResults, final String process, final int requestProgressMethod) {
        log.debug("onPostExecuteLoadPacks() folderId:" + process + " code:" + requestProgressMethod);
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null || !mFolderId.equalsIgnoreCase(process)) {
                    return;
                }
                mCatalogAdapter.removeAllItems();
                if (requestProgressMethod == 2) {
                    mCatalogAdapter.addItems(packResults.getFolders());
                    mCatalogAdapter.addItems(packResults.getFeaturedPacks());
                    mCatalogAdapter.addItems(packResults.getPacks());
                } else if (requestProgressMethod == -6) {
                    mEmpty.setText(R.string.m_search_nodata);
                } else {
                    mEmpty.setText(R.string.cant_connect_server_message);
                }
                mCatalogAdapter.notifyDataSetChanged();
            }
        });
    }

    final AdapterView.OnItemClickListener mCatalogClicked = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> av, View v, int position, long id) {
            Listable item = (Listable) av.getItemAtPosition(position);
            if (item.getType() == Listable.TYPE_FOLDER) {
                showFolder(((Folder) item).id);
            } else if (item.getType() == Listable.TYPE_PACK) {
                DataServerFactory.getInstance(getActivity()).packDetail(getActivity().getApplicationContext(), (ServicePack) item);
            }
        }
    };

    public View.OnClickListener getSwitchClickListener() {
        return mSwitchClickListener;
    }

    /**
     * Keeps the active pack's desktop and wallpaper, then restores the tapped pack's saved desktop
     * and wallpaper, makes its home app the default and records it as the active pack.
     */
    final View.OnClickListener mSwitchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            PackInfo pack = (PackInfo) view.getTag();
            Activity activity = getActivity();
            PackInfo active = DownloadCPHelper.getActivePackInfo(activity);
            if (active != null && active.id.equals(pack.id)) {
                return;
            }
            log.debug("switch pack: " + (active == null ? null : active.id) + " -> " + pack.id);
            if (active != null) {
                PackSwitcherLoader.saveHomeScreenConfig(activity, active.id);
                PackSwitcherLoader.saveCurrentWallpaper(activity, active.id);
            }
            IDLauncherFacadeFactory.getFacadeInstance().restoreDesktop(ContentProvider.getDesktop(activity, pack.id));
            if (!PackSwitcherLoader.loadLive(pack, activity)) {
                PackSwitcherLoader.loadBitmap(WallpaperManager.getInstance(activity), pack, activity);
            }
            Util.setHomeAppAsDefault(pack.id);
            MtsServicePackParser.saveActivePackInfo(activity, pack, false);
            refreshSwitchablePacks();
        }
    };
}
