package com.pelronex.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

// Database helper for the Virtual database.
public class VirtualDatabaseHelper extends SQLiteOpenHelper {

	// Tag used for logging.
	public static final String TAG = "VirtualDatabaseHelper";

	// Defines the version of the upgrade if any.
	public static int databaseVersion = 1;

	// Defines the name of the Virtual database as VirtualResources.
	public static final String databaseName = "VirtualResources";

	// Defines the name of the columns.
	public static final String IDcolumn = "_id";
	/**
	 * Hash is unique with on conflict replace. Inserting an existing hash deletes the old row and
	 * adds the new one, which gets a fresh _id.
	 */
	public static final String HashColumn = "hash";
	public static final String collectionColumn = "collection";
	public static final String creationDateColumn = "creationDate";
	public static final String lastModifiedColumn = "lastModified";
	/**
	 * Dates and lengths are stored as text, so SQL ordering compares them as strings.
	 */
	public static final String resourceLengthColumn = "resourceLength";
	public static final String fileNameColumn = "fileName";
	public static final String parentParhColumn = "parentPath";
	public static final String inVirtualColumn = "inVirtual";

	// Defines the creation of the database with column names.
	public static final String createDatabase = "create table " + databaseName + " ( " + IDcolumn
			+ " integer primary key autoincrement, " + HashColumn + " integer, " + collectionColumn
			+ " text, " + creationDateColumn + " text, " + lastModifiedColumn + " text, "
			+ resourceLengthColumn + " text, " + fileNameColumn + " text, " + parentParhColumn
			+ " text, " + inVirtualColumn + " text, unique(" + HashColumn
			+ ") on conflict replace)";

	public VirtualDatabaseHelper(Context context) {
		// The static version is read at construction. Raising it before the helper is built makes
		// SQLiteOpenHelper call onUpgrade.
		super(context, databaseName, null, databaseVersion);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// This is only called when the database does not yet exist.
		db.execSQL(createDatabase);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d(TAG, "Upgrading from version " + oldVersion + " to new version " + newVersion);

		// An upgrade discards every stored row. The table is recreated empty with the current
		// schema.
		db.execSQL("DROP TABLE IF EXISTS " + databaseName);
		onCreate(db);
	}
}
