package jp.norvemex.mobileid.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;

import java.io.ByteArrayInputStream;
import java.util.List;

import jp.norvemex.mobileid.installer.launcher.IDLauncherFacade;
import jp.norvemex.mobileid.installer.launcher.IDLauncherFacadeFactory;
import jp.norvemex.mobileid.installer.launcher.model.Desktop;
import jp.norvemex.mobileid.installer.launcher.model.DesktopFolder;
import jp.norvemex.mobileid.installer.launcher.model.DesktopItem;
import jp.norvemex.mobileid.installer.launcher.model.ItemType;
import jp.norvemex.mobileid.installer.launcher.model.LauncherInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class COPLayoutTest {

    static DesktopItem app(String pkg, int screen, int x, int y) {
        DesktopItem item = new DesktopItem();
        item.setItemType(ItemType.APPLICATION);
        item.setIntent(new Intent().setComponent(new ComponentName(pkg, pkg + ".Main")).toUri(0));
        item.setScreenPriority(screen);
        item.setCellX(x);
        item.setCellY(y);
        return item;
    }

    @Test
    public void copItemsTakeFreeCellsAndOverflowGoesToAFolder() throws Exception {
        IDLauncherFacade facade = IDLauncherFacadeFactory.getFacadeInstance();
        LauncherInfo info = facade.getLauncherInfo();
        int rows = info.getHomescreenRows(), cols = info.getHomescreenColumns(), screens = info.getMaxHomeScreens();
        assertTrue(rows >= 2 && cols >= 3 && screens >= 2);

        // every cell taken but (0,0), (1,0) and (2,0) of screen 0
        Desktop current = new Desktop();
        for (int s = 0; s < screens; s++) {
            for (int y = 0; y < rows; y++) {
                for (int x = 0; x < cols; x++) {
                    if (s > 0 || y > 0 || x > 2) {
                        current.addDesktopItem(app("com.example.d" + s + "x" + x + "y" + y, s, x, y));
                    }
                }
            }
        }
        facade.restoreDesktop(current);

        String at = "' screenpriority='0' x='" + (cols - 1) + "' y='" + (rows - 1) + "' priority='";
        String cop = "<layout>"
                + "<application package='com.example.d1x0y0' class='.Main" + at + "0'/>" // already on the desktop
                + "<application package='com.cop.a' class='.Main" + at + "1'/>"
                + "<application package='com.cop.b' class='.Main" + at + "2'/>"
                + "<application package='com.cop.c' class='.Main" + at + "3'/>"
                + "<shortcut title='Web' intent='http://cop.example.com/" + at + "4'/>"
                + "</layout>";
        LayoutManager.Layout layout = new COPLayout().parseLayout(
                new ByteArrayInputStream(cop.getBytes("UTF-8")), RuntimeEnvironment.getApplication(), null);

        List<DesktopItem> items = layout.getDesktop().getDesktopItems();
        assertEquals(3 + screens * rows * cols - 3, items.size());
        LayoutManagerTest.assertPlace(items.get(0), ItemType.APPLICATION, -100, 0, 0, 0, 1, 1);
        assertEquals("com.cop.a", LayoutManagerTest.component(items.get(0)).getPackageName());
        LayoutManagerTest.assertPlace(items.get(1), ItemType.APPLICATION, -100, 0, 1, 0, 1, 1);
        assertEquals("com.cop.b", LayoutManagerTest.component(items.get(1)).getPackageName());
        LayoutManagerTest.assertPlace(items.get(2), ItemType.FOLDER, -100, 0, 2, 0, 1, 1);
        List<DesktopItem> overflow = ((DesktopFolder) items.get(2)).getChildren();
        assertEquals(2, overflow.size());
        assertEquals("com.cop.c", LayoutManagerTest.component(overflow.get(0)).getPackageName());
        assertEquals(-1L, overflow.get(0).getContainer().longValue());
        assertEquals("Web", overflow.get(1).getTitle());

        int copies = 0;
        for (DesktopItem item : items) {
            if (item.getIntent() != null && item.getIntent().contains("com.example.d1x0y0")) {
                copies++;
            }
        }
        assertEquals(1, copies);
    }

    /** A layout made for more home screens than the launcher has: what lies beyond is merged, not fatal. */
    @Test
    public void itemsOnScreensTheLauncherLacksAreMergedToo() throws Exception {
        IDLauncherFacade facade = IDLauncherFacadeFactory.getFacadeInstance();
        int screens = facade.getLauncherInfo().getMaxHomeScreens();

        String cop = "<layout>"
                + "<application package='com.cop.a' class='.Main' screenpriority='0' x='0' y='0' priority='0'/>"
                + "<application package='com.cop.b' class='.Main' screenpriority='" + screens + "' x='0' y='0' priority='1'/>"
                + "<restricted screenpriority='" + screens + "' x='1' y='0'/>"
                + "</layout>";
        LayoutManager.Layout layout = new COPLayout().parseLayout(
                new ByteArrayInputStream(cop.getBytes("UTF-8")), RuntimeEnvironment.getApplication(), null);

        List<DesktopItem> items = layout.getDesktop().getDesktopItems();
        assertEquals(2, items.size());
        LayoutManagerTest.assertPlace(items.get(0), ItemType.APPLICATION, -100, 0, 0, 0, 1, 1);
        assertEquals("com.cop.a", LayoutManagerTest.component(items.get(0)).getPackageName());
        assertEquals(ItemType.FOLDER, items.get(1).getItemType());
        List<DesktopItem> overflow = ((DesktopFolder) items.get(1)).getChildren();
        assertEquals(1, overflow.size());
        assertEquals("com.cop.b", LayoutManagerTest.component(overflow.get(0)).getPackageName());
    }
}
