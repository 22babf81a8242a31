/*
 * Restores one contact from a JSON file on external storage into the Android contacts provider.
 * createContact reads the file and parses it into root. Each add method then turns one group of
 * JSON keys into Data-row insert operations appended to ops, and insertIntoDB applies the whole
 * list in one batch. Every Data row takes its RAW_CONTACT_ID from the result of the raw-contact
 * insert at index 0, so that insert must stay first. The outcome is left in contactCreated and
 * contactID, so callers run createContact first and read isContactCreated and getContactID
 * afterwards.
 */
package com.pelronex.syncClasses;

import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.Context;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;

import org.apache.commons.codec.binary.Base64;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance is bound to the one file name and context given at construction. Calling
 * createContact again rereads the file and starts a fresh operation list.
 */
public class CreateContactClass {
	
	/**
	 * Parsed top-level object of the file. It is null until createContact parses successfully, and
	 * every add method reads its keys from it, so none of them may run before that parse.
	 */
	private JSONObject root;
	/**
	 * Batch assembled by createContact. Index 0 must stay the raw-contact insert, because every
	 * later operation back-references result 0 to fill its RAW_CONTACT_ID.
	 */
	private ArrayList<ContentProviderOperation> ops;
	
	/**
	 * False until a batch is applied without an exception. A read, parse or batch failure sets it
	 * false again.
	 */
	private boolean contactCreated;
	
	/**
	 * Base name of the JSON file; createContact appends the extension below.
	 */
	private String fileName;
	private Context ctx;
	
	/**
	 * Row id parsed from the URI of the first batch result, which is the inserted raw contact. It
	 * is 0 on a fresh instance and keeps any earlier value if a later run fails.
	 */
	private long contactID;
	
	private final String extension = ".json";
	/**
	 * Folder holding the files, built once per instance from the external-storage root. For
	 * example, a file name "42" resolves to 42.json inside this folder.
	 */
	private final String sdCardPath = Environment.getExternalStorageDirectory() + "/COMODO Cloud/Sync/Contacts/";
	
	/**
	 * Only stores its arguments. No file or database access happens until createContact.
	 */
	public CreateContactClass(String fileName, Context context) {
		this.fileName = fileName;
		this.ctx = context;
		this.contactCreated = false;
		this.root = null;
	}
	
	/**
	 * Runs the whole restore: parse the file, build the operations in a fixed order, then apply
	 * them. On a read or parse failure it returns with no database change, and callers learn the
	 * result only through isContactCreated.
	 */
	public void createContact() {
		
		// read file
		try  {
			// A missing file makes this throw FileNotFoundException, which the catch below turns
			// into a failed restore.
			FileReader reader = new FileReader(new File(sdCardPath, fileName + extension));
			BufferedReader br = new BufferedReader(reader);
			
			String s;
			StringBuffer sb = new StringBuffer();
			
			// readLine strips line terminators, so lines are joined with nothing between them. For
			// JSON this is harmless, since line breaks only separate tokens and cannot sit inside
			// a string value.
			while((s = br.readLine()) != null){
				sb.append(s);
			}
			
			reader.close();
			br.close();
			
			// Throws JSONException if the text is not a single JSON object, for example an empty
			// file or a top-level array. That exception is also caught below.
			root = new JSONObject(sb.toString());
			
		} catch (Exception e) { // file is not existed or damaged
			// The printed stack trace is the only record of why the file could not be used; ops is
			// not touched on this path.
			e.printStackTrace();
			setContactCreated(false);
			return; // returns without creating a contact
		}
		
		// initial operation
		ops = new ArrayList<ContentProviderOperation>();
		
		// Raw-contact insert with a null account name and type, so the contact is not attached to
		// any sync account. It must be added before every other operation, because they all refer
		// to result index 0.
		ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
				.withValue(RawContacts.ACCOUNT_NAME, null)
				.withValue(RawContacts.ACCOUNT_TYPE, null)
				.build());
		
		// add structured name
		addStructuredName();
		// add notes
		addNotes();
		// add nickname
		addNicknames();
		// add organization
		addOrganizations();
		// add Email
		addEmails();
		// add address
		addAddresses();
		// add phone
		addPhones();
		// add IM
		addIMs();
		// add date
		addDates();
		// add website
		addWebsites();
		// add relation
		addRelations();
		// add photo
		addPhoto();
		
