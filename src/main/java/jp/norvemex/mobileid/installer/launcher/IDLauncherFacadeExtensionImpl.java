/*
 * Adapts the app's own launcher model to an external LauncherFacade built from the application
 * object. Each interface method logs at debug level, converts its arguments through a
 * ModelTranslator, calls the facade and converts any result back. The facade's
 * LauncherFacadeException is rethrown as the app's own LauncherFacadeException with the same
 * message and cause; since no method here declares it, that type is unchecked. A static
 * initializer finds by reflection which setAppWidgetId overload the external DesktopItem has. The
 * translator calls back into getAppWidgetId and setAppWidgetId here, so widget ids cross over
 * whether the API uses int or long.
 */
package jp.norvemex.mobileid.installer.launcher;

import static android.util.Log.DEBUG;

import android.net.Uri;

import java.lang.reflect.Method;
import java.util.List;

import jp.norvemex.internal.id.LauncherFacade;
import jp.norvemex.internal.id.LauncherFacadeException;
import jp.norvemex.internal.id.model.DesktopItem;
import jp.norvemex.mobileid.installer.launcher.model.Desktop;
import jp.norvemex.mobileid.installer.launcher.model.LauncherInfo;
import jp.norvemex.mobileid.installer.util.Util;
import jp.norvemex.mobileid.logging.Logger;

public class IDLauncherFacadeExtensionImpl implements IDLauncherFacade {
	static Logger log = Logger.forClass(IDLauncherFacadeExtensionImpl.class);
	
	/**
	 * DesktopItem.setAppWidgetId may take either an int or a long, depending
	 * on the platform. The static initializer looks up whichever variant is
	 * present so that both can be supported.
	 */
	private static Method mSetAppWidgetIdInt = null; 
	private static Method mSetAppWidgetIdLong = null;
	/**
	 * The translator keeps this object as its owner only to reach the two widget-id helpers below,
	 * so building it before the constructor body sets facade is harmless.
	 */
	private ModelTranslator trans = new ModelTranslator(this);
	private LauncherFacade facade;
	
	static {
		try {
			Class c = Class.forName("jp.norvemex.internal.id.model.DesktopItem");
			// The break below fires as soon as either field is set, so at most one variant is
			// recorded. If both overloads exist, whichever getMethods lists first wins.
			for (Method m : c.getMethods()) {
				if ("setAppWidgetId".equals(m.getName())) {
					Class[] classes = m.getParameterTypes();
					// A setAppWidgetId with no parameters would make classes[0] throw here; the
					// catch below absorbs it and leaves both fields null.
					log.debug("STATIC: parm type = " + classes[0].getName());
					if (classes[0].getName().equals("int"))
						mSetAppWidgetIdInt = m;
					else if (classes[0].getName().equals("long"))
						mSetAppWidgetIdLong = m;
				}
				
				if (mSetAppWidgetIdInt != null || mSetAppWidgetIdLong != null) break;
			}
		} catch (Exception e) {
			// After any failure both Method fields stay null, which turns setAppWidgetId into a
			// silent no-op.
			log.warnWithThrowable("STATIC: ", e);
		}
	}

	/**
	 * The getter is looked up on each call rather than cached. An Integer result is widened, so 42
	 * becomes 42L. A missing getter, a failed call, or a result of any other type yields -1.
	 */
	final long getAppWidgetId(DesktopItem item) {
		try {
			Method m = item.getClass().getMethod("getAppWidgetId");
			Object result = m.invoke(item);
			if (result instanceof Integer)
				return ((Integer)result).longValue();
			else if (result instanceof Long)
				return ((Long)result).longValue(); 
		} catch (Exception e) {
			log.warnWithThrowable("getAppWidgetId()", e);
		}
		
		return -1L;
	}
	
	/**
	 * The long setter is preferred. On the int path the value is narrowed by a cast, so
	 * 4294967301L arrives as 5. Failures are logged and never thrown, so conversion carries on
	 * without a widget id.
	 */
	final void setAppWidgetId(DesktopItem item, jp.norvemex.mobileid.installer.launcher.model.DesktopItem ddItem) {
		try {
				
			if (mSetAppWidgetIdLong != null) {
				Method m = mSetAppWidgetIdLong;
				m.invoke(item, ddItem.getAppWidgetId());				
			} else if (mSetAppWidgetIdInt != null) {
				Method m = mSetAppWidgetIdInt;
				m.invoke(item, (int)ddItem.getAppWidgetId());
			}
			
		} catch (Exception e) {
			log.warnWithThrowable("setAppWidgetId(): ", e);
		}
	}
	
	public IDLauncherFacadeExtensionImpl() {		
		this.facade = new LauncherFacade(Util.getApplication());
	}
	
