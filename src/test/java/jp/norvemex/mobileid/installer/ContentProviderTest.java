package jp.norvemex.mobileid.installer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;

import java.util.List;

import jp.norvemex.mobileid.installer.launcher.IDLauncherFacade;
import jp.norvemex.mobileid.installer.launcher.IDLauncherFacadeFactory;
import jp.norvemex.mobileid.installer.launcher.model.Desktop;
import jp.norvemex.mobileid.installer.launcher.model.DesktopFolder;
import jp.norvemex.mobileid.installer.launcher.model.DesktopItem;
import jp.norvemex.mobileid.installer.launcher.model.ItemType;
import jp.norvemex.mobileid.installer.pack.model.PackInfo;
import jp.norvemex.mobileid.installer.pack.model.ServicePack.PackType;
import jp.norvemex.mobileid.installer.pack.model.ServicePackMts;
import jp.norvemex.mobileid.installer.util.DownloadCPHelper;
import jp.norvemex.mobileid.installer.util.PackCPHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContentProviderTest {

    final Context context = RuntimeEnvironment.getApplication();
    final ContentResolver resolver = context.getContentResolver();

    long insertPack(String id, String type, long coreSaveDate) {
        ContentValues cv = new ContentValues();
        cv.put("id", id);
        cv.put("name", "Pack " + id);
        cv.put("verName", "1.2");
        cv.put("verCode", 12);
        cv.put("isDefault", 1);
        cv.put("packType", type);
        cv.put("swIcon", new byte[] {4, 2});
        cv.put("coreSaveDate", coreSaveDate);
        return ContentUris.parseId(resolver.insert(ContentProvider.URI_PACKS, cv));
    }

    void insertComponent(String packId, int itemType, String path) {
        ContentValues cv = new ContentValues();
        cv.put("packId", packId);
        cv.put("packName", "Pack " + packId);
        cv.put("package", "com.example.app");
        cv.put("itemType", itemType);
        cv.put("path", path);
        resolver.insert(ContentProvider.URI, cv);
    }

    @Test
    public void packsAndComponentsRowsReadBackThroughTheHelpers() {
        long rowId = insertPack("cpPack", "switchable", 0);
        insertPack("coreOld", "core", 1);
        insertPack("coreNew", "core", System.currentTimeMillis());
        insertComponent("cpPack", 0, "/packs/app.apk");
        insertComponent("cpPack", 4, "/packs/layout.xml");

        PackInfo info = PackCPHelper.loadPackDetails(context, "cpPack");
        assertEquals(rowId, info.getDatabaseId());
        assertEquals("Pack cpPack", info.name);
        assertEquals("1.2", info.version);
        assertEquals(12, info.versionCode);
        assertTrue(info.isDefaultPack());
        assertEquals(PackType.SWITCHABLE, info.packType);
        assertArrayEquals(new byte[] {4, 2}, PackInfo.loadPackSwitcherIcon(context, rowId));
        assertEquals("coreNew", DownloadCPHelper.getCorePackId());

        assertEquals(2, DownloadCPHelper.getPackContentPaths("cpPack").length);
        assertEquals("/packs/layout.xml", DownloadCPHelper.getLayoutComponent("cpPack").path);
        assertTrue(PackCPHelper.appHasMultipleParents(context, "com.example.app"));

        PackCPHelper.deletePackId(context, "cpPack");
        assertNull(PackCPHelper.loadPackDetails(context, "cpPack"));
    }

    ServicePackMts downloading(String packId) {
        for (ServicePackMts pack : DownloadCPHelper.getMtsDownloadingPacks(context)) {
            if (packId.equals(pack.getId())) {
                return pack;
            }
        }
        return null;
    }

    @Test
    public void downloadRowsFollowTheirStatus() {
        ServicePackMts pack = new ServicePackMts();
        pack.setId("dlPack");
        pack.setTitle("Downloading pack");
        pack.setPackType(PackType.SWITCHABLE);
        DownloadCPHelper.createDownloadsRecord(pack, context);
        assertEquals("INITIATED", downloading("dlPack").getStatus());

        DownloadCPHelper.updateDownloadsProgress("dlPack", 40, "/tmp/dl", context);
        assertEquals(40, downloading("dlPack").downloadPercent);
        assertEquals("Downloading pack", downloading("dlPack").getTitle());

        DownloadCPHelper.updateDownloadStatus(context, "dlPack", "READY_TO_INSTALL");
        assertNull(downloading("dlPack"));
    }

    static DesktopItem item(ItemType type, long id, long container, int screen, int x, int y, String title) {
        DesktopItem item = type == ItemType.FOLDER ? new DesktopFolder() : new DesktopItem();
        item.setItemType(type);
        item.setId(id);
        item.setContainer(container);
        item.setScreenPriority(screen);
        item.setCellX(x);
        item.setCellY(y);
        item.setTitle(title);
        item.setIntent(type == ItemType.FOLDER || type == ItemType.APPWIDGET ? null
                : "#Intent;component=com.example." + id + "/.Main;end");
        return item;
    }

    @Test
    public void getDesktopReturnsWhatSaveHomeScreenConfigStored() {
        Desktop desktop = new Desktop();
        desktop.addDesktopItem(item(ItemType.APPLICATION, 100, -100, 1, 2, 3, "Mail"));
        desktop.addDesktopItem(item(ItemType.APPLICATION, 101, -101, 0, 0, 0, "Phone"));
        DesktopFolder folder = (DesktopFolder) item(ItemType.FOLDER, 300, -100, 0, 3, 0, "Tools");
        folder.addChild(item(ItemType.APPLICATION, 301, 300, 0, 0, 0, "Calc"));
        folder.addChild(item(ItemType.SHORTCUT, 302, 300, 0, 1, 0, "Help"));
        desktop.addDesktopItem(folder);
        DesktopItem widget = item(ItemType.APPWIDGET, 200, -100, 0, 0, 1, null);
        widget.setAppWidgetProvider(new ComponentName("com.example.clock", "com.example.clock.Provider"));
        widget.setSpanX(4);
        widget.setSpanY(2);
        desktop.addDesktopItem(widget);
        desktop.setExtras(new byte[] {7, 8});

        IDLauncherFacade facade = IDLauncherFacadeFactory.getFacadeInstance();
        facade.restoreDesktop(desktop);
        insertPack("deskPack", "switchable", 0);
        PackSwitcherLoader.saveHomeScreenConfig(context, "deskPack");

        List<DesktopItem> saved = facade.getDesktop().getDesktopItems();
        Desktop restored = ContentProvider.getDesktop(context, "deskPack");
        List<DesktopItem> items = restored.getDesktopItems();
        assertEquals(4, saved.size());
        assertEquals(saved.size(), items.size());
        for (int i = 0; i < saved.size(); i++) {
            assertEquals(saved.get(i).toStringLite() + saved.get(i).getIntent(),
                    items.get(i).toStringLite() + items.get(i).getIntent());
        }
        List<DesktopItem> children = ((DesktopFolder) items.get(2)).getChildren();
        assertEquals(2, children.size());
        assertEquals("Calc", children.get(0).getTitle());
        assertEquals(ItemType.SHORTCUT, children.get(1).getItemType());
        assertEquals(new ComponentName("com.example.clock", "com.example.clock.Provider"),
                items.get(3).getAppWidgetProvider());
        assertArrayEquals(new byte[] {7, 8}, restored.getExtras());
    }
}