		// insert to database
		insertIntoDB();
	}
	
	/**
	 * Always adds exactly one StructuredName row, even when none of the name keys exist, in which
	 * case the row carries only its MIME type. Each key is read on its own, so a missing key skips
	 * only its own column.
	 */
	private void addStructuredName() {
		// Back reference 0 means the provider copies the id produced by the raw-contact insert
		// into RAW_CONTACT_ID when the batch runs.
		Builder builder = ContentProviderOperation.newInsert(android.provider.ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(
						android.provider.ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0
				)
				.withValue(android.provider.ContactsContract.Data.MIMETYPE, 
						android.provider.ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
		
		// Reused for every key. A failed read throws before the builder call, so a stale value
		// from an earlier key is never written.
		String value;
		
		// add first name
		try {
			// getString throws JSONException when the key is absent, and the empty catch then
			// leaves GIVEN_NAME unset. org.json turns a non-string value, such as a number, into
			// its text form instead of failing.
			value = root.getString("FirstName");
			// Setting the back reference again uses the same key and index 0, so the row still
			// points at the raw contact.
			builder = builder.withValueBackReference(android.provider.ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
					.withValue(android.provider.ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, value);
		} catch (JSONException e) {
		}
		
		// add last name
		try {
			value = root.getString("LastName");
			builder = builder.withValueBackReference(android.provider.ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
					.withValue(android.provider.ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, value);
		} catch (JSONException e) {}
		
		// add middle name
		try {
			value = root.getString("MiddleName");
			builder = builder.withValueBackReference(android.provider.ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
					.withValue(android.provider.ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, value);
		} catch (JSONException e) {}
		
		// add prefix
		try {
			value = root.getString("Prefix");
			builder = builder.withValueBackReference(android.provider.ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
					.withValue(android.provider.ContactsContract.CommonDataKinds.StructuredName.PREFIX, value);
		} catch (JSONException e) {}
		
		// add suffix
		try {
			value = root.getString("Suffix");
			builder = builder.withValueBackReference(android.provider.ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
					.withValue(android.provider.ContactsContract.CommonDataKinds.StructuredName.SUFFIX, value);
		} catch (JSONException e) {}
		
		// add phonetic first name
		try {
			value = root.getString("PhoneticFirstName");
			builder = builder.withValueBackReference(android.provider.ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
					.withValue(android.provider.ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME, value);
		} catch (JSONException e) {}
		
		// add phonetic middle name
		try {
			value = root.getString("PhoneticMiddleName");
			builder = builder.withValueBackReference(android.provider.ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
					.withValue(android.provider.ContactsContract.CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME, value);
		} catch (JSONException e) {}
		
		// add phonetic last name
		try {
			value = root.getString("PhoneticLastName");
			builder = builder.withValueBackReference(android.provider.ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
					.withValue(android.provider.ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME, value);
		} catch (JSONException e) {}

		// Built only after every name key has been tried, so the single row carries all the
		// columns that were found.
		ops.add(builder.build());
	}

	/**
	 * Adds a Note row only when the top-level Note key exists; otherwise the batch gets nothing
	 * for notes.
	 */
	private void addNotes() {
		String value;
		try {
			value = root.getString("Note");
			ops.add(ContentProviderOperation.newInsert(android.provider.ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(
							android.provider.ContactsContract.CommonDataKinds.Note.RAW_CONTACT_ID, 0
					)
					.withValue(android.provider.ContactsContract.Data.MIMETYPE, 
							android.provider.ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
					.withValue(android.provider.ContactsContract.CommonDataKinds.Note.NOTE, value)
					.build());
		} catch (JSONException e) {}
		
	}

	/**
	 * Each object in the Nickname array becomes its own Nickname row. If the key is absent or its
	 * value is not an array, nothing is added.
	 */
	private void addNicknames() {
		JSONArray nicknames;
		try {
			// getJSONArray throws both for a missing key and for a value that is not an array, and
			// both cases take the early return.
			nicknames = root.getJSONArray("Nickname");
		} catch (JSONException e) {
			return;
		}
		
		JSONObject mObj;
		Builder builder;
		String value;
		int value_number;
		
		// Example: an array [obj, "x", obj] yields two rows, because getJSONObject throws on the
		// string at index 1 and leaves mObj null.
		for(int i = 0; i < nicknames.length(); i++) {
			// Reset on every pass so that a failed lookup is not mistaken for the previous
			// element.
			mObj = null;
			try {
				mObj = nicknames.getJSONObject(i);
			} catch (JSONException e) {}
			
			if(mObj != null) {
				// An object with none of the keys below still produces a row that holds only the
				// back reference and the MIME type.
				builder = ContentProviderOperation.newInsert(android.provider.ContactsContract.Data.CONTENT_URI)
						.withValueBackReference(
								android.provider.ContactsContract.CommonDataKinds.Nickname.RAW_CONTACT_ID, 0
						)
						.withValue(android.provider.ContactsContract.Data.MIMETYPE, 
								android.provider.ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE);
				
				// add name
				try {
					value = mObj.getString("Name");
					builder = builder.withValueBackReference(android.provider.ContactsContract.CommonDataKinds.Nickname.RAW_CONTACT_ID, 0)
							.withValue(android.provider.ContactsContract.CommonDataKinds.Nickname.NAME, value);
				} catch (JSONException e) {}
				
				// add type
				try {
					// getInt accepts a number or a numeric string, so "Type": "1" stores 1. A
					// non-numeric value throws, and only the type column is skipped while the row
					// is still added.
					value_number = mObj.getInt("Type");
					builder = builder.withValueBackReference(android.provider.ContactsContract.CommonDataKinds.Nickname.RAW_CONTACT_ID, 0)
							.withValue(android.provider.ContactsContract.CommonDataKinds.Nickname.TYPE, value_number);
				} catch (JSONException e) {}
				
				// add label
				try {
					value = mObj.getString("Label");
					builder = builder.withValueBackReference(android.provider.ContactsContract.CommonDataKinds.Nickname.RAW_CONTACT_ID, 0)
							.withValue(android.provider.ContactsContract.CommonDataKinds.Nickname.LABEL, value);
				} catch (JSONException e) {}
				
				// add this to the list of operations
				ops.add(builder.build());
			}
		}
	}

	/**
	 * Same per-element pattern as addNicknames, applied to the Organization array. Nine optional
	 * keys map onto Organization columns, so one object can yield a row with any subset of them.
	 */
	private void addOrganizations() {
		JSONArray organs;
		try {
			organs = root.getJSONArray("Organization");
		} catch (JSONException e) {
			return;
		}
		
		JSONObject mObj;
		Builder builder;
		String _valueStr;
		int _value;
		
		for(int i = 0; i < organs.length(); i++) {
			mObj = null;
			try {
				// A non-object element leaves mObj null and is skipped without affecting the other
				// organizations.
				mObj = organs.getJSONObject(i);
			} catch (JSONException e) {}
			
			if(mObj != null) {
				builder = ContentProviderOperation.newInsert(android.provider.ContactsContract.Data.CONTENT_URI)
						.withValueBackReference(
								android.provider.ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID, 0
						)
						.withValue(android.provider.ContactsContract.Data.MIMETYPE, 
								android.provider.ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
				
				// add company name
				try {
					// The CompanyName key fills the COMPANY column; a missing key leaves the
					// company empty while the other fields are still tried.
					_valueStr = mObj.getString("CompanyName");
					builder = builder.withValueBackReference(android.provider.ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID, 0)
							.withValue(android.provider.ContactsContract.CommonDataKinds.Organization.COMPANY, _valueStr);
				} catch (JSONException e) {}
				
				// add type
				try {
					// As with every Type key here, the value must convert to an int, or the column
					// is left unset.
					_value = mObj.getInt("Type");
					builder = builder.withValueBackReference(android.provider.ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID, 0)
							.withValue(android.provider.ContactsContract.CommonDataKinds.Organization.TYPE, _value);
				} catch (JSONException e) {}
				
				// add label
				try {
					_valueStr = mObj.getString("Label");
					builder = builder.withValueBackReference(android.provider.ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID, 0)
							.withValue(android.provider.ContactsContract.CommonDataKinds.Organization.LABEL, _valueStr);
				} catch (JSONException e) {}
				
				// add job title
				try {
					_valueStr = mObj.getString("JobTitle");
					builder = builder.withValueBackReference(android.provider.ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID, 0)
							.withValue(android.provider.ContactsContract.CommonDataKinds.Organization.TITLE, _valueStr);
				} catch (JSONException e) {}
				
				// add department
				try {
					_valueStr = mObj.getString("Department");
					builder = builder.withValueBackReference(android.provider.ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID, 0)
							.withValue(android.provider.ContactsContract.CommonDataKinds.Organization.DEPARTMENT, _valueStr);
				} catch (JSONException e) {}
				
				// add job description
				try {
					_valueStr = mObj.getString("JobDescription");
					builder = builder.withValueBackReference(android.provider.ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID, 0)
							.withValue(android.provider.ContactsContract.CommonDataKinds.Organization.JOB_DESCRIPTION, _valueStr);
				} catch (JSONException e) {}
				
				// add symbol
				try {
					_valueStr = mObj.getString("Symbol");
					builder = builder.withValueBackReference(android.provider.ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID, 0)
							.withValue(android.provider.ContactsContract.CommonDataKinds.Organization.SYMBOL, _valueStr);
				} catch (JSONException e) {}
				
				// add phonetic name
				try {
					_valueStr = mObj.getString("PhoneticName");
					builder = builder.withValueBackReference(android.provider.ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID, 0)
							.withValue(android.provider.ContactsContract.CommonDataKinds.Organization.PHONETIC_NAME, _valueStr);
				} catch (JSONException e) {}
				
				// add office location
				try {
					_valueStr = mObj.getString("OfficeLocation");
					builder = builder.withValueBackReference(android.provider.ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID, 0)
							.withValue(android.provider.ContactsContract.CommonDataKinds.Organization.OFFICE_LOCATION, _valueStr);
				} catch (JSONException e) {}
				
				// add this organization to the list of operations
				ops.add(builder.build());
			}
		}
	}

	/**
	 * Each object in the Email array becomes an Email row. The entry's Address key is written to
	 * the generic DATA column, which holds the address for this data kind.
	 */
	private void addEmails() {
		JSONArray emails;
		try {
			// A missing or non-array Email value adds no email rows and does not affect the other
			// kinds.
			emails = root.getJSONArray("Email");
		} catch (JSONException e) {
			return;
		}
		
		JSONObject mObj;
		Builder builder;
		String _valueStr;
		int _value;
		
		for(int i = 0; i < emails.length(); i++) {
			mObj = null;
			try {
				mObj = emails.getJSONObject(i);
			} catch (JSONException e) {}
			
			if(mObj != null) {
				builder = ContentProviderOperation.newInsert(android.provider.ContactsContract.Data.CONTENT_URI)
						.withValueBackReference(
								android.provider.ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, 0
						)
						.withValue(android.provider.ContactsContract.Data.MIMETYPE, 
								android.provider.ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
				
				// add address
				try {
					_valueStr = mObj.getString("Address");
					builder = builder.withValueBackReference(android.provider.ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, 0)
							.withValue(android.provider.ContactsContract.CommonDataKinds.Email.DATA, _valueStr);
				} catch (JSONException e) {}
				
				// add type
				try {
					_value = mObj.getInt("Type");
					builder = builder.withValueBackReference(android.provider.ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, 0)
							.withValue(android.provider.ContactsContract.CommonDataKinds.Email.TYPE, _value);
				} catch (JSONException e) {}
				
				// add label
				try {
					_valueStr = mObj.getString("Label");
					builder = builder.withValueBackReference(android.provider.ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, 0)
							.withValue(android.provider.ContactsContract.CommonDataKinds.Email.LABEL, _valueStr);
				} catch (JSONException e) {}
				
				// add this email to the list of operations
				ops.add(builder.build());
			}
		}
	}

	/**
	 * Each object in the Address array becomes a StructuredPostal row built from separate parts
	 * only; no formatted-address column is written here.
	 */
	private void addAddresses() {
		JSONArray addresses;
		try {
			addresses = root.getJSONArray("Address");
		} catch (JSONException e) {
			return;
		}
		
		JSONObject mObj;
		Builder builder;
		String _valueStr;
		int _value;
		
		for(int i = 0; i < addresses.length(); i++) {
			mObj = null;
			try {
				mObj = addresses.getJSONObject(i);
			} catch (JSONException e) {}
			
			if(mObj != null) {
				builder = ContentProviderOperation.newInsert(android.provider.ContactsContract.Data.CONTENT_URI)
						.withValueBackReference(
								android.provider.ContactsContract.CommonDataKinds.StructuredPostal.RAW_CONTACT_ID, 0
						)
						.withValue(android.provider.ContactsContract.Data.MIMETYPE, 
								android.provider.ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
				
				// add type
				try {
					// The type is read first here, but column order does not matter, since each
					// value goes into its own named column.
					_value = mObj.getInt("Type");
					builder = builder.withValueBackReference(android.provider.ContactsContract.CommonDataKinds.StructuredPostal.RAW_CONTACT_ID, 0)
							.withValue(android.provider.ContactsContract.CommonDataKinds.StructuredPostal.TYPE, _value);
				} catch (JSONException e) {}
				
				// add label
				try {
					_valueStr = mObj.getString("Label");
					builder = builder.withValueBackReference(android.provider.ContactsContract.CommonDataKinds.StructuredPostal.RAW_CONTACT_ID, 0)
							.withValue(android.provider.ContactsContract.CommonDataKinds.StructuredPostal.LABEL, _valueStr);
				} catch (JSONException e) {}
				
				// add street
				try {
					_valueStr = mObj.getString("Street");
					builder = builder.withValueBackReference(android.provider.ContactsContract.CommonDataKinds.StructuredPostal.RAW_CONTACT_ID, 0)
							.withValue(android.provider.ContactsContract.CommonDataKinds.StructuredPostal.STREET, _valueStr);
				} catch (JSONException e) {}
				
				// add zip
				try {
					// The ZIP key maps to POSTCODE, and State further down maps to REGION, so the
					// JSON names differ from the column names.
					_valueStr = mObj.getString("ZIP");
					builder = builder.withValueBackReference(android.provider.ContactsContract.CommonDataKinds.StructuredPostal.RAW_CONTACT_ID, 0)
							.withValue(android.provider.ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, _valueStr);
				} catch (JSONException e) {}
				
				// add POBOX
				try {
					_valueStr = mObj.getString("POBOX");
					builder = builder.withValueBackReference(android.provider.ContactsContract.CommonDataKinds.StructuredPostal.RAW_CONTACT_ID, 0)
							.withValue(android.provider.ContactsContract.CommonDataKinds.StructuredPostal.POBOX, _valueStr);
				} catch (JSONException e) {}
				
				// add neighborhood
				try {
					_valueStr = mObj.getString("Neighborhood");
					builder = builder.withValueBackReference(android.provider.ContactsContract.CommonDataKinds.StructuredPostal.RAW_CONTACT_ID, 0)
							.withValue(android.provider.ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD, _valueStr);
				} catch (JSONException e) {}
				
				// add City
				try {
					_valueStr = mObj.getString("City");
					builder = builder.withValueBackReference(android.provider.ContactsContract.CommonDataKinds.StructuredPostal.RAW_CONTACT_ID, 0)
							.withValue(android.provider.ContactsContract.CommonDataKinds.StructuredPostal.CITY, _valueStr);
				} catch (JSONException e) {}
				
				// add State
				try {
					_valueStr = mObj.getString("State");
					builder = builder.withValueBackReference(android.provider.ContactsContract.CommonDataKinds.StructuredPostal.RAW_CONTACT_ID, 0)
							.withValue(android.provider.ContactsContract.CommonDataKinds.StructuredPostal.REGION, _valueStr);
				} catch (JSONException e) {}
				
				// add Country
				try {
					_valueStr = mObj.getString("Country");
					builder = builder.withValueBackReference(android.provider.ContactsContract.CommonDataKinds.StructuredPostal.RAW_CONTACT_ID, 0)
							.withValue(android.provider.ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, _valueStr);
				} catch (JSONException e) {}
				
				// add this address to the list of operations
				ops.add(builder.build());
			}
		}
	}

	/**
	 * Each object in the Phone array becomes a Phone row with an optional number, type and label.
	 */
	private void addPhones() {
		JSONArray phones;
		try {
			phones = root.getJSONArray("Phone");
		} catch (JSONException e) {
			return;
		}
		
		JSONObject mObj;
		Builder builder;
		String _valueStr;
		int _value;
		
		for(int i = 0; i < phones.length(); i++) {
			mObj = null;
			try {
				mObj = phones.getJSONObject(i);
			} catch (JSONException e) {}
			
			if(mObj != null) {
				builder = ContentProviderOperation.newInsert(android.provider.ContactsContract.Data.CONTENT_URI)
						.withValueBackReference(
								android.provider.ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0
						)
						.withValue(android.provider.ContactsContract.Data.MIMETYPE, 
								android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
				
				// add number
				try {
					// The number is stored exactly as read, with no formatting or normalisation.
					_valueStr = mObj.getString("Number");
					builder = builder.withValueBackReference(android.provider.ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
							.withValue(android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER, _valueStr);
				} catch (JSONException e) {}
				
				// add type
				try {
					_value = mObj.getInt("Type");
					builder = builder.withValueBackReference(android.provider.ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
							.withValue(android.provider.ContactsContract.CommonDataKinds.Phone.TYPE, _value);
				} catch (JSONException e) {}
				
				// add label
				try {
					_valueStr = mObj.getString("Label");
					builder = builder.withValueBackReference(android.provider.ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
							.withValue(android.provider.ContactsContract.CommonDataKinds.Phone.LABEL, _valueStr);
				} catch (JSONException e) {}
				
				// add this phone to the list of operations
				ops.add(builder.build());
			}
		}
	}

	/**
	 * Each object in the IM array becomes an Im row. IMAddress fills DATA, Protocol fills the
	 * numeric protocol, and LabelProtocol fills the custom protocol name.
	 */
	private void addIMs() {
		JSONArray IMs;
		try {
			IMs = root.getJSONArray("IM");
		} catch (JSONException e) {
			return;
		}
		
		JSONObject mObj;
		Builder builder;
		String _valueStr;
		int _value;
		
		for(int i = 0; i < IMs.length(); i++) {
			mObj = null;
			try {
				mObj = IMs.getJSONObject(i);
			} catch (JSONException e) {}
			
			if(mObj != null) {
				builder = ContentProviderOperation.newInsert(android.provider.ContactsContract.Data.CONTENT_URI)
						.withValueBackReference(
								android.provider.ContactsContract.CommonDataKinds.Im.RAW_CONTACT_ID, 0
						)
						.withValue(android.provider.ContactsContract.Data.MIMETYPE, 
								android.provider.ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE);
				
				// add IM address
				try {
					_valueStr = mObj.getString("IMAddress");
					builder = builder.withValueBackReference(android.provider.ContactsContract.CommonDataKinds.Im.RAW_CONTACT_ID, 0)
							.withValue(android.provider.ContactsContract.CommonDataKinds.Im.DATA, _valueStr);
				} catch (JSONException e) {}
				
				// add type
				try {
					_value = mObj.getInt("Type");
					builder = builder.withValueBackReference(android.provider.ContactsContract.CommonDataKinds.Im.RAW_CONTACT_ID, 0)
							.withValue(android.provider.ContactsContract.CommonDataKinds.Im.TYPE, _value);
				} catch (JSONException e) {}
				
				// add label
				try {
					_valueStr = mObj.getString("Label");
					builder = builder.withValueBackReference(android.provider.ContactsContract.CommonDataKinds.Im.RAW_CONTACT_ID, 0)
							.withValue(android.provider.ContactsContract.CommonDataKinds.Im.LABEL, _valueStr);
				} catch (JSONException e) {}
				
				// add protocol
				try {
					// Read with getInt, so the protocol must be a number or a numeric string;
					// otherwise it is left unset and the rest of the row is kept.
					_value = mObj.getInt("Protocol");
					builder = builder.withValueBackReference(android.provider.ContactsContract.CommonDataKinds.Im.RAW_CONTACT_ID, 0)
							.withValue(android.provider.ContactsContract.CommonDataKinds.Im.PROTOCOL, _value);
				} catch (JSONException e) {}
				
				// add label protocol
				try {
					// The LabelProtocol key goes to CUSTOM_PROTOCOL, not to LABEL, which the Label
					// key has already filled.
					_valueStr = mObj.getString("LabelProtocol");
					builder = builder.withValueBackReference(android.provider.ContactsContract.CommonDataKinds.Im.RAW_CONTACT_ID, 0)
							.withValue(android.provider.ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL, _valueStr);
				} catch (JSONException e) {}
				
				// add this IM to the list of operations
				ops.add(builder.build());
			}
		}
	}

	/**
	 * Each object in the Date array becomes an Event row.
	 */
	private void addDates() {
		JSONArray dates;
		try {
			dates = root.getJSONArray("Date");
		} catch (JSONException e) {
			return;
		}
		
		JSONObject mObj;
		Builder builder;
		String _valueStr;
		int _value;
		
		for(int i = 0; i < dates.length(); i++) {
			mObj = null;
			try {
				mObj = dates.getJSONObject(i);
			} catch (JSONException e) {}
			
			if(mObj != null) {
				builder = ContentProviderOperation.newInsert(android.provider.ContactsContract.Data.CONTENT_URI)
						.withValueBackReference(
								android.provider.ContactsContract.CommonDataKinds.Event.RAW_CONTACT_ID, 0
						)
						.withValue(android.provider.ContactsContract.Data.MIMETYPE, 
								android.provider.ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE);
				
				// add date
				try {
					// ActualDate is stored as START_DATE text unchanged; no date parsing or format
					// check happens here.
					_valueStr = mObj.getString("ActualDate");
					builder = builder.withValueBackReference(android.provider.ContactsContract.CommonDataKinds.Event.RAW_CONTACT_ID, 0)
							.withValue(android.provider.ContactsContract.CommonDataKinds.Event.START_DATE, _valueStr);
				} catch (JSONException e) {}
				
				// add type
				try {
					_value = mObj.getInt("Type");
					builder = builder.withValueBackReference(android.provider.ContactsContract.CommonDataKinds.Event.RAW_CONTACT_ID, 0)
							.withValue(android.provider.ContactsContract.CommonDataKinds.Event.TYPE, _value);
				} catch (JSONException e) {}
				
				// add label
				try {
					_valueStr = mObj.getString("Label");
					builder = builder.withValueBackReference(android.provider.ContactsContract.CommonDataKinds.Event.RAW_CONTACT_ID, 0)
							.withValue(android.provider.ContactsContract.CommonDataKinds.Event.LABEL, _valueStr);
				} catch (JSONException e) {}
				
				// add this date to the list of operations
				ops.add(builder.build());
			}
		}
	}

	/**
	 * Each object in the Website array becomes a Website row with an optional URL, type and label.
	 */
	private void addWebsites() {
		JSONArray websites;
		try {
			websites = root.getJSONArray("Website");
		} catch (JSONException e) {
			return;
		}
		
		JSONObject mObj;
		Builder builder;
		String _valueStr;
		int _value;
		
		for(int i = 0; i < websites.length(); i++) {
			mObj = null;
			try {
				mObj = websites.getJSONObject(i);
			} catch (JSONException e) {}
			
			if(mObj != null) {
				builder = ContentProviderOperation.newInsert(android.provider.ContactsContract.Data.CONTENT_URI)
						.withValueBackReference(
								android.provider.ContactsContract.CommonDataKinds.Website.RAW_CONTACT_ID, 0
						)
						.withValue(android.provider.ContactsContract.Data.MIMETYPE, 
								android.provider.ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
				
				// add URL
				try {
					// The URL is stored as given, without any parsing or check.
					_valueStr = mObj.getString("URL");
					builder = builder.withValueBackReference(android.provider.ContactsContract.CommonDataKinds.Website.RAW_CONTACT_ID, 0)
							.withValue(android.provider.ContactsContract.CommonDataKinds.Website.URL, _valueStr);
				} catch (JSONException e) {}
				
				// add type
				try {
					_value = mObj.getInt("Type");
					builder = builder.withValueBackReference(android.provider.ContactsContract.CommonDataKinds.Website.RAW_CONTACT_ID, 0)
							.withValue(android.provider.ContactsContract.CommonDataKinds.Website.TYPE, _value);
				} catch (JSONException e) {}
				
				// add label
				try {
					_valueStr = mObj.getString("Label");
					builder = builder.withValueBackReference(android.provider.ContactsContract.CommonDataKinds.Website.RAW_CONTACT_ID, 0)
							.withValue(android.provider.ContactsContract.CommonDataKinds.Website.LABEL, _valueStr);
				} catch (JSONException e) {}
				
				// add this website to the list of operations
				ops.add(builder.build());
			}
		}
	}

	/**
	 * Entries of the Related array, not a key named Relation, become Relation rows; Name holds the
	 * related person's name as plain text.
	 */
	private void addRelations() {
		JSONArray relatives;
		try {
			relatives = root.getJSONArray("Related");
		} catch (JSONException e) {
			return;
		}
		
		JSONObject mObj;
		Builder builder;
		String _valueStr;
		int _value;
		
		for(int i = 0; i < relatives.length(); i++) {
			mObj = null;
			try {
				mObj = relatives.getJSONObject(i);
			} catch (JSONException e) {}
			
			if(mObj != null) {
				builder = ContentProviderOperation.newInsert(android.provider.ContactsContract.Data.CONTENT_URI)
						.withValueBackReference(
								android.provider.ContactsContract.CommonDataKinds.Relation.RAW_CONTACT_ID, 0
						)
						.withValue(android.provider.ContactsContract.Data.MIMETYPE, 
								android.provider.ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE);
				
				// add name
				try {
					_valueStr = mObj.getString("Name");
					builder = builder.withValueBackReference(android.provider.ContactsContract.CommonDataKinds.Relation.RAW_CONTACT_ID, 0)
							.withValue(android.provider.ContactsContract.CommonDataKinds.Relation.NAME, _valueStr);
				} catch (JSONException e) {}
				
				// add type
				try {
					// Same int conversion rule as the other Type keys; a failed conversion leaves
					// the relation type unset.
					_value = mObj.getInt("Type");
					builder = builder.withValueBackReference(android.provider.ContactsContract.CommonDataKinds.Relation.RAW_CONTACT_ID, 0)
							.withValue(android.provider.ContactsContract.CommonDataKinds.Relation.TYPE, _value);
				} catch (JSONException e) {}
				
				// add label
				try {
					_valueStr = mObj.getString("Label");
					builder = builder.withValueBackReference(android.provider.ContactsContract.CommonDataKinds.Relation.RAW_CONTACT_ID, 0)
							.withValue(android.provider.ContactsContract.CommonDataKinds.Relation.LABEL, _valueStr);
				} catch (JSONException e) {}
				
				// add this relationship to the list of operations
				ops.add(builder.build());
			}
		}
	}

	/**
	 * Adds at most one Photo row, decoded from the Base64 text under the top-level Photo key. A
	 * missing key adds nothing.
	 */
	private void addPhoto() {
		
		byte[] thumbnail;
		
		try {
			// The decoded bytes go into the PHOTO column as they are, with no check that they form
			// an image.
			thumbnail = Base64.decodeBase64(root.getString("Photo"));
		} catch (JSONException e) {
			return;
		}
		
		// Added last, but batch order beyond index 0 only decides the order of the Data inserts.
		ops.add(ContentProviderOperation.newInsert(android.provider.ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(
						android.provider.ContactsContract.CommonDataKinds.Photo.RAW_CONTACT_ID, 0
				)
				.withValue(android.provider.ContactsContract.Data.MIMETYPE, 
						android.provider.ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
				.withValue(android.provider.ContactsContract.CommonDataKinds.Photo.PHOTO, thumbnail)
				.build());

	}

	/**
	 * Applies every operation in a single applyBatch call against the contacts authority. Any
	 * exception leaves contactCreated false and contactID at its previous value.
	 */
	private void insertIntoDB() {
		try {
			// Results come back in the same order as ops, so res[0] belongs to the raw-contact
			// insert.
			ContentProviderResult[] res = ctx.getContentResolver()
					.applyBatch(ContactsContract.AUTHORITY, ops);
			
			// Set before the id is parsed. If parsing throws, the catch below resets it to false.
			setContactCreated(true);
			// parseId takes the last path segment of the returned URI; for example, a URI ending
			// in raw_contacts/57 gives 57. This is the raw-contact id.
			setContactID(ContentUris.parseId(res[0].uri));
		} catch(Exception e) { // operations is failed. The contact is not created
			// Reached for provider failures and for a result URI whose last segment is not a
			// number.
			setContactCreated(false);
		}
	}

	/**
	 * Public, so callers can overwrite the id; createContact sets it only after a successful
	 * batch.
	 */
	public void setContactID(long contactID) {
		this.contactID = contactID;
	}

	/**
	 * Meaningful only while isContactCreated returns true; otherwise it holds 0 or an id from an
	 * earlier run.
	 */
	public long getContactID() {
		return contactID;
	}

	public void setContactCreated(boolean contactCreated) {
		this.contactCreated = contactCreated;
	}

	/**
	 * Reports the most recent createContact run, and is false before any run.
	 */
	public boolean isContactCreated() {
		return contactCreated;
	}
}
