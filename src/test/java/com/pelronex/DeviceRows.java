/*
 * Serves test-supplied rows by Uri: add records the columns and appends one row, and query returns
 * them as a MatrixCursor. Insert, update, delete and getType do nothing.
 */
package com.pelronex;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

/**
 * The phone's own rows (media store, call log, SMS) as a test hands them to the app: each Uri
 * serves the rows a test put there. A query waits while a test holds the gate.
 */
public class DeviceRows extends ContentProvider {
	/**
	 * Keyed by the Uri's full string and held statically, so the provider instance the platform
	 * creates sees what tests add; the concurrent maps allow background queries while the test
	 * thread adds rows.
	 */
	private static final Map<String, List<Object[]>> ROWS = new ConcurrentHashMap<>();
	private static final Map<String, String[]> COLUMNS = new ConcurrentHashMap<>();
	/**
	 * While set, every query blocks until a test counts it down; clear removes it.
	 */
	public static volatile CountDownLatch gate;

	public static void clear() {
		ROWS.clear();
		COLUMNS.clear();
		gate = null;
	}

	public static void add(Uri uri, String[] columns, Object... row) {
		COLUMNS.put(uri.toString(), columns);
		ROWS.computeIfAbsent(uri.toString(), k -> new ArrayList<>()).add(row);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		try {
			if (gate != null) {
				gate.await();
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		String[] columns = COLUMNS.get(uri.toString());
		// A Uri nothing was added to yields null, not an empty cursor.
		if (columns == null) {
			return null;
		}
		MatrixCursor c = new MatrixCursor(columns);
		for (Object[] row : ROWS.get(uri.toString())) {
			c.addRow(row);
		}
		return c;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
