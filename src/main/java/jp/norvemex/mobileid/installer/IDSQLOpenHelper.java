/*
 * Keeps one SQLite database, content.db at schema version 26, with tables for components, packs,
 * favorites, downloads and delivery records. A fresh install builds all five tables in onCreate
 * and seeds favorites from the launcher's current desktop items. An older database instead goes
 * through onUpgrade, which runs in ascending order each version step whose threshold is above the
 * stored version. Most steps add one column, and they log and continue when the ALTER fails, as it
 * does when the column already exists. A few steps rewrite row data, and each of those must follow
 * the step that adds the columns it writes. Callers share one helper through getInstance.
 */
package jp.norvemex.mobileid.installer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.norvemex.mobileid.logging.Logger;
import jp.norvemex.mobileid.installer.launcher.DesktopModelBuilder;
import jp.norvemex.mobileid.installer.launcher.IDLauncherFacadeFactory;
import jp.norvemex.mobileid.installer.launcher.model.LauncherFacadeException;
import jp.norvemex.mobileid.installer.util.Util;

public class IDSQLOpenHelper extends SQLiteOpenHelper
{
   private static Logger log = Logger.forClass(IDSQLOpenHelper.class);

   private static final String DATABASE_NAME = "content.db";
   /**
    * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version as oldVers. A new
    * step belongs at the end of onUpgrade, guarded by oldVers below the new value, and its column
    * also belongs in the matching create method.
    */
   private static final int DATABASE_VERSION = 26;

   /**
    * Shared instance, created lazily by getInstance under the class lock and never reset
    * afterwards.
    */
   private static IDSQLOpenHelper mDBHelper = null;


   private IDSQLOpenHelper(Context context)
   {
      super(context, DATABASE_NAME, null, DATABASE_VERSION);
   }

   /**
    * Synchronized, so two threads cannot each construct a helper. Only the first call's context
    * reaches the constructor, and later calls return the same helper and ignore their context
    * argument.
    */
   public static synchronized IDSQLOpenHelper getInstance(Context context)
   {
      if(mDBHelper == null)
      {
         mDBHelper = new IDSQLOpenHelper(context);
      }
      return mDBHelper;
   }

   /**
    * Runs only when content.db does not exist yet. It builds the current schema directly, so none
    * of the upgrade steps run; a column missing from a create method would therefore be missing on
    * new installs.
    */
   @Override
   public void onCreate(SQLiteDatabase db)
   {
      log.debug("Creating new database");
      createComponentsTable(db);
      createPacksTable(db);
      // Reads the launcher desktop at this point. A LauncherFacadeException leaves favorites
      // without seed rows but does not stop the remaining tables from being created.
      createFavoritesTable(db);
      createDownloadsTable(db);
      createDeliveryTable(db);
   }

