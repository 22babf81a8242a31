package com.pelronex.syncClasses;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

import org.apache.commons.codec.binary.Base64;
import com.pelronex.helper.MemoryManagerHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class MergeDetailsClass {

	private String ID;
	private String fileName;
	private final String extension = ".json";
	/**
	 * Reading and writing both use this folder with fileName plus extension, so the same file is
	 * read, merged and rewritten.
	 */
	private final String sdCardPath = Environment
			.getExternalStorageDirectory()
			+ "/COMODO Cloud/Sync/Contacts/";
	private final Uri uri = ContactsContract.Data.CONTENT_URI;
	/**
	 * Every query fills the two placeholders in this order: the mimetype first, then the contact
	 * ID.
	 */
	private final String selection = ContactsContract.CommonDataKinds.Contactables.MIMETYPE
			+ " = ? AND "
			+ ContactsContract.CommonDataKinds.Contactables.CONTACT_ID
			+ " = ?";
	private Context ctx;
	private JSONObject root;
	private ContentResolver resolver;
	private boolean mergeSuccessfull;

	// to get this class working, you must pass json file name and ID of the
	// contact you wish to merge.
	public MergeDetailsClass(String contactID, String file_name,
			Context context) {
		ctx = context;
		// ID selects the device rows to merge and the contact to delete. After a successful merge
		// it is replaced by the new contact's ID.
		ID = contactID;
		fileName = file_name;
		mergeSuccessfull = false;

	}

	/**
	 * Loads the stored JSON, merges this contact's device data into it, then replaces the device
	 * contact with one built from the result. mergeSuccessfull is true only when that new contact
	 * is reported as created.
	 */
	public void mergeContacts() {

		// A missing file or unparsable JSON returns here before any device query, leaving
		// mergeSuccessfull false.
		try {
			// read json contact from file
			FileReader f = new FileReader(new File(sdCardPath, fileName
					+ extension));
			BufferedReader br = new BufferedReader(f);
			String s;
			// append all text from contact into strinbuffer
			StringBuffer sb = new StringBuffer();
			// readLine drops the line breaks. JSON does not need whitespace between tokens, so
			// joining the lines parses to the same object.
			while ((s = br.readLine()) != null) {
				sb.append(s);
			}
			// close FileReader and BufferedReader
			f.close();
			br.close();

			// json root object
			root = new JSONObject(sb.toString());

		} catch (Exception e) {
			setMergeSuccessfull(false);
			return;

		}

		// The resolver is fetched only after the file loads, so every merge and the delete run
		// only for a file that parsed.
		resolver = ctx.getContentResolver();

		// Each merge method updates root in place. The scalar merges run before writeToFile, which
		// saves root, so every merge has to finish before that point.
		mergeNames();
		mergeNotes();
		mergePhotos();
		mergeNicknames();
		mergeOrganizations();
		mergeEmails();
		mergePhones();
		mergeAddresses();
		mergeIMs();
		mergeDates();
		mergeWebsites();
		mergeRelations();

		// Writing the file, deleting the old contact and creating the new one must keep this
		// order: the merged JSON is saved under the same fileName that CreateContactClass is
		// given.
		writeToFile();

	}

	private void writeToFile() {

		try {
			// create directory - sdCardPath
			MemoryManagerHelper.getInstance().createFolders(sdCardPath);
			// This overwrites the file that mergeContacts read, so once it is written the stored
			// copy holds the merged contact.
			FileOutputStream fos = new FileOutputStream(new File(sdCardPath,
					fileName + extension));

			// write json data into file.json

			OutputStreamWriter osw = new OutputStreamWriter(fos);
			osw.write(root.toString());
			osw.close();
			// Close file
			fos.close();

			// delete contact before creating

			Cursor cursor = resolver.query(
					ContactsContract.Contacts.CONTENT_URI, null,
					ContactsContract.Contacts._ID + "=?", new String[] { ID },
					null);

			// On a fresh cursor moveToNext moves to the first row. When no contact has this ID,
			// nothing is deleted but a contact is still created from the file.
			if (cursor != null && cursor.moveToNext()) {

				// extract lookup key from contact
				String lookupKey = cursor
						.getString(cursor
								.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));

				// get URI of contact, then delete it
				Uri uri = Uri.withAppendedPath(
						ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);
				// The local uri is the contact lookup URI, not the Data table field. Deleting it
				// removes the old contact before the merged one is created. If creation then
				// fails, the old contact is already gone and mergeSuccessfull stays false.
				resolver.delete(uri, null, null);
			}

			// close cursor
			if (cursor != null)
				cursor.close();

			// create contact from the merged json file
			CreateContactClass create = new CreateContactClass(fileName, ctx);
			create.createContact();

			// equal mergeSuccessfull true if contact has been created
			if (create.isContactCreated()) {

				// After a successful creation, getID returns the new contact's ID instead of the
				// one passed to the constructor.
				setMergeSuccessfull(true);
				// set contact ID to new create contact ID
				setID(String.valueOf(create.getContactID()));

			}
		} catch (Exception e) {
			setMergeSuccessfull(false);
			return;
		}
	}

	public void setID(String iD) {
		ID = iD;
	}

	public String getID() {
		return ID;
	}

	private void mergeNames() {
		// ////////////////////////////////////////////////////////////
		// *************************name*******************************//

		Cursor cur = resolver.query(uri, null, selection, new String[] {
				StructuredName.CONTENT_ITEM_TYPE, ID }, null);
		// Only the first name row is read. Any further StructuredName rows for this contact are
		// ignored.
		if (cur != null && cur.moveToFirst()) {
			// get first name
			String firstName = cur.getString(cur
					.getColumnIndex(StructuredName.GIVEN_NAME));
			// get last name
			String lastName = cur.getString(cur
					.getColumnIndex(StructuredName.FAMILY_NAME));
			// get middle name
			String middleName = cur.getString(cur
					.getColumnIndex(StructuredName.MIDDLE_NAME));
			// get prefix
			String prefix = cur.getString(cur
					.getColumnIndex(StructuredName.PREFIX));
			// get Suffix
			String suffix = cur.getString(cur
					.getColumnIndex(StructuredName.SUFFIX));
			// get Phonetic First Name name
			String phoneticFN = cur.getString(cur
					.getColumnIndex(StructuredName.PHONETIC_GIVEN_NAME));
			// get Phonetic Middle name
			String phoneticMN = cur.getString(cur
					.getColumnIndex(StructuredName.PHONETIC_MIDDLE_NAME));
			// get Phonetic Last name
			String phoneticLN = cur.getString(cur
					.getColumnIndex(StructuredName.PHONETIC_FAMILY_NAME));

			try {
				// Name fields from the device overwrite the same keys from the file. An empty or
				// null device field keeps the file's value.
				if (firstName != null && firstName.length() > 0)
					root.put("FirstName", firstName);

				if (lastName != null && lastName.length() > 0)
					root.put("LastName", lastName);

				if (middleName != null && middleName.length() > 0)
					root.put("MiddleName", middleName);

				if (prefix != null && prefix.length() > 0)
					root.put("Prefix", prefix);

				if (suffix != null && suffix.length() > 0)
					root.put("Suffix", suffix);

				if (phoneticFN != null && phoneticFN.length() > 0)
					root.put("PhoneticFirstName", phoneticFN);

				if (phoneticMN != null && phoneticMN.length() > 0)
					root.put("PhoneticMiddleName", phoneticMN);

				if (phoneticLN != null && phoneticLN.length() > 0)
					root.put("PhoneticLastName", phoneticLN);

			} catch (Exception e) {
			}

		}
		// close cursor
		if (cur != null)
			cur.close();
	}

	private void mergeNotes() {
		// /////////////////////////////////////////////////////
		// ********************note*****************************//
		// read note

		Cursor cur = resolver.query(uri, null, selection, new String[] {
				Note.CONTENT_ITEM_TYPE, ID }, null);
		// As with names, only the first note row is used, and a non-empty device note replaces the
		// file's Note.
		if (cur != null && cur.moveToFirst()) {
			String note = cur.getString(cur.getColumnIndex(Note.NOTE));
			try {
				if (note != null) {
					if (note.length() > 0)
						root.put("Note", note);
				}
			} catch (Exception e) {

			}
		}
		if (cur != null)
			cur.close();
	}

	private void mergePhotos() {
		// ////////////////////////////////////////////////////////
		// **************************photo*************************//
		// read photo

		Cursor cur = resolver.query(uri, null, selection, new String[] {
				Photo.CONTENT_ITEM_TYPE, ID }, null);
		if (cur != null && cur.moveToFirst()) {
			byte[] photo = cur.getBlob(cur.getColumnIndex(Photo.PHOTO));
			try {
				// A row with a null blob throws here and the exception is swallowed, so Photo
				// keeps whatever the file held. A non-empty photo is stored as a Base64 string and
				// replaces it.
				if (photo.length > 0) {
					String encodedImage = Base64.encodeBase64String(photo);
					root.put("Photo", encodedImage);
				}
			} catch (Exception e) {

			}
		}
		if (cur != null)
			cur.close();

		// end reading photo
	}

	private void mergeNicknames() {
		// //////////////////////////////////////////////////////////
		// ****************************Nickname*********************//

		// create array of nickanmes
		JSONArray nicknames = new JSONArray();
		// string mimetype = "vnd.android.cursor.item/nickname"; int nick
		// type2 .. -- type 1-5 string label data3
		Cursor cur = resolver.query(uri, null, selection, new String[] {
				Nickname.CONTENT_ITEM_TYPE, ID }, null);
		if (cur != null && cur.moveToFirst()) {
			do {
				// holders for nickname object
				String nickname = null;
				// -100 marks a type that was never read. Type is written whenever the value read
				// from the cursor differs from it, including 0.
				int type = -100;
				String label = null;

				// get nicknames
				nickname = cur.getString(cur.getColumnIndex(Nickname.NAME));
				// get nickname type
				type = cur.getInt(cur.getColumnIndex(Nickname.TYPE));
				// get label
				label = cur.getString(cur.getColumnIndex(Nickname.LABEL));

				try {
					JSONObject p = new JSONObject();
					// Every row yields an object, even when all its fields are empty, and that
					// object then takes part in the comparison with the server array.
					if (nickname != null && nickname.length() > 0)
						p.put("Name", nickname);
					if (type != -100)
						p.put("Type", type);
					if (label != null && label.length() > 0)
						p.put("Label", label);
					// add nickname object into nicknames array;
					nicknames.put(p);
				} catch (Exception e) {
				}

			} while (cur.moveToNext());
		}

		// close cursor
		if (cur != null)
			cur.close();

		// call helper method
		compareDeviceArrayAndAddEl(nicknames, "Nickname");
	}

	private void mergeOrganizations() {
		// /////////////////////////////////////////////////////
		// ********************organizations************************//

		// create array of organizations
		JSONArray organizations = new JSONArray();
		// string mimetype = "vnd.android.cursor.item/organization"; organ
		// type data2 -- string company data1; title data4; department data5;
		// jobdescription data6; Symbol data7; Phonetic data8; organ location
		// data9; organ label data3

		Cursor cur = resolver.query(uri, null, selection, new String[] {
				Organization.CONTENT_ITEM_TYPE, ID }, null);
		if (cur != null && cur.moveToFirst()) {
			do {
				// holders for organization object
				String company = null;
				String title = null;
				String department = null;
				String jobDescription = null;
				String symbol = null;
				String phonetic = null;
				String organLocation = null;
				int type = -100;
				String label = null;

				// get company name
				company = cur.getString(cur.getColumnIndex(Organization.COMPANY));
				// get title
				title = cur.getString(cur.getColumnIndex(Organization.TITLE));
				// get department
				department = cur.getString(cur.getColumnIndex(Organization.DEPARTMENT));
				// get jobDescription
				jobDescription = cur.getString(cur.getColumnIndex(Organization.JOB_DESCRIPTION));
				// get symbol
				symbol = cur.getString(cur.getColumnIndex(Organization.SYMBOL));
				// get phonetic
				phonetic = cur.getString(cur
						.getColumnIndex(Organization.PHONETIC_NAME));
				// get Office location
				organLocation = cur.getString(cur
						.getColumnIndex(Organization.OFFICE_LOCATION));
				// get organization type
				type = cur.getInt(cur.getColumnIndex(Organization.TYPE));
				// get label
				label = cur.getString(cur.getColumnIndex(Organization.LABEL));

				try {
					JSONObject p = new JSONObject();
					if (company != null && company.length() > 0)
						p.put("CompanyName", company);
					if (title != null && title.length() > 0)
						p.put("JobTitle", title);
					if (department != null && department.length() > 0)
						p.put("Department", department);
					if (jobDescription != null && jobDescription.length() > 0)
						p.put("JobDescription", jobDescription);
					if (symbol != null && symbol.length() > 0)
						p.put("Symbol", symbol);
					if (phonetic != null && phonetic.length() > 0)
						p.put("PhoneticName", phonetic);
					if (organLocation != null && organLocation.length() > 0)
						p.put("OfficeLocation", organLocation);
					if (type != -100)
						p.put("Type", type);
					if (label != null && label.length() > 0)
						p.put("Label", label);
					// add organization object into organizations array;
					organizations.put(p);
				} catch (Exception e) {
				}

			} while (cur.moveToNext());
		}

		// close cursor
		if (cur != null)
			cur.close();

		// call helper method
		compareDeviceArrayAndAddEl(organizations, "Organization");
	}

	private void mergeEmails() {
		// //////////////////////////////////////////////////////////
		// ***********************emails***************************//

		// create array of emails
		JSONArray emails = new JSONArray();
		// mimetype Email.CONTENT_ITEM_TYPE data1 addr type-- data2 label data3

		Cursor cur = resolver.query(uri, null, selection, new String[] {
				Email.CONTENT_ITEM_TYPE, ID }, null);
		if (cur != null && cur.moveToFirst()) {
			do {
				// holders for email object
				String address = null;
				String label = null;
				int type = -100;

				// get address
				address = cur.getString(cur.getColumnIndex(Email.ADDRESS));
				// get label
				label = cur.getString(cur.getColumnIndex(Email.LABEL));
				// get type
				type = cur.getInt(cur.getColumnIndex(Email.TYPE));

				try {
					JSONObject p = new JSONObject();
					if (address != null && address.length() > 0)
						p.put("Address", address);
					if (type != -100)
						p.put("Type", type);
					if (label != null && label.length() > 0)
						p.put("Label", label);

					// add email object into emails array;
					emails.put(p);
				} catch (Exception e) {
				}

			} while (cur.moveToNext());
		}
		if (cur != null)
			cur.close();

		// call helper method
		compareDeviceArrayAndAddEl(emails, "Email");
	}

	private void mergePhones() {
		// //////////////////////////////////////////////////////////////
		// *************************phones**********************************//
		// create array of phones
		JSONArray phones = new JSONArray();
		// mimetype Phone.CONTENT_ITEM_TYPE data1- number, data label-data3
		// data type-- data2

		Cursor cur = resolver.query(uri, null, selection, new String[] {
				Phone.CONTENT_ITEM_TYPE, ID }, null);
		if (cur != null && cur.moveToFirst()) {
			do {
				// holders for phone object
				String number = null;
				String label = null;
				int type = -100;

				// get number
				number = cur.getString(cur.getColumnIndex(Phone.NUMBER));
				// get label
				label = cur.getString(cur.getColumnIndex(Phone.LABEL));
				// get type
				type = cur.getInt(cur.getColumnIndex(Phone.TYPE));

				try {
					JSONObject p = new JSONObject();
					if (number != null && number.length() > 0)
						p.put("Number", number);
					if (label != null && label.length() > 0)
						p.put("Label", label);
					if (type != -100)
						p.put("Type", type);
					// add phone object into phones array;
					phones.put(p);
				} catch (Exception e) {
				}
			} while (cur.moveToNext());
		}
		if (cur != null)
			cur.close();

		// call helper method
		compareDeviceArrayAndAddEl(phones, "Phone");

	}

	private void mergeAddresses() {
		// ///////////////////////////////////////////////////////////////////

		// ************************addresses***************************//

		// create array of addresses
		JSONArray addresses = new JSONArray();
		// mimetype StructuredPostal.CONTENT_ITEM_TYPE data2 string-- type data3
		// label data4 Street data9 ZIP data5 POBOX data6 Neighborhood data7
		// city data8 State data10 country

		Cursor cur = resolver.query(uri, null, selection, new String[] {
				StructuredPostal.CONTENT_ITEM_TYPE, ID }, null);
		if (cur != null && cur.moveToFirst()) {
			do {
				// holders for address object
				int type = -100;
				String label = null;
				String street = null;
				String pobox = null;
				String neighborhood = null;
				String zip = null;
				String city = null;
				String state = null;
				String country = null;

				// get type
				type = cur.getInt(cur.getColumnIndex(StructuredPostal.TYPE));
				// get label
				label = cur.getString(cur.getColumnIndex(StructuredPostal.LABEL));
				// get Street
				street = cur.getString(cur.getColumnIndex(StructuredPostal.STREET));
				// get zip
				zip = cur.getString(cur.getColumnIndex(StructuredPostal.POSTCODE));
				// get pobox
				pobox = cur.getString(cur.getColumnIndex(StructuredPostal.POBOX));
				// get Neighborhood
				neighborhood = cur.getString(cur
						.getColumnIndex(StructuredPostal.NEIGHBORHOOD));
				// get city
				city = cur.getString(cur.getColumnIndex(StructuredPostal.CITY));
				// get State
				state = cur.getString(cur.getColumnIndex(StructuredPostal.REGION));
				// get country
				country = cur.getString(cur.getColumnIndex(StructuredPostal.COUNTRY));

				try {
					JSONObject p = new JSONObject();

					if (type != -100)
						p.put("Type", type);
					if (label != null && label.length() > 0)
						p.put("Label", label);
					if (street != null && street.length() > 0)
						p.put("Street", street);
					if (zip != null && zip.length() > 0)
						p.put("ZIP", zip);
					if (pobox != null && pobox.length() > 0)
						p.put("POBOX", pobox);
					if (neighborhood != null && neighborhood.length() > 0)
						p.put("Neighborhood", neighborhood);
					if (city != null && city.length() > 0)
						p.put("City", city);
					if (state != null && state.length() > 0)
						p.put("State", state);
					if (country != null && country.length() > 0)
						p.put("Country", country);

					// add address object into addresses array;
					addresses.put(p);
				} catch (Exception e) {

				}

			} while (cur.moveToNext());
		}
		if (cur != null)
			cur.close();

		// call helper method
		compareDeviceArrayAndAddEl(addresses, "Address");

	}

	private void mergeIMs() {
		// //////////////////////////////////////////////////////////////
		// *****************************IM******************************

		// mime type Im.CONTENT_ITEM_TYPE

		// create array of ims
		JSONArray IMs = new JSONArray();

		Cursor cur = resolver.query(uri, null, selection, new String[] {
				Im.CONTENT_ITEM_TYPE, ID }, null);
		if (cur != null && cur.moveToFirst()) {
			do {
				// holders for IM object
				String IMaddresses = null;
				int type = -100;
				String label = null;
				String protocolLabel = null;
				int protocol = -100;

				// get im address
				IMaddresses = cur.getString(cur
						.getColumnIndex(Im.DATA));
				// get type
				type = cur.getInt(cur
						.getColumnIndex(Im.TYPE));
				// get label
				label = cur.getString(cur
						.getColumnIndex(Im.LABEL));
				// get proto
				protocol = cur.getInt(cur.getColumnIndex(Im.PROTOCOL));
				// get protocol label
				protocolLabel = cur.getString(cur.getColumnIndex(Im.CUSTOM_PROTOCOL));

				try {
					JSONObject p = new JSONObject();

					if (IMaddresses != null && IMaddresses.length() > 0)
						p.put("IMAddress", IMaddresses);
					if (label != null && label.length() > 0)
						p.put("Label", label);
					if (protocolLabel != null && protocolLabel.length() > 0)
						p.put("LabelProtocol", protocolLabel);
					if (type != -100)
						p.put("Type", type);
					if (protocol != -100)
						p.put("Protocol", protocol);

					// add IM object into IMs array;
					IMs.put(p);

				} catch (Exception e) {
					e.printStackTrace();
				}

			} while (cur.moveToNext());
		}
		if (cur != null)
			cur.close();

		// call helper method
		compareDeviceArrayAndAddEl(IMs, "IM");

	}
	private void mergeDates() {
		// //////////////////////////////////////////////////////////////////////
		// **************************date**************************************//
		// mimetype ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE
		// date data1, label data3, type data2--- Birthday(3), Anniversary(1),
		// other(2)
		// create array of dates
		JSONArray dates = new JSONArray();

		Cursor cur = resolver.query(uri, null, selection, new String[] {
				ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE, ID },
				null);
		if (cur != null && cur.moveToFirst()) {
			do {
				// holders for date object
				String actualDate = null;
				String label = null;
				int type = -100;

				// get actual date
				actualDate = cur.getString(cur
						.getColumnIndex(ContactsContract.CommonDataKinds.Event.DATA));
				// get label
				label = cur.getString(cur
						.getColumnIndex(ContactsContract.CommonDataKinds.Event.LABEL));
				// get type
				type = cur.getInt(cur
						.getColumnIndex(ContactsContract.CommonDataKinds.Event.TYPE));

				try {
					JSONObject p = new JSONObject();

					if (actualDate != null && actualDate.length() > 0)
						p.put("ActualDate", actualDate);
					if (label != null && label.length() > 0)
						p.put("Label", label);
					if (type != -100)
						p.put("Type", type);

					// add date object into dates array;
					dates.put(p);

				} catch (Exception e) {
				}

			} while (cur.moveToNext());
		}
		if (cur != null)
			cur.close();

		// call helper method
		compareDeviceArrayAndAddEl(dates, "Date");
	}

	private void mergeWebsites() {
		// //////////////////////////////////////////////////////////////
		// *****************************website******************************//
		// mimetype = Website.CONTENT_ITEM_TYPE, url data1, type data2,
		// label data3

		// create array of websites
		JSONArray websites = new JSONArray();

		Cursor cur = resolver.query(uri, null, selection, new String[] {
				ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE, ID },
				null);
		if (cur != null && cur.moveToFirst()) {
			do {
				// holders for website object
				String url = null;
				String label = null;
				int type = -100;

				// get url
				url = cur.getString(cur
						.getColumnIndex(ContactsContract.CommonDataKinds.Website.DATA));
				// get label
				label = cur.getString(cur
						.getColumnIndex(ContactsContract.CommonDataKinds.Website.LABEL));
				// get type
				type = cur.getInt(cur
						.getColumnIndex(ContactsContract.CommonDataKinds.Website.TYPE));

				try {
					JSONObject p = new JSONObject();

					if (url != null && url.length() > 0)
						p.put("URL", url);
					if (label != null && label.length() > 0)
						p.put("Label", label);
					if (type != -100)
						p.put("Type", type);

					// add website object into websites array;
					websites.put(p);

				} catch (Exception e) {
				}

			} while (cur.moveToNext());
		}
		if (cur != null)
			cur.close();
		// call helper method
		compareDeviceArrayAndAddEl(websites, "Website");

	}

	private void mergeRelations() {
		// //////////////////////////////////////////////////////////////////////////////
		// **************************relations****************************************
		// Relation.DATA -- to get name
		// Relation.LABEL -- to get label
		// Relation.TYPE-- means relations
		// like wife or mother or son

		// create array of relations
		JSONArray relations = new JSONArray();

		Cursor cur = resolver
				.query(uri,
						null,
						selection,
						new String[] { ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE, ID },
						null);
		if (cur != null && cur.moveToFirst()) {
			do {
				// holders for Relation object
				String name = null;
				String label = null;
				int type = -100;

				// get name
				name = cur.getString(cur
						.getColumnIndex(ContactsContract.CommonDataKinds.Relation.DATA));
				// get label
				label = cur.getString(cur
						.getColumnIndex(ContactsContract.CommonDataKinds.Relation.LABEL));
				// get type
				type = cur.getInt(cur
						.getColumnIndex(ContactsContract.CommonDataKinds.Relation.TYPE));

				try {
					JSONObject p = new JSONObject();

					if (name != null && name.length() > 0)
						p.put("Name", name);
					if (label != null && label.length() > 0)
						p.put("Label", label);
					if (type != -100)
						p.put("Type", type);

					// add relation object into relations array;
					relations.put(p);
				} catch (Exception e) {
				}
			} while (cur.moveToNext());
		}
		if (cur != null)
			cur.close();

		// call helper method
		compareDeviceArrayAndAddEl(relations, "Related");
	}

	public boolean isMergeSuccessfull() {
		return mergeSuccessfull;
	}

	public void setMergeSuccessfull(boolean mergeSuccessfull) {
		this.mergeSuccessfull = mergeSuccessfull;
	}

	/**
	 * Answers whether every value in contact also appears somewhere among server's values,
	 * ignoring which key holds it. The test runs one way only: device {"Number":"123","Type":2}
	 * matches server {"Number":"123","Type":2,"Label":"Home"}, but not the other way round. A
	 * value may match under a different key, so {"Type":2} matches {"Protocol":2}. An empty
	 * contact object matches any server object.
	 */
	private boolean jsonCompare(JSONObject contact, JSONObject server) {

		/*
		 * put keys into iterator then convert it to list so we can get values
		 * and compare them. If one value of contact isn't found among the
		 * server values, the objects are not the same
		 */

		Iterator<String> contactKeys = contact.keys();
		Iterator<String> serverKeys = server.keys();

		ArrayList<String> contactListKeys = new ArrayList<String>();
		ArrayList<String> serverListKeys = new ArrayList<String>();

		// iterate over both objects
		while (contactKeys.hasNext()) {
			contactListKeys.add(contactKeys.next());
		}
		while (serverKeys.hasNext()) {
			serverListKeys.add(serverKeys.next());
		}

		// get value of keys from both object and look if they match
		// if they dont match, object wont be added into server
		for (int i = 0; i < contactListKeys.size(); i++) {
			try {

				Object contactValue = contact.get(contactListKeys.get(i));

				boolean keyFound = false;
				// The search stops at the first server value equal to contactValue. The order of
				// the server keys therefore does not change the result.
				for (int k = 0; k < serverListKeys.size() && !keyFound; k++) {
					Object serverValue = server.get(serverListKeys.get(k));
					// check if value from contact matches value from server
					if (contactValue.equals(serverValue)) {
						keyFound = true;
					}
				}
				if (!keyFound)
					return false;

			} catch (Exception e) {
				// Any failure while reading a value counts as a mismatch, so the caller appends
				// the device object rather than dropping it.
				return false;
			}

		}
		return true;
	}

	// helper method for merging a device array into the server array stored
	// under the given tag
	private void compareDeviceArrayAndAddEl(JSONArray deviceArray, String tag) {
		JSONArray serverArray = null;
		// get array of this tag from server contact
		try {
			// getJSONArray throws when the tag is missing or holds something other than an array.
			// In that case remove is skipped and serverArray stays null, so the device array is
			// put in its place.
			serverArray = root.getJSONArray(tag);
			// delete array from mergedContact, it is put back after merging
			root.remove(tag);
		} catch (Exception e) {
		}

		// if server contact contains this array, compare its objects
		// with device objects
		if (serverArray != null) {
			// Each device object is checked against the server array as it grows, so objects
			// appended from earlier device rows count too. Two identical device rows end up added
			// only once.
			for (int i = 0; i < deviceArray.length(); i++) {
				try {
					JSONObject deviceObject = deviceArray.getJSONObject(i);
					boolean areSame = false;
					// The search stops at the first matching server object. One match is enough to
					// skip the device object.
					for (int j = 0; j < serverArray.length() && !areSame; j++) {
						try {
							JSONObject serverObject = serverArray.getJSONObject(j);
							// areSame indicates if the device object already
							// exists in server array; if so it won't be added
							areSame = jsonCompare(deviceObject, serverObject);

						} catch (Exception e) {
						}
					}
					// if device object doesn't exist on server, add it into
					// server array
					if (!areSame) {
						// Appending to serverArray changes the same array that is put back under
						// tag below. Its length grows inside the outer loop, but the inner loop
						// reads the current length each time.
						serverArray.put(deviceObject);

					}

				} catch (Exception e) {
				}
			}

			// The tag was removed above, so an array that is still empty here is left out of root
			// entirely. A file holding "Email":[] and a device with no emails ends with no Email
			// key.
			try {
				// add whole new Array to the mergedContact JSONObject
				if (serverArray != null && serverArray.length() > 0)
					root.put(tag, serverArray);

			} catch (Exception e) {
			}

		} else {

			// if array doesnt exist on server, we can safely add
			// device array into mergedDetails json object

			try {
				// add whole new Array to the mergedContact JSONObject
				if (deviceArray != null && deviceArray.length() > 0)
					root.put(tag, deviceArray);

			} catch (Exception e) {
			}
		}
	}

}
