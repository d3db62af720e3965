package jp.norvemex.mobileid.installer.edge;

import java.util.ArrayList;

import jp.norvemex.mobileid.logging.Logger;

import org.w3c.dom.Element;

public class EdgeItem {

	/**
	 * Flag that indicates that this EdgeItem is a folder. Folder items should
	 * always contain one or more additional items. When an item contains
	 * children, the children are stored in the mChildren array list.
	 */
    public static final int ITEM_TYPE_FOLDER = 2;
    
    /**
     * Container id of the desktop; also used when the container value is
     * missing or not numeric.
     */
    private static final int CONTAINER_DESKTOP_I = -100;
    /**
     * Container name that maps to CONTAINER_DESKTOP_I.
     */
    private static final String CONTAINER_DESKTOP_S = "desktop";
    
    private static final int CONTAINER_HOTSEAT_I = -101;
    private static final String CONTAINER_HOTSEAT_S = "hotseat";
    
    /**
     * Flag that indicates that this EdgeItem is a "regular" item.
     */
    public static final int ITEM_TYPE_DEFAULT = 0;

    /**
     * Deliberately an invalid number of widget id.
     */
    private static final int WIDGET_ID_DEFAULT = -1;

    private static Logger log = Logger.forClass(EdgeItem.class);

	private String mClassName;

	private ArrayList<EdgeItem> mChildren = null;

	private long mContainer;
	private long mId;
	private int mItemPosition;
	private String mPackageName;
	private int mScreen;
	private String mTitle;

    private int mWidgetId = WIDGET_ID_DEFAULT;

    private int mType = ITEM_TYPE_DEFAULT;
	
	public EdgeItem() {
		mChildren = new ArrayList<EdgeItem>();
	}
	
    /**
     * Needed a method to check the value of the container, if it is not
     * specified. We want to return CONTAINER_DESKTOP_I in this case. Since we
     * call Integer.parseInt() we need to check exceptions when the container
     * is not filled in, or not a numeric value.
     * 
     * @return CONTAINER_DESKTOP_I or the value specified in layout.xml.
     */
    private int checkNumericContainerValue(String value) {
        int retInt = EdgeItem.CONTAINER_DESKTOP_I;
        try {
            retInt = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            log.warn("checkNumericContainerValue(): " + e.getMessage());
        }
        return retInt;
    }
    
    /**
     * Get the 'container' value from the DOM Element. Support both the reading
     * of the name name/value pair LAYOUT_ELEM_CONTAINER="100" or in the case
     * where LAYOUT_ELEM_CONTAINER = "desktop" or "hotseat".
     */
	private long getContainerValue(Element element) {
		String tmpContainer = getStringElement(element,
				EdgeLayout.LAYOUT_ELEM_CONTAINER);
		long retInt;
		if ((null == tmpContainer) || (tmpContainer.length() <= 0)) {
			retInt = checkNumericContainerValue(tmpContainer);
		} else {
			if (EdgeItem.CONTAINER_DESKTOP_S.equalsIgnoreCase(tmpContainer)) {
				retInt = EdgeItem.CONTAINER_DESKTOP_I;
			} else if (EdgeItem.CONTAINER_HOTSEAT_S.equalsIgnoreCase(tmpContainer)) {
				retInt = EdgeItem.CONTAINER_HOTSEAT_I;
			} else {
				retInt = checkNumericContainerValue(tmpContainer);
			}
		}
		if (log.isVerboseEnabled()) {
            log.verbose("getContainerValue(): retInt = " + retInt);
		}
		return retInt;
	}
	
	/**
	 * @param element
	 * @param elementName
	 * @return
	 */
    public static int getIntElement(Element element, String elementName) {
        String tmpIntE = element.getAttribute(elementName);
        int retInt = -1;
        if (null != tmpIntE) {
            try {
                retInt = Integer.parseInt(tmpIntE);
            } catch (NumberFormatException e) {
                log.warn("getIntElement(): " + e.getMessage());
            }
        }
        if (log.isVerboseEnabled()) {
            log.verbose("getIntElement(): elementName = " + elementName + ", value = " + retInt);
        }
        return retInt;
	}

