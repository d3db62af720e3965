package jp.norvemex.mobileid.installer;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import jp.norvemex.mobileid.installer.launcher.model.Desktop;
import jp.norvemex.mobileid.installer.launcher.model.DesktopFolder;
import jp.norvemex.mobileid.installer.launcher.model.DesktopItem;
import jp.norvemex.mobileid.installer.launcher.model.ItemType;
import jp.norvemex.mobileid.logging.Logger;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads a pack's home-screen layout (layout.xml, as LayoutGeneratorService writes it) into the
 * launcher model. Root element "layout"; its elements are application, shortcut, widget and folder
 * (the applications and shortcuts inside a folder are its children), and restricted for cells the
 * layout keeps free. Attributes: x, y, w, h, screenpriority, container ("desktop", "hotseat" or a
 * number), title, intent or package + class, iconPackage, icon, priority.
 */
public class LayoutManager {

    static Logger log = Logger.forClass(LayoutManager.class);

    private final Context mContext;

    public LayoutManager(Context context) {
        mContext = context;
    }

    /**
     * Sets the item's container from the "container" attribute: "desktop" (-100, also when absent or
     * not a number), "hotseat" (-101) or a container id.
     */
    static void parseContainer(Element element, DesktopItem item) {
        String value = element.getAttribute("container");
        long container = -100L;
        if ("hotseat".equalsIgnoreCase(value)) {
            container = -101L;
        } else if (value.length() > 0 && !"desktop".equalsIgnoreCase(value)) {
            try {
                container = Long.parseLong(value);
            } catch (NumberFormatException e) {
                log.warn("parseContainer(): " + e.getMessage());
            }
        }
        item.setContainer(container);
    }

    /** The "screenpriority" attribute; 0 when absent. */
    static int getScreenPriority(Element element) {
        return intAttribute(element, "screenpriority", 0);
    }

    private static int intAttribute(Element element, String name, int defaultValue) {
        String value = element.getAttribute(name);
        return value.length() > 0 ? Integer.parseInt(value) : defaultValue;
    }

    /** What a folder can hold: applications (type 0) and shortcuts (type 1). */
    interface Folderable {
        int getType();
    }

    /**
     * A parsed layout: the desktop it describes and the cells it keeps free. A cell-less restricted
     * element (negative x) keeps its whole screen free.
     */
    public static class Layout {

        private final Desktop mDesktop = new Desktop();
        private final List<DesktopItem> mRestrictedSpaces = new ArrayList<DesktopItem>();
        /** The pack the layout belongs to; its shortcuts are registered under it when set. */
        private final String mPackId;

        public Layout() {
            this(null);
        }

        public Layout(String packId) {
            mPackId = packId;
            mDesktop.setDesktopItems(new ArrayList<DesktopItem>());
        }

        public Desktop getDesktop() {
            return mDesktop;
        }

        public List<DesktopItem> getRestrictedSpaces() {
            return mRestrictedSpaces;
        }

        /**
         * Adds the items of the layout read from inputStream to this layout's desktop, in document
         * order. screenImageDir is the folder of the pack's screen images; this vocabulary names none.
         */
        public void parse(InputStream inputStream, Context context, String screenImageDir) throws IOException {
            Element root;
            try {
                root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inputStream)
                        .getDocumentElement();
            } catch (ParserConfigurationException e) {
                throw new IOException("parse(): no XML parser", e);
            } catch (SAXException e) {
                throw new IOException("parse(): malformed layout", e);
            }

