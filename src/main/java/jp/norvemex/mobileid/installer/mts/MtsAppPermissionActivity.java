/*
 * Shows the Android permissions requested by the application contents of a service pack, grouped
 * by permission group, and returns the user's agree or decline choice to the caller. onCreate
 * reads the pack and the update-process flag from the launching intent, initView builds the
 * buttons and an empty list, showAppPermission gathers the permission names, and permissionConvert
 * turns them into sorted group rows. Both buttons send back the same pack under the same extra key
 * and copy the update category back when it came in; only the result code differs.
 */
package jp.norvemex.mobileid.installer.mts;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.norvemex.mobileid.installer.ChameleonActivity;
import jp.norvemex.mobileid.installer.R;
import jp.norvemex.mobileid.installer.adapter.PermissionListAdapter;
import jp.norvemex.mobileid.installer.pack.model.MtsPackListGson.PackMts.Content;
import jp.norvemex.mobileid.installer.pack.model.PermissionRow;
import jp.norvemex.mobileid.installer.pack.model.ServicePackMts;
import jp.norvemex.mobileid.installer.util.Util;
import jp.norvemex.mobileid.logging.Logger;

public class MtsAppPermissionActivity extends ChameleonActivity {
    private static Logger log = Logger.forClass(MtsAppPermissionActivity.class);
    public static final String CATEGORY_UPDATE_PROCESS = "category.update.process";
    private ArrayList<PermissionRow> permissionList;
    private PermissionListAdapter permissionAdapter;
    private Button btAgree;
    private Button btDcline;
    private ListView lvPermission;
    /**
     * Read from the launching intent in onCreate and returned unchanged by both button listeners.
     */
    ServicePackMts servicePackMts;
    /**
     * True only when the launching intent carried CATEGORY_UPDATE_PROCESS; it is echoed back as a
     * category on the result intent so the caller can tell which flow it started.
     */
    boolean isUpdateProcess;