   /**
    * The steps run top to bottom, so an old database takes every later step in order: from version
    * 12, the steps for 13, 14, 15, 16 and 20 through 26 run. Versions 17 to 19 have no step of
    * their own, and newVers is not read. SQLiteOpenHelper wraps this call in one transaction, so
    * an exception escaping any step rolls back all of them and the stored version stays as it was.
    */
   @Override
   public void onUpgrade(SQLiteDatabase db, int oldVers, int newVers)
   {
      log.verbose("onUpgrade()");

      if(oldVers < 4)
      {
         alterPacksTable(db);
      }

      if(oldVers < 5)
      {
         // Drops favorites and rebuilds it with the full current column set, reseeding it from the
         // launcher desktop and discarding the old rows. The favorites ALTERs in steps 11 and 12
         // then fail and are only logged.
         fixFavoritesTable(db);
      }

      if(oldVers < 6)
      {
         // From version 5 or lower, this creates downloads with every current column. The later
         // downloads ALTERs in steps 9, 13, 14, 23 and 24 then fail as duplicates and are only
         // logged.
         createDownloadsTable(db);
      }

      if(oldVers < 7)
      {
         createDeliveryTable(db);
      }

      if (oldVers < 8)
      {
         // Add psiId to the packs table with upgrade from V7
         alterPacksTablePSIID(db);
      }
      if (oldVers < 9)
      {
         // Add isDefault and isLocked columns to packs/downloads
         alterForVersion9(db);
      }
      if (oldVers < 10)
      {
         // Runs after step 6 has ensured that downloads exists. It rewrites only the rows whose
         // filepath or installIntent mentions sdcard.
         updateDownloadPaths(db);
      }
      if (oldVers < 11)
      {
         addExtrasColumn(db);
      }
      if (oldVers < 12)
      {
         addScreenColumns(db);
         // Writes widgetPkgName and widgetClsName, so it must come after addScreenColumns, which
         // adds those columns.
         convertWidgetValues(db);
      }
      if (oldVers < 13)
      {
         alterDownloadsTableStatus(db);
         // Fills the status and source columns that alterDownloadsTableStatus adds on the line
         // before.
         convertDownloadStatus(db);
      }
      if (oldVers < 14)
      {
         alterDownloadsTableColumn(db);
      }
      if (oldVers < 15)
      {
         alterPacksTableCOPColumn(db);
      }
      if (oldVers < 16)
      {
         alterPacksTableBackport(db);
      }
      if (oldVers < 20)
      {
         alterComponentsTableVersion(db);
      }
      if (oldVers < 21)
      {
         alterComponentsTableContentID(db);
      }
      if (oldVers < 22)
      {
         alterPacksTableUpdate(db);
      }
      if (oldVers < 23)
      {
         alterDownloadTablePackType(db);
      }
      if (oldVers < 24)
      {
         alterDownloadsTablePackSize(db);
      }
      if (oldVers < 25)
      {
         alterPacksTableInstallFail(db);
         alterComponentsTableInstallFail(db);
      }
      if (oldVers < 26)
      {
          alterPacksTableCoreSaveDate(db);
       }
   }


   // ---------- Create tables --------------------------------

   private void createComponentsTable(SQLiteDatabase db)
   {
      // Built only by onCreate, so it uses plain CREATE TABLE; running it on a database that
      // already has components would throw. componentVersion, MTS_contentID and isFailInstall
      // match what steps 20, 21 and 25 add.
      String sql =
         "CREATE TABLE components (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "title TEXT,"
            + " package TEXT,"
            + " packId TEXT,"
            + " iconPackage TEXT,"
            + " iconResource TEXT,"
            + " packName TEXT,"
            + " packVersion INTEGER,"
            + " itemType INTEGER,"
            + " path TEXT,"
            + " keep TEXT,"
            + " componentVersion TEXT default 1,"
            + " MTS_contentID TEXT,"
            + " isFailInstall INTEGER default 0"
            + ");";
      db.execSQL(sql);
   }

   private void createDeliveryTable(SQLiteDatabase db)
   {
      StringBuilder builder = new StringBuilder();
      // IF NOT EXISTS lets step 7 of onUpgrade run this even when a delivery table is already
      // present, leaving that table untouched.
      builder.append("CREATE TABLE IF NOT EXISTS delivery (");
      builder.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
      builder.append("deliveryId").append(" TEXT, ");
      builder.append("status").append(" INTEGER, ");
      builder.append("timeUpdated").append(" TIMESTAMP, ");
      builder.append("packId").append(" TEXT, ");
      builder.append("author").append(" TEXT, ");
      builder.append("verName").append(" TEXT, ");
      builder.append("verCode").append(" TEXT, ");
      builder.append("latitude").append(" TEXT, ");
      builder.append("longitude").append(" TEXT, ");
      builder.append("flagSend").append(" INTEGER, ");
      builder.append("errMsg").append(" TEXT");
      builder.append(");");
      db.execSQL(builder.toString());
   }