            NodeList nodes = root.getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                if (nodes.item(i).getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }
                Element element = (Element) nodes.item(i);
                DesktopItem item = fromElement(element, context);
                if (item == null) {
                    log.warn("parse(): skipping unknown element " + element.getNodeName());
                } else if (item.getItemType() == ItemType.RESTRICTED) {
                    mRestrictedSpaces.add(item);
                } else {
                    mDesktop.addDesktopItem(item);
                }
            }
            if (log.isDebugEnabled()) {
                log.debug("parse(): " + mDesktop.getDesktopItems().size() + " items, "
                        + mRestrictedSpaces.size() + " restricted spaces");
            }
        }

        private DesktopItem fromElement(Element element, Context context) {
            String name = element.getNodeName();
            if ("shortcut".equals(name)) {
                return ShortcutMeta.fromElement(element, mPackId, context, mPackId != null);
            }
            if ("widget".equals(name)) {
                return WidgetMeta.fromElement(element);
            }

            DesktopItem item;
            if ("application".equals(name)) {
                item = new DesktopItem();
                item.setItemType(ItemType.APPLICATION);
                item.setIntent(applicationIntent(element));
            } else if ("folder".equals(name)) {
                DesktopFolder folder = new DesktopFolder();
                folder.setItemType(ItemType.FOLDER);
                NodeList nodes = element.getChildNodes();
                for (int i = 0; i < nodes.getLength(); i++) {
                    String childName = nodes.item(i).getNodeName();
                    if ("application".equals(childName) || "shortcut".equals(childName)) {
                        DesktopItem child = fromElement((Element) nodes.item(i), context);
                        // -1: held by a folder rather than placed on the desktop or hotseat
                        child.setContainer(-1L);
                        folder.addChild(child);
                    }
                }
                item = folder;
            } else if ("restricted".equals(name)) {
                item = new DesktopItem();
                item.setItemType(ItemType.RESTRICTED);
                item.setScreenPriority(getScreenPriority(element));
                item.setCellX(intAttribute(element, "x", -1));
                item.setCellY(intAttribute(element, "y", 0));
                item.setSpanX(intAttribute(element, "w", 1));
                item.setSpanY(intAttribute(element, "h", 1));
                return item;
            } else {
                return null;
            }

            parseContainer(element, item);
            item.setScreenPriority(getScreenPriority(element));
            item.setCellX(Integer.parseInt(element.getAttribute("x")));
            item.setCellY(Integer.parseInt(element.getAttribute("y")));
            item.setSpanX(intAttribute(element, "w", 1));
            item.setSpanY(intAttribute(element, "h", 1));
            String title = element.getAttribute("title");
            item.setTitle(title.length() > 0 ? title : null);
            item.setPriority(intAttribute(element, "priority", 0));
            return item;
        }

        /**
         * The "intent" attribute, or else a launcher intent for package + class (a class starting
         * with "." is relative to the package). The package is set on the intent too, so that a
         * placeholder app (package ending in ".vpl") can be told from its full app.
         */
        private static String applicationIntent(Element element) {
            String intent = element.getAttribute("intent");
            if (intent.length() > 0) {
                return intent;
            }
            String packageName = element.getAttribute("package");
            String className = element.getAttribute("class");
            if (className.startsWith(".")) {
                className = packageName + className;
            }
            return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setComponent(new ComponentName(packageName, className)).setPackage(packageName)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                    .toUri(0);
        }
    }

    static class ShortcutMeta implements Folderable {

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

    public static class WidgetMeta {

        static DesktopItem fromElement(Element element) {
            DesktopItem widget = new DesktopItem();
            widget.setContainer(-100L);
            widget.setItemType(ItemType.APPWIDGET);
            widget.setScreenPriority(LayoutManager.getScreenPriority(element));

            widget.setCellX(Integer.parseInt(element.getAttribute("x")));
            widget.setCellY(Integer.parseInt(element.getAttribute("y")));

            // Unlike shortcuts, w and h have no default; a missing value makes parseInt throw.
            widget.setSpanX(Integer.parseInt(element.getAttribute("w")));
            widget.setSpanY(Integer.parseInt(element.getAttribute("h")));

            String packageName = element.getAttribute("package");
            String className = element.getAttribute("class");

            // A class name starting with "." is relative to the package name
            String widgetClass;
            // A relative class is appended to the package, e.g. "com.example" and ".Provider" give
            // "com.example.Provider".
            if (className!=null && className.startsWith(".")) {
                widgetClass = packageName + className;
            } else {
                widgetClass = className;
            }

            widget.setAppWidgetProvider(new ComponentName(packageName, widgetClass));
            // Priority is optional here too and stays unset when absent.
            if (!element.getAttribute("priority").equals("")) {
            	widget.setPriority(Integer.parseInt(element.getAttribute("priority")));
            }

            return widget;
        }
    }
}
