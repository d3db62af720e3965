package jp.norvemex.mobileid.installer.edge;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import jp.norvemex.mobileid.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class EdgeLayout {

    public static final String EDGE_LAYOUT_FILENAME = "edge-layout.xml";

    /**
     * Attribute values used in XML (edge-layout.xml) files
     */
    public static final String LAYOUT_ELEM_APPLICATION = "application";
    public static final String LAYOUT_ELEM_CLASS = "class";
    public static final String LAYOUT_ELEM_CONTAINER = "container";
    public static final String LAYOUT_ELEM_FOLDER = "folder";
    public static final String LAYOUT_ELEM_ITEM_POSITION = "itemPosition";
    public static final String LAYOUT_ELEM_PACKAGE = "package";
    public static final String LAYOUT_ELEM_SCREEN = "screen";
    public static final String LAYOUT_ELEM_TITLE = "title";

    Logger log = Logger.forClass(EdgeLayout.class);
	
	/**
	 * The list of desktop items read from the layout.xml file. The
	 * top level entries are applications or FOLDERS, and any folder
	 * will hold the array of (child) applications that belong to the
	 * folder.
	 */
    private ArrayList<EdgeItem> mEdgeItemList = null;
	
	public EdgeLayout() {
		mEdgeItemList = new ArrayList<EdgeItem>();
	}

	/**
	 * Process all of the <application> elements that are not inside a folder,
	 * adding them as instances of EdgeItem.
	 * 
	 * @param appList = NodeList of the application entries .
	 */
    private void processApplicationElements(NodeList appList) {
        final int listSize = appList.getLength();
        for (int index = 0; index < listSize; index++) {
            // Get this Node and convert to an Element.
            Element element = (Element) appList.item(index);

            // An <application> within a <folder> has already been added
            // as a child of that folder.
            String parentName = element.getParentNode().getNodeName();
            if (LAYOUT_ELEM_FOLDER.equals(parentName)) {
                if (log.isDebugEnabled()) {
                    log.debug("processApplicationElements(): Skipping element within folder; already processed");
                }
                continue;
            }

            // Interesting data is stored as attributes (XML), so we
            // will parse information as follows:
            EdgeItem edgeItem = new EdgeItem();
            edgeItem.fromElement(element);
            mEdgeItemList.add(edgeItem);
            
            if (log.isVerboseEnabled()) {
                log.verbose("processApplicationElements(): Added item = " + edgeItem.toString());
            }
        }
    }

	/**
	 * Parse the FOLDER elements. For each FOLDER element a folder item is
	 * added to the list, and each child element of the folder is added to
	 * that folder item as a child. The container of the children is set to
	 * the folder id when they are saved to the database.
	 */
    private void processFolderElements(NodeList folderList) {
        final int listSize = folderList.getLength();
        for (int index = 0; index < listSize; index++) {
            // Get the current element:
            Element element = (Element) folderList.item(index);
            // First, let's create the folder item.
            EdgeItem edgeItem = new EdgeItem();
            edgeItem.fromElement(element);
            // Folders have no package name or class name.
            edgeItem.setPackageName(null);
            edgeItem.setClassName(null);
            edgeItem.setType(EdgeItem.ITEM_TYPE_FOLDER);
            mEdgeItemList.add(edgeItem);
            if (log.isVerboseEnabled()) {
                log.verbose("processFolderElements(): Added FOLDER item = " + edgeItem.toString());
            }
			
            // Now add every child element of the folder as a child item.
            NodeList children = element.getChildNodes();
            int childCount = children.getLength();
            for(int childIndex = 0; childIndex < childCount; childIndex++) {
                Node child = children.item(childIndex);
                // Only element nodes are child items.
                if (child.getNodeType() == Node.ELEMENT_NODE) {
                    element = (Element) child;
                    EdgeItem childItem = new EdgeItem();
                    childItem.fromElement(element);
                    edgeItem.addChild(childItem);
                    if (log.isVerboseEnabled()) {
                        log.verbose("processFolderElements(): Added child item = " + childItem.toString());
                    }
                } // Endif
            } // Endfor - Children of FOLDER
        } // Endfor - FOLDERS
    }

    /**
     * Sort the list of EdgeItems by their screen number; this will order these items by
     * their position within the feed, and then they can be saved to the SQL database in
     * orderly fashion.
     */
    private void sortEdgeItemList() {
        Collections.sort(mEdgeItemList, new Comparator<EdgeItem>() {
            /**
             * Sort the items based upon the value of the mScreen attribute.
             */
            @Override
            public int compare(final EdgeItem item0, final EdgeItem item1) {
                int screenNum0 = item0.getScreen();
                int screenNum1 = item1.getScreen();
                int retInt = screenNum0 - screenNum1;
                return retInt;
            }
        });
    }

    /**
	 * Parse the edge-layout.xml that was part of the package to determine what application
	 * favorities for the edge panel feed to install to the edge panel, if any.
	 * 
	 * @return true on success parsing or false if we encounter an exception.
	 */
    public boolean parse(File edgeLayoutFile) {
		boolean retVal = true;
        try {
            // Create a parser, etc.
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            try {
                // Refuse DOCTYPE declarations so that no external entities are resolved.
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {
                // The parser does not know this feature; at least keep entities unexpanded.
                factory.setExpandEntityReferences(false);
            }
            DocumentBuilder parser = factory.newDocumentBuilder();

            Document document = parser.parse(edgeLayoutFile);

            // First process the folders.
            NodeList folderList = document.getElementsByTagName(LAYOUT_ELEM_FOLDER);
            if ((null == folderList) || (folderList.getLength() == 0)) {
                log.debug("parse(): No folder elements exist.");
            } else {
                processFolderElements(folderList);
            }

            // Now process the <application> desktop items.
            NodeList appList = document.getElementsByTagName(LAYOUT_ELEM_APPLICATION);
            if ((null == appList) || (appList.getLength() == 0)) {
                log.debug("parse(): No application elements exist.");
            } else {
                processApplicationElements(appList);
            }

        } catch (IOException e) {
            log.errorWithThrowable("parse(): Error reading edge file", e);
            retVal = false;

        } catch (ParserConfigurationException e) {
            log.errorWithThrowable("parse(): Error creating XML parcer", e);
            retVal = false;

        } catch (FactoryConfigurationError e) {
            log.errorWithThrowable("parse(): Error creating XML parcer", e);
            retVal = false;

        } catch (SAXException e) {
            log.errorWithThrowable("parse(): Error parsing layout.xml", e);
            retVal = false;

        } catch (Exception e) {
            log.errorWithThrowable("parse(): Error parsing layout.xml", e);
            retVal = false;
        }
		
        return retVal;
	}
	
    /**
     * Parses the given edge layout file, if it exists, and replaces the edge
     * panel favorites with the items it describes.
     * 
     * @param file = The edge-layout.xml file.
     */
    public void parseAndApplyEdgeLayout(File file) {
        if (!file.exists()) {
            if (log.isVerboseEnabled()) {
                log.verbose("parseAndApplyEdgeLayout(): " + 
                                    EDGE_LAYOUT_FILENAME + " does not exist in the pack.");
            }
            return;
        }

        try {
            // First let us parse the layout file to get the list of edge
            // feed items to be set up.
            boolean bool = parse(file);
            if (bool) {
                sortEdgeItemList();
                // Replace the favorites with the parsed items.
                EdgeItemDAO.refreshFavoritesApps(mEdgeItemList);
            }
        } catch (Exception e) {
            log.warnWithThrowable("parseAndApplyEdgeLayout(): ", e);
        }
    }
}
