/*
 * Parses a fixed XML layout with LayoutManager.Layout under Robolectric and checks two results:
 * the desktop model it builds and the shortcut rows it writes to the app's ContentProvider. The
 * LAYOUT string covers each element kind, and assertPlace and component turn each parsed
 * DesktopItem into values that can be compared.
 */
package jp.norvemex.mobileid.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import java.io.ByteArrayInputStream;
import java.util.List;

import jp.norvemex.mobileid.installer.launcher.model.DesktopFolder;
import jp.norvemex.mobileid.installer.launcher.model.DesktopItem;
import jp.norvemex.mobileid.installer.launcher.model.ItemType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LayoutManagerTest {

    /**
     * Five top-level elements, one per kind, and the folder holds two more. Class names that start
     * with a dot are relative to the package, so '.Inbox' under com.example.mail must come out as
     * com.example.mail.Inbox.
     */
    static final String LAYOUT = "<layout>"
            + "<application package='com.example.mail' class='.Inbox' title='Mail' screenpriority='1' x='2' y='3'/>"
            + "<application intent='#Intent;component=com.example.dial/.Dialer;end' container='hotseat'"
            + " screenpriority='2' x='2' y='0'/>"
            + "<shortcut title='News' intent='http://news.example.com/' iconPackage='com.example.icons'"
            + " icon=':drawable/news' screenpriority='0' x='1' y='1'/>"
            + "<widget package='com.example.clock' class='.ClockProvider' screenpriority='0' x='0' y='2' w='4' h='2'/>"
            + "<folder title='Tools' screenpriority='0' x='3' y='0'>"
            + "<application package='com.example.calc' class='com.example.calc.Calc' x='0' y='0'/>"
            + "<shortcut title='Help' intent='http://help.example.com/' x='1' y='0'/>"
            + "</folder></layout>";

    /**
     * Checks an item's type, container id and screen priority, then its cell and span together as
     * one "x,y wxh" string, so a failure shows all four numbers at once, e.g. "0,2 4x2" for the
     * clock widget.
     */
    static void assertPlace(DesktopItem item, ItemType type, long container, int screen, int x, int y, int w, int h) {
        assertEquals(type, item.getItemType());
        assertEquals(container, item.getContainer().longValue());
        assertEquals(screen, item.getScreenPriority());
        assertEquals(x + "," + y + " " + w + "x" + h,
                item.getCellX() + "," + item.getCellY() + " " + item.getSpanX() + "x" + item.getSpanY());
    }

    /**
     * An item keeps its target as an intent URI string; parsing it back with flags 0 gives the
     * ComponentName to compare.
     */
    static ComponentName component(DesktopItem item) throws Exception {
        return Intent.parseUri(item.getIntent(), 0).getComponent();
    }

    @Test
    public void packLayoutParsesIntoDesktopAndRegistersShortcuts() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LayoutManager.Layout layout = new LayoutManager.Layout("layoutTestPack");
        layout.parse(new ByteArrayInputStream(LAYOUT.getBytes("UTF-8")), context, null);

        List<DesktopItem> items = layout.getDesktop().getDesktopItems();
        // Five, not seven: folder children live under the folder item, not in the top-level list.
        assertEquals(5, items.size());
        assertPlace(items.get(0), ItemType.APPLICATION, -100, 1, 2, 3, 1, 1);
        assertEquals(new ComponentName("com.example.mail", "com.example.mail.Inbox"), component(items.get(0)));
        assertEquals("Mail", items.get(0).getTitle());
        // container='hotseat' gives container -101, while elements with no container attribute get
        // -100, as items 0, 2, 3 and 4 show.
        assertPlace(items.get(1), ItemType.APPLICATION, -101, 2, 2, 0, 1, 1);
        assertPlace(items.get(2), ItemType.SHORTCUT, -100, 0, 1, 1, 1, 1);
        // The icon resource is iconPackage joined to icon, and icon already begins with its colon.
        assertEquals("com.example.icons:drawable/news", items.get(2).getIconResource());
        // The widget's w and h become its span, 4x2; the other items keep 1x1.
        assertPlace(items.get(3), ItemType.APPWIDGET, -100, 0, 0, 2, 4, 2);
        assertEquals(new ComponentName("com.example.clock", "com.example.clock.ClockProvider"),
                items.get(3).getAppWidgetProvider());
        assertPlace(items.get(4), ItemType.FOLDER, -100, 0, 3, 0, 1, 1);
        assertEquals("Tools", items.get(4).getTitle());

        List<DesktopItem> children = ((DesktopFolder) items.get(4)).getChildren();
        assertEquals(2, children.size());
        // Children carry container -1 and, having no screenpriority attribute, priority 0.
        assertPlace(children.get(0), ItemType.APPLICATION, -1, 0, 0, 0, 1, 1);
        assertEquals("com.example.calc", component(children.get(0)).getPackageName());
        assertPlace(children.get(1), ItemType.SHORTCUT, -1, 0, 1, 0, 1, 1);
        assertTrue(layout.getRestrictedSpaces().isEmpty());

        // the pack's shortcuts, folder ones included, are registered as its components (type 7)
        Cursor c = context.getContentResolver().query(ContentProvider.URI, new String[] {"path"},
                "packId=? AND itemType=7", new String[] {"layoutTestPack"}, "path");
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("http://help.example.com/", c.getString(0));
        c.close();
    }
}