	@Override
	public Uri addDesktopItemNoNotify(jp.norvemex.mobileid.installer.launcher.model.DesktopItem item) {
		// A null item is still handed to the translator, which turns it into null before the
		// facade call.
		if (log.isLoggable(DEBUG) && item != null)
        	log.debug("addDesktopItemNoNotify(): title = " + item.getTitle() 
        	          + " " + item.toStringLite());
		
		try {
	        DesktopItem di = trans.convertToExtModel(item);
			return facade.addDesktopItemNoNotify(di);
		} catch (LauncherFacadeException e) {
			throw new jp.norvemex.mobileid.installer.launcher.model.LauncherFacadeException(e.getMessage(), e.getCause());
		}
	}

	@Override
	public void deleteDesktopItemsByIDNoNotify(long[] ids) {
		// The length is read only when debug logging is on, so a null array fails here only in
		// that case.
		if (log.isLoggable(DEBUG))
        	log.debug("deleteDesktopItemsByIDNoNotify(): # to delete = "
        			  + ids.length);
		
		try {
			facade.deleteDesktopItemsByIDNoNotify(ids);
		} catch (LauncherFacadeException e) {
			throw new jp.norvemex.mobileid.installer.launcher.model.LauncherFacadeException(e.getMessage(), e.getCause());
		}
	}

	@Override
	public void deleteWidgetsFromHostByID(int[] ids) {
		if (log.isLoggable(DEBUG))
        	log.debug("deleteWidgetsFromHostByID(): # to delete = " 
        			  + ids.length);
		
		try {
			facade.deleteWidgetsFromHostByID(ids);
		} catch (LauncherFacadeException e) {
			throw new jp.norvemex.mobileid.installer.launcher.model.LauncherFacadeException(e.getMessage(), e.getCause());
		}
	}

	@Override
	public Desktop getDesktop() {
		try {
			jp.norvemex.internal.id.model.Desktop extDD = facade.getDesktop();
			Desktop desktop = trans.convertToIDModel(extDD);

			if (log.isLoggable(DEBUG)) {
		    	log.debug("getDesktop()");
		    	desktop.log(log);
		    }
		    
			return desktop;
		} catch (LauncherFacadeException e) {
			throw new jp.norvemex.mobileid.installer.launcher.model.LauncherFacadeException(e.getMessage(), e.getCause());
		}
	}

	@Override
	public LauncherInfo getLauncherInfo() {
		try {
			jp.norvemex.internal.id.model.LauncherInfo extDD = facade.getLauncherInfo();
		    
			try {
				// The string is built whether or not debug is enabled. The catch covers a facade
				// whose LauncherInfo lacks the homescreen getters at run time.
				log.debug("getLauncherInfo(): " + extDD.getClass().getName()
				          + " = R[" + extDD.getHomescreenRows()  
				          + "] C[" + extDD.getHomescreenColumns()
				          + "]");
			} catch (NoSuchMethodError e) {
				// the homescreen getters may be missing from the facade
				log.debug("getLauncherInfo(): " + extDD.getClass().getName());
			}
			
			// The translator substitutes default values for any LauncherInfo getters missing at
			// run time.
			return trans.convertToIDModel(extDD);
		} catch (LauncherFacadeException e) {
			throw new jp.norvemex.mobileid.installer.launcher.model.LauncherFacadeException(e.getMessage(), e.getCause());
		}
	}

	@Override
	public void notifyFavoritesChanges() {
		log.debug("notifyFavoritesChanges()");
		try {
			// This is the only method here that calls the facade's notify call; the NoNotify
			// methods make no such call themselves.
			facade.notifyFavoritesChanges();
		} catch (LauncherFacadeException e) {
			throw new jp.norvemex.mobileid.installer.launcher.model.LauncherFacadeException(e.getMessage(), e.getCause());
		}
	}

	@Override
	public List<Uri> restoreDesktop(Desktop dd) {
		if (log.isLoggable(DEBUG) && dd != null) {
	    	log.debug("restoreDesktop()");
	    	dd.log(log);
	    }
	    
		try {
			// Items of type RESTRICTED, and null items, are dropped during conversion, so the
			// facade may receive fewer items than dd holds.
			jp.norvemex.internal.id.model.Desktop extDD = trans.convertToExtModel(dd);
			return facade.restoreDesktop(extDD);
		} catch (LauncherFacadeException e) {
			throw new jp.norvemex.mobileid.installer.launcher.model.LauncherFacadeException(e.getMessage(), e.getCause());
		}
	}

	@Override
	public List<Uri> setNewDesktop(Desktop dd) {
		if (log.isLoggable(DEBUG) && dd != null) {
	    	log.debug("setNewDesktop()");
	    	dd.log(log);
	    }
	    
		try {
			jp.norvemex.internal.id.model.Desktop extDD = trans.convertToExtModel(dd);
			return facade.setNewDesktop(extDD);
		} catch (LauncherFacadeException e) {
			throw new jp.norvemex.mobileid.installer.launcher.model.LauncherFacadeException(e.getMessage(), e.getCause());
		}
	}
}
