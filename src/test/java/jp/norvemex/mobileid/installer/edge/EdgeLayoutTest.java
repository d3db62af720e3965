/*
 * Checks EdgeLayout.parseAndApplyEdgeLayout against the operator-panel provider that
 * DeviceProviders registers. It inserts one old row, writes a layout to the cache directory with a
 * Games folder holding Chess and a hotseat Mail application, and applies it. Read back by _id, the
 * panel must hold exactly three rows, Mail, the Games folder and Chess, and a FORCE_REFRESH
 * broadcast must have been sent.
 */
package jp.norvemex.mobileid.installer.edge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import devicestubs.DeviceProviders;

@RunWith(RobolectricTestRunner.class)
public class EdgeLayoutTest {

    private static final Uri PANEL = Uri.parse("content://com.sec.android.operatorpanel.id/FavoriteApps");

    /** A pack's edge-layout.xml replaces the edge panel's rows; the folder's child points at the folder. */
    @Test
    public void edgeLayoutReplacesThePanelRows() throws Exception {
        DeviceProviders.register();
        Application app = RuntimeEnvironment.getApplication();
        ContentResolver cr = app.getContentResolver();
        ContentValues old = new ContentValues();
        old.put("title", "Old");
        // The Old row exists only so that a count of 3 afterwards shows it was replaced rather
        // than kept.
        cr.insert(PANEL, old);
        File file = new File(app.getCacheDir(), "edge-layout.xml");
        try (FileWriter out = new FileWriter(file)) {
            out.write("<layout>"
                    + "<folder title=\"Games\" screen=\"1\" itemPosition=\"0\">"
                    + "<application package=\"com.example.chess\" class=\".Chess\" title=\"Chess\"/></folder>"
                    + "<application package=\"com.example.mail\" class=\"com.example.mail.Inbox\" title=\"Mail\""
                    + " screen=\"0\" itemPosition=\"2\" container=\"hotseat\"/></layout>");
        }

        new EdgeLayout().parseAndApplyEdgeLayout(file);

        // Rows are sorted by _id, and Mail comes first even though the folder is written first in
        // the XML.
        Cursor c = cr.query(PANEL, new String[] { "_id", "title", "packagename", "classname", "type", "container",
                "itempos" }, null, null, "_id");
        assertEquals(3, c.getCount());
        c.moveToNext();
        assertEquals("Mail", c.getString(1));
        // Mail's class is already fully qualified and is stored unchanged.
        assertEquals("com.example.mail.Inbox", c.getString(3));
        // The container "hotseat" is stored as -101, and itemPosition 2 lands in itempos.
        assertEquals(-101, c.getInt(5));
        assertEquals(2, c.getInt(6));
        c.moveToNext();
        long folderId = c.getLong(0);
        assertEquals("Games", c.getString(1));
        // The folder row has no package name.
        assertNull(c.getString(2));
        assertEquals(EdgeItem.ITEM_TYPE_FOLDER, c.getInt(4));
        c.moveToNext();
        assertEquals("Chess", c.getString(1));
        // The relative class ".Chess" is joined to its package: com.example.chess plus .Chess
        // gives com.example.chess.Chess.
        assertEquals("com.example.chess.Chess", c.getString(3));
        // The child's container column holds the folder row's _id, which is how Chess is tied to
        // Games.
        assertEquals(folderId, c.getLong(5));
        c.close();
        boolean refreshed = false;
        // Scans every broadcast the application sent for the panel's refresh action.
        for (Intent i : shadowOf(app).getBroadcastIntents())
            refreshed |= "com.sec.android.operatorpanel.FORCE_REFRESH".equals(i.getAction());
        assertTrue(refreshed);
    }
}