   private void createPacksTable(SQLiteDatabase db)
   {
      // Holds every column name that the packs steps of onUpgrade add, from swIcon at step 4 to
      // coreSaveDate at step 26. A new install and a fully upgraded database therefore have the
      // same packs columns.
      String sql =
         "CREATE TABLE packs (_id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT,"
            + " id TEXT,"
            + " psiId TEXT,"
            + " verName TEXT,"
            + " verCode INTEGER,"
            + " descr TEXT,"
            + " author TEXT,"
            + " contEmail TEXT,"
            + " contUrl TEXT,"
            + " contPhone TEXT,"
            + " icon BLOB,"
            + " swIcon BLOB,"
            + " srcUrl TEXT,"
            + " isDefault INTEGER,"
            + " isBackport INTEGER,"
            + " updateAvailable INTEGER,"
            + "  enableNotification INTEGER,"
            + " isLocked INTEGER,"
            + " extras BLOB,"
            + " packType TEXT default switchable,"
            + " isFailInstall INTEGER default 0,"
            + " coreSaveDate INTEGER"
            + ");";
      db.execSQL(sql);
   }

   private void createFavoritesTable(SQLiteDatabase db)
   {
      // Called both from onCreate and from the step 5 rebuild, so every creation of this table
      // also reseeds it from the launcher.
      String sql = "CREATE TABLE IF NOT EXISTS favorites (" +
                       "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                       + "packId STRING, title TEXT, "
                       + "intent TEXT, itemType"
                       + " INTEGER, iconType INTEGER, "
                       + "iconPackage TEXT, iconResource"
                       + " TEXT, icon BLOB, container"
                       + " INTEGER, screen INTEGER, cellX"
                       + " INTEGER, cellY INTEGER, "
                       + "spanX INTEGER, spanY INTEGER, "
                       + "appWidgetId INTEGER, "
                       + "isShortcut INTEGER, uri TEXT, "
                       + "displayMode INTEGER, "
                       + "l_id INTEGER, "
                       + "extras BLOB, "
                       + "widgetPkgName TEXT, "
                       + "widgetClsName TEXT"
                       + ");";

      db.execSQL(sql);

       try
       {
           // Converts the launcher's current desktop items into favorites rows under the "HOME"
           // label. A LauncherFacadeException from this chain is caught below.
           List<ContentValues> favourites = DesktopModelBuilder.convertToCVForDB(IDLauncherFacadeFactory.getFacadeInstance().getDesktop().getDesktopItems(), "HOME");

           if ( favourites != null )
           {
               log.debug("Saving current Favorites. " + favourites.size());

               // Add items from launcher if they are found.
               for ( ContentValues values : favourites )
               {
                   // Each row gets its own transaction. Inside onCreate or onUpgrade these nest
                   // within the helper's outer transaction, so they commit only when that outer
                   // transaction does.
                   db.beginTransaction();
                   try {
                       log.verbose("ContentValues: " + values.toString());
                       db.insert("favorites", null, values);
                       db.setTransactionSuccessful();
                   }
                   finally
                   {
                       db.endTransaction();
                   }

               }
           }
       }
       catch (LauncherFacadeException e)
       {
           // The stack trace is printed, the table is left without seed rows, and the caller goes
           // on as if creation succeeded.
           e.printStackTrace();
       }
   }

   private void createDownloadsTable(SQLiteDatabase db)
   {
       // IF NOT EXISTS lets step 6 of onUpgrade call this without failing on a downloads table
       // that already exists.
       db.execSQL("CREATE TABLE IF NOT EXISTS downloads ("
               + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
               + "packId STRING, "
               + "title TEXT, "
               + "filepath TEXT, "
               + "detailsIntent TEXT, "
               + "installIntent TEXT, "
               + "percentComplete INTEGER, "
               + "isDefault INTEGER, "
               + "isBackportPack INTEGER, "
               + "isLocked INTEGER, "
               + "status TEXT, "
               + "source TEXT, "
               + "packSize INTEGER, "
               + "packType TEXT"
               + " );");
   }

