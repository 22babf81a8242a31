/*
 * Mirrors the directory-listing cache for virtual folders in the VirtualResources table, where
 * each row also carries an inVirtual key so one parent path can hold separate listings per
 * virtual. insertVirtualFiles replaces the listing for one path and virtual from a JSON array, and
 * queryAll returns it sorted for the list adapter. Every filter passes values as bound arguments,
 * and open() or checkIfDbIsOpen() must run before the other methods.
 */
package com.pelronex.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.pelronex.helper.VirtualDatabaseHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualDatabase {
  // LogCat tag
  private final static String TAG = "VirtualDatabase";
  // The sqlite database
  private SQLiteDatabase virtualDatabase;
  // The Helper class to get our VirtualSQLiteDatabase
  private VirtualDatabaseHelper virtualDatabaseHelper;

  /**
   * Opens nothing; the database is obtained in open().
   */
  public VirtualDatabase(Context context) {
    virtualDatabaseHelper = new VirtualDatabaseHelper(context);
  }

  public void open() throws SQLException {
    virtualDatabase = virtualDatabaseHelper.getWritableDatabase();
  }

  /**
   * Opens on the first call. After close() the field remains set, so this returns false instead of
   * reopening.
   */
  public boolean checkIfDbIsOpen() {
    if (virtualDatabase == null) {
      open();
    }
    return virtualDatabase.isOpen();
  }

  public void close() {
    virtualDatabaseHelper.close();
  }

  public void deleteRows(String path, String inVirtual) {
    // bound arguments need no quote escaping
    virtualDatabase.delete("VirtualResources",
        "parentPath =? AND "
            + "inVirtual =?", new String[] { path, inVirtual });
  }

  /**
   * deleteRows runs before parsing and outside the transaction, so the old listing is gone even
   * when the response is malformed or an insert fails.
   */
  public void insertVirtualFiles(String response, String path, String inVirtual) {
    try {
      deleteRows(path, inVirtual);
      // Create a new JSONArray
      final JSONArray responseJson = new JSONArray(response);
      // Open a new transaction
      virtualDatabase.beginTransaction();
      // Loop through the response, inserting a row for each JSONObject

      ContentValues cv = new ContentValues();
      // Each item is split as in Database.insertResources: "/v/a/" becomes name "a" and parentPath
      // "/v/".
      for (int i = 0; i < responseJson.length(); i++) {
        // Retrieve the JSONObject
        final JSONObject arrayObject = responseJson.getJSONObject(i);
        // Database entry
        String value = Boolean.toString(arrayObject.getBoolean("collection"));
        cv.put("collection", value);
        value = Long.toString(arrayObject.getLong("creationDate"));
        cv.put("creationDate", value);
        value = Long.toString(arrayObject.getLong("lastModified"));
        cv.put("lastModified", value);
        final String last = value;
        value = arrayObject.getString("path");
        if (value.endsWith("/")) {
          value = value.substring(0, value.length() - 1);
        }
        final String name = value.substring(value.lastIndexOf("/") + 1);
        cv.put("fileName", name);
        cv.put("parentPath", value.substring(0,
            value.lastIndexOf("/") + 1));
        value = Long.toString(arrayObject.getLong("resourceLength"));
        cv.put("resourceLength", value);
        // Name plus lastModified, e.g. "a_1700", hashed with String.hashCode.
        final String hash = name + "_" + last;
        cv.put("hash", hash.hashCode());
        // Tags the row with its virtual so that queries and deletes for other virtuals never see
        // it.
        cv.put("inVirtual", inVirtual);
        virtualDatabase.insert("VirtualResources", null, cv);
      }
      virtualDatabase.setTransactionSuccessful();
    }
    catch (SQLException e) {
      Log.e(TAG, "Database insert error " + e.getMessage());
    }
    catch (JSONException e) {
      Log.e(TAG, "Parsing json error" + e.getMessage());
    }
    finally {
      // A failed item ends the transaction too, without committing the rows before it.
      if (virtualDatabase.inTransaction()) {
        // A parse failure throws before beginTransaction, so there may be no transaction open
        // here.
        virtualDatabase.endTransaction();
      }
    }

  }

  /**
   * Walks one virtual's tree depth-first. Folder rows recurse into parentPath + name + "/" with
   * the same inVirtual before the folder row is deleted. Each level closes its own cursor.
   */
  public void deleteRecursive(String parentPath, String inVirtual) {
    final String s;
    String filename;
    String ppath;
    String virtual;
    // bound arguments need no quote escaping
    s = parentPath;
    final String[] columnsToReturn = { "collection",
                                       "fileName",
                                       "parentPath",
                                       "inVirtual" };
    String selection = "parentPath = ? AND "
        + "inVirtual = ?";
    Cursor deleteCursor = virtualDatabase.query("VirtualResources", columnsToReturn, selection,
        new String[] { s, inVirtual }, null, null, null);
    if (deleteCursor.moveToFirst()) {
      do {
        String collection = deleteCursor.getString(deleteCursor.getColumnIndex("collection"));
        filename = deleteCursor.getString(deleteCursor.getColumnIndex("fileName"));
        ppath = deleteCursor.getString(deleteCursor.getColumnIndex("parentPath"));
        virtual = deleteCursor.getString(deleteCursor.getColumnIndex("inVirtual"));
        // Folder rows hold "true" from Boolean.toString at insert time.
        if (collection.equalsIgnoreCase("true")) {
          deleteRecursive(ppath + filename + "/", inVirtual);
          selection = "parentPath = ? AND "
              + "fileName = ? AND "
              + "inVirtual = ?";
          // The row's own inVirtual value is bound here, which equals the filter value because the
          // query selected on it.
          virtualDatabase.delete("VirtualResources", selection,
              new String[] { ppath, filename, virtual });
        }
        else {
          selection = "parentPath = ? AND "
              + "fileName = ? AND "
              + "inVirtual = ?";
          virtualDatabase.delete("VirtualResources", selection,
              new String[] { ppath, filename, virtual });
        }
      } while (deleteCursor.moveToNext());
    }
    deleteCursor.close();
  }

  /**
   * "/v/a/" or "/v/a" deletes only the row with parentPath "/v/" and fileName "a" in that virtual;
   * its children stay.
   */
  public void deleteSingleRow(String path, String inVirtual) {
    final String parentPath;
    String name;
    if (path.endsWith("/")) {
      path = path.substring(0, path.length() - 1);
    }
    name = path.substring(path.lastIndexOf("/") + 1);
    parentPath = path.substring(0, path.lastIndexOf("/") + 1);
    // bound arguments need no quote escaping
    String selection;
    String pp = parentPath;
    selection = "parentPath = ? AND "
        + "fileName = ? AND "
        + "inVirtual = ?";
    virtualDatabase.delete("VirtualResources", selection,
        new String[] { pp, name, inVirtual });
  }

  /**
   * The bound values follow the placeholder order, inVirtual first and then path. Rows sort
   * folders first because "true" > "false" as text, then by name ignoring case. The cursor starts
   * on its first row and the caller must close it.
   */
  public Cursor queryAll(String path, String inVirtual) {
    // bound arguments need no quote escaping
    final String s = path;
    // query the database sorting by directory first
    Cursor ccursor = virtualDatabase.rawQuery("SELECT * FROM VirtualResources WHERE "
        + "inVirtual = ? AND "
        + "parentPath = ? " + "ORDER BY "
        + "collection DESC, " + "upper("
        + "fileName) ASC ", new String[] { inVirtual, s });
    ccursor.moveToFirst();
    return ccursor;
  }

  /**
   * Empties the table for every virtual at once.
   */
  public void clearDatabase() {
    virtualDatabase.execSQL("DELETE FROM VirtualResources");
  }

}
