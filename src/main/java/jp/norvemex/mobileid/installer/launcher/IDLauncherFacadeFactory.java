package jp.norvemex.mobileid.installer.launcher;

import jp.norvemex.internal.id.LauncherFacade;
import jp.norvemex.mobileid.logging.Logger;
import jp.norvemex.mobileid.installer.util.Util;

/**
 * <code>IDLauncherFacadeFactory</code> returns an implementation of IDLauncherFacade, used to access OEM ID Extensions.
 * In basic terms, the factory attempts to load an OEM-specific implementation of LauncherFacade; if that does not
 * exist, then a dummy implementation is loaded (IDLauncherFacadeDummyImpl).
 *
 */
public class IDLauncherFacadeFactory {

	private static Logger log = Logger.forClass(IDLauncherFacadeFactory.class);

	/**
	 * Once set, the facade is kept for the life of the process. The probe runs only while this is
	 * null.
	 */
	static IDLauncherFacade facade;

	private static final String OEM_LAUNCHER_FACADE_IMPL = "jp.norvemex.internal.id.LauncherFacade";

	/**
	 * Returns the implementation for the Launcher Facade layer used by the Installer.
	 * 
	 * @return {@link IDLauncherFacade}
	 */
	public static IDLauncherFacade getFacadeInstance() {

		if (facade == null) {
			try {
				// Built only to find out whether the OEM class is present. If it is missing,
				// NoClassDefFoundError is raised and the dummy implementation is chosen instead.
				@SuppressWarnings("unused")
				LauncherFacade ilf = new LauncherFacade(Util.getApplication());
				facade = new IDLauncherFacadeExtensionImpl();
				log.info("getFacadeInstance(): Using the OEM ID Extensions implementation");
			} catch (NoClassDefFoundError ncfdne) {
				log.errorWithThrowable("Using Dummy Implementation.", ncfdne);
				facade = new IDLauncherFacadeDummyImpl();
			}
		}

		return facade;
	}

}