   private void fixFavoritesTable(SQLiteDatabase db)
   {
      // recreate the favorites table
      db.execSQL("DROP TABLE favorites;");
      createFavoritesTable(db);
   }

   // ---------- TABLE UPGRADE FUNCTIONS --------------------

   private void alterPacksTable(SQLiteDatabase db)
   {
      // Each ALTER in these upgrade methods sits in its own try. A failure, such as a column that
      // already exists, is logged and does not stop the following ALTERs or upgrade steps.
      try
      {
         db.execSQL("ALTER TABLE packs ADD swIcon BLOB;");
      }
      catch (SQLException e)
      {
         log.warnWithThrowable("ALTER TABLE packs ADD swIcon failed", e);
      }
   }

   private void alterPacksTablePSIID(SQLiteDatabase db)
   {
      try
      {
         db.execSQL("ALTER TABLE packs ADD psiId TEXT;");
      }
      catch(SQLException e)
      {
         log.warnWithThrowable("ALTER TABLE packs ADD psiId failed", e);
      }
   }

   /**
    * Four separate try blocks, so for example isLocked is still attempted on packs after adding
    * isDefault fails.
    */
   private void alterForVersion9(SQLiteDatabase db)
   {
      try
      {
         db.execSQL("ALTER TABLE packs ADD isDefault INTEGER;");
      }
      catch(SQLException e)
      {
         log.warnWithThrowable("ALTER TABLE packs ADD isDefault failed", e);
      }
      try
      {
         db.execSQL("ALTER TABLE packs ADD isLocked INTEGER;");
      }
      catch(SQLException e)
      {
         log.warnWithThrowable("ALTER TABLE packs ADD isLocked failed", e);
      }
      try
      {
         db.execSQL("ALTER TABLE downloads ADD isDefault INTEGER;");
      }
      catch(SQLException e)
      {
         log.warnWithThrowable("ALTER TABLE downloads ADD isDefault failed", e);
      }
      try
      {
         db.execSQL("ALTER TABLE downloads ADD isLocked INTEGER;");
      }
      catch(SQLException e)
      {
         log.warnWithThrowable("ALTER TABLE downloads ADD isLocked failed", e);
      }
   }

   private void updateDownloadPaths(SQLiteDatabase db)
   {
      // Matching rows are copied into memory and the cursor is closed before any update runs, so
      // no update touches the table while it is being iterated.
      List<Map<String, String>> downloads = new ArrayList<Map<String, String>>();
      String[] columns = { "packId", "filepath", "installIntent" };
      Cursor c = null;
      try
      {
         // LIKE with % on both sides matches sdcard anywhere in either column, and SQLite's LIKE
         // ignores ASCII letter case.
         c = db.query("downloads", columns, "filepath LIKE '%sdcard%' OR installIntent LIKE '%sdcard%'", null, null, null, null);
         if(c.moveToFirst())
         {
            int id_idx = c.getColumnIndex("packId");
            int filepath_idx = c.getColumnIndex("filepath");
            int installIntent_idx = c.getColumnIndex("installIntent");
            do
            {
               String id = c.getString(id_idx);
               String filepath = c.getString(filepath_idx);
               String installIntent = c.getString(installIntent_idx);
               Map<String, String> values = new HashMap<String, String>();
               values.put("packId", id);
               values.put("filepath", filepath);
               values.put("installIntent", installIntent);
               downloads.add(values);
            }
            while(c.moveToNext());
         }
      }
      finally
      {
         if(c != null)
         {
            c.close();
         }
      }

      // Preconditions per row: filepath and installIntent are non-null, filepath contains
      // "sdcard/", and installIntent contains "&path=" and ".spk". Otherwise substring throws,
      // and the whole upgrade rolls back, or it takes the wrong part of the path.
      for(Map<String, String> download : downloads)
      {
         String id = download.get("packId");
         String filepath = download.get("filepath");
         String installIntent = download.get("installIntent");

         // Keeps the part of filepath below its sdcard folder and places that under the external
         // storage directory: "/sdcard/.packs/a.spk" gives ".packs/a.spk".
         String filename = filepath.substring(filepath.indexOf("sdcard/") + "sdcard/".length());
         String newFilepath = Environment.getExternalStorageDirectory().getPath() + File.separator +
                              filename;

         // Takes the text from just after "&path=" (6 characters) through the end of ".spk" (4
         // characters). In "x&path=/sdcard/a.spk&y" that gives "/sdcard/a.spk".
         String intentPath = installIntent.substring(installIntent.indexOf("&path=") + 6,
            installIntent.indexOf(".spk") + 4);
         // String.replace swaps every occurrence of that raw old path for the new path passed
         // through Uri.encode, which turns its slashes into %2F.
         String newInstallIntent = installIntent.replace(intentPath, Uri.encode(newFilepath));

         ContentValues cv = new ContentValues();
         cv.put("filepath", newFilepath);
         cv.put("installIntent", newInstallIntent);
         db.beginTransaction();
         try
         {
            // Keyed by packId, so rows that share a packId are all overwritten with the values of
            // whichever of them is processed last.
            db.update("downloads", cv, "packId=?", new String[] {id});
            db.setTransactionSuccessful();
         }
         finally
         {
            db.endTransaction();
         }
      }
   }