    final View.OnClickListener mDeclineClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("extra.tc.ServicePack", servicePackMts);
            Intent intent = new Intent();
            if (isUpdateProcess) {
                intent.addCategory(CATEGORY_UPDATE_PROCESS);
            }
            intent.putExtras(bundle);
            // RESULT_CANCELED marks a decline; the pack is still returned so the caller can
            // continue with the same object.
            setResult(Activity.RESULT_CANCELED, intent);
            finish();
        }
    };

    final View.OnClickListener mAgreeClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("extra.tc.ServicePack", servicePackMts);
            Intent intent = new Intent();
            if (isUpdateProcess) {
                intent.addCategory(CATEGORY_UPDATE_PROCESS);
            }
            intent.putExtras(bundle);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    };

    /**
     * Must run before showAppPermission, because permissionList and permissionAdapter are created
     * here and are null until then; the adapter starts bound to the empty list.
     */
    private void initView() {
        setContentView(R.layout.activity_permission);

        getActionBar().setTitle(R.string.app_permission_title);

        btAgree = (Button) findViewById(R.id.btAgree);
        btAgree.setOnClickListener(mAgreeClicked);
        btAgree.setTypeface(Util.getDefaultTypeface());
        btDcline = (Button) findViewById(R.id.btDecline);
        btDcline.setOnClickListener(mDeclineClicked);
        btDcline.setTypeface(Util.getDefaultTypeface());

        lvPermission = (ListView) findViewById(R.id.lvPermission);
        permissionList = new ArrayList<PermissionRow>();
        permissionAdapter = new PermissionListAdapter(this, permissionList);
        lvPermission.setAdapter(permissionAdapter);
    }

    /**
     * Builds one PermissionRow per permission group, keyed by group name, plus one shared row
     * keyed "Default" for permissions whose group cannot be resolved. Names the PackageManager
     * does not know are logged and skipped.
     */
    private Collection<PermissionRow> permissionConvert(Collection<String> allPermissions) {
        Map<CharSequence, PermissionRow> groupPermissionRowMap = new HashMap<CharSequence, PermissionRow>();
        final PackageManager packageManager = getPackageManager();
        for (String perm : allPermissions) {
            PermissionInfo pInfo = null;
            try {
                pInfo = packageManager.getPermissionInfo(perm, PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
                log.error(perm + " not found permission");
                continue;
            }
            // protectionLevel > 1（署名レベル以上）のものは除外
            if ((pInfo.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE) > PermissionInfo.PROTECTION_DANGEROUS) {
                continue;
            }
            log.debug(perm);

            // パーミッショングループごとにまとめる
            try {
                PermissionGroupInfo pGroup = packageManager.getPermissionGroupInfo(pInfo.group, PackageManager.GET_META_DATA);
                PermissionRow permissionRow;
                if (groupPermissionRowMap.containsKey(pGroup.name)) {
                    permissionRow = groupPermissionRowMap.get(pGroup.name);
                } else {
                    permissionRow = new PermissionRow();
                    permissionRow.permissionGroupInfo = pGroup;
                }
                // The row's map is keyed by permission name, so the same permission requested by
                // two contents is stored under one key.
                permissionRow.permissionInfoMap.put(pInfo.name, pInfo);
                groupPermissionRowMap.put(pGroup.name, permissionRow);
            } catch (PackageManager.NameNotFoundException e) {
                log.error(perm + " not found permission group");
                // グループ情報無いのでDefaultに分類
                PermissionRow permissionRow;
                if (groupPermissionRowMap.containsKey("Default")) {
                    permissionRow = groupPermissionRowMap.get("Default");
                } else {
                    // This row gets no permissionGroupInfo, which the comparator uses to put it
                    // last.
                    permissionRow = new PermissionRow();
                }
                permissionRow.permissionInfoMap.put(pInfo.name, pInfo);
                groupPermissionRowMap.put("Default", permissionRow);
            }
        }
        // Rows without a group go last, the rest are sorted by group label
        Comparator<PermissionRow> comparator = new Comparator<PermissionRow>() {
            // A row with a null group sorts after every other row; the rest are ordered by their
            // loaded labels with case-sensitive String.compareTo, so "Camera" comes before
            // "Location". At most one null row exists, because all ungrouped permissions share the
            // "Default" key.
            @Override
            public int compare(PermissionRow lhs, PermissionRow rhs) {
                if (lhs.permissionGroupInfo == null) return 1;
                else if (rhs.permissionGroupInfo == null) return -1;
                else return lhs.permissionGroupInfo.loadLabel(packageManager).toString().compareTo(rhs.permissionGroupInfo.loadLabel(packageManager).toString());
            }
        };
        List<PermissionRow> permissionRowList = new ArrayList<PermissionRow>();
        permissionRowList.addAll(groupPermissionRowMap.values());
        Collections.sort(permissionRowList, comparator);
        return permissionRowList;
    }

    /**
     * Only contents whose type equals "application" ignoring case contribute, and a null
     * permission list is skipped. Permission names are collected with duplicates and handed to
     * permissionConvert.
     */
    private void showAppPermission(ServicePackMts servicePackMts) {
        ArrayList<String> allPermissions = new ArrayList<String>();
        for (Content content : servicePackMts.getContentList()) {
            if (content.getType().equalsIgnoreCase("application")) {
                if (content.getPermissionsList() != null) {
                    allPermissions.addAll(content.getPermissionsList());
                }
            }
        }
        // The same list object given to the adapter in initView is cleared and refilled, then the
        // adapter is reset and notified so the ListView redraws.
        permissionList.clear();
        permissionList.addAll(permissionConvert(allPermissions));
        permissionAdapter.resetContentList(permissionList);
        permissionAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log.debug("onCreate()");

        // The launching intent must carry extras holding the pack under this key; it is read
        // before showAppPermission walks its contents.
        servicePackMts = (ServicePackMts) getIntent().getExtras().getSerializable("extra.tc.ServicePack");
        Set<String> categories = getIntent().getCategories();
        // An intent with no categories returns null here, which counts as not an update.
        isUpdateProcess = (categories == null) ? false : categories.contains(CATEGORY_UPDATE_PROCESS);

        initView();
        showAppPermission(servicePackMts);

        Util.setActionBarTitleToDefaultTypeface(this);
    }

    @Override
    protected void onDestroy() {
        // The lifecycle overrides from here on only log and delegate to the superclass.
        log.debug("onDestroy()");

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        log.debug("onPause()");

        super.onPause();
    }

    @Override
    protected void onResume() {
        log.debug("onResume()");

        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        log.debug("onStart()");
    }

    @Override
    protected void onStop() {
        log.debug("onStop()");

        super.onStop();
    }

}
