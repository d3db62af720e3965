package jp.norvemex.mobileid.installer.mts.exception;

/**
 * Checked exception that adds no fields or methods to Exception.
 */
public class MtsRequirePermissionException extends Exception {

}
