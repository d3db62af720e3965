/*
 * Lists downloaded service packs so the user can manage them: the activity hosts one fragment,
 * which records the active pack, then on a background thread queries the packs content provider
 * for distinct pack ids other than core and enterprise types. It loads each pack's details and
 * hands the finished items to the UI thread, which builds a fresh adapter. Each row is a Listable,
 * and clicking a row opens PackUninstaller, either for one pack or, through the optional
 * all-content row, for everything. A static switch mirrors the autoPullCheckUpdatePack config
 * value and writes each toggle back to it.
 */
package jp.norvemex.mobileid.installer;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Vector;

import jp.norvemex.mobileid.installer.mts.MtsServicePackParser;
import jp.norvemex.mobileid.installer.pack.model.PackInfo;
import jp.norvemex.mobileid.installer.pack.model.ServicePack.PackType;
import jp.norvemex.mobileid.installer.util.ConfigItems;
import jp.norvemex.mobileid.installer.util.DownloadCPHelper;
import jp.norvemex.mobileid.installer.util.InstallerUtil;
import jp.norvemex.mobileid.installer.util.PackCPHelper;
import jp.norvemex.mobileid.installer.util.Util;
import jp.norvemex.mobileid.logging.Logger;

/**
 * Hosts ManagePacksFragment in the content area. The action bar title is given the default
 * typeface on every create.
 */
public class ManagePacksActivity extends ChameleonActivity {

  static final Logger log = Logger.forClass(ManagePacksActivity.class);