   private void addExtrasColumn(SQLiteDatabase db)
   {
      try
      {
         db.execSQL("ALTER TABLE favorites ADD extras BLOB;");
         // convertMotoExtras sits in the same try after the ALTER. It is skipped whenever adding
         // extras fails, as it does on a favorites table rebuilt by step 5.
         if (Util.isMotoMB855() == true)
         {
             convertMotoExtras(db);
         }
      }
      catch(SQLException e)
      {
         log.warnWithThrowable("ALTER TABLE favorites ADD extras failed", e);
      }
      try
      {
         db.execSQL("ALTER TABLE favorites ADD l_id INTEGER;");
      }
      catch(SQLException e)
      {
         log.warnWithThrowable("ALTER TABLE favorites ADD l_id failed", e);
      }
   }

   /**
    * For each favorites row with itemData or profileNum set, it reads both values and overwrites
    * that row, matched by _id, with whatever ContentValuesFactory.forDB returns for them.
    */
   private void convertMotoExtras(SQLiteDatabase db)
   {
       final String[] projection = new String[] { "_id", "itemData", "profileNum"};
       final String whereClause = "itemData NOT NULL OR profileNum NOT NULL";
       Cursor c = null;
       try
       {
           c = db.query("favorites", projection, whereClause, null, null, null, null);
           if (c.moveToFirst() == true)
           {
               // Get indexes of the columns
               final int idx_id = c.getColumnIndex("_id");
               final int idx_itemdata = c.getColumnIndex("itemData");
               final int idx_profilenum = c.getColumnIndex("profileNum");
               do
               {
                   // Get the data
                   final String id = c.getString(idx_id);
                   // isNull is checked first, so a missing value stays null instead of being read
                   // as text or, for profileNum, as 0.
                   final String data = (c.isNull(idx_itemdata) == true) ? null : c.getString(idx_itemdata);
                   final Integer profileNum = (c.isNull(idx_profilenum) == true) ? null : c.getInt(idx_profilenum);

                   // Update the record
                   if ((data != null) || (profileNum != null))
                   {
                       final ContentValues keys = new ContentValues();

                       keys.put("itemData", data);
                       keys.put("profileNum", profileNum);
                       
                       final ContentValues newValues = ContentValuesFactory.forDB(keys);
                       
                       // Each row update gets its own transaction, nested in onUpgrade's
                       // transaction and committed only with it.
                       db.beginTransaction();
                       try
                       {
                           // Update by id
                           db.update("favorites", newValues, "_id=?", new String[] {id});
                           db.setTransactionSuccessful();
                       }
                       finally
                       {
                           db.endTransaction();
                       }
                   }
               }
               while (c.moveToNext() == true);
           }
       }
       finally
       {
           if (c != null)
           {
               c.close();
           }
       }
   }

