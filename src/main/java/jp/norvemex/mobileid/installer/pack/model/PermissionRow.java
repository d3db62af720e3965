/*
 * Pairs one permission group with its permissions keyed by string; the map starts empty.
 */
package jp.norvemex.mobileid.installer.pack.model;

import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;

import java.util.HashMap;

public class PermissionRow {
	public PermissionGroupInfo permissionGroupInfo;
	public HashMap<String, PermissionInfo> permissionInfoMap = new HashMap<String, PermissionInfo>();
}
