/*
 * Keeps a local SQLite copy of remote directory listings in the Resources table, one row per entry
 * with its folder flag, dates, name, parent path, length, a hash and an optional search tag.
 * insertResources turns a JSON array into rows, replacing either one folder's listing or the
 * previous search results inside a single transaction. queryAll and queryAllSearch return sorted
 * cursors for the list adapter, and the delete methods prune rows by path. Every method except the
 * constructor, open and checkIfDbIsOpen uses the database field, so open() or checkIfDbIsOpen()
 * must run first.
 */
package com.pelronex.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.pelronex.R;
import com.pelronex.helper.DatabaseHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Database {
  // LogCat tag
  private final static String TAG = "Database";
  // Our Application
  private Context ctx;
  // The sqlite database
  private SQLiteDatabase database;
  // The Helper class to get our SQLiteDatabase
  private DatabaseHelper databaseHelper;

  /**
   * Only builds the helper; no database is opened until open() or checkIfDbIsOpen() runs.
   */
  public Database(Context context) {
    ctx = context;
    databaseHelper = new DatabaseHelper(context);
  }

  public void open() throws SQLException {
    database = databaseHelper.getWritableDatabase();
  }

  /**
   * Opens lazily on the first call. After close() the field stays set, so later calls report
   * isOpen() instead of reopening.
   */
  public boolean checkIfDbIsOpen() {
    if (database == null) {
      open();
    }
    return database.isOpen();
  }

  public void close() {
    databaseHelper.close();
  }

  /**
   * Adds the five library placeholder rows under "/default/" with collection "z", which
   * DbCursorAdapter maps to library icons. The ContentValues is reused, but every key is
   * overwritten before each insert, so each row differs only in fileName.
   */
  public void insertVirtuals() {
    ContentValues cv = new ContentValues();
    cv.put("collection", "z");
    cv.put("fileName", ctx.getString(R.string.bookmarks_virtual));
    cv.put("parentPath", "/default/");
    database.insert("Resources", null, cv);
    
    cv.put("collection", "z");
    cv.put("fileName", ctx.getString(R.string.documents_virtual));
    cv.put("parentPath", "/default/");
    database.insert("Resources", null, cv);
    
    cv.put("collection", "z");
    cv.put("fileName", ctx.getString(R.string.pictures_virtual));
    cv.put("parentPath", "/default/");
    database.insert("Resources", null, cv);
    
    cv.put("collection", "z");
    cv.put("fileName", ctx.getString(R.string.music_virtual));
    cv.put("parentPath", "/default/");
    database.insert("Resources", null, cv);
    
    cv.put("collection", "z");
    cv.put("fileName", ctx.getString(R.string.videos_virtual));
    cv.put("parentPath", "/default/");
    database.insert("Resources", null, cv);
    
  }
  /**
   * Clears the previous search results, meaning every row whose search column is set, so they can
   * be replaced.
   */
  public void deleteAllRowsSearch(String parentPath) {
    database.delete("Resources", 
        "search IS NOT NULL ", 
        null);
  }
  /**
   * Expects a JSON array of objects with collection, creationDate, lastModified, path and
   * resourceLength. With search null it replaces the listing of parentPath; otherwise it replaces
   * the earlier search results and tags each new row with search.
   */
  public void insertResources(String response, String parentPath, String search) {
    try {
      // Create a new JSONArray
      JSONArray responseJson = new JSONArray(response);
      // Open a new transaction
      database.beginTransaction();
      // Delete all the rows for the current parentPath
      if(search == null) {
        // The delete runs inside the transaction, so it is rolled back along with the inserts if
        // any item fails.
        deleteAllRows(parentPath);
        // Clearing "/default/" also removes the library placeholders, so they are put back here.
        if(parentPath.equals("/default/"))
          insertVirtuals();
      }
      else {
        deleteAllRowsSearch(parentPath);
      }
      // Loop through the response, inserting a row for each JSONObject
      ContentValues cv = new ContentValues();
      // One ContentValues serves every item; all eight keys are rewritten on each pass, so no
      // value carries over from the previous row.
      for (int i = 0; i < responseJson.length(); i++) {
        // Retrieve the JSONObject
        JSONObject arrayObject = responseJson.getJSONObject(i);
        // Database entry
        String value = Boolean.toString(arrayObject.getBoolean("collection"));
        cv.put("collection", value);
        value = Long.toString(arrayObject.getLong("creationDate"));
        cv.put("creationDate", value);
        value = Long.toString(arrayObject.getLong("lastModified"));
        cv.put("lastModified", value);
        // lastModified is kept for the hash below, before value is reused for the path.
        final String last = value;
        value = arrayObject.getString("path");
        // The trailing slash of a folder is stripped so that folders split like files: "/a/b/"
        // becomes "/a/b", giving name "b" and parentPath "/a/".
        if (value.endsWith("/")) {
          value = value.substring(0, value.length() - 1);
        }
        final String name = value.substring(value.lastIndexOf("/") + 1);
        cv.put("fileName", name);
        cv.put("parentPath", value.substring(0, value.lastIndexOf("/") + 1));
        value = Long.toString(arrayObject.getLong("resourceLength"));
        cv.put("resourceLength", value);
        // The key is name plus lastModified, e.g. "b_1700" for name "b" and lastModified 1700;
        // updateSearchColumn rebuilds the same string to find the row.
        final String hash = name + "_" + last;
        cv.put("hash", hash.hashCode());
        cv.put("search", search);
        database.insert("Resources", null, cv);
      }
      // endTransaction, below, commits only because success is marked first.
      database.setTransactionSuccessful();
    }
    catch (SQLException e) {
      // Errors are only logged, so the caller gets no signal and the old rows stay in place.
      Log.e(TAG, "Database insert error " + e.getMessage());
    }
    catch (JSONException e) {
      Log.e(TAG, "Parsing json error" + e.getMessage());
    }
    finally {
      // A failed item ends the transaction too, without committing, so the old listing stays.
      if (database.inTransaction()) {
        // A malformed response throws before beginTransaction, so there may be no transaction to
        // end.
        database.endTransaction();
      }
    }
  }

  /**
   * Single quotes are doubled for the SQL literal, e.g. "/it's/" becomes '/it''s/'.
   */
  public void deleteAllRows(String path) {
    final String s;
    // replace the ' with '' if found
    if (path.contains("'")) {
      s = path.replace("'", "''");
    }
    else {
      s = path;
    }
    database.execSQL(
        "DELETE FROM Resources WHERE parentPath = '" + s + "'");
  }

  /**
   * Removes everything, the library placeholders included.
   */
  public void clearDatabase() {
    database.execSQL("DELETE FROM Resources");
  }

  /**
   * Deletes every row directly under parentPath. For a folder row it first recurses into
   * parentPath + name + "/", so descendants go before the folder row itself. Each level opens its
   * own cursor and closes it at the end.
   */
  public void deleteRecursive(String parentPath) {
    final String s;
    String filename;
    String ppath;
    // replace the ' with '' if found
    if (parentPath.contains("'")) {
      s = parentPath.replace("'", "''");
    }
    else {
      s = parentPath;
    }
    final String[] columnsToReturn = { "collection",
                                       "fileName",
                                       "parentPath" };
    String selection = "parentPath = '" + s + "'";
    Cursor deleteCursor = database.query("Resources", columnsToReturn, selection, null, null, null, null);
    if (deleteCursor.moveToFirst()) {
      do {
        String collection = deleteCursor.getString(deleteCursor.getColumnIndex("collection"));
        filename = deleteCursor.getString(deleteCursor.getColumnIndex("fileName"));
        ppath = deleteCursor.getString(deleteCursor.getColumnIndex("parentPath"));
        // Folder rows hold "true" as written by Boolean.toString in insertResources.
        if (collection.equalsIgnoreCase("true")) {
          deleteRecursive(ppath + filename + "/");
          // Quotes are doubled only after the recursive call, because that call receives the raw
          // path and escapes it itself.
          if (ppath.contains("'")) {
            ppath = ppath.replace("'", "''");
          }
          if (filename.contains("'")) {
            filename = filename.replace("'", "''");
          }
          selection = "parentPath = '" + ppath + "' AND "
              + "fileName = '" + filename + "'";
          database.delete("Resources", selection, null);
        }
        else {
          if (ppath.contains("'")) {
            ppath = ppath.replace("'", "''");
          }
          if (filename.contains("'")) {
            filename = filename.replace("'", "''");
          }
          selection = "parentPath = '" + ppath + "' AND "
              + "fileName = '" + filename + "'";
          database.delete("Resources", selection, null);
        }
      } while (deleteCursor.moveToNext());
    }
    deleteCursor.close();
  }

  /**
   * Removes one row and none of its children, e.g. "/a/b/" or "/a/b" gives parentPath "/a/" and
   * fileName "b".
   */
  public void deleteSingleRow(String path) {
    final String name;
    final String parentPath;
    if (path.endsWith("/")) {
      path = path.substring(0, path.length() - 1);
    }
    name = path.substring(path.lastIndexOf("/") + 1);
    parentPath = path.substring(0, path.lastIndexOf("/") + 1);
    // replace the ' with '' if found
    String selection;
    String pp;
    String f;
    if (parentPath.contains("'")) {
      pp = parentPath.replace("'", "''");
    }
    else {
      pp = parentPath;
    }
    if (name.contains("'")) {
      f = name.replace("'", "''");
    }
    else {
      f = name;
    }
    selection = "parentPath = '" + pp + "' AND "
        + "fileName = '" + f + "'";
    database.delete("Resources", selection, null);
  }

  /**
   * The cursor is moved to its first row, or past the end if the folder is empty, and the caller
   * must close it. Sorting collection DESC as text puts "z" before "true" before "false", so
   * library entries come first, then folders, then files, each ordered by name ignoring case.
   */
  public Cursor queryAll(String path) {
    final String s = path;
    final String s_;
    // replace the ' with '' if found
    if (s.contains("'")) {
      s_ = s.replace("'", "''");
    }
    else {
      s_ = s;
    }
    // query the database sorting by directory first
    Cursor ccursor = database.rawQuery("SELECT * FROM Resources WHERE " 
        + "parentPath = '" + s_ + "' " + "ORDER BY "
        + "collection DESC, " + "upper("
        + "fileName) ASC " , null);
    ccursor.moveToFirst();
    return ccursor;
  }
  /**
   * Same ordering as queryAll, limited to rows carrying a search tag.
   */
  public Cursor queryAllSearch() {
    // query the database sorting by directory first
    Cursor ccursor = database.rawQuery("SELECT * FROM Resources WHERE " 
         + "search IS NOT NULL " + " ORDER BY "
        + "collection DESC, " + "upper("
        + "fileName) ASC " , null);
    ccursor.moveToFirst();
    return ccursor;
  }
  /**
   * Rebuilds the name-plus-lastModified hash used by insertResources and tags matching rows with
   * 'search'. The loop runs without a transaction, so an exception stops it and leaves the earlier
   * rows tagged.
   */
  public void updateSearchColumn(String response) {
    try {
      // Create a new JSONArray
      JSONArray responseJson = new JSONArray(response);
      // Loop through the response, marking the row of each JSONObject
      for (int i = 0; i < responseJson.length(); i++) {
        // Retrieve the JSONObject
        JSONObject arrayObject = responseJson.getJSONObject(i);
        // Database entry
        String value;
        value = arrayObject.getString("path");
        if (value.endsWith("/")) {
          value = value.substring(0, value.length() - 1);
        }
        final String name = value.substring(value.lastIndexOf("/") + 1);
        value = Long.toString(arrayObject.getLong("lastModified"));
        final String hash = name + "_" + value;
        database.execSQL("UPDATE Resources SET "
            + "search" 
            + " = 'search' WHERE "
            + "hash = " + hash.hashCode());
      }
    } catch(Exception e) {
      e.printStackTrace();
    }
  }
  /**
   * Drops only the tags; the rows themselves remain.
   */
  public void deleteSearchColumn() {
    database.execSQL("UPDATE Resources SET "
        + "search" 
        + " = null WHERE "
        + "search IS NOT NULL ");
  }
}
