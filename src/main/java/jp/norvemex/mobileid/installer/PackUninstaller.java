/*
 * Lets the user pick which items of a pack (apps, ringtones, wallpapers, bookmarks, shortcuts) to
 * remove, then passes the selection to the uninstall service and shows its progress. onCreate
 * reads the intent extras and any saved lists, then reloadAll fills five per-category lists on a
 * background thread. rebuildList flattens them into mListItems, a run of category headers each
 * optionally followed by copies of its items, which UninstallerAdapter draws by row type. Check
 * state lives on the PackItem objects in the five lists, and clicks, the check-all buttons and the
 * menu change it there. uninstallSelected or uninstallPack turn that state into a service intent,
 * and ProgressDialog follows the service's broadcasts, with mThreadSyncLock shared between the
 * loader thread and UI-thread callbacks.
 */
package jp.norvemex.mobileid.installer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import jp.norvemex.mobileid.logging.Logger;
import jp.norvemex.mobileid.installer.mts.MtsDialogActivity;
import jp.norvemex.mobileid.installer.mts.MtsUpdatePackDetailActivity;
import jp.norvemex.mobileid.installer.pack.model.PackInfo;
import jp.norvemex.mobileid.installer.pack.model.PackItem;
import jp.norvemex.mobileid.installer.service.ServiceUninstaller;
import jp.norvemex.mobileid.installer.util.PackCPHelper;
import jp.norvemex.mobileid.installer.util.Util;
import jp.norvemex.mobileid.installer.widget.DialogConfirmUninstall;

public class PackUninstaller extends ChameleonActivity implements DialogConfirmUninstall.OnRemovePackageClickListener {
    /**
     * Set from the loaded pack info or from saved state; it decides whether the reinstall button
     * starts an update or a reinstall, and whether its label reads as an update.
     */
    boolean updateAvailable = false;
    UninstallerAdapter mAdapter;
    Button mButtonCheckAll;
    Button mButtonReinstall;
    Button mButtonRemoveItems;
    Button mButtonUncheckAll;
    /**
     * Guards mListItems and the five item lists, which the loader thread in reloadAll and
     * UI-thread callbacks both read and replace.
     */
    final Object mThreadSyncLock = new Object();
    /**
     * Set by uninstallSelected as soon as any loaded item is left unchecked; it then changes the
     * pack id and final flag put into the uninstall intent.
     */
    boolean mKeptSomeItems;
    ListView mListView;
    /**
     * Used as the initial checked state of every category header and, with a non-empty list,
     * selects RESULT_KEPT_SOME when nothing is left to remove.
     */
    boolean mRemovePartial;
    /**
     * True when the item lists came from saved state, so reloadAll only rebuilds rows instead of
     * querying again; onResume clears it to force a full load.
     */
    boolean saveInstance;
    /**
     * Pack whose items are listed; when it is absent, loading falls back to EXTRA_EXCLUDE_PACK_ID
     * and then to a null pack id.
     */
    public static final String EXTRA_PACK_ID = "jp.norvemex.mobileid.installer.EXTRA_PACK_ID";
    public static final String EXTRA_EXCLUDE_PACK_ID = "jp.norvemex.mobileid.installer.EXTRA_EXCLUDE_PACK_ID";
    public static final String ALL_CONTENT = "allContent";
    public static final String IS_DEFAULT_PACK = "isDefaultPack";
    /**
     * Result code returned by the remove button when partial removal is on and rows remain but
     * nothing is checked.
     */
    public static final int RESULT_KEPT_SOME = 0x1;
    /**
     * When true, the options menu is not inflated, the reinstall button is disabled on an empty
     * list and is not made visible on a non-empty one.
     */
    Boolean mAllContent;
    /**
     * When true, the options menu is not inflated and the check and remove buttons stay disabled
     * after loading.
     */
    Boolean isDefaultPack;
    String mPackId;
    String mExcludePackId;

    /**
     * Loaded only when mPackId is set; a null value makes reloadAll show the no-pack title and
     * default icon.
     */
    PackInfo mPackInfo;
    /**
     * Used by AppView to look up each app's icon by package name.
     */
    PackageManager mPackageManager;

    /**
     * The five category lists hold the items whose check state uninstall reads; rows in mListItems
     * are copies, so row clicks must write back into these lists.
     */
    ArrayList<PackItem> mAppItems;
    ArrayList<PackItem> mBookmarkItems;
    ArrayList<PackItem> mRingtoneItems;
    ArrayList<PackItem> mShortcutItems;
    ArrayList<PackItem> mWallpaperItems;

    /**
     * Flattened rows shown by the adapter; null until the first rebuildList, which
     * isUninstallNeeded, checkAllItems and CheckStateModifier test before use.
     */
    ArrayList<Listable> mListItems;
    static final Logger log = Logger.forClass(PackUninstaller.class);
    /**
     * Headers are created once on the first rebuild and reused, so each header's expanded flag
     * survives later rebuilds.
     */
    CategoryItem mRingtones;
    CategoryItem mWallpapers;
    CategoryItem mApplications;
    CategoryItem mBookmarks;
    CategoryItem mShortcuts;

    /**
     * Row kind for the adapter; the type constants double as ListView view-type ids, so they must
     * stay in the range 0 to TYPE_COUNT minus one because getViewTypeCount returns TYPE_COUNT.
     */
    interface Listable {
        int TYPE_CATEGORY = 0;
        int TYPE_ITEM = 1;
        int TYPE_WALLPAPER = 2;
        int TYPE_APP = 3;
        int TYPE_BOOKMARK = 4;
        int TYPE_SHORTCUT = 5;
        int TYPE_COUNT = 6;

        void setChecked(boolean check);

        int getType();
    }