    /**
     * Looks for the given element name and returns its string value.
     * 
     * @param element
     * @param elementName
     * @return String value of element or null
     */
    public static String getStringElement(Element element, String elementName) {
        String retStr = element.getAttribute(elementName);
        if (null != retStr) {
            retStr = retStr.trim();
        }
        if (log.isVerboseEnabled()) {
            log.verbose("getStringElement(): elementName = " + elementName + ", value = " + retStr);
        }
        return retStr;
    }
	
	public void addChild(EdgeItem item) {
		mChildren.add(item);
	}

	public void clearChildren() {
		mChildren.clear();
	}
	
    /**
     * Fills this item from the attributes of the DOM Element; used for both
     * folders and applications.
     * 
     * @param element
     */
    public void fromElement(Element element) {
        setContainer(getContainerValue(element));
        setScreen(getIntElement(element, EdgeLayout.LAYOUT_ELEM_SCREEN));
        setItemPosition(getIntElement(element, EdgeLayout.LAYOUT_ELEM_ITEM_POSITION));
        setPackageName(getStringElement(element, EdgeLayout.LAYOUT_ELEM_PACKAGE));
        String tmpClName = getStringElement(element, EdgeLayout.LAYOUT_ELEM_CLASS);
        if (tmpClName.startsWith(".")) {
            setClassName(getPackageName() + tmpClName);
        } else {
            setClassName(tmpClName);
        }
        setTitle(getStringElement(element, EdgeLayout.LAYOUT_ELEM_TITLE));
    }

    public ArrayList<EdgeItem> getChildren() {
		return mChildren;
	}

	public String getClassName() {
		return mClassName;
	}

	public long getContainer() {
		return mContainer;
	}

	public long getId() {
		return mId;
	}

	public int getItemPosition() {
		return mItemPosition;
	}
	
	public String getPackageName() {
		return mPackageName;
	}
	
	public int getScreen() {
		return mScreen;
	}

	public String getTitle() {
		return mTitle;
	}

    public int getType() {
        return mType;
    }
    
    public int getWidgetId() {
        return mWidgetId;
    }

    /**
     * Hashing is not supported for EdgeItem.
     */
	@Override
	public int hashCode() {
		throw new UnsupportedOperationException("hashCode not implemented in EdgeItem");
	}

	public void setChildren(ArrayList<EdgeItem> children) {
		mChildren = children;
	}

	public void setClassName(String className) {
		mClassName = className;
	}

	public void setContainer(long container) {
		mContainer = container;
	}

	public void setId(long id) {
		mId = id;
	}

	public void setItemPosition(int itemPosition) {
		mItemPosition = itemPosition;
	}

	public void setPackageName(String packageName) {
		mPackageName = packageName;
	}

	public void setScreen(int screen) {
		mScreen = screen;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

    public void setType(int type) {
        mType = type;
    }
	
    public void setWidgetId(int widgetId) {
        mWidgetId = widgetId;
    }

    /**
     * Debug representation of all fields of this item.
     */
    @Override
    public String toString() {
        String st0 = "mId=" + getId();
        String st1 = ", mPackageName=" + getPackageName();
        String st2 = ", mClassName=" + getClassName();
        String st3 = ", mWidgetId=" + getWidgetId();
        String st4 = ", mType=" + getType();
        String st5 = ", mScreen=" + getScreen();
        String st6 = ", mContainer=" + getContainer();
        String st7 = ", mItemPosition=" + getItemPosition();
        String st8 = ", mTitle=" + getTitle();
        String retStr = "DesktopItem: " + st0 + st1 + st2 + st3 + st4 + st5 + st6 + st7 + st8;
        return retStr;
    }
	
}
