/*
 * Builds a desktop holding a folder of two items and a widget, gives it to the launcher facade
 * with setNewDesktop, reads it back with getDesktop and checks what survives the round trip. The
 * checks cover extras, item order, types, titles, intents, the widget's provider, id, cell and
 * span values, and the link from a folder's child back to its folder. The item helper gives every
 * item the same baseline fields, so each assertion only has to cover what the test sets on top of
 * them.
 */
package jp.norvemex.mobileid.installer.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.ComponentName;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.norvemex.mobileid.installer.launcher.model.Desktop;
import jp.norvemex.mobileid.installer.launcher.model.DesktopFolder;
import jp.norvemex.mobileid.installer.launcher.model.DesktopItem;
import jp.norvemex.mobileid.installer.launcher.model.ItemType;

@RunWith(RobolectricTestRunner.class)
public class IDLauncherFacadeExtensionImplTest {

    /**
     * Fills the shared fields and returns the same object it was given, so a DesktopFolder passed
     * in can be cast back at the call site; every item starts at container -100 with a 1x1 span,
     * which the widget later widens to 4x2.
     */
    private static DesktopItem item(DesktopItem item, ItemType type, String title, String intent) {
        item.setItemType(type);
        item.setTitle(title);
        item.setIntent(intent);
        item.setContainer(-100);
        item.setSpanX(1);
        item.setSpanY(1);
        return item;
    }

    /** A desktop with a folder and a widget goes to the launcher and comes back whole. */
    @Test
    public void desktopWithFolderAndWidgetRoundTrips() {
        Desktop desktop = new Desktop();
        desktop.setExtras(new byte[] { 7, 8 });
        DesktopFolder folder = (DesktopFolder) item(new DesktopFolder(), ItemType.FOLDER, "Tools", null);
        folder.setScreenPriority(1);
        folder.addChild(item(new DesktopItem(), ItemType.APPLICATION, "Clock",
                "#Intent;component=com.example.clock/.Main;end"));
        folder.addChild(item(new DesktopItem(), ItemType.SHORTCUT, "Docs", "https://example.com/#Intent;end"));
        desktop.addDesktopItem(folder);
        DesktopItem widget = item(new DesktopItem(), ItemType.APPWIDGET, "Weather", null);
        widget.setAppWidgetProvider(new ComponentName("com.example.weather", "com.example.weather.Provider"));
        widget.setAppWidgetId(42);
        widget.setCellY(2);
        widget.setSpanX(4);
        widget.setSpanY(2);
        desktop.addDesktopItem(widget);

        // setNewDesktop has to run before getDesktop, because the read-back desktop is what every
        // assertion below checks.
        IDLauncherFacade facade = IDLauncherFacadeFactory.getFacadeInstance();
        facade.setNewDesktop(desktop);
        Desktop back = facade.getDesktop();

        assertArrayEquals(new byte[] { 7, 8 }, back.getExtras());
        List<DesktopItem> items = back.getDesktopItems();
        assertEquals(2, items.size());
        // Order is kept: the folder added first comes back at index 0 and the widget at index 1,
        // so the cast here relies on that order.
        DesktopFolder f = (DesktopFolder) items.get(0);
        assertEquals(ItemType.FOLDER, f.getItemType());
        assertEquals("Tools", f.getTitle());
        assertEquals(1, f.getScreenPriority());
        assertEquals(2, f.getChildren().size());
        DesktopItem docs = f.getChildren().get(1);
        assertEquals(ItemType.SHORTCUT, docs.getItemType());
        assertEquals("https://example.com/#Intent;end", docs.getIntent());
        // item() set this child's container to -100, yet it must come back as the folder's id, so
        // the round trip links children to the folder that holds them.
        assertEquals(f.getId(), docs.getContainer().longValue());
        DesktopItem w = items.get(1);
        assertEquals(ItemType.APPWIDGET, w.getItemType());
        // ComponentName compares by package and class name, so a newly built one with the same
        // names must equal the stored provider.
        assertEquals(new ComponentName("com.example.weather", "com.example.weather.Provider"), w.getAppWidgetProvider());
        assertEquals(42L, w.getAppWidgetId());
        assertEquals(2, w.getCellY());
        assertEquals(4, w.getSpanX());
        assertEquals(2, w.getSpanY());
    }
}