   private void addScreenColumns(SQLiteDatabase db)
   {
      try
      {
         db.execSQL("ALTER TABLE packs ADD extras BLOB;");
      }
      catch(SQLException e)
      {
         log.warnWithThrowable("ALTER TABLE packs ADD extras failed", e);
      }
      try
      {
         db.execSQL("ALTER TABLE favorites ADD widgetPkgName TEXT;");
      }
      catch(SQLException e)
      {
         log.warnWithThrowable("ALTER TABLE favorites ADD widgetPkgName failed", e);
      }
      try
      {
         db.execSQL("ALTER TABLE favorites ADD widgetClsName TEXT;");
      }
      catch(SQLException e)
      {
         log.warnWithThrowable("ALTER TABLE favorites ADD widgetClsName failed", e);
      }
   }

   /**
    * Moves widget identity out of the icon columns for widget rows. A row with iconPackage "p" and
    * iconResource "c" ends with widgetPkgName "p", widgetClsName "c" and both icon columns NULL.
    */
   private void convertWidgetValues(SQLiteDatabase db)
   {
       final String[] projection = new String[] {"_id", "iconPackage", "iconResource"};
       Cursor cursor = null;
       try
       {
           // itemType = 4 picks the rows converted here; every other favorites row is left as it
           // is.
           cursor = db.query("favorites", projection, "itemType = 4", null, null, null, null);
           if (cursor.moveToFirst())
           {
               // Get column indexes
               final int idx_id = cursor.getColumnIndex("_id");
               final int idx_pkg = cursor.getColumnIndex("iconPackage");
               final int idx_cls = cursor.getColumnIndex("iconResource");

               do
               {
                   String id = cursor.getString(idx_id);// Get data
                   String pkg = (cursor.isNull(idx_pkg) == true) ? null : cursor.getString(idx_pkg);
                   String cls = (cursor.isNull(idx_cls) == true) ? null : cursor.getString(idx_cls);

                   ContentValues cv = new ContentValues();// Update the record
                   cv.putNull("iconPackage");
                   cv.putNull("iconResource");

                   cv.put("widgetPkgName", pkg);
                   cv.put("widgetClsName", cls);

                   db.beginTransaction();
                   try
                   {
                       db.update("favorites", cv, "_id=?", new String[]{id});
                       db.setTransactionSuccessful();
                   }
                   finally
                   {
                       db.endTransaction();
                   }
               }
               while (cursor.moveToNext() == true);
           }
       }
       finally
       {
           if (cursor != null)
           {
               cursor.close();
           }
       }
   }

