/*
 * Holds custom permission name strings as constants in a nested permission class, so code can
 * refer to each name through a field instead of repeating the literal.
 */
package jp.norvemex.mobileid.installer;

public final class Manifest {
  public static final class permission {
    public static final String FORCE_STOP_APPLICATIONS = "jp.norvemex.permission.FORCE_STOP_APPLICATIONS";
    public static final String CHANGE_SETTINGS = "jp.norvemex.mobileid.enterprise.permission.CHANGE_SETTINGS";
    public static final String CONTENT_PROVIDER = "jp.norvemex.permission.CONTENT_PROVIDER";
    public static final String PACK_ACTIVITY = "jp.norvemex.mobileid.permission.PACK_ACTIVITY";
    public static final String START_TEST_RECEIVER = "jp.norvemex.mobileid.permission.START_TEST_RECEIVER";
    public static final String SET_PREFERRED_APPLICATIONS = "jp.norvemex.permission.SET_PREFERRED_APPLICATIONS";
    public static final String ACCESS_BHS_RESOURCES = "jp.norvemex.mobileid.permission.ACCESS_BHS_RESOURCES";
  }
}
