/*
 * Calls InstallerUtil's register, unregister and install methods directly and checks the rows in
 * the app's ContentProvider and the files they leave. The pack helper builds a one-pack catalog,
 * parses it with MtsServicePackParser as the app does, and copies each content's file from the
 * stub server data to its stored path. One test registers an app and a terms file and expects
 * unRegisterPack to remove both content rows and the pack row. Others install a default wallpaper
 * with its thumb and a ringtone and check the system wallpaper, kept files, provider rows and
 * default URIs.
 */
package jp.norvemex.mobileid.installer.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.database.Cursor;
import android.net.Uri;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;

import jp.norvemex.mobileid.installer.ContentProvider;
import jp.norvemex.mobileid.installer.mts.MtsServicePackParser;
import jp.norvemex.mobileid.installer.pack.model.MtsPackListGson;
import jp.norvemex.mobileid.installer.pack.model.MtsPackListGson.PackMts.Content;
import jp.norvemex.mobileid.installer.pack.model.RingtoneSetting;
import jp.norvemex.mobileid.installer.pack.model.ServicePackMts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstallerUtilTest {

    /**
     * Relative to the working dir; a content url of apps/mail.apk is read from
     * stubs/mts-server/data/files/apps/mail.apk.
     */
    static final String DATA = "stubs/mts-server/data/files/";

    final Application app = RuntimeEnvironment.getApplication();

    /**
     * A pack of the pack-server stand-in's catalog, parsed as the app parses it, with each content's file (named
     * by its "url", a path under the stand-in's data) put where the download puts it.
     */
    ServicePackMts pack(String id, String type, String... contents) throws Exception {
        // Single-quoted JSON is accepted because Gson's fromJson reads leniently.
        String json = "{'packList':[{'packInfo':{'packId':'" + id + "','name':'Pack " + id + "','ver':'1.0',"
                + "'attributes':{'pack_type':'" + type + "'}},'content':[" + String.join(",", contents) + "]}]}";
        MtsPackListGson list = new Gson().fromJson(json, MtsPackListGson.class);
        ServicePackMts pack = MtsServicePackParser.parsePack(list.getPackList().get(0), app);
        for (Content content : pack.getContentList()) {
            File file = new File(content.getStoredPath());
            // The stored path's folders may not exist yet, so they are made before copying.
            file.getParentFile().mkdirs();
            Util.copyFileToOutputStream(new File(DATA + content.getURL()), new FileOutputStream(file));
        }
        return pack;
    }

    static String content(String id, String type, String file, String attributes) {
        // filename is the url's last segment, e.g. apps/mail.apk gives mail.apk; attributes are
        // inserted raw, so they must be single-quoted pairs or empty.
        return "{'id':'" + id + "','type':'" + type + "','name':'Item " + id + "','ver':'1','url':'" + file
                + "','filename':'" + new File(file).getName() + "','attributes':{" + attributes + "}}";
    }

    /**
     * Counts matching rows and closes the cursor; the query must return a cursor.
     */
    int count(Uri uri, String selection, String... args) {
        Cursor c = app.getContentResolver().query(uri, null, selection, args, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void unRegisterPackLeavesNoRows() throws Exception {
        ServicePackMts pack = pack("212", "switchable",
                content("20106", "application", "apps/mail.apk", "'package':'com.example.packs.mail'"),
                content("20101", "TERMSANDCOND", "office/tandc.html", ""));
        InstallerUtil.registerApp(pack, pack.getContentList().get(0), app);
        InstallerUtil.registerFile(9, pack.getContentList().get(1).getStoredPath(), pack, "tandc.html", app,
                pack.getContentList().get(1));
        // The two content rows come from registerApp and registerFile; savePackDetails adds the
        // pack's row under URI_PACKS.
        MtsServicePackParser.savePackDetails(pack, app, false);
        assertEquals(2, count(ContentProvider.URI, "packId=?", "212"));
        // Type 9 is the type registerFile was given, so it finds the terms content.
        assertEquals("20101", InstallerUtil.getContentIdByType(9, app).get(0));

        InstallerUtil.unRegisterPack("212", app);

        // One call removes both the content rows and the pack row.
        assertEquals(0, count(ContentProvider.URI, "packId=?", "212"));
        assertEquals(0, count(ContentProvider.URI_PACKS, "id=?", "212"));
    }

    @Test
    public void defaultWallpaperBecomesTheWallpaper() throws Exception {
        ServicePackMts pack = pack("101", "switchable",
                content("10105", "wallpaper", "starter/wallpaper.png", "'default':'true'"),
                content("10106", "thumb", "starter/thumb.png", "'relation':'10105'"));

        InstallerUtil.installWallpaper(pack.getContentList().get(0), 50, pack, app);
        // The thumb goes after its wallpaper, which its relation attribute names as 10105.
        InstallerUtil.installWallpaper(pack.getContentList().get(1), 100, pack, app);

        assertNotNull(shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM));
        File kept = new File(app.getFilesDir(), "wallpapers/10105_wallpaper.png");
        assertTrue(kept.exists());
        // The thumb is stored under the wallpaper's id, 10105, not its own 10106.
        assertTrue(new File(app.getFilesDir(), "wallpapers/thumbs/10105_wallpaper.png").exists());
        // Exactly one row of itemType 3 points at the kept wallpaper file.
        assertEquals(1, count(ContentProvider.URI, "itemType=3 AND path=?", kept.getAbsolutePath()));
    }

    @Test
    public void ringtoneYieldsItsDefaultUris() throws Exception {
        ServicePackMts pack = pack("202", "contentoverlay", content("20210", "ringtone", "sunset/ringtone.wav",
                "'mimeType':'audio/x-wav','isRingtone':'true','isNotification':'true','isAlarm':'true',"
                        + "'default':'true','isDefaultNotification':'true','isDefaultAlarm':'false'"));

        // The attributes set default ringtone and default notification but isDefaultAlarm false,
        // so the alarm URI is null and notification equals ringtone.
        RingtoneSetting setting = InstallerUtil.installRingtone(pack.getContentList().get(0), 100, pack, app);

        assertNotNull(setting.mDefaultRingtone);
        assertEquals(setting.mDefaultRingtone, setting.mDefaultNotification);
        assertNull(setting.mDefaultAlarm);
        // The title Item 20210 is the name that content() builds for this item.
        Cursor c = app.getContentResolver().query(ContentProvider.URI, new String[] {"path"},
                "packId=? AND itemType=1 AND title=?", new String[] {"202", "Item 20210"}, null);
        assertTrue(c.moveToFirst());
        assertTrue(new File(c.getString(0)).exists());
        c.close();
    }
}
