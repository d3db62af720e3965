/*
 * Static helpers over the installer's content provider and default shared preferences. Rows at
 * URI_PACKS are deleted by id or read into PackInfo objects, either one pack by id or every pack
 * whose type is not among four excluded types, sorted by name. Rows at ContentProvider.URI are
 * counted or listed by package, path or title to tell whether an app or bookmark belongs to more
 * than one pack. Every query closes its cursor in a finally block. clearActivePackInfo removes the
 * "packId" preference key.
 */
package jp.norvemex.mobileid.installer.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import java.util.ArrayList;

import jp.norvemex.mobileid.logging.Logger;
import jp.norvemex.mobileid.installer.ContentProvider;
import jp.norvemex.mobileid.installer.pack.model.PackInfo;
import jp.norvemex.mobileid.installer.pack.model.ServicePack.PackType;

public class PackCPHelper {

	private static Logger log = Logger.forClass(PackCPHelper.class);

	/**
	 * Any exception is logged as a warning and swallowed, so the caller gets no signal; the row
	 * count from delete() is ignored, so the debug line is logged even when no row matched.
	 */
	public static void deletePackId(Context ctxt, String packId) {
		try {
			ctxt.getContentResolver().delete(ContentProvider.URI_PACKS,
					"id = ?", new String[] { packId });
			log.debug("deletePackId(): PackId removed from "
					+ ContentProvider.URI_PACKS + " = " + packId);
		} catch (Exception e) {
			log.warnWithThrowable("deletePackId(): Error removing packId from "
					+ ContentProvider.URI_PACKS + " = " + packId, e);
		}
	}

