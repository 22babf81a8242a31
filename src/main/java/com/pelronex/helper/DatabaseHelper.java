/*
 * Defines the local SQLite "Resources" table that caches remote resources and creates it on first
 * open. The hash column is unique with replace on conflict, so storing a resource whose hash
 * already exists overwrites the old row instead of failing.
 */
package com.pelronex.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
	
	public static final String databaseName = "Resources";
	public static final String IDcolumn = "_id";
	public static final String HashColumn = "hash";
	public static final String collectionColumn = "collection";
	public static final String creationDateColumn = "creationDate";
	public static final String lastModifiedColumn = "lastModified";
	public static final String resourceLengthColumn = "resourceLength";
	public static final String fileNameColumn = "fileName";
	public static final String parentParhColumn = "parentPath";
	public static final String searchColumn = "search";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade, which drops the table and every cached
	 * row before creating it again.
	 */
	public static int databaseVersion = 1;
	
	public static final String createDatabase = "create table " + databaseName 
			+ " ( " + IDcolumn + " integer primary key autoincrement, "
			+ HashColumn + " integer, "
			+ collectionColumn + " text, "
			+ creationDateColumn + " text, " 
			+ lastModifiedColumn + " text, "
			+ resourceLengthColumn + " text, "
			+ fileNameColumn + " text, "
			+ parentParhColumn + " text, "
			+ searchColumn + " text, "
			+ "unique("
			+ HashColumn + ") "
			+ "on conflict replace)";
	
	public DatabaseHelper (Context context)
	{
		super(context, databaseName, null, databaseVersion );
	} 
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(createDatabase);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion,
			int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + databaseName);
		onCreate(db);		
	}
}