   /**
    * Sorts existing downloads by markers in installIntent. Rows at 100 percent become
    * READY_TO_INSTALL and rows below become DOWNLOADING, with source set to DELIVERY, PSI or URL.
    * Rows matching no marker keep NULL status and source.
    */
   private void convertDownloadStatus(SQLiteDatabase db)
   {
      // Each update has its own try catching any Exception, so one failed update is logged and the
      // other five still run.
      ContentValues cv = new ContentValues();
      // delivery
      try
      {
         cv.put("status", "READY_TO_INSTALL");
         cv.put("source", "DELIVERY");
         // The bound "100" is text, but SQLite applies the percentComplete column's INTEGER
         // affinity in the comparison, so a stored 100 matches numerically.
         db.update("downloads", cv, "percentComplete = ? AND installIntent LIKE '%ACTION_INSTALL_FROM_BG_DL_DELIVERY%'", new String[]{"100"});
      } catch (Exception e) {
         log.warnWithThrowable("Failed to update DL status for Delivery records", e);
      }
      try
      {
         // cv still holds source DELIVERY from the put above, so only status changes: a delivery
         // row at 40 percent ends up with DOWNLOADING and DELIVERY.
         cv.put("status", "DOWNLOADING");
         db.update("downloads", cv, "percentComplete < ? AND installIntent LIKE '%ACTION_INSTALL_FROM_BG_DL_DELIVERY%'", new String[]{"100"});
      } catch (Exception e) {
         log.warnWithThrowable("Failed to update DL status for Delivery records in progress", e);
      }
      // PSI
      cv = new ContentValues();
      try
      {
         cv.put("status", "READY_TO_INSTALL");
         cv.put("source", "PSI");
         db.update("downloads", cv, "percentComplete = ? AND installIntent LIKE '%&fromUrl=false%'", new String[]{"100"});
      } catch (Exception e) {
         log.warnWithThrowable("Failed to update DL status for PSI records", e);
      }
      try
      {
         // As in the delivery group, the source value PSI set above carries into this second
         // update.
         cv.put("status", "DOWNLOADING");
         db.update("downloads", cv, "percentComplete < ? AND installIntent LIKE '%&fromUrl=false%'", new String[]{"100"});
      } catch (Exception e) {
         log.warnWithThrowable("Failed to update DL status for PSI records in progress", e);
      }
      cv = new ContentValues();
      try
      {
         cv.put("status", "READY_TO_INSTALL");
         cv.put("source", "URL");
         db.update("downloads", cv, "percentComplete = ? AND installIntent LIKE '%&fromUrl=true%'", new String[]{"100"});
      } catch (Exception e) {
         log.warnWithThrowable("Failed to update DL status for URL records", e);
      }
      try
      {
         cv.put("status", "DOWNLOADING");
         db.update("downloads", cv, "percentComplete < ? AND installIntent LIKE '%&fromUrl=true%'", new String[]{"100"});
      } catch (Exception e) {
         log.warnWithThrowable("Failed to update DL status for PSI records in progress", e);
      }
   }

   /**
    * Fails and is only logged for a downloads table created by step 6 during the same upgrade,
    * since that table already has status and source.
    */
   private void alterDownloadsTableStatus(SQLiteDatabase db)
   {
      log.debug("Adding status column for v13");
      try
      {
         db.execSQL("ALTER TABLE downloads ADD status TEXT;");
      }
      catch(SQLException e)
      {
         log.warnWithThrowable("ALTER TABLE downloads ADD status failed", e);
      }
      try
      {
         db.execSQL("ALTER TABLE downloads ADD source TEXT;");
      }
      catch(SQLException e)
      {
         log.warnWithThrowable("ALTER TABLE downloads ADD source failed", e);
      }
   }

   /**
    * Adds the column for step 14; a downloads table built by createDownloadsTable already has it,
    * so there this only logs a failure.
    */
   private void alterDownloadsTableColumn(SQLiteDatabase db)
   {
      try
      {
         db.execSQL("ALTER TABLE downloads ADD isBackportPack INTEGER;");
      } 
      catch(SQLException e)
      {
         log.warnWithThrowable("ALTER TABLE downloads ADD isBackportPack failed", e);
      }

   }

   /**
    * SQLite gives existing packs rows the column's declared default when the column is added.
    */
   private void alterPacksTableCOPColumn(SQLiteDatabase db) {
      try
      {
         db.execSQL("ALTER TABLE packs ADD packType TEXT default switchable;");
      }
      catch(SQLException e)
      {
         log.warnWithThrowable("ALTER TABLE packs ADD packType failed", e);
      }
   }

   /**
    * Existing packs rows read NULL for isBackport until something writes it.
    */
   private void alterPacksTableBackport(SQLiteDatabase db) {
      try
      {
         db.execSQL("ALTER TABLE packs ADD isBackport INTEGER;");
      }
      catch(SQLException e)
      {
         log.warnWithThrowable("ALTER TABLE packs ADD isBackport failed", e);
      }
   }

