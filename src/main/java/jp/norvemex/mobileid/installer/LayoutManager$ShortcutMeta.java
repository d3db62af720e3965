package jp.norvemex.mobileid.installer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import jp.norvemex.mobileid.installer.launcher.model.DesktopItem;
import jp.norvemex.mobileid.installer.launcher.model.ItemType;

import org.w3c.dom.Element;

class LayoutManager$ShortcutMeta implements LayoutManager$Folderable {

    @Override
    public int getType() {
        return 1;
    }

    /**
     * Builds a shortcut item from a layout element. When storeitem is true, it also stores the
     * shortcut in the content provider under packId, once per intent.
     */
    static DesktopItem fromElement(Element element, String packId, Context context, boolean storeitem) {
        DesktopItem shortcut = new DesktopItem();
        LayoutManager.parseContainer(element, shortcut);
        shortcut.setItemType(ItemType.SHORTCUT);
        shortcut.setShortcut(true);
        shortcut.setScreenPriority(LayoutManager.getScreenPriority(element));
        // x and y are required: a missing or non-numeric value makes parseInt throw
        // NumberFormatException.
        shortcut.setCellX(Integer.parseInt(element.getAttribute("x")));
        shortcut.setCellY(Integer.parseInt(element.getAttribute("y")));

        // Width and height are optional and fall back to a one-cell span.
        String s = element.getAttribute("w");
        if (s != null && s.length() > 0) {
            shortcut.setSpanX(Integer.parseInt(s));
        } else {
            shortcut.setSpanX(1);
        }

        s = element.getAttribute("h");
        if (s != null && s.length() > 0) {
            shortcut.setSpanY(Integer.parseInt(s));
        } else {
            shortcut.setSpanY(1);
        }

        String newTitle = element.getAttribute("title");
        String newIntent = element.getAttribute("intent");

        if (storeitem) {
            // Only store shortcuts if specifically told to do so
            // Make sure that we don't add the same shortcut twice

            Cursor c = context.getContentResolver().query(ContentProvider.URI,
                    new String[] {"path"},
                    "packId=?", new String[] {packId}, "");
            List<String> path = new ArrayList<String>();
            int pathColumn = c.getColumnIndex("path");
            // Collects every stored path for this packId, so the check below compares against all
            // of them.
            if (c.moveToFirst()) {
                do {
                    path.add(c.getString(pathColumn));
                    if(LayoutManager.log.isDebugEnabled()) LayoutManager.log.debug("fromElement(): cursor row PATH = " + c.getString(pathColumn));
                } while (c.moveToNext());
            }
            c.close();


            // Duplicates are matched on the intent string alone; a different title or icon does
            // not cause a second insert.
            if (!path.contains(newIntent)) {
                ContentValues values = new ContentValues();
                values.put("title", newTitle);
                values.put("packId", packId);
                values.put("itemType", Integer.valueOf(7));
                values.put("iconPackage", element.getAttribute("iconPackage"));
                values.put("iconResource", element.getAttribute("icon"));
                values.put("path", newIntent);

                context.getContentResolver().insert(ContentProvider.URI , values);
            }
        }

        shortcut.setIntent(newIntent);
        shortcut.setTitle(newTitle);
        shortcut.setIconPackage(element.getAttribute("iconPackage"));
        shortcut.setIconResource(element.getAttribute("icon"));

        // if iconResource starts with ':' then we need resolve it
        if (shortcut.getIconResource() != null &&
            shortcut.getIconPackage() != null &&
            shortcut.getIconResource().startsWith(":")) {
                // Prefixes the package, e.g. "com.example" and ":drawable/icon" give
                // "com.example:drawable/icon".
                shortcut.setIconResource(shortcut.getIconPackage() + shortcut.getIconResource());
        }
        // Priority stays unset when the attribute is absent; a non-numeric value throws.
        if (!element.getAttribute("priority").equals("")) {
            shortcut.setPriority(Integer.parseInt(element.getAttribute("priority")));
        }

        return shortcut;
    }
}
