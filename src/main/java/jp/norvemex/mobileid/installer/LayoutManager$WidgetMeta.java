package jp.norvemex.mobileid.installer;

import android.content.ComponentName;

import jp.norvemex.mobileid.installer.launcher.model.DesktopItem;
import jp.norvemex.mobileid.installer.launcher.model.ItemType;

import org.w3c.dom.Element;

public class LayoutManager$WidgetMeta {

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
