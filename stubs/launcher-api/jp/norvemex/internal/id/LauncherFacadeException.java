/*
 * Stand-in for the device's launcher API (jp.norvemex.internal.id), a part of the device firmware that
 * cannot be had here; it is not a rebuild of it. See LauncherFacade.
 */
package jp.norvemex.internal.id;

/**
 * Raised by LauncherFacade. Checked: every facade method declares it, and the app catches it around
 * each call.
 */
public class LauncherFacadeException extends Exception {

    public LauncherFacadeException(String msg) {
        super(msg);
    }
}
