/*
 * Exports the current launcher layout to an XML file in the app's external files directory,
 * handling each request on the IntentService worker thread. onHandleIntent reads desktop items
 * from the launcher facade, groups them by screen priority and writes each group, then writes the
 * hotseat items. extractValues turns each item into an element and recurses into folders, and
 * setIntent adds its launch target. Progress and results are shown as toasts posted to a Handler
 * made in onCreate, because onHandleIntent does not run on the main thread.
 */
package jp.norvemex.mobileid.installer.service;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.util.SparseArray;
import android.widget.Toast;

import java.io.File;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import jp.norvemex.mobileid.installer.launcher.IDLauncherFacade;
import jp.norvemex.mobileid.installer.launcher.IDLauncherFacadeFactory;
import jp.norvemex.mobileid.installer.launcher.model.DesktopFolder;
import jp.norvemex.mobileid.installer.launcher.model.DesktopItem;
import jp.norvemex.mobileid.installer.launcher.model.ItemType;
import jp.norvemex.mobileid.installer.launcher.model.LauncherFacadeException;
import jp.norvemex.mobileid.installer.util.Util;
import jp.norvemex.mobileid.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class LayoutGeneratorService extends IntentService {
	/**
	 * Element and attribute names used in the generated XML.
	 */
	public static final String LAYOUT = "layout";
	public static final String FOLDER = "folder";
	public static final String WIDGET = "widget";
	public static final String SHORTCUT = "shortcut";
	public static final String APP = "application";
	public static final String HEIGHT = "h";
	public static final String WIDTH = "w";
	public static final String SCREEN = "screenpriority";
	public static final String CELLX = "x";
	public static final String CELLY = "y";
	public static final String PACKAGE = "package";
	public static final String CLASS = "class";
	public static final String INTENT = "intent";
	public static final String TITLE = "title";
	public static final String ICON_PACKAGE = "iconPackage";
	public static final String ICON = "icon";

	Logger log = Logger.forClass(LayoutGeneratorService.class);
	
	/**
	 * Created in onCreate, which runs on the main thread, so runnables posted to it can show
	 * toasts.
	 */
	Handler mToastHandler;
	
	@Override
	public void onCreate() {
		super.onCreate();
		mToastHandler = new Handler();
	}
	
	public LayoutGeneratorService() {
		super("LayoutGeneratorService");
	}

	public LayoutGeneratorService(String name) {
		super(name);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		mToastHandler.post(new Runnable() {
			
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), "Reading layout...", Toast.LENGTH_SHORT).show();
			}
		});

		try {
			IDLauncherFacade facade = IDLauncherFacadeFactory.getFacadeInstance();
			
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			Document dom = docBuilder.newDocument();
			Element rootElement = dom.createElement(LAYOUT);
			dom.appendChild(rootElement);
			rootElement.appendChild(dom.createComment("DesktopItems"));
			
			List<DesktopItem> desktopItems = facade.getDesktop().getDesktopItems();
			// SparseArray keeps its keys sorted in ascending order, so screens are written in
			// increasing priority whatever the item order. Example: items with priorities 2, 0, 2
			// give ScreenPriority 0 with one item, then ScreenPriority 2 with two.
			SparseArray<ArrayList<DesktopItem>> screens = new SparseArray<ArrayList<DesktopItem>>();
			for (DesktopItem item : desktopItems) {
				if (item.getContainer() == -101) {
					continue; // written below, among the HotseatItems
				}
				// Creates the list for a screen the first time one of its items is seen.
				if (screens.get(item.getScreenPriority()) == null) {
					screens.append(item.getScreenPriority(), new ArrayList<DesktopItem>());
				}
				screens.get(item.getScreenPriority()).add(item);
			}
			for (int i = 0; i < screens.size(); ++i) {
				int screenNumber = screens.keyAt(i);
				rootElement.appendChild(dom.createComment("ScreenPriority " + screenNumber));
				addItemsToFile(dom, rootElement, screens.get(screenNumber));
			}
			
			rootElement.appendChild(dom.createComment("HotseatItems"));
			addItemsToFile(dom, rootElement, facade.getDesktop().getHotseatItems());
			
			// getExternalFilesDir can return null when external storage is unavailable; the
			// resulting NullPointerException is caught below and reported as a failure.
			String filePath = Util.getApplication().getExternalFilesDir(null).getAbsolutePath() + File.separator;
			File fileDir  = new File(filePath);
			if (!fileDir.exists()) {
				fileDir.mkdirs();
			}
			// The name is the current time in milliseconds followed by layout.xml, so each export
			// gets its own file.
			final File layoutFile = new File(fileDir, System.currentTimeMillis() + LAYOUT + ".xml");
			
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer =transformerFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            // OutputKeys.INDENT only turns indenting on; this extension property sets the indent
            // to two spaces.
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            DOMSource source = new DOMSource(dom);
            StreamResult result=new StreamResult(layoutFile);
            transformer.transform(source, result);
            
			mToastHandler.post(new Runnable() {
				
				@Override
				public void run() {
					Toast.makeText(getApplicationContext(), "Created file at " + layoutFile.toString(), Toast.LENGTH_LONG).show();
				}
			});
		} catch (LauncherFacadeException e) {
			// Every failure is printed and then reported with the same generic toast.
			e.printStackTrace();
			showFail(e);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			showFail(e);
		} catch (TransformerConfigurationException e) {
			e.printStackTrace();
			showFail(e);
		} catch (TransformerException e) {
			e.printStackTrace();
			showFail(e);
		} catch (NullPointerException e) {
			
			e.printStackTrace();
			showFail(e);
		}
		
	}
	
	/**
	 * Items for which extractValues returns null, because their type is not handled, are left out.
	 */
	private void addItemsToFile(Document dom, Element rootElement, List<DesktopItem> desktopItems) {
		for (int i = 0; i < desktopItems.size(); ++i) {
			Element element = extractValues(dom, desktopItems.get(i));
			if (element != null) {
				rootElement.appendChild(element);
			}
		}
	}
	
	/**
	 * The tag comes from the item type, with type-specific attributes: icon data for shortcuts,
	 * span and provider for widgets, and children for folders. Shared attributes for screen, title
	 * and cell position follow. Types outside these four produce null and get no attributes.
	 */
	private Element extractValues(Document dom, DesktopItem item) {
		Element res = null;
		if (item.getItemType() == ItemType.APPLICATION) {
			res = dom.createElement(APP);
		} else if (item.getItemType() == ItemType.SHORTCUT) {
			res = dom.createElement(SHORTCUT);
			if (item.getIconPackage() != null) {
				res.setAttribute(ICON_PACKAGE, item.getIconPackage());
			}
			if (item.getIconResource() != null) {
				res.setAttribute(ICON, item.getIconResource());
			}
		} else if (item.getItemType() == ItemType.APPWIDGET) {
			res = dom.createElement(WIDGET);
			// Spans are written as h and w: spanY is the height and spanX the width.
			res.setAttribute(HEIGHT, String.valueOf(item.getSpanY()));
			res.setAttribute(WIDTH, String.valueOf(item.getSpanX()));
			res.setAttribute(CLASS, item.getAppWidgetProvider().getClassName());
			res.setAttribute(PACKAGE, item.getAppWidgetProvider().getPackageName());
		} else if (item.getItemType() == ItemType.FOLDER) {
			res = dom.createElement(FOLDER);
			// Folder children are converted recursively and nested inside the folder element.
			for (int i = 0; i < ((DesktopFolder)item).getChildren().size(); ++i) {
				res.appendChild(extractValues(dom, ((DesktopFolder)item).getChildren().get(i)));
			}
		}
		
		if (res != null) {
			res.setAttribute(SCREEN, String.valueOf(item.getScreenPriority()));
			if (item.getTitle() != null) {
				res.setAttribute(TITLE, item.getTitle());
			}
			res.setAttribute(CELLX, String.valueOf(item.getCellX()));
			res.setAttribute(CELLY, String.valueOf(item.getCellY()));
			// Widgets are excluded because their package and class already come from the widget
			// provider.
			if (item.getIntent() != null && item.getItemType() != ItemType.APPWIDGET) {
				setIntent(res, item);
			}
		}
		return res;
	}
	
	private void setIntent(Element element, DesktopItem item) {
		try {
			// When the intent names a complete component, only its package and class are written;
			// otherwise the full intent URI string goes into the intent attribute. An unparsable
			// URI leaves the element with no launch target.
			Intent intent = Intent.parseUri(item.getIntent(), 0);
			ComponentName componentName = intent.getComponent();
			if (componentName == null ||
					componentName.getPackageName() == null ||
					componentName.getClassName() == null) {
				element.setAttribute(INTENT, item.getIntent());
			} else {
				element.setAttribute(PACKAGE, componentName.getPackageName());
				element.setAttribute(CLASS, componentName.getClassName());
			}
			
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Posts a generic failure toast on the main thread; the exception itself is not shown to the
	 * user.
	 */
	private void showFail(Exception e) {
		mToastHandler.post(new Runnable() {
			
			@Override
			public void run() {
				
				Toast.makeText(getApplicationContext(), "Problem making file.", Toast.LENGTH_LONG).show();
			}
		});
	}
	
}