   private void alterComponentsTableVersion(SQLiteDatabase db)
   {
      log.debug("Adding version column for v20");
      try
      {
         // Rows already in components read the default 1 for componentVersion once the column
         // exists.
         db.execSQL("ALTER TABLE components ADD componentVersion TEXT default 1;");
      }
      catch(SQLException e)
      {
         log.warnWithThrowable("ALTER TABLE components ADD componentVersion failed", e);
      }
   }

   /**
    * Existing component rows read NULL for MTS_contentID until they are written.
    */
   private void alterComponentsTableContentID(SQLiteDatabase db)
   {
      log.debug("Adding version column for v21");
      try
      {
         db.execSQL("ALTER TABLE components ADD MTS_contentID TEXT;");
      }
      catch(SQLException e)
      {
         log.warnWithThrowable("ALTER TABLE components ADD MTS_contentID failed", e);
      }
   }

   /**
    * Existing packs rows read NULL for both flags until written, and each flag has its own try so
    * one failure does not block the other.
    */
   private void alterPacksTableUpdate(SQLiteDatabase db)
   {
      log.debug("Adding status column for v22");
      try
      {
         db.execSQL("ALTER TABLE packs ADD updateAvailable BOOLEAN;");
      }
      catch(SQLException e)
      {
         log.warnWithThrowable("ALTER TABLE packs ADD updateAvailable failed", e);
      }
      try
      {
         db.execSQL("ALTER TABLE packs ADD enableNotification BOOLEAN;");
      }
      catch(SQLException e)
      {
         log.warnWithThrowable("ALTER TABLE packs ADD enableNotification failed", e);
      }
   }

   /**
    * Existing download rows read NULL for packType until they are written.
    */
   private void alterDownloadTablePackType(SQLiteDatabase db)
   {
      log.debug("Adding packType column for v23");
      try
      {
         db.execSQL("ALTER TABLE downloads ADD packType TEXT;");
      }
      catch(SQLException e)
      {
         log.warnWithThrowable("ALTER TABLE downloads ADD packType failed", e);
      }

   }

   /**
    * Fails and is only logged when downloads was created by step 6 during the same upgrade, since
    * that table already has packSize.
    */
   private void alterDownloadsTablePackSize(SQLiteDatabase db)
   {
      try
      {
         db.execSQL("ALTER TABLE downloads ADD packSize INTEGER;");
      }
      catch(SQLException e)
      {
         log.warnWithThrowable("ALTER TABLE downloads ADD packSize failed", e);
      }

   }

   private void alterPacksTableInstallFail(SQLiteDatabase db)
   {
      log.debug("Adding packType column for v25");
      try
      {
         // With default 0, every pack already stored reads as not failed once the column is added.
         db.execSQL("ALTER TABLE packs ADD isFailInstall INTEGER default 0;");
      }
      catch(SQLException e)
      {
         log.warnWithThrowable("ALTER TABLE packs ADD isFailInstall failed", e);
      }
   }

   private void alterComponentsTableInstallFail(SQLiteDatabase db)
   {
      log.debug("Adding packType column for v25");
      try
      {
         // Same default of 0 for components, added in the same step 25 as the packs column.
         db.execSQL("ALTER TABLE components ADD isFailInstall INTEGER default 0;");
      }
      catch(SQLException e)
      {
         log.warnWithThrowable("ALTER TABLE components ADD isFailInstall failed", e);
      }
   }

   /**
    * Existing packs rows read NULL for coreSaveDate. createPacksTable already includes this
    * column, so this step matters only for databases stored at version 25 or lower.
    */
   private void alterPacksTableCoreSaveDate(SQLiteDatabase db)
   {
      try
      {
         db.execSQL("ALTER TABLE packs ADD coreSaveDate INTEGER;");
      }
      catch(SQLException e)
      {
         log.warnWithThrowable("ALTER TABLE packs ADD coreSaveDate failed", e);
      }
   }

    
}