	public static ArrayList<PackInfo> loadSwitchablePackDetails(Context context) {
		ArrayList<PackInfo> result = new ArrayList<PackInfo>();

		Cursor cursor = null;

		// icon, swIcon, updateAvailable and isFailInstall are not requested, so those PackInfo
		// values are left unset for packs in this list.
		String[] projection = new String[] { "_id", "id", "psiId", "author",
				"name", "descr", "verName", "verCode", "contEmail",
				"contPhone", "contUrl", "srcUrl", "isDefault", "isLocked",
				"extras", "packType" };

		// The four placeholders pair in order with the four PackType values passed below,
		// excluding content-overlay, content-only, core and enterprise packs.
		String selection = ("packType != ? and packType !=? and packType !=? and packType !=?");
		String sortOrder = "name";
		try {
			cursor = context.getContentResolver().query(
					ContentProvider.URI_PACKS,
					projection,
					selection,
					new String[] { PackType.CONTENTOVERLAY.get(),
							PackType.CONTENTONLY.get(),
							PackType.CORE.get(),
							PackType.ENTERPRISE.get() }, sortOrder);

			// When no row matches, moveToFirst() is false and an empty list is returned, never
			// null.
			if (cursor.moveToFirst()) {
				// Column indexes are resolved once before the loop; only packType's index is
				// looked up again for each row.
				int idIndex = cursor.getColumnIndex("_id");
				int packIdIndex = cursor.getColumnIndex("id");
				int psiIdIndex = cursor.getColumnIndex("psiId");
				int authorIndex = cursor.getColumnIndex("author");
				int nameIndex = cursor.getColumnIndex("name");
				int descIndex = cursor.getColumnIndex("descr");
				int verIndex = cursor.getColumnIndex("verName");
				int verCodeIndex = cursor.getColumnIndex("verCode");
				int contactEmailIndex = cursor.getColumnIndex("contEmail");
				int contactPhoneIndex = cursor.getColumnIndex("contPhone");
				int contactUrlIndex = cursor.getColumnIndex("contUrl");
				int srcUrlIndex = cursor.getColumnIndex("srcUrl");
				int isDefaultIndex = cursor.getColumnIndex("isDefault");
				int isLockedIndex = cursor.getColumnIndex("isLocked");
				int extrasIndex = cursor.getColumnIndex("extras");

				do {
					PackInfo packInfo = new PackInfo();

					packInfo.setDatabaseId(cursor.getInt(idIndex));
					packInfo.id = cursor.getString(packIdIndex);
					packInfo.psiId = cursor.getString(psiIdIndex);
					packInfo.author = cursor.getString(authorIndex);
					packInfo.name = cursor.getString(nameIndex);
					packInfo.description = cursor.getString(descIndex);
					packInfo.version = cursor.getString(verIndex);
					packInfo.versionCode = cursor.getInt(verCodeIndex);
					packInfo.contactEmail = cursor
							.getString(contactEmailIndex);
					packInfo.contactPhone = cursor
							.getString(contactPhoneIndex);
					packInfo.contactUrl = cursor.getString(contactUrlIndex);
					packInfo.srcUrl = cursor.getString(srcUrlIndex);
					// Integer flags count as true only when exactly 1; any other value, including
					// 0, gives false.
					packInfo.setDefaultPack(cursor.getInt(isDefaultIndex) == 1);
					packInfo.setLocked(cursor.getInt(isLockedIndex) == 1);

					packInfo.extras = cursor.getBlob(extrasIndex);

					packInfo.packType = PackType.parse(cursor.getString(cursor
							.getColumnIndex("packType")));

					// Called after every field, including packType, has been filled in.
					Util.setPackNamespacePrefix(packInfo);

					result.add(packInfo);
				} while (cursor.moveToNext());

			}
		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * Returns null when no row has this id; if several rows match, only the first is used.
	 */
	public static PackInfo loadPackDetails(Context context, String packId) {
		PackInfo packInfo = null;

		Cursor cursor = null;

		// icon and swIcon are requested but not copied into the PackInfo.
		String[] projection = new String[] { "_id", "id", "psiId", "author",
				"name", "descr", "verName", "verCode", "contEmail",
				"contPhone", "contUrl", "icon", "swIcon", "srcUrl",
				"isDefault", "isLocked", "extras", "updateAvailable",
				"packType", "isFailInstall" };

		String selection = ("id=?");
		String[] selectionArgs = new String[] { packId };

		try {
			cursor = context.getContentResolver().query(
					ContentProvider.URI_PACKS, projection, selection,
					selectionArgs, null);

			if (cursor.moveToFirst()) {
				packInfo = new PackInfo();

				int idIndex = cursor.getColumnIndex("_id");
				int packIdIndex = cursor.getColumnIndex("id");
				int psiIdIndex = cursor.getColumnIndex("psiId");
				int authorIndex = cursor.getColumnIndex("author");
				int nameIndex = cursor.getColumnIndex("name");
				int descIndex = cursor.getColumnIndex("descr");
				int verIndex = cursor.getColumnIndex("verName");
				int verCodeIndex = cursor.getColumnIndex("verCode");
				int contactEmailIndex = cursor.getColumnIndex("contEmail");
				int contactPhoneIndex = cursor.getColumnIndex("contPhone");
				int contactUrlIndex = cursor.getColumnIndex("contUrl");
				int srcUrlIndex = cursor.getColumnIndex("srcUrl");
				int isDefaultIndex = cursor.getColumnIndex("isDefault");
				int isLockedIndex = cursor.getColumnIndex("isLocked");
				int extrasIndex = cursor.getColumnIndex("extras");
				int updateAvailIndex = cursor.getColumnIndex("updateAvailable");
				int isFailInstall = cursor.getColumnIndex("isFailInstall");

				packInfo.setDatabaseId(cursor.getInt(idIndex));
				packInfo.id = cursor.getString(packIdIndex);
				packInfo.psiId = cursor.getString(psiIdIndex);
				packInfo.author = cursor.getString(authorIndex);
				packInfo.name = cursor.getString(nameIndex);
				packInfo.description = cursor.getString(descIndex);
				packInfo.version = cursor.getString(verIndex);
				packInfo.versionCode = cursor.getInt(verCodeIndex);
				packInfo.contactEmail = cursor.getString(contactEmailIndex);
				packInfo.contactPhone = cursor.getString(contactPhoneIndex);
				packInfo.contactUrl = cursor.getString(contactUrlIndex);
				packInfo.srcUrl = cursor.getString(srcUrlIndex);
				packInfo.setDefaultPack(cursor.getInt(isDefaultIndex) == 1);
				packInfo.setLocked(cursor.getInt(isLockedIndex) == 1);

				packInfo.extras = cursor.getBlob(extrasIndex);
				packInfo.packType = PackType.parse(cursor.getString(cursor
						.getColumnIndex("packType")));
				packInfo.setUpdateAvailable(cursor.getInt(updateAvailIndex) == 1);
				// The stored flag is inverted: isFailInstall 0 means all content is available, any
				// other value means it is not.
				packInfo.setAllContentAvailable(cursor.getInt(isFailInstall) == 0);
				Util.setPackNamespacePrefix(packInfo);
			} else {
				log.debug("loadPackDetails(): Found NO results for id = "
						+ packId);
			}
		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}
		if (null != packInfo && null != packInfo.srcUrl) {
			if (packInfo.srcUrl.startsWith("psi://content/")) {
				packInfo.psiId = packInfo.srcUrl.substring("psi://content/"
						.length());
			}
		}

		return packInfo;
	}

	/**
	 * The array is sized from getCount(), so every slot is filled in packName order; no matching
	 * rows give an empty array rather than null.
	 */
	public static String[] getParentPacksForApp(Context context,
			String packageName) {
		Cursor cursor = null;
		String[] parentPacks = null;

		String[] projection = new String[] { "packName" };

		String selection = "package=?";

		String[] selectionArgs = new String[] { packageName };

		String sortOrder = "packName";

		cursor = context.getContentResolver().query(
				ContentProvider.URI, projection,
				selection, selectionArgs, sortOrder);
		try {
			parentPacks = new String[cursor.getCount()];
			int packNameIndex = cursor.getColumnIndex("packName");
			int i = 0;
			if (cursor.moveToFirst()) {
				do {
					parentPacks[i++] = cursor.getString(packNameIndex);
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}

		return parentPacks;
	}

	/**
	 * True only when more than one row at ContentProvider.URI has this path; the count is of
	 * matching rows, since the packId column is not examined.
	 */
	public static boolean bookmarksInMultiplePackNames(Context context,
			String title) {
		boolean result = false;

		Cursor cursor = null;

		String[] projection = new String[] { "packId" };

		String selection = "path=?";

		String[] selectionArgs = new String[] { title };

		String sortOrder = "";

		cursor = context.getContentResolver().query(
				ContentProvider.URI, projection,
				selection, selectionArgs, sortOrder);
		try {
			if (cursor.getCount() > 1) {
				// The bookmark path is found in multiple packs
				result = true;
			}
		} finally {
			cursor.close();
		}
		return result;
	}

	/**
	 * True when more than one row at ContentProvider.URI names this package, i.e. the app is
	 * listed under two or more entries.
	 */
	public static boolean appHasMultipleParents(Context context, String packageId) {
		boolean result = false;
		Cursor cursor = null;

		String[] projection = new String[] { "_id" };

		String selection = "package=?";

		String[] selectionArgs = new String[] { packageId };

		cursor = context.getContentResolver().query(
				ContentProvider.URI, projection, selection, selectionArgs,
				null);
		try {
			result = cursor.getCount() > 1;
		} finally {
			cursor.close();
		}
		return result;
	}

	/**
	 * Same test as bookmarksInMultiplePackNames but matched on the title column instead of path.
	 */
	public static boolean inMultiplePackNames(Context context, String title) {
		boolean result = false;

		Cursor cursor = null;

		String[] projection = new String[] { "packId" };

		String selection = "title=?";

		String[] selectionArgs = new String[] { title };

		String sortOrder = "";

		cursor = context.getContentResolver().query(
				ContentProvider.URI, projection,
				selection, selectionArgs, sortOrder);
		try {
			if (cursor.getCount() > 1) {
				// The bookmark title is found in multiple packs
				result = true;
			}
		} finally {
			cursor.close();
		}
		return result;
	}

	public static void clearActivePackInfo(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		// commit() writes the removal synchronously before returning; its boolean result is not
		// checked.
		prefs.edit().remove("packId").commit();
	}

}