  /**
   * Request code used by the all-content row; onActivityResult reloads on an OK or first-user
   * result whatever the request code.
   */
  public static final int REQUEST_UNINSTALL_CONTENT = 2;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The fragment is added only on a fresh start, because after recreation the fragment manager
    // restores the old one and a second would be stacked on it.
    if (savedInstanceState == null) {
      ManagePacksFragment fragment = new ManagePacksFragment();
      // Bundle.EMPTY keeps getArguments non-null when the intent carries no extras.
      fragment.setArguments(getIntent().getExtras() == null ? Bundle.EMPTY : getIntent().getExtras());
      getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
    }
    Util.setActionBarTitleToDefaultTypeface(this);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // No items are added; returning true only lets the menu be shown.
    return true;
  }

  public static class ManagePacksFragment extends Fragment {

    ListView mListView;
    LandingAdapter mAdapter;
    LayoutManager mLayoutManager;
    /**
     * Static, so updateCheckSwitchRefresh reaches the switch of the most recently created view. It
     * is null until onCreateView has run and again after that view is destroyed.
     */
    static Switch updateCheckSwitch;
    /**
     * Active pack id captured in loadContent; findDistinctPacks uses it to move that pack's row to
     * the front.
     */
    String mInstalledPackId;
    /**
     * Reset to false at the start of each background load.
     */
    boolean mLimitReached;
    PackInfo mInstalledPack;

    /**
     * Builds one PackItem per distinct pack id, in name order but with the active pack first. It
     * returns null when detached and an empty list when the query has no rows. Later rows
     * repeating an id are skipped, so the first row returned for an id supplies its name and
     * version. For example, rows p1 Alpha, p2 Beta, p1 Alpha with active id p2 give [p2, p1].
     */
    final ArrayList<PackItem> findDistinctPacks() {
      ArrayList<PackItem> arrayList = new ArrayList<ManagePacksActivity.PackItem>();
      String[] columns = { "id", "name", "verName" };
      if (getActivity() == null) {
        return null;
      }

      // The selection skips rows with _id 0 and excludes core and enterprise pack types; rows come
      // back sorted by name.
      Cursor cursor = getActivity().getContentResolver().query(ContentProvider.URI_PACKS, columns,
          "_id > 0 and packType != ? and packType != ? ",
          new String[] { PackType.CORE.get(), PackType.ENTERPRISE.get() }, "name");
      try {
        if (cursor.moveToFirst()) {
          HashSet<String> packIdSet = new HashSet<String>();
          int idIndex = cursor.getColumnIndex("id");
          int nameIndex = cursor.getColumnIndex("name");
          int verNameIndex = cursor.getColumnIndex("verName");

          do {
            String packId = cursor.getString(idIndex);
            // The set lets the first row per id win and ignores later duplicates.
            if (!packIdSet.contains(packId)) {

              PackItem packItem = new PackItem(packId, cursor.getString(nameIndex), cursor.getString(verNameIndex),
                  ManagePacksFragment.this);

              // the installed pack is listed first
              if (mInstalledPackId != null && mInstalledPackId.equals(packId)) {
                arrayList.add(0, packItem);
              } else {
                arrayList.add(packItem);
              }

              packIdSet.add(packId);
            }
          } while (cursor.moveToNext());
        }
      } finally {
        // Closed in finally so the cursor is released even if reading a row throws.
        cursor.close();
      }

      return arrayList;
    }

    /**
     * Reads the active pack on the calling thread before the worker starts, so findDistinctPacks
     * can order the list, and does nothing when detached. Each call starts a new thread, and each
     * finished load replaces the adapter, so when loads overlap the list shows whichever posts
     * last.
     */
    private void loadContent() {
      if (getActivity() != null) {
        mInstalledPack = DownloadCPHelper.getActivePackInfo(getActivity());
        if (mInstalledPack != null) {
          mInstalledPackId = mInstalledPack.id;
        }

        (new Thread() {
          public void run() {

            Vector<Listable> items = new Vector<Listable>();
            ArrayList<PackItem> packList = findDistinctPacks();
            mLimitReached = false;

            if (packList != null && packList.size() > 0 && getActivity() != null) {

              // The all-content row is added only when there are at least two packs.
              if (packList.size() > 1) {
                items.add(new MixedContentItem(getActivity().getString(R.string.all_content),
                    ManagePacksFragment.this));
              }

              for (PackItem packItem : packList) {

                // Packs whose details cannot be loaded are left out, and setInfo runs before an
                // item is added because the row view and click handler read info.
                PackInfo base = PackCPHelper.loadPackDetails(getActivity(), packItem.id);
                if (base != null) {

                  packItem.setInfo(base);
                  items.add(packItem);
                }
              }

            }

            // Called even with an empty vector so the list falls back to its empty view.
            updateListView(items);
          }
        }).start();
      }
    }

    /**
     * Pushes the current autoPullCheckUpdatePack value into the newest view's switch.
     * Boolean.parseBoolean gives false for null or anything other than "true", ignoring case.
     */
    public static void updateCheckSwitchRefresh() {
      if (updateCheckSwitch == null) {
        return;
      }
      updateCheckSwitch.setChecked(Boolean.parseBoolean(ConfigItems.getValue("autoPullCheckUpdatePack")));
    }

    /**
     * Called from the loader thread, so the work is posted to the UI thread. The list is rebuilt
     * only if the fragment still has an activity and a view when the runnable runs, since either
     * may be gone by then.
     */
    final void updateListView(final Vector<Listable> items) {
      Activity activity = getActivity();
      if (activity == null) {
        return;
      }
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if (getActivity() != null && getView() != null) {
            mListView = (ListView) getView().findViewById(R.id.apps_list);
            mAdapter = new LandingAdapter(getActivity());
            mAdapter.setListItems(items);
            mListView.setAdapter(mAdapter);
            mListView.setOnItemClickListener(mItemClicked);
            // The activity receives context-menu creation for list rows.
            mListView.setOnCreateContextMenuListener(getActivity());
            mListView.setEmptyView(getView().findViewById(android.R.id.empty));
          }
        }
      });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);

      mLayoutManager = new LayoutManager(getActivity());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      // Either result code propagates RESULT_OK to this activity's caller and reloads the list.
      if (resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_FIRST_USER) {
        if (getActivity() != null) {
          getActivity().setResult(Activity.RESULT_OK);
          loadContent();
        }
      }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

      // Inflated without a parent, so the container's layout params are not applied to the root.
      View view = inflater.inflate(R.layout.apps_list_fragment, null);

      // Headless clients get a different empty-list message.
      if (Util.isHeadlessClient()) {
        TextView empty = (TextView) view.findViewById(android.R.id.empty);
        empty.setText(R.string.empty_mts_list);
      } else {
        TextView empty = (TextView) view.findViewById(android.R.id.empty);
        empty.setText(R.string.empty_list);
      }
      ListView listView = (ListView) view.findViewById(R.id.apps_list);

      // Opaque black dividers, one pixel high.
      listView.setDivider(new ColorDrawable(0xFF000000));
      listView.setDividerHeight(1);

      TextView empty = (TextView) view.findViewById(android.R.id.empty);
      empty.setTextColor(Color.WHITE);

      TextView autoPulltextView1 = (TextView) view.findViewById(R.id.autology);
      TextView autoPulltextView2 = (TextView) view.findViewById(R.id.autology_detail);

      Util.setTypeface(empty, "fonts/Roboto-Regular.ttf");
      Util.setTypeface(autoPulltextView1, "fonts/Roboto-Regular.ttf");
      Util.setTypeface(autoPulltextView2, "fonts/Roboto-Regular.ttf");

      // Overwrites the static reference, so the switch in the newest view is the one
      // updateCheckSwitchRefresh updates.
      updateCheckSwitch = (Switch) view.findViewById(R.id.autoPullCheckUpdatePack_Switch);
      updateCheckSwitch.setTypeface(Util.getDefaultTypeface());
      updateCheckSwitch.setChecked(Boolean.parseBoolean(ConfigItems.getValue("autoPullCheckUpdatePack")));

      updateCheckSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton button, boolean state) {
          // Each toggle is written straight to config.
          ConfigItems.setValue("autoPullCheckUpdatePack", state);
        }
      });

      return view;
    }

    @Override
    public void onResume() {
      super.onResume();
      // Re-read on resume so a value changed while paused is shown; the list is also reloaded on
      // every resume.
      updateCheckSwitch.setChecked(Boolean.parseBoolean(ConfigItems.getValue("autoPullCheckUpdatePack")));
      loadContent();
    }

    @Override
    public void onDestroyView() {
      // Clears the static only while it still points at this view's switch, so a newer view's
      // switch stays reachable.
      if (getView() != null && updateCheckSwitch == getView().findViewById(R.id.autoPullCheckUpdatePack_Switch)) {
        updateCheckSwitch = null;
      }
      super.onDestroyView();
    }

    /**
     * Delegates the tap to the row's own Listable, so each row type decides what to open.
     */
    final AdapterView.OnItemClickListener mItemClicked = new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> a, View v, int position, long id) {
        ((Listable) mAdapter.getItem(position)).clicked();
      }
    };

    public void refresh() {
      loadContent();
    }
  }

  /**
   * Shows a Vector of Listable rows, choosing the view class by getType and reusing convertView.
   * setListItems must run before the adapter is attached, because getCount reads the vector
   * directly.
   */
  static class LandingAdapter extends BaseAdapter {

    private Vector<Listable> mListItems;
    private final Context mContext;

    @Override
    public boolean areAllItemsEnabled() {
      return true;
    }

    public LandingAdapter(Context context) {
      mContext = context;
    }

    @Override
    public int getCount() {
      return mListItems.size();
    }

    @Override
    public Object getItem(int position) {
      return mListItems.get(position);
    }

    @Override
    public long getItemId(int position) {
      // Position serves as the id, so ids do not stay with a pack across reloads.
      return position;
    }

    @Override
    public int getItemViewType(int position) {
      return mListItems.get(position).getType();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      final Listable item = mListItems.get(position);
      RelativeLayout view = null;
      // The framework passes a convertView from the pool for this row's view type, which keeps
      // these casts matched to the row.
      switch (item.getType()) {
      case Listable.TYPE_PACK:

        PackItemView packView = (PackItemView) convertView;
        if (packView == null) {
          packView = new PackItemView(mContext);
        }
        // Passes the active pack id, or null when none is active, so the row can mark the active
        // pack; it is looked up again on every bind.
        packView.setItem((PackItem) item, DownloadCPHelper.getActivePackInfo(mContext) == null ? null
            : DownloadCPHelper.getActivePackInfo(mContext).id);
        view = packView;
        break;

      case Listable.TYPE_MIXED_CONTENT:
        MixedContentItemView mixedView = (MixedContentItemView) convertView;
        if (mixedView == null) {
          mixedView = new MixedContentItemView(mContext);
        }
        mixedView.setItem((MixedContentItem) item);
        view = mixedView;
        break;

      default:
        break;
      }
      return view;
    }

    @Override
    public int getViewTypeCount() {
      // The framework indexes its recycler pools by view type, so this must exceed every value
      // getType returns: 3 covers types 1 and 2.
      return 3;
    }

    void setListItems(Vector<Listable> items) {
      mListItems = items;
    }

  }

  /**
   * A list row: getType selects its view class and clicked acts on a tap.
   */
  interface Listable {

    public static final int TYPE_PACK = 1;
    public static final int TYPE_MIXED_CONTENT = 2;

    public void clicked();

    public int getType();
  }

  /**
   * The all-content row; it opens PackUninstaller for all content and passes on an exclude-pack id
   * from the fragment's arguments when one is present.
   */
  static class MixedContentItem implements Listable {

    public MixedContentItem(String title, Fragment fragment) {
      this.title = title;

      this.fragment = fragment;
    }

    Fragment fragment;
    String title;

    @Override
    public void clicked() {

      Intent intent;

      intent = new Intent(fragment.getActivity(), PackUninstaller.class);

      if (fragment.getArguments() != null) {
        if (fragment.getArguments().getString("jp.norvemex.mobileid.installer.EXTRA_EXCLUDE_PACK_ID") != null) {
          intent.putExtra("jp.norvemex.mobileid.installer.EXTRA_EXCLUDE_PACK_ID",
              fragment.getArguments().getString("jp.norvemex.mobileid.installer.EXTRA_EXCLUDE_PACK_ID"));
          intent.putExtra("allContent", true);
        }
      }

      intent.putExtra("allContent", true);
      log.dumpIntent("CallStartActivityForResult", intent);
      // Started for a result, so a RESULT_OK or RESULT_FIRST_USER from the uninstaller reloads the
      // list.
      fragment.startActivityForResult(intent, REQUEST_UNINSTALL_CONTENT);

    }

    @Override
    public int getType() {
      return Listable.TYPE_MIXED_CONTENT;
    }

  }

  /**
   * Row view for the all-content item, built from the same list_item layout as pack rows but with
   * the alert icon always hidden.
   */
  static class MixedContentItemView extends RelativeLayout {

    MixedContentItem mItem;
    TextView mTitle;
    TextView mSecondraryTitle;
    ImageView mIcon;
    ImageView mAlertIcon;

    public MixedContentItemView(Context context) {
      super(context);
      LayoutInflater.from(context).inflate(R.layout.list_item, this);

      setBackgroundResource(R.drawable.li_bkg);

      mTitle = (TextView) findViewById(R.id.title);
      mSecondraryTitle = (TextView) findViewById(R.id.secondraryTitle);

      mIcon = (ImageView) findViewById(R.id.icon);
      mAlertIcon = (ImageView) findViewById(R.id.alertIcon);

      mSecondraryTitle.setTextColor(context.getResources().getColor(R.color.dl_li_txt_subtitle));

      Util.setTypeface(mTitle, "fonts/Roboto-Regular.ttf");
      Util.setTypeface(mSecondraryTitle, "fonts/Roboto-Regular.ttf");

    }

    void setItem(MixedContentItem item) {
      mItem = item;
      mTitle.setText(item.title);
      mSecondraryTitle.setText(R.string.Uninstall_setting);

      mIcon.setImageResource(R.drawable.ic_manage_pack);

      mAlertIcon.setVisibility(View.GONE);
    }
  }

  /**
   * One pack row; id, name and version come from the provider query and info from loadPackDetails.
   */
  static class PackItem implements Listable {

    Bitmap icon;
    String id, name, version;
    Fragment fragment;
    PackInfo info;

    public PackItem(String id, String name, String version, Fragment fragment) {
      this.id = id;
      this.name = name;
      this.version = version;
      this.fragment = fragment;
    }

    @Override
    public void clicked() {

      Intent intent;
      // Opens PackUninstaller for this pack id with its default-pack flag. It is started without a
      // result, so the list reloads through onResume when the fragment comes back.
      if (!info.isAllContentAvailable()) {
        intent = new Intent(fragment.getActivity(), PackUninstaller.class);
        intent.putExtra("jp.norvemex.mobileid.installer.EXTRA_PACK_ID", id);

        intent.putExtra("isDefaultPack", info.isDefaultPack());

        log.dumpIntent("CallStartActivity", intent);
        fragment.startActivity(intent);

      } else {
        intent = new Intent(fragment.getActivity(), PackUninstaller.class);
        intent.putExtra("jp.norvemex.mobileid.installer.EXTRA_PACK_ID", id);

        intent.putExtra("isDefaultPack", info.isDefaultPack());

        log.dumpIntent("CallStartActivity", intent);
        fragment.startActivity(intent);
      }

    }

    /**
     * Decodes the icon file on first use and keeps the bitmap; if decoding yields null, icon stays
     * null and the next call tries again.
     */
    Bitmap getIconBitmap() {
      if (icon == null && info != null) {
        icon = BitmapFactory.decodeFile(InstallerUtil.getIconFile(info.id, MtsServicePackParser.ICON));
      }
      return icon;
    }

    @Override
    public int getType() {
      return TYPE_PACK;
    }

    public void setInfo(PackInfo info) {
      this.info = info;
    }

  }

  /**
   * Row view for a pack; setItem fills title, subtitle, icon and alert icon from the item.
   */
  static class PackItemView extends RelativeLayout {

    PackItem mItem;
    TextView mTitle;
    TextView mSecondatyTitle;
    ImageView mIcon;
    ImageView mAlertIcon;
    ImageView mCopIcon;

    public PackItemView(Context context) {
      super(context);
      LayoutInflater.from(context).inflate(R.layout.list_item, this);

      setBackgroundResource(R.drawable.li_bkg);

      mTitle = (TextView) findViewById(R.id.title);
      mSecondatyTitle = (TextView) findViewById(R.id.secondraryTitle);

      mIcon = (ImageView) findViewById(R.id.icon);
      mAlertIcon = (ImageView) findViewById(R.id.alertIcon);

      mCopIcon = (ImageView) findViewById(R.id.copIcon);

      mSecondatyTitle.setTextColor(context.getResources().getColor(R.color.dl_li_txt_subtitle));

      Util.setTypeface(mTitle, "fonts/Roboto-Regular.ttf");
      Util.setTypeface(mSecondatyTitle, "fonts/Roboto-Regular.ttf");

    }

    void setItem(PackItem item, String packId) {
      mItem = item;
      mTitle.setText(item.name);

      // The active pack gets the title color and the default-pack subtitle, except on headless
      // clients, where it is styled like every other row.
      if (item.id.equals(packId) && !Util.isHeadlessClient()) {
        mTitle.setTextColor(getContext().getResources().getColor(R.color.dl_li_txt_title));
        mSecondatyTitle.setText(R.string.default_Pack);
      } else {
        mTitle.setTextColor(Color.WHITE);

        mSecondatyTitle.setText(R.string.pack_Download_completed);
      }

      if (item.info != null) {
        mIcon.setImageBitmap(item.getIconBitmap());
      }

      // An available update takes precedence over missing content; either one replaces the
      // subtitle chosen above and shows the matching alert icon. Otherwise the alert icon is
      // hidden, which is needed because row views are reused.
      if (item.info.isUpdateAvailable()) {
        mAlertIcon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_warn));
        mAlertIcon.setVisibility(View.VISIBLE);
        mSecondatyTitle.setText(R.string.pack_Updates_are_available);
      } else if (!item.info.isAllContentAvailable()) {
        mAlertIcon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_offline));
        mAlertIcon.setVisibility(View.VISIBLE);
        mSecondatyTitle.setText(R.string.pack_all_data_is_not_locally_available);

      } else {
        mAlertIcon.setVisibility(View.GONE);
      }

    }

  }

}