    /**
     * Shared listener classes: one clears every check for the Uncheck all button, the other sets
     * every check for Check all.
     */
    final View.OnClickListener mUncheckAllClicked = new CheckStateModifier(this, false);
    final View.OnClickListener mCheckAllClicked = new CheckStateModifier(this, true);
    /**
     * With anything checked, asks for confirmation through MtsDialogActivity using request code 1,
     * and onActivityResult starts removal on RESULT_OK. Otherwise it finishes at once:
     * RESULT_KEPT_SOME when partial removal is on and rows remain, RESULT_CANCELED when there are
     * no rows, and RESULT_OK in any other case.
     */
    final View.OnClickListener mNextClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isUninstallNeeded()) {
                Intent intent = new Intent(PackUninstaller.this, MtsDialogActivity.class);
                intent.setAction(MtsDialogActivity.ACTION_SHOW_DIALOG_CONFIRM_REMOVE);
                log.dumpIntent("CallStartActivityForResult", intent);
                startActivityForResult(intent, 1);
                return;
            } else if (mRemovePartial && mListItems.size() > 0) {
                setResult(RESULT_KEPT_SOME, getIntent());
                finish();
            } else if (mListItems.size() == 0) {
                setResult(RESULT_CANCELED, getIntent());
                finish();
            } else {
                setResult(RESULT_OK, getIntent());
                finish();
            }
        }
    };

    /**
     * Returns true at the first checked header, row copy or underlying item, and false before the
     * first rebuild when mListItems is null. Rows are copies taken at rebuild time, so the five
     * source lists are scanned as well; the bookmark list is skipped when the build does not
     * support bookmarks.
     */
    final boolean isUninstallNeeded() {
        if (mListItems != null) {
            for (Listable item : mListItems) {
                if (item.getType() == Listable.TYPE_CATEGORY) {
                    if (((CategoryItem)item).checked) {
                        return true;
                    }
                } else if (((PackItem)item).isChecked()) {
                    return true;
                }
            }

            for (PackItem app : mAppItems) {
                if (app.isChecked()) {
                    return true;
                }
            }
            for (PackItem app : mWallpaperItems) {
                if (app.isChecked()) {
                    return true;
                }
            }
            for (PackItem app : mRingtoneItems) {
                if (app.isChecked()) {
                    return true;
                }
            }

            if (!BuildConfig.UNSUPPORT_BOOKMARK) {
                for (PackItem app : mBookmarkItems) {
                    if (app.isChecked()) {
                        return true;
                    }
                }
            }

            for (PackItem app : mShortcutItems) {
                if (app.isChecked()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Rebuilds the flattened rows from the five lists and tells the adapter. Called from the
     * loader thread, from click handlers and from the check-all paths, so it first moves itself to
     * the UI thread when an adapter already exists.
     */
    final void rebuildList() {
        final boolean firstTime;

        // Before initListView creates the adapter, the loader thread may build the list directly;
        // once an adapter exists, mListItems must only change on the UI thread so the ListView
        // never sees its count change outside notifyDataSetChanged.
        if (mAdapter != null && Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    rebuildList();
                }
            });
            return;
        }

        synchronized (mThreadSyncLock) {
            // Headers are created only on the first call; later calls keep them so expand state
            // and titles persist.
            firstTime = (mListItems == null);
            if (firstTime) {
                mListItems = new ArrayList<Listable>();
                // Each header takes its localized title, a fixed pack-name string, starts
                // collapsed, and starts checked only when partial removal is on.
                mRingtones = new CategoryItem(getString(R.string.ringtones_to_remove), "All packs",
                        false, mRemovePartial, this);
                mWallpapers = new CategoryItem(getString(R.string.wallpapers_to_remove), "All packs",
                        false, mRemovePartial, this);
                mApplications = new CategoryItem(getString(R.string.apps_to_remove), "All packs", false,
                        mRemovePartial, this);
                if (! BuildConfig.UNSUPPORT_BOOKMARK)
                mBookmarks = new CategoryItem(getString(R.string.bookmarks_to_remove), "ALL packs", false, mRemovePartial,
                        this);
                mShortcuts = new CategoryItem(getString(R.string.shortcuts_to_remove), "ALL packs", false, mRemovePartial,
                        this);
            }

            // Rows are rebuilt from scratch each time, so every ListableItem copy takes its check
            // state from the source item at this moment.
            mListItems.clear();

            // Order here fixes the on-screen order: apps, ringtones, wallpapers, bookmarks when
            // supported, then shortcuts.
            addCategory(mApplications, mAppItems);
            addCategory(mRingtones, mRingtoneItems);
            addCategory(mWallpapers, mWallpaperItems);
            if (! BuildConfig.UNSUPPORT_BOOKMARK)
            addCategory(mBookmarks, mBookmarkItems);
            addCategory(mShortcuts, mShortcutItems);
        }

        // Posted rather than called directly because this method may still be running on the
        // loader thread on the first load.
        if (mAdapter != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (mThreadSyncLock) {
                        mAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    /**
     * Points the header at the live list so header checkboxes and counts act on the source items.
     * An empty category adds no header at all; an expanded one adds a copy per item. For example,
     * two apps expanded and three ringtones collapsed give four rows: apps header, two app rows,
     * ringtones header.
     */
    private void addCategory(CategoryItem category, ArrayList<PackItem> items) {
        category.mChildren = items;
        if (items.size() > 0) {
            mListItems.add(category);

            if (category.expanded) {
                for (PackItem each : items) {
                    mListItems.add(new ListableItem(each));
                }
            }
        }
    }

    /**
     * Opens the pack detail screen for this pack with the update flag false;
     * FLAG_ACTIVITY_NO_HISTORY keeps that screen off the back stack.
     */
    final void reinstallPack() {
        Intent intent = new Intent(PackUninstaller.this, MtsUpdatePackDetailActivity.class);
        intent.putExtra("UpdatePackId", mPackId);
        intent.putExtra("jp.norvemex.mobileid.installer.IS_UPDATE_PROCESS", false);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        log.dumpIntent("CallStartActivity", intent);
        startActivity(intent);
    }

    /**
     * Same as reinstallPack but with the update flag true, chosen by the reinstall button when an
     * update is available.
     */
    final void updatePack() {
        Intent intent = new Intent(PackUninstaller.this, MtsUpdatePackDetailActivity.class);
        intent.putExtra("UpdatePackId", mPackId);
        intent.putExtra("jp.norvemex.mobileid.installer.IS_UPDATE_PROCESS", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        log.dumpIntent("CallStartActivity", intent);
        startActivity(intent);
    }

    /**
     * Sets every row and, for each header, every child in the live lists, then rebuilds so row
     * copies show the new state; does nothing before the first rebuild.
     */
    public void checkAllItems(Boolean isChecked) {
        if (mListItems != null) {
            for (Listable item : mListItems) {
                item.setChecked(isChecked);
                if (item.getType() == Listable.TYPE_CATEGORY) {
                    for (PackItem check : ((CategoryItem)item).mChildren) {
                        check.setChecked(isChecked);
                    }
                }
            }
            rebuildList();
        }
    }

    /**
     * Only the result code is read; RESULT_OK from the confirmation started by the remove button
     * begins removal of the checked items.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (resultCode) {
            case RESULT_OK:
                uninstallSelected();
                break;
            default:
                break;
        }
    }

    /**
     * Reads the intent extras, wires the buttons, restores lists from saved state when present,
     * and then always calls reloadAll, which either loads from the provider or only rebuilds.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.AppTheme);
        getIntent().getAction();
        mPackId = getIntent().getStringExtra(EXTRA_PACK_ID);
        mExcludePackId = getIntent().getStringExtra(EXTRA_EXCLUDE_PACK_ID);
        mAllContent = getIntent().getBooleanExtra(ALL_CONTENT, false);
        isDefaultPack = getIntent().getBooleanExtra(IS_DEFAULT_PACK, false);
        Util.setContextPackUninstaller(this);
        Util.getApplication().getResources().getString(R.string.app_id_salt_old);
        setContentView(R.layout.activity_uninstaller);

        mPackageManager = getPackageManager();

        mButtonRemoveItems = (Button)findViewById(R.id.button_apply_uninstall);
        mButtonRemoveItems.setOnClickListener(mNextClicked);
        // The three selection buttons start disabled; the UI-thread part of reloadAll enables them
        // once rows exist and the pack is not the default pack.
        mButtonRemoveItems.setEnabled(false);
        mButtonRemoveItems.setTypeface(Util.getDefaultTypeface());
        mButtonUncheckAll = (Button)findViewById(R.id.button_uncheck_all);
        mButtonUncheckAll.setOnClickListener(mUncheckAllClicked);
        mButtonUncheckAll.setEnabled(false);
        mButtonUncheckAll.setTypeface(Util.getDefaultTypeface());
        mButtonCheckAll = (Button)findViewById(R.id.button_check_all);
        mButtonCheckAll.setOnClickListener(mCheckAllClicked);
        mButtonCheckAll.setEnabled(false);
        mButtonCheckAll.setTypeface(Util.getDefaultTypeface());
        mButtonReinstall = (Button)findViewById(R.id.button_reinstall_pack);
        mButtonReinstall.setTypeface(Util.getDefaultTypeface());
        // The same button serves for update or reinstall, decided by updateAvailable at click
        // time.
        mButtonReinstall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (updateAvailable) {
                    updatePack();
                } else {
                    reinstallPack();
                }
            }
        });

        // Cleared first so a fresh start loads from the provider; set again below only when saved
        // state supplies the lists.
        saveInstance = false;
        if (savedInstanceState != null) {
            mAppItems = (ArrayList<PackItem>) savedInstanceState.getSerializable("apps");
            mRingtoneItems = (ArrayList<PackItem>) savedInstanceState.getSerializable("ringtones");
            mWallpaperItems = (ArrayList<PackItem>) savedInstanceState.getSerializable("wallpapers");
            if (! BuildConfig.UNSUPPORT_BOOKMARK) {
                // When bookmarks are unsupported, the bookmark list is not restored and stays null
                // on this path.
                mBookmarkItems = (ArrayList<PackItem>) savedInstanceState.getSerializable("bookmarks");
            }
            mShortcutItems = (ArrayList<PackItem>) savedInstanceState.getSerializable("shortcuts");
            saveInstance = true;
            updateAvailable = savedInstanceState.getBoolean("updateAvailable");
            mPackInfo = (PackInfo) savedInstanceState.getSerializable("packInfo");
        }
        // Runs on every create; with restored lists it skips the provider load and goes straight
        // to building rows and setting up the screen.
        reloadAll();

        Util.setActionBarTitleToDefaultTypeface(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The remove-pack menu appears only for a pack that is neither the default pack nor shown
        // in all-content mode.
        if (!isDefaultPack) {
            if (!mAllContent) {
                MenuInflater inflater = getMenuInflater();
                inflater.inflate(R.menu.uninstaller, menu);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Checks every item first so the whole pack is selected, then shows the confirmation
            // dialog; its remove callback is onRemovePackageClicked.
            case R.id.menu_pack_remove:
                checkAllItems(true);
                changeDialog(DialogConfirmUninstall.newInstance());
                break;
            default: break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Confirmation from the remove-pack dialog removes the whole pack through uninstallPack.
     */
    @Override
    public void onRemovePackageClicked() { uninstallPack(); }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs only once all five lists exist, since the loader thread may not have filled them
        // yet. It compares the rows shown with this pack's provider rows for item types 0, 1, 3, 6
        // and 7, and reloads when the counts differ. For example, 3 apps, 2 ringtones, 1 wallpaper
        // and no shortcuts or bookmarks give 6; if the provider now holds 7 rows, everything is
        // reloaded.
        if (mPackId != null)        //compare the items shown with the items in the provider
        if (mAppItems != null) {
        if (mRingtoneItems != null) {
        if (mWallpaperItems != null) {
        if (mShortcutItems != null) {
        if (mBookmarkItems != null) {
            int curItemCount = (mAppItems.size()+mRingtoneItems.size()+mWallpaperItems.size()
                    +mShortcutItems.size()+mBookmarkItems.size());              //current items in the UI
            // One placeholder for the pack id and five for the item type codes that the five lists
            // hold; only the number of matching rows is used.
            String where = "packId=? AND (itemType=? OR itemType=? OR itemType=? OR itemType=? OR itemType=?)";
            String[] whereArgs = new String[] { mPackId, String.valueOf(0),
                    String.valueOf(1), String.valueOf(3),
                    String.valueOf(6), String.valueOf(7) };
            // The query runs on the UI thread on each resume; the projected columns are not read,
            // only the row count.
            Cursor query = getContentResolver().query(ContentProvider.URI,
                    new String[] { "packId", "itemType" }, where, whereArgs, null);
            int shouldBeItemCount = query.getCount();
            query.close();                                                      //total items in provider db
            log.debug("PackUninstaller packid:"+ mPackId +" current items:"+shouldBeItemCount +" created items:"+curItemCount);
            // A mismatch clears saveInstance so restored lists are replaced by a fresh load rather
            // than merely rebuilt.
            if ( curItemCount != shouldBeItemCount) {
                /* item count changed - reload everything */
                saveInstance = false;
                reloadAll();
            }
        }}}}}
    }

    /**
     * Loads on a new thread and then updates the screen on the UI thread. Unless lists were
     * restored, it loads pack info under the lock and fills five fresh lists from
     * ServiceUninstaller.loadContent, keyed by the pack id, else the exclude id, else null; it
     * then rebuilds rows, creates the list view on the first pass, and sets the action bar and
     * buttons.
     */
    private void reloadAll() {
        new Thread() {
            @Override
            public void run() {
                if (!saveInstance) {
                    synchronized (mThreadSyncLock) {
                        if (null != mPackId) {
                            mPackInfo = PackCPHelper.loadPackDetails(PackUninstaller.this, mPackId);
                            updateAvailable = mPackInfo.isUpdateAvailable();
                        }
                        // Fresh lists are created before loading so rows and header children built
                        // afterwards point at the new lists, not at restored ones.
                        mAppItems = new ArrayList<PackItem>();
                        mRingtoneItems = new ArrayList<PackItem>();
                        mWallpaperItems = new ArrayList<PackItem>();
                        mBookmarkItems = new ArrayList<PackItem>();
                        mShortcutItems = new ArrayList<PackItem>();
                        if (null != mPackId) {
                            ServiceUninstaller.loadContent(PackUninstaller.this,
                                    mPackId, mAppItems, mRingtoneItems, mWallpaperItems, mBookmarkItems, mShortcutItems);
                        } else if (null != mExcludePackId) {
                            ServiceUninstaller.loadContent(PackUninstaller.this,
                                    mExcludePackId, mAppItems, mRingtoneItems, mWallpaperItems, mBookmarkItems, mShortcutItems);
                        } else {
                            ServiceUninstaller.loadContent(PackUninstaller.this,
                                    null, mAppItems, mRingtoneItems, mWallpaperItems, mBookmarkItems, mShortcutItems);
                        }
                        // Called while holding the lock; on the first load there is no adapter so
                        // rows are built here, while on later loads rebuildList posts itself to
                        // the UI thread, which waits for this lock to be released.
                        rebuildList();
                    }
                } else {
                    rebuildList();
                }
                // View and action-bar changes must run on the UI thread, so they are posted after
                // loading finishes.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (mThreadSyncLock) {
                            // mListView is null only on the first pass, so initListView runs once
                            // per activity instance.
                            if (mListView == null) {
                                // With partial removal on and nothing left to show, the screen
                                // finishes at once with RESULT_OK instead of showing an empty
                                // list.
                                if (mRemovePartial && mListItems.size() == 0) {
                                    setResult(RESULT_OK, getIntent());
                                    finish();
                                    return;
                                }
                                initListView();
                            }

                            if (mPackInfo != null) {
                                // Title is the pack name and the subtitle is the version put into
                                // a localized format; the icon is decoded from the pack's stored
                                // bytes, or the default pack icon when there are none.
                                getActionBar().setTitle(mPackInfo.name);

                                // set action bar subtitle and icon
                                getActionBar().setSubtitle(String.format(getResources()
                                        .getString(R.string.mts_uninstall_pack_version), mPackInfo.version));
                                if (mPackInfo.iconBytes == null) {
                                    getActionBar().setIcon(R.drawable.ic_action_bar_packtitle);
                                } else {
                                    getActionBar().setIcon(
                                            new BitmapDrawable(getResources(), BitmapFactory.decodeByteArray(mPackInfo.iconBytes, 0, mPackInfo.iconBytes.length)));
                                }
                            } else {
                                getActionBar().setTitle(R.string.no_pack_id_title);
                                getActionBar().setSubtitle(null);
                                getActionBar().setIcon(R.drawable.ic_action_bar_packtitle);
                            }
                            // An empty list shows a message that depends on whether a pack id was
                            // given, hides the remove button and shows the reinstall button,
                            // enabled unless in all-content mode.
                            if (mListItems.size() == 0) {
                                ((TextView)findViewById(android.R.id.empty)).setText(mPackId == null ? R.string.blank_packid : R.string.no_items_to_uninstall);
                                mButtonCheckAll.setEnabled(false);
                                mButtonUncheckAll.setEnabled(false);
                                if (mAllContent) {
                                    mButtonReinstall.setEnabled(false);
                                } else {
                                    mButtonReinstall.setEnabled(true);
                                }
                                mButtonReinstall.setVisibility(View.VISIBLE);
                                mButtonRemoveItems.setVisibility(View.GONE);
                            } else {
                                // For the default pack the selection buttons stay disabled, so
                                // items are listed but cannot be selected through them.
                                if (!isDefaultPack) {
                                    mButtonCheckAll.setEnabled(true);
                                    mButtonUncheckAll.setEnabled(true);
                                    mButtonRemoveItems.setEnabled(true);
                                }

                                // Outside all-content mode the reinstall button is shown,
                                // relabelled as update when an update is available.
                                if (!mAllContent) {
                                    if (updateAvailable) {
                                        mButtonReinstall.setText(R.string.title_update_packs);
                                    }
                                    mButtonReinstall.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Removes the whole pack: shows the progress fragment in this activity, then sends all five
     * loaded lists with mPackId to the service. Unlike uninstallSelected it does not filter by
     * check state; the menu path checks every item before reaching here.
     */
    private void uninstallPack() {

        // The fragment registers its broadcast receiver when attached, so progress from the
        // service started below reaches it.
        new ProgressDialog().show(getFragmentManager(), "dialog");

        Intent intent = ServiceUninstaller.buildUninstallIntent(this /* context   */,
                false,
                mPackId /* packId    */,
                mRingtoneItems,
                mWallpaperItems,
                mAppItems,
                mBookmarkItems,
                mShortcutItems,
                true);
        log.dumpIntent("CallStartService", intent);
        startService(intent);
    }

    /**
     * Keys must match those read in onCreate; the bookmark list is saved only when bookmarks are
     * supported, mirroring the restore path.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("apps", mAppItems);
        outState.putSerializable("ringtones", mRingtoneItems);
        outState.putSerializable("wallpapers", mWallpaperItems);
        if(! BuildConfig.UNSUPPORT_BOOKMARK)
        outState.putSerializable("bookmarks", mBookmarkItems);
        outState.putSerializable("shortcuts", mShortcutItems);
        outState.putBoolean("updateAvailable", updateAvailable);
        outState.putSerializable("packInfo",mPackInfo);
    }

    /**
     * Creates the adapter and list, and handles row clicks. A header click toggles expand and
     * rebuilds. An item click toggles the row's copy and writes the new state to the source item
     * with the same id in that category's list, then redraws.
     */
    void initListView() {
        mListView = (ListView)findViewById(R.id.item_list);
        mAdapter = new UninstallerAdapter(this);
        mListView.setAdapter(mAdapter);
        mListView.setEmptyView(findViewById(android.R.id.empty));
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> list, View view, int whichPosition, long position) {
                // The position indexes mListItems directly because the list has no header or
                // footer views.
                Listable item = mListItems.get(whichPosition);

                if (item.getType() == Listable.TYPE_CATEGORY) {
                    CategoryItem category = (CategoryItem)item;
                    category.expanded = !category.expanded;
                    rebuildList();
                } else if (item.getType() == Listable.TYPE_ITEM) {
                    // The cast holds because the adapter creates the view class from the same row
                    // type.
                    ItemView itemView = (ItemView)view;
                    // The copy is toggled so the row shows the change now, and the source item is
                    // updated so uninstall and the next rebuild see it. Plain item rows are
                    // matched against the ringtone list. For example, an unchecked ringtone row
                    // becomes checked, and the ringtone with the same id is set checked too.
                    itemView.mItem.setChecked(!itemView.mItem.isChecked());
                    for (PackItem i : mRingtoneItems) {
                        if (i.getId() == itemView.mItem.getId()) {
                            i.setChecked(itemView.mItem.isChecked());
                        }
                    }
                    mAdapter.notifyDataSetChanged();
                } else if (item.getType() == Listable.TYPE_APP) {
                    AppView appView = (AppView)view;
                    appView.mItem.setChecked(!appView.mItem.isChecked());
                    for (PackItem i : mAppItems) {
                        if (i.getId() == appView.mItem.getId()) {
                            i.setChecked(appView.mItem.isChecked());
                        }
                    }
                    mAdapter.notifyDataSetChanged();
                } else if (item.getType() == Listable.TYPE_WALLPAPER) {
                    ThumbView thumbView = (ThumbView)view;
                    thumbView.mItem.setChecked(!thumbView.mItem.isChecked());
                    for (PackItem i : mWallpaperItems) {
                        if (i.getId() == thumbView.mItem.getId()) {
                            i.setChecked(thumbView.mItem.isChecked());
                        }
                    }
                    mAdapter.notifyDataSetChanged();
                } else if (item.getType() == Listable.TYPE_BOOKMARK) {
                    // Bookmark rows are handled only when the build supports bookmarks.
                    if (! BuildConfig.UNSUPPORT_BOOKMARK) {
                        BookmarkView bookmarkView = (BookmarkView)view;
                        bookmarkView.mItem.setChecked(!bookmarkView.mItem.isChecked());
                        for (PackItem i : mBookmarkItems) {
                            if (i.getId() == bookmarkView.mItem.getId()) {
                                i.setChecked(bookmarkView.mItem.isChecked());
                            }
                        }
                        mAdapter.notifyDataSetChanged();
                    }
                }else if (item.getType() == Listable.TYPE_SHORTCUT) {
                    ShortcutView shortcutView = (ShortcutView)view;
                    shortcutView.mItem.setChecked(!shortcutView.mItem.isChecked());
                    for (PackItem i : mShortcutItems) {
                        if (i.getId() == shortcutView.mItem.getId()) {
                            i.setChecked(shortcutView.mItem.isChecked());
                        }
                    }
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Splits each list into checked items to remove; any unchecked item sets mKeptSomeItems.
     * Bookmarks are split only when supported. It shows the progress screen and starts the
     * service. When every item is checked, the intent carries mPackId and true; if any was left
     * unchecked it carries null and false. For example, three apps with two checked give two apps,
     * mKeptSomeItems true and a null pack id.
     */
    public void uninstallSelected() {
            ArrayList<PackItem> ringtones = new ArrayList<PackItem>();
            ArrayList<PackItem> wallpapers = new ArrayList<PackItem>();
            ArrayList<PackItem> apps = new ArrayList<PackItem>();
            ArrayList<PackItem> bookmarks = new ArrayList<PackItem>();
            ArrayList<PackItem> shortcuts = new ArrayList<PackItem>();

            for (PackItem item : mRingtoneItems) {
            if (item.isChecked()) {
                ringtones.add(item);
            } else {
                mKeptSomeItems = true;
            }}

            for (PackItem item : mWallpaperItems) {
            if (item.isChecked()) {
                wallpapers.add(item);
            } else {
                mKeptSomeItems = true;
            }}

            for (PackItem item : mAppItems) {
            if (item.isChecked()) {
                apps.add(item);
            } else {
                mKeptSomeItems = true;
            }}

            if (! BuildConfig.UNSUPPORT_BOOKMARK) {
                for (PackItem item : mBookmarkItems) {
                if (item.isChecked()) {
                    bookmarks.add(item);
                } else {
                    mKeptSomeItems = true;
                }}
            }

            for (PackItem item : mShortcutItems) {
            if (item.isChecked()) {
                shortcuts.add(item);
            } else {
                mKeptSomeItems = true;
            }}

            // Progress here is shown through MtsDialogActivity, unlike uninstallPack, which uses
            // the ProgressDialog fragment.
            Intent showIntent = new Intent(this, MtsDialogActivity.class);
            showIntent.setAction(MtsDialogActivity.ACTION_SHOW_DIALOG_PROGRESS);
            log.dumpIntent("CallStartActivity", showIntent);
            startActivity(showIntent);
            Intent intent = ServiceUninstaller.buildUninstallIntent(this /* context   */,
                    false,
                    mKeptSomeItems ? null : mPackId /* packId   */,
                    ringtones,
                    wallpapers,
                    apps,
                    bookmarks,
                    shortcuts,
                    mKeptSomeItems ? false : true);
            log.dumpIntent("CallStartService", intent);
            startService(intent);
    }

    /**
     * Header row for one category. mChildren is the live category list set by addCategory, and
     * checked is recomputed from the children each time CategoryView binds it. The icon is picked
     * by comparing the title with the five localized category strings, so a title matching none
     * leaves icon at 0.
     */
    static class CategoryItem implements Listable {
        ArrayList<PackItem> mChildren;
        String title;
        String packName;
        int icon;
        boolean checked;
        boolean expanded;

        public CategoryItem(String title, String packName, boolean expanded, boolean checked, Context context) {
        this.title = title;
        this.packName = packName;
        this.checked = checked;
        this.expanded = expanded;
            if (title.equals(context.getString(R.string.apps_to_remove))) {
                this.icon = R.drawable.applications_orange;
            } else if (title.equals(context.getString(R.string.wallpapers_to_remove))) {
                this.icon = R.drawable.wallpaper_orange;
            } else if (title.equals(context.getString(R.string.ringtones_to_remove))) {
                this.icon = R.drawable.music_orange;
            } else if (title.equals(context.getString(R.string.bookmarks_to_remove))) {
                this.icon = R.drawable.bookmark_orange;
            } else if (title.equals(context.getString(R.string.shortcuts_to_remove))) {
                this.icon = R.drawable.ic_shortcut_orange_24dp;
            }
        }
        public int getType() {
            return Listable.TYPE_CATEGORY;
        }

        /**
         * Sets only the header flag; callers that mean to change the children loop over mChildren
         * themselves.
         */
        @Override
        public void setChecked(boolean check) {
            checked = check;
        }
    }

    /**
     * Header row view showing expand arrow, title, a checked-count line and a checkbox that
     * selects or clears the whole category.
     */
    static class CategoryView extends RelativeLayout {
        final PackUninstaller uninstaller;
        CategoryItem mItem;
        TextView mItemName;
        TextView mPackName;
        CheckBox mSelectedChkBox;
        ImageView mExpander;
        ImageView mItemIcon;

        public CategoryView(PackUninstaller uninstaller, Context context) {
            super(context);
            this.uninstaller = uninstaller;

            LayoutInflater inflater = LayoutInflater.from(context);
            inflater.inflate(R.layout.category_layout, this);

            mItemName = (TextView) findViewById(R.id.pack_name);
            mItemIcon = (ImageView) findViewById(R.id.category_icon);
            mPackName = (TextView) findViewById(R.id.item_name);
            mSelectedChkBox = (CheckBox) findViewById(R.id.cbSelectedPacks);
            mSelectedChkBox.setOnClickListener(mCheckBoxClicked);
            mExpander = (ImageView) findViewById(R.id.expander);

            Util.setTypeface(mItemName,"fonts/Roboto-Regular.ttf");
            Util.setTypeface(mPackName,"fonts/Roboto-Regular.ttf");
        }

        /**
         * Counts checked children; the header box is checked only when all children are. For
         * example, two of three checked show an unchecked box and the counts 2 and 3 in the
         * details line. Zero children would count as all checked, but addCategory adds no header
         * for an empty category.
         */
        void setItem(CategoryItem item) {
            mItem = item;
            if (item.expanded) {
                mExpander.setImageResource(R.drawable.expander_downarrow);
            } else {
                mExpander.setImageResource(R.drawable.expander_rightarrow);
            }

            mItemName.setText(item.title);

            int itemCount = 0;
            for (PackItem each : mItem.mChildren) {
                itemCount = each.isChecked() ? itemCount+1 : itemCount;
            }
            item.checked = (itemCount == mItem.mChildren.size());
            mSelectedChkBox.setChecked(item.checked);
            mPackName.setText(String.format(uninstaller.getString(R.string.category_uninstaller_details),
                    itemCount, mItem.mChildren.size()));
            mPackName.setVisibility(View.VISIBLE);
            mItemIcon.setImageResource(item.icon);
        }

        /**
         * Applies the box state to the header and to every source item in the category, then
         * rebuilds so the row copies show the new state; ignored before the first bind.
         */
        View.OnClickListener mCheckBoxClicked = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mItem != null) {
                    boolean isChecked = mSelectedChkBox.isChecked();
                    mItem.checked = isChecked;
                    for (PackItem i : mItem.mChildren) {
                        i.setChecked(isChecked);
                    }
                    uninstaller.rebuildList();
                }
            }
        };
    }

    /**
     * Row view for items of any type code other than those mapped to app, wallpaper, bookmark and
     * shortcut rows; it always shows the note icon.
     */
    static class ItemView extends RelativeLayout {
        final PackUninstaller uninstaller;
        PackItem mItem;
        TextView mItemName;
        TextView mSecondLine;
        CheckBox mSelectedChkBox;
        ImageView mIcon;

        public ItemView(PackUninstaller uninstaller, Context context) {
            super(context);
            this.uninstaller = uninstaller;

            LayoutInflater inflater = LayoutInflater.from(context);
            inflater.inflate(R.layout.uninstaller_list_item, this);

            mSecondLine = (TextView) findViewById(R.id.pack_name);
            mItemName = (TextView) findViewById(R.id.item_name);
            mSelectedChkBox = (CheckBox) findViewById(R.id.cbSelectedPacks);
            mIcon = (ImageView) findViewById(R.id.item_icon);
            Util.setTypeface(mItemName,"fonts/Roboto-Regular.ttf");
            Util.setTypeface(mSecondLine,"fonts/Roboto-Regular.ttf");
        }

        void setItem(PackItem item) {
            mItem = item;
            mItemName.setText(item.getTitle());
            // The second line shows the multi-pack text only when PackCPHelper.inMultiplePackNames
            // returns true for the title; otherwise it is hidden so a reused view loses the old
            // line.
            if (PackCPHelper.inMultiplePackNames(uninstaller.getApplicationContext(), item.getTitle())) {
                mSecondLine.setVisibility(View.VISIBLE);
                mSecondLine.setText(uninstaller.getString(R.string.multi_pack_details));
            } else {
                mSecondLine.setVisibility(View.GONE);
            }
            mSelectedChkBox.setChecked(item.isChecked());
            mIcon.setImageResource(R.drawable.ringtone_list_note_blue);
        }
    }

    /**
     * Row copy of a PackItem that adds a Listable type; the pack-names array is copied into a new
     * array so the copy does not share it. Check state is taken once here, which is why click
     * handlers write changes back to the source lists.
     */
    static class ListableItem extends PackItem implements Listable {
        public ListableItem(PackItem item) {
            super(item.isChecked());
            setTitle(item.getTitle());
            setVersion(item.getVersion());
            setPackageName(item.getPackageName());
            if (item.getPackNames() != null) {
                setPackNames(new String[item.getPackNames().length]);
                for (int i = 0; i < getPackNames().length; i++) {
                    getPackNames()[i] = item.getPackNames()[i];
                }
            }
            setPackVersion(item.getPackVersion());
            setPackId(item.getPackId());
            setPath(item.getPath());
            setType(item.getType());
            setId(item.getId());
        }

        /**
         * Maps item type codes to row types: 0 app, 3 wallpaper, 6 bookmark, 7 shortcut, and any
         * other code a plain item row; for example code 1 gives TYPE_ITEM.
         */
        @Override
        public int getType() {
            int ret = Listable.TYPE_ITEM;
            switch (super.getType()) {
                case 0:
                    ret = Listable.TYPE_APP;
                    break;
                case 3:
                    ret = Listable.TYPE_WALLPAPER;
                    break;
                case 6:
                    ret = Listable.TYPE_BOOKMARK;
                    break;
                case 7:
                    ret = Listable.TYPE_SHORTCUT;
                    break;
            }
            return ret;
        }
    }

    /**
     * Row view for an app item, showing its title, a version or multi-pack line, its installed
     * icon and a checkbox.
     */
    static class AppView extends RelativeLayout {
        final PackUninstaller uninstaller;
        TextView mAppName;
        TextView mSecondLine;
        PackItem mItem;
        ImageView mIcon;
        CheckBox mSelectedChkBox;

        public AppView(PackUninstaller uninstaller, Context context) {
            super(context);
            this.uninstaller = uninstaller;
            LayoutInflater inflater = LayoutInflater.from(context);
            inflater.inflate(R.layout.uninstaller_list_item, this);

            mAppName = (TextView) findViewById(R.id.item_name);
            mSecondLine = (TextView) findViewById(R.id.pack_name);
            mIcon = (ImageView) findViewById(R.id.item_icon);
            mSelectedChkBox = (CheckBox) findViewById(R.id.cbSelectedPacks);
            Util.setTypeface(mAppName,"fonts/Roboto-Regular.ttf");
            Util.setTypeface(mSecondLine,"fonts/Roboto-Regular.ttf");
        }

        void setItem(PackItem item) {
            mItem = item;
            String title = item.getTitle();

            // A null or blank title is shown as a fixed fallback so the row is never empty.
            if (title == null || title.trim().length() == 0) {
                title = "Untitled";
            }
            mAppName.setText(title);

            // Without pack names the second line shows the version, or is hidden when there is
            // none; with pack names it shows the multi-pack text.
            if (item.getPackNames() == null) {
                if ( item.getVersion() != null) {
                    String version = uninstaller.getString(R.string.pack_details_version) + " " + item.getVersion();
                    mSecondLine.setVisibility(View.VISIBLE);
                    mSecondLine.setText(version);
                }else {
                    mSecondLine.setVisibility(View.GONE);
                }
            } else {
                String packName = "";
                for (int i = 0; i < item.getPackNames().length; i++) {
                    packName = packName + item.getPackNames()[i];
                    if (i + 1 < item.getPackNames().length)
                        packName += ", ";
                }
                mSecondLine.setVisibility(View.VISIBLE);
                mSecondLine.setText(uninstaller.getString(R.string.multi_pack_details));
            }

            mSelectedChkBox.setChecked(item.isChecked());
            // The icon comes from the installed package; when the package is not found the error
            // is logged and the icon is left as it was.
            try {
                mIcon.setImageDrawable(uninstaller.mPackageManager.getApplicationIcon(item.getPackageName()));
            } catch (PackageManager.NameNotFoundException nfe) {
                log.warnWithThrowable("Error reading app icon", nfe);
            }
        }
    }

    /**
     * Row view for a bookmark, with a fixed icon and a multi-pack line chosen by the bookmark's
     * path.
     */
    static class BookmarkView extends RelativeLayout {
        final PackUninstaller uninstaller;
        TextView mBookmarkName;
        TextView mSecondLine;
        PackItem mItem;
        ImageView mIcon;
        CheckBox mSelectedChkBox;

        public BookmarkView(PackUninstaller uninstaller, Context context) {
            super(context);
            this.uninstaller = uninstaller;

            LayoutInflater inflater = LayoutInflater.from(context);
            inflater.inflate(R.layout.uninstaller_list_item, this);

            mBookmarkName = (TextView) findViewById(R.id.item_name);
            mSecondLine = (TextView) findViewById(R.id.pack_name);
            mIcon = (ImageView) findViewById(R.id.item_icon);
            mSelectedChkBox = (CheckBox) findViewById(R.id.cbSelectedPacks);
        }

        void setItem(PackItem item) {
            mItem = item;
            mBookmarkName.setText(item.getTitle());
            if (PackCPHelper.bookmarksInMultiplePackNames(uninstaller, item.getPath())) {
                mSecondLine.setVisibility(View.VISIBLE);
                mSecondLine.setText(uninstaller.getString(R.string.multi_pack_details));
            } else {
                mSecondLine.setVisibility(View.GONE);
            }
            mIcon.setImageResource(R.drawable.bookmark_break_blue);
            mSelectedChkBox.setChecked(mItem.isChecked());
        }
    }

    /**
     * Row view for a shortcut, whose icon is looked up in the content provider and then resolved
     * in the owning app's resources.
     */
    static class ShortcutView extends RelativeLayout {
        final PackUninstaller uninstaller;
        TextView mShortcutName;
        TextView mSecondLine;
        PackItem mItem;
        ImageView mIcon;
        CheckBox mSelectedChkBox;

        public ShortcutView(PackUninstaller uninstaller, Context context) {
            super(context);
            this.uninstaller = uninstaller;

            LayoutInflater inflater = LayoutInflater.from(context);
            inflater.inflate(R.layout.uninstaller_list_item, this);

            mShortcutName = (TextView) findViewById(R.id.item_name);
            mSecondLine = (TextView) findViewById(R.id.pack_name);
            mIcon = (ImageView) findViewById(R.id.item_icon);
            mSelectedChkBox = (CheckBox) findViewById(R.id.cbSelectedPacks);
        }

        void setItem(PackItem item) {
            mItem = item;
            mShortcutName.setText(item.getTitle());
            mSecondLine.setVisibility(View.GONE);
            mSelectedChkBox.setChecked(mItem.isChecked());

            // Reads the icon package and resource name stored for this pack and path; only the
            // first matching row is used, and with no match both stay empty strings.
            ContentResolver cr = uninstaller.getContentResolver();
            Uri uri = ContentProvider.URI;
            String projection[] = { "iconResource", "iconPackage" };
            String selection = "packId=? AND path=?";
            String[] selectionArgs = new String[] { item.getPackId(), item.getPath() };
            String orderBy = "";

            Cursor cursor = cr.query(uri, projection, selection, selectionArgs, orderBy);

            int iconPacakgeIndex = cursor.getColumnIndex("iconPackage");
            int iconResIndex = cursor.getColumnIndex("iconResource");

            String iconPkg = "", iconRes ="";

            if (cursor.moveToFirst()) {
                iconPkg = cursor.getString(iconPacakgeIndex);
                iconRes = cursor.getString(iconResIndex);
            }

            cursor.close();

            try {
                // Failure to load the owning app's resources, or any other error here, is caught
                // below and leaves the current icon in place.
                Resources publicRes = uninstaller.getPackageManager().getResourcesForApplication(iconPkg);
                // resolve the resource name after the '/' as a drawable or a mipmap
                int iResId = (iconRes.toLowerCase().contains("drawable"))
                        ? publicRes.getIdentifier(iconRes.substring(iconRes.indexOf("/")+1), "drawable", iconPkg)
                        : publicRes.getIdentifier(iconRes.substring(iconRes.indexOf("/")+1), "mipmap", iconPkg);

                // getIdentifier returns 0 when no resource matches. For example, "drawable/ic_x"
                // is looked up as "ic_x" of type drawable, while "mipmap/ic_launcher" is looked up
                // as a mipmap; with no slash, indexOf gives -1, so the whole string is used.
                if (iResId != 0){
                    Drawable d = publicRes.getDrawable(iResId);
                    mIcon.setImageDrawable(d);
                }
            }catch (Exception e) {
            }
        }
    }

    /**
     * Row view for a wallpaper, showing a preview decoded from the file path and a title.
     */
    static class ThumbView extends RelativeLayout {
        final PackUninstaller uninstaller;
        PackItem mItem;
        TextView mTitle;
        ImageView mImage;
        CheckBox mSelectedChkBox;

        public ThumbView(PackUninstaller uninstaller, Context context) {
            super(context);
            this.uninstaller = uninstaller;

            LayoutInflater inflater = LayoutInflater.from(context);
            inflater.inflate(R.layout.uninstaller_wallpaper_item, this);

            mTitle = (TextView) findViewById(R.id.item_name);
            mImage = (ImageView) findViewById(R.id.wallpaper_preview);
            mSelectedChkBox = (CheckBox) findViewById(R.id.cbSelectedPacks);
        }

        void setItem(PackItem item) {
            mItem = item;
            String title = item.getTitle();
            // Without a title, the last path segment is used, so a path ending in sea.jpg shows
            // sea.jpg.
            if (item.getTitle() == null) {
                Uri uri = Uri.parse(item.getPath());
                title = uri.getLastPathSegment();
            }
            mTitle.setText(title);
            // When the title is found in several packs, the multi-pack text replaces it.
            if (PackCPHelper.inMultiplePackNames(uninstaller, title)) {
                mTitle.setText(uninstaller.getString(R.string.multi_pack_details));
            }
            mSelectedChkBox.setChecked(mItem.isChecked());
            // Drawable.createFromPath returns null when the file cannot be decoded, leaving the
            // preview empty.
            mImage.setImageDrawable(Drawable.createFromPath(item.getPath()));
        }
    }

    /**
     * Non-cancelable progress dialog that follows the uninstall service's broadcasts; its receiver
     * is registered in onActivityCreated and unregistered in onDestroy.
     */
    public static class ProgressDialog extends DialogFragment {
        /**
         * The finished action sets RESULT_OK on the host activity and finishes it, along with the
         * activity returned by Util.getUninstaller. Removal actions read the percent extra,
         * defaulting to 0, and the removed item, and show a message per item kind.
         */
        private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent data) {
                if ("jp.norvemex.mobileid.installer.ACTION_FINISHED".equals(data.getAction())) {
                    getActivity().setResult(RESULT_OK, getActivity().getIntent());
                    getActivity().finish();
                    // also finish the uninstaller activity
                    Util.getUninstaller().finish();
                }
                // Progress is shown only while the dialog exists; the app and ringtone messages
                // include the removed item's title.
                if (getDialog() != null) {
                    int percentFinished = data.getIntExtra("jp.norvemex.mobileid.installer.EXTRA_PERCENT_FINISHED", 0);
                    PackItem removedItem = (PackItem)data.getParcelableExtra("jp.norvemex.mobileid.installer.EXTRA_REMOVED_ITEM");
                    if ("jp.norvemex.mobileid.installer.ACTION_REMOVED_APP".equals(data.getAction())) {
                        setProgressMessage(String.format(getString(R.string.uninstall_app_success), removedItem.getTitle()), percentFinished);
                    }
                    else if ("jp.norvemex.mobileid.installer.ACTION_REMOVED_RINGTONE".equals(data.getAction())) {
                        setProgressMessage(String.format(getString(R.string.uninstall_ringtone_success), removedItem.getTitle()), percentFinished);
                    }
                    else if ("jp.norvemex.mobileid.installer.ACTION_REMOVED_WALLPAPER".equals(data.getAction())) {
                        setProgressMessage(getString(R.string.uninstall_wallpaper_success), percentFinished);
                    }
                    else if ("jp.norvemex.mobileid.installer.ACTION_REMOVED_BOOKMARKS".equals(data.getAction())) {
                        setProgressMessage(getString(R.string.uninstall_bookmarks_success), percentFinished);
                    }
                    else if ("jp.norvemex.mobileid.installer.ACTION_REMOVED_SHORTCUTS".equals(data.getAction())) {
                        setProgressMessage(getString(R.string.uninstall_shortcuts_msg), percentFinished);
                    }
                }
            }
        };

        /**
         * Posted to the UI thread because the receiver may run elsewhere; it switches the bar to a
         * determinate 0 to 100 range. The percent text is white below 50 and black from 50, so 49
         * shows white and 50 shows black.
         */
        final void setProgressMessage(String message, final int progress) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ProgressBar pBar = (ProgressBar)getDialog().findViewById(R.id.progress_bar);
                    TextView tvPercent = (TextView)getDialog().findViewById(R.id.percent_text);
                    TextView tvMessage = (TextView)getDialog().findViewById(R.id.message);
                    pBar.setIndeterminate(false);
                    pBar.setMax(100);
                    pBar.setProgress(progress);
                    tvPercent.setText(progress + "%");
                    tvPercent.setTextColor( (progress < 50) ? Color.WHITE : Color.BLACK );
                    tvMessage.setText(message);
                }
            });
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // RECEIVER_NOT_EXPORTED limits the receiver to broadcasts from this app; the filter
            // comes from ServiceUninstaller.
            setCancelable(false);
            getActivity().registerReceiver(mReceiver, ServiceUninstaller.buildReceiverFilter(), Context.RECEIVER_NOT_EXPORTED);
        }

        /**
         * The bar starts indeterminate and becomes determinate on the first progress broadcast.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.uninstall_progress_dialog);

            //Inflate using custom layout.
            View progressDialog = View.inflate(getActivity(), R.layout.progress_dialog, null);
            ProgressBar pBar = (ProgressBar)progressDialog.findViewById(R.id.progress_bar);

            pBar.setIndeterminate(true);

            builder.setView(progressDialog);

            builder.create().setCanceledOnTouchOutside(false);
            return builder.create();
        }

        /**
         * Unregisters the receiver registered in onActivityCreated, so it stops receiving once the
         * fragment is gone.
         */
        @Override
        public void onDestroy() {
            super.onDestroy();
            getActivity().unregisterReceiver(mReceiver);
        }
    }

    /**
     * Reads mListItems live from the activity and chooses a view class per row type.
     */
    static class UninstallerAdapter extends BaseAdapter {
        final PackUninstaller uninstaller;

        UninstallerAdapter(PackUninstaller uninstaller) {
            this.uninstaller = uninstaller;
        }

        /**
         * Six view types match the six Listable constants, so a recycled convertView passed to
         * getView is always of the class for that row type and the casts below hold.
         */
        @Override
        public int getViewTypeCount() {
            return Listable.TYPE_COUNT;
        }

        @Override
        public int getItemViewType(int position) {
            return uninstaller.mListItems.get(position).getType();
        }

        @Override
        public int getCount() {
            return uninstaller.mListItems.size();
        }

        /**
         * Rows are looked up by position in mListItems directly, so no item object is returned
         * here.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses a recycled view when given one, otherwise creates one, then rebinds it to the row
         * at this position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View layout;
            Listable item = uninstaller.mListItems.get(position);

            if (item != null) {
                switch (item.getType()) {
                    case Listable.TYPE_CATEGORY:
                        layout = (CategoryView)convertView;
                        if (layout == null) {
                            layout = new CategoryView(uninstaller, uninstaller);
                        }
                        ((CategoryView)layout).setItem((CategoryItem)item);
                        break;
                    case Listable.TYPE_ITEM:
                        layout = (ItemView)convertView;
                        if (layout == null) {
                            layout = new ItemView(uninstaller, uninstaller);
                        }
                        ((ItemView)layout).setItem((PackItem)item);
                        break;
                    case Listable.TYPE_WALLPAPER:
                        layout = (ThumbView)convertView;
                        if (layout == null) {
                            layout = new ThumbView(uninstaller, uninstaller);
                        }
                        ((ThumbView)layout).setItem((PackItem)item);
                        break;
                    case Listable.TYPE_APP:
                        layout = (AppView)convertView;
                        if (layout == null) {
                            layout = new AppView(uninstaller, uninstaller);
                        }
                        ((AppView)layout).setItem((PackItem)item);
                        break;
                    case Listable.TYPE_BOOKMARK:
                        if (! BuildConfig.UNSUPPORT_BOOKMARK) {
                            layout = (BookmarkView) convertView;
                            if (layout == null) {
                                layout = new BookmarkView(uninstaller, uninstaller);
                            }
                            ((BookmarkView) layout).setItem((PackItem) item);
                        } else {
                            layout = null;
                        }
                        break;
                    case Listable.TYPE_SHORTCUT:
                        layout = (ShortcutView)convertView;
                        if (layout == null) {
                            layout = new ShortcutView(uninstaller, uninstaller);
                        }
                        ((ShortcutView)layout).setItem((PackItem)item);
                        break;
                    default:
                        layout = null;
                        break;
                }
            } else {
                layout = null;
            }
            return layout;
        }
    }

    /**
     * Click handler for Check all and Uncheck all: sets every row and, for each header, every
     * child in the live lists to mState, then rebuilds so the row copies match. For example,
     * Uncheck all with two checked apps clears both source items and the apps header.
     */
    static class CheckStateModifier implements View.OnClickListener {
        final PackUninstaller uninstaller;
        boolean mState;

        CheckStateModifier(PackUninstaller uninstaller, boolean state) {
            this.uninstaller = uninstaller;
            mState = state;
        }

        @Override
        public void onClick(View v) {
            if (uninstaller.mListItems != null) {
                for (Listable item : uninstaller.mListItems) {
                    item.setChecked(mState);
                    if (item.getType() == Listable.TYPE_CATEGORY) {
                        for (PackItem i : ((CategoryItem)item).mChildren) {
                            i.setChecked(mState);
                        }
                    }
                }
                uninstaller.rebuildList();
            }
        }
    }
}
