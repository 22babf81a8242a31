package contactsprovider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * Stand-in for Android's contacts provider (authority com.android.contacts), which Robolectric
 * does not have: a plain provider that keeps raw contacts and their data rows in SQLite, with
 * one raw contact per contact. As on a phone, a contact's _id is not its raw contact's: it is
 * the raw contact's contact_id, kept apart here by an offset. It serves what the contacts sync
 * uses: inserts through applyBatch with back-references, Data rows by contact_id and mimetype,
 * raw contacts (with their version, raised by every change of their data) by selection, and
 * deletes of raw contacts by selection or by lookup Uri. Tests register it for its authority.
 */
public class ContactsProvider extends ContentProvider {
	/** How far a contact's _id is from its raw contact's _id. */
	private static final long CONTACT_ID_OFFSET = 1000;
	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), "contacts-stand-in.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, version INTEGER NOT NULL DEFAULT 1,"
						+ " account_name TEXT, account_type TEXT, lookup TEXT, contact_id INTEGER)");
				StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ " raw_contact_id INTEGER NOT NULL, mimetype TEXT");
				for (int i = 1; i <= 15; i++) {
					data.append(", data").append(i).append(i == 15 ? " BLOB" : " TEXT");
				}
				db.execSQL(data.append(")").toString());
				db.execSQL("CREATE VIEW data_view AS SELECT data.*, raw_contacts.contact_id AS contact_id FROM data"
						+ " JOIN raw_contacts ON raw_contacts._id = data.raw_contact_id");
				db.execSQL("CREATE VIEW contacts AS SELECT contact_id AS _id, lookup FROM raw_contacts");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	/** The table a Uri names: raw_contacts, data or contacts. */
	private static String table(Uri uri) {
		return uri.getPathSegments().get(0);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		String table = table(uri);
		return helper.getReadableDatabase().query(table.equals("data") ? "data_view" : table,
				projection, selection, args, null, null, order);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = helper.getWritableDatabase();
		if (table(uri).equals("raw_contacts")) {
			long id = db.insert("raw_contacts", "account_name", values);
			db.execSQL("UPDATE raw_contacts SET lookup = ?, contact_id = ? WHERE _id = ?",
					new Object[] {"lookup-" + id, id + CONTACT_ID_OFFSET, id});
			return ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, id);
		}
		long id = db.insert("data", null, values);
		changed(db, values.getAsLong("raw_contact_id"));
		return ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		// Changes nothing and always returns 0, unlike Android's contacts provider, which updates
		// the rows that match.
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		SQLiteDatabase db = helper.getWritableDatabase();
		if (table(uri).equals("contacts")) {
			// contacts/lookup/KEY
			selection = "lookup = ?";
			args = new String[] {uri.getPathSegments().get(2)};
		}
		int count = 0;
		try (Cursor c = db.query("raw_contacts", new String[] {"_id"}, selection, args, null, null, null)) {
			while (c.moveToNext()) {
				db.delete("data", "raw_contact_id = ?", new String[] {c.getString(0)});
				// Rows are removed at once here, whereas Android's contacts provider only flags
				// raw contacts as deleted unless the caller marks itself as a sync adapter.
				count += db.delete("raw_contacts", "_id = ?", new String[] {c.getString(0)});
			}
		}
		return count;
	}

	/** A change to a raw contact's data raises its version. */
	private static void changed(SQLiteDatabase db, Long rawContactId) {
		db.execSQL("UPDATE raw_contacts SET version = version + 1 WHERE _id = ?", new Object[] {rawContactId});
	}

	@Override
	public String getType(Uri uri) {
		// Always null in this stub, whereas Android's contacts provider returns a MIME type for
		// each of its Uris.
		return null;
	}
}
