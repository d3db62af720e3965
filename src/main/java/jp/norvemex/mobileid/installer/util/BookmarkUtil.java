/*
 * Reads constants from android.provider.Browser classes by reflection, so the code compiles and
 * runs even where those classes or fields are absent. Both methods log each failure, print its
 * stack trace and return null. Callers must handle a null result.
 */
package jp.norvemex.mobileid.installer.util;

import android.net.Uri;

import java.lang.reflect.Field;

import jp.norvemex.mobileid.logging.Logger;

public class BookmarkUtil {
  private final static Logger log = Logger.forClass(InstallerUtil.class);

  public static String getBookmarkColumnsField(String aName) {
    String val = null;
    try {
      @SuppressWarnings("rawtypes")
      Class bc = Class.forName("android.provider.Browser$BookmarkColumns");
      // Field.get ignores its instance argument for static fields, so passing the Class object
      // here is harmless.
      Object obj = bc.getClass();
      // A ClassCastException, if the field is not a String, is not caught and reaches the caller.
      val = (String) bc.getField(aName).get(obj);
      return val;
    }
    catch (ClassNotFoundException e) {
      log.errorWithThrowable("ClassNotFoundException: ", e);
      e.printStackTrace();
    }
    catch (NoSuchFieldException e) {
      log.errorWithThrowable("NoSuchFieldException: ", e);
      e.printStackTrace();
    }
    catch (IllegalAccessException e) {
      log.errorWithThrowable("IllegalAccessException: ", e);
      e.printStackTrace();
    }
    // Reached only after a caught failure, so val is always null at this point.
    log.debug("getBookmarkColumnsField() aName:" + aName + " " + "val:"
        + val);
    return null;
  }

  @SuppressWarnings("deprecation")
  public static Uri getBookmarksUri() {
    try {
      @SuppressWarnings("rawtypes")
      Class bc = Class.forName("android.provider.Browser");
      Object obj = bc.getClass();
      Field field = bc.getField("BOOKMARKS_URI");
      // The result is cast to Uri; any exception other than the three caught below propagates.
      Uri val = (Uri) field.get(obj);
      log.debug("getBookmarksUri(): field:" + field.toString() + " " + "val:"
          + val.toString());
      return val;
    }
    catch (ClassNotFoundException e) {
      log.errorWithThrowable("ClassNotFoundException: ", e);
      e.printStackTrace();
    }
    catch (NoSuchFieldException e) {
      log.errorWithThrowable("NoSuchFieldException: ", e);
      e.printStackTrace();
    }
    catch (IllegalAccessException e) {
      log.errorWithThrowable("IllegalAccessException: ", e);
      e.printStackTrace();
    }
    log.debug("getBookmarksUri() val: null");

    return null;
  }
}
