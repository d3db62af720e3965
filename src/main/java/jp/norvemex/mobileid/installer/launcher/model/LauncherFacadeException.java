package jp.norvemex.mobileid.installer.launcher.model;

/**
 * Exception propagated by Launcher Facade
 * 
 */
public class LauncherFacadeException extends RuntimeException {

    /**
     * Constructor
     * 
     * @param msg
     */
    public LauncherFacadeException(String msg) {
        super(msg);
    }

    /**
     * Constructor with a message and a pass through wrapped exception.
     * 
     * @param msg
     * @param exc
     */
    public LauncherFacadeException(String msg, Throwable exc) {
        super(msg, exc);
    }

    /**
     * Constructor allows pass through of wrapped exception.
     * 
     * @param exc
     */
    public LauncherFacadeException(Throwable exc) {
        // Desktop.addDesktopItem raises this through sneakyThrow, so it can surface there without
        // a declared throws clause.
        super(exc);
    }
}
