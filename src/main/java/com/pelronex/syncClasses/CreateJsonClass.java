/*
 * Builds a JSON snapshot of one contact from the Android contacts provider and saves it as a file
 * on external storage. The caller constructs the object with a file name, a contact id and a
 * context, calls createJson, then reads isFileCompleted to learn whether the write succeeded.
 * createJson creates the shared root object and content resolver. Each add method then queries the
 * Data table for one MIME type of that contact and puts a key on root only when it found
 * something, and writeToFile serializes root last. Null and empty text columns are left out rather
 * than written as empty values.
 */
package com.pelronex.syncClasses;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.Relation;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;

import org.apache.commons.codec.binary.Base64;
import com.pelronex.helper.MemoryManagerHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Instances hold state for one contact: root and resolver are only set by createJson, so the add
 * methods and writeToFile cannot run before it.
 */
public class CreateJsonClass {

	/**
	 * All queries read the generic Data table, where each row is one piece of contact data told
	 * apart by its MIME type.
	 */
	private final Uri uri = ContactsContract.Data.CONTENT_URI;
	/**
	 * The two placeholders are filled in order with the contact id and a CONTENT_ITEM_TYPE, so
	 * each query returns only the rows of one data kind for this contact; the folder path is
	 * resolved once per instance from the external storage directory.
	 */
	private final String selection = ContactsContract.Data.CONTACT_ID + " = ? AND "
    		+ ContactsContract.Data.MIMETYPE + " = ?",
    extension = ".json",
    sdCardPath = Environment.getExternalStorageDirectory()+"/COMODO Cloud/Sync/Contacts/";
	/**
	 * fileName gets the extension appended when writing, so it is expected without one; ID is
	 * bound as the first selection argument.
	 */
	private String fileName,ID;
	private JSONObject root;
	private Context ctx;
	private ContentResolver resolver;
	/**
	 * Starts false and becomes true only after the JSON text has been written and the streams
	 * closed; any failure in writeToFile sets it back to false.
	 */
	private boolean fileCompleted;
	
	/**
	 * Only stores the arguments; no query or file work happens until createJson.
	 */
	public CreateJsonClass(String file_name,String contactID,Context context){
		fileName= file_name;
		ID=contactID;
		fileCompleted=false;
		ctx=context;
	}
	
	/**
	 * A fresh root on every call means a second call rebuilds the JSON from the current provider
	 * state instead of merging into the earlier result. The sections add distinct keys, so their
	 * relative order does not change the output, but writeToFile must stay last because it
	 * serializes whatever root holds at that moment.
	 */
	public void createJson() {
		root = new JSONObject();
		resolver = ctx.getContentResolver();
			addStructuredName();
			
			addNotes();
			
			addNicknames();

			addPhoto();

			addOrganizations();
			
			addEmails();

			addAddresses();

			addPhones();

			addIMs();

			addDates();

			addWebsites();

			addRelations();
			
			writeToFile();
	}

	/**
	 * Reads only the first structured-name row; any further rows for the contact are ignored. Each
	 * name part becomes its own top-level key, e.g. given name "Ann" and family name "Lee" with
	 * all other parts null give {"FirstName":"Ann","LastName":"Lee"}.
	 */
	private void addStructuredName() {
		Cursor c = resolver.query(uri,
                null,
                selection,
                new String[] { ID ,
                		CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE},
                null);
		 // moveToFirst returns false for an empty cursor, so a contact with no name row adds
		 // nothing.
		 if (c != null && c.moveToFirst()) {
			 String firstName = c.getString(c.getColumnIndex(CommonDataKinds.StructuredName.GIVEN_NAME)),
					 lastName = c.getString(c.getColumnIndex(CommonDataKinds.StructuredName.FAMILY_NAME)),
					 middleName = c.getString(c.getColumnIndex(CommonDataKinds.StructuredName.MIDDLE_NAME)),
					 prefix = c.getString(c.getColumnIndex(CommonDataKinds.StructuredName.PREFIX)),
					 suffix = c.getString(c.getColumnIndex(CommonDataKinds.StructuredName.SUFFIX)),
					 phoneticFN = c.getString(c.getColumnIndex(CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME)),
					 phoneticMN = c.getString(c.getColumnIndex(CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME)),
					 phoneticLN = c.getString(c.getColumnIndex(CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME));
			 // If a put throws, the catch swallows it: keys put before it stay and the later ones
			 // are skipped.
			 try {
				 if(firstName!=null && firstName.length()>0)
					 root.put("FirstName", firstName);
				 if(lastName!=null && lastName.length()>0)
					 root.put("LastName", lastName);
				 if(middleName!=null && middleName.length()>0)
					 root.put("MiddleName", middleName);
				 if(prefix!=null && prefix.length()>0)
					 root.put("Prefix", prefix);
				 if(suffix!=null && suffix.length()>0)
					 root.put("Suffix", suffix);
				 if(phoneticFN!=null && phoneticFN.length()>0)
					 root.put("PhoneticFirstName", phoneticFN);
				 if(phoneticMN!=null && phoneticMN.length()>0)
					 root.put("PhoneticMiddleName", phoneticMN);
				 if(phoneticLN!=null && phoneticLN.length()>0)
					 root.put("PhoneticLastName", phoneticLN);
				
			} catch (Exception e) { }
		 }
		 // Closed on both the found and not-found paths so the provider cursor is released.
		 if(c!=null)
			 c.close();
	}
	
	/**
	 * Like the name, only the first note row is used, stored under the single key Note.
	 */
	private void addNotes() {
		Cursor c = resolver.query(uri,
				null,
                selection,
                new String[] { ID ,
                		CommonDataKinds.Note.CONTENT_ITEM_TYPE},
                null);
		if (c != null && c.moveToFirst()) {
			String note = c.getString(c.getColumnIndex(Note.NOTE));
			if(note!=null){
				try {
					if(note.length()>0)
						root.put("Note", note);
				} catch (Exception e) {}
			}
		}
		if(c!=null)
			 c.close();
	}

	/**
	 * Unlike name and note, every nickname row is collected, one object per row, into the Nickname
	 * array.
	 */
	private void addNicknames() {
		Cursor c = resolver.query(uri,
				null,
                selection,
                new String[] { ID ,
                		CommonDataKinds.Nickname.CONTENT_ITEM_TYPE},
                null);
		if (c != null && c.moveToFirst()) {
			JSONArray nicknames = new JSONArray();
			do{
				String nickname = c.getString(c.getColumnIndex(Nickname.NAME)),
						label = c.getString(c.getColumnIndex(Email.LABEL));
				int type = c.getInt(c.getColumnIndex(Nickname.TYPE));
				
				try {
					JSONObject nickNameObject = new JSONObject();
					if(nickname!=null && nickname.length()>0)
						nickNameObject.put("Name", nickname);
					// -100 is the only type value filtered out; any other integer the cursor
					// yields, including 0, is written as Type.
					if(type!=-100)
						nickNameObject.put("Type", type);
					if(label!=null && label.length()>0)
						nickNameObject.put("Label", label);
					// The object is appended even when all three fields were skipped, so a row
					// with no usable data adds {} to the array.
					nicknames.put(nickNameObject);
				}catch (Exception e) {}
			}while(c.moveToNext());
			try {
				// Since moveToFirst succeeded there was at least one row, so this guard only drops
				// the key when every append failed inside its try.
				if(nicknames.length()>0)
					root.put("Nickname", nicknames);
			} catch (Exception e) {}
		}
		if(c!=null)
			 c.close();
	}
		
	/**
	 * Only the first photo row is read, and its bytes are stored Base64-encoded as one string
	 * under Photo.
	 */
	private void addPhoto() {
		Cursor c = resolver.query(uri,
				null,
                selection,
                new String[] { ID ,
                		CommonDataKinds.Photo.CONTENT_ITEM_TYPE},
                null);
		if (c != null && c.moveToFirst()) {
			byte[] photo = c.getBlob(c.getColumnIndex(Photo.PHOTO));
			try {
				// If the blob column is null, reading length throws inside this try and the catch
				// leaves Photo out; a zero-length blob is skipped by the check itself.
				if (photo.length > 0) {
					// Base64 turns the binary image into text a JSON string can hold; every three
					// bytes become four characters, so a 3000-byte photo becomes 4000 characters.
					String encodedData=Base64.encodeBase64String(photo);
					root.put("Photo",encodedData );
				}
			}catch(Exception e){}
		}
		if(c!=null)
			 c.close();
	}

	/**
	 * One object per organization row, with each non-empty text column plus the type and label
	 * collected into the Organization array.
	 */
	private void addOrganizations() {
		Cursor c = resolver.query(uri,
				null,
                selection,
                new String[] { ID ,
                		CommonDataKinds.Organization.CONTENT_ITEM_TYPE},
                null);
		if (c != null && c.moveToFirst()) {
			JSONArray organizations = new JSONArray();
			do{
				String company = c.getString(c.getColumnIndex(Organization.COMPANY)),
						jobTitle = c.getString(c.getColumnIndex(Organization.TITLE)),
						department = c.getString(c.getColumnIndex(Organization.DEPARTMENT)),
						jobDescription = c.getString(c.getColumnIndex(Organization.JOB_DESCRIPTION)),
						symbol =c.getString(c.getColumnIndex(Organization.SYMBOL)),
						phoneticName = c.getString(c.getColumnIndex(Organization.PHONETIC_NAME)),
						officeLocation = c.getString(c.getColumnIndex(Organization.OFFICE_LOCATION)),
						label = c.getString(c.getColumnIndex(Organization.LABEL));
						
				int type = c.getInt(c.getColumnIndex(Organization.TYPE));
				
				try {
					JSONObject orgObject = new JSONObject();
					if(company!=null && company.length()>0)
						orgObject.put("CompanyName", company);
					if(jobTitle!=null && jobTitle.length()>0)
						orgObject.put("JobTitle", jobTitle);
					if(department!=null && department.length()>0)
						orgObject.put("Department", department);
					if(jobDescription!=null && jobDescription.length()>0)
						orgObject.put("JobDescription", jobDescription);
					if(symbol!=null && symbol.length()>0)
						orgObject.put("Symbol", symbol);
					if(phoneticName!=null && phoneticName.length()>0)
						orgObject.put("PhoneticName", phoneticName);
					if(officeLocation!=null && officeLocation.length()>0)
						orgObject.put("OfficeLocation", officeLocation);
					if(type!=-100)
						orgObject.put("Type", type);
					if(label!=null && label.length()>0)
						orgObject.put("Label", label);
					organizations.put(orgObject);
				}catch (Exception e) {}
			}while(c.moveToNext());
			try {
				if(organizations.length()>0)
					root.put("Organization", organizations);
			} catch (Exception e) {}
		}
		if(c!=null)
			 c.close();
	}

	/**
	 * Email rows map the DATA column to Address, with the same type and label handling as the
	 * other multi-row sections.
	 */
	private void addEmails() {
		Cursor c = resolver.query(uri,
				null,
                selection,
                new String[] { ID ,
                		CommonDataKinds.Email.CONTENT_ITEM_TYPE},
                null);
		if (c != null && c.moveToFirst()) {
			JSONArray emails = new JSONArray();
			do{
				String address = c.getString(c.getColumnIndex(Email.DATA)),
						label = c.getString(c.getColumnIndex(Email.LABEL));
				int type = c.getInt(c.getColumnIndex(Email.TYPE));
				
				try {
					JSONObject emailObj = new JSONObject();
					if(address!=null && address.length()>0)
						emailObj.put("Address", address);
					if(type!=-100)
						emailObj.put("Type", type);
					if(label!=null && label.length()>0)
						emailObj.put("Label", label);
					emails.put(emailObj);
				}catch (Exception e) {}
			}while(c.moveToNext());
			try {
				if(emails.length()>0)
					root.put("Email", emails);
			} catch (Exception e) {}
		}
		if(c!=null)
			 c.close();
	}

	/**
	 * Postal rows are stored field by field rather than as one formatted address; POSTCODE is
	 * written as ZIP and REGION as State.
	 */
	private void addAddresses() {
		Cursor c = resolver.query(uri,
				null,
                selection,
                new String[] { ID ,
                		CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE},
                null);
		if (c != null && c.moveToFirst()) {
			JSONArray addresses = new JSONArray();
			do{
				int type = c.getInt(c.getColumnIndex(StructuredPostal.TYPE));
				String label = c.getString(c.getColumnIndex(StructuredPostal.LABEL)),
						street = c.getString(c.getColumnIndex(StructuredPostal.STREET)),
						zip = c.getString(c.getColumnIndex(StructuredPostal.POSTCODE)),
						pobox = c.getString(c.getColumnIndex(StructuredPostal.POBOX)),
						neighborhood = c.getString(c.getColumnIndex(StructuredPostal.NEIGHBORHOOD)),
						city = c.getString(c.getColumnIndex(StructuredPostal.CITY)),
						region = c.getString(c.getColumnIndex(StructuredPostal.REGION)),
						country = c.getString(c.getColumnIndex(StructuredPostal.COUNTRY));

				try {
					JSONObject adrObj = new JSONObject();
					if(type!=-100)
						adrObj.put("Type", type);
					if(label!=null && label.length()>0)
						adrObj.put("Label", label);
					if(street!=null && street.length()>0)
						adrObj.put("Street", street);
					if(zip!=null && zip.length()>0)
						adrObj.put("ZIP", zip);
					if(pobox!=null && pobox.length()>0)
						adrObj.put("POBOX", pobox);
					if(neighborhood!=null && neighborhood.length()>0)
						adrObj.put("Neighborhood", neighborhood);
					if(city!=null && city.length()>0)
						adrObj.put("City", city);
					if(region!=null && region.length()>0)
						adrObj.put("State", region);
					if(country!=null && country.length()>0)
						adrObj.put("Country", country);
					
					addresses.put(adrObj);
				}catch (Exception e) {}
			}while(c.moveToNext());
			try {
				if(addresses.length()>0)
					root.put("Address", addresses);
			} catch (Exception e) {}
		}
		if(c!=null)
			 c.close();
	}

	/**
	 * Phone numbers are taken from DATA as stored, with no reformatting, into the Phone array.
	 */
	private void addPhones() {
		Cursor c = resolver.query(uri,
				null,
                selection,
                new String[] { ID ,
                		CommonDataKinds.Phone.CONTENT_ITEM_TYPE},
                null);
		if (c != null && c.moveToFirst()) {
			JSONArray phones = new JSONArray();
			do{
				String number = c.getString(c.getColumnIndex(Phone.DATA)),
						label = c.getString(c.getColumnIndex(Phone.LABEL));
				int type = c.getInt(c.getColumnIndex(Phone.TYPE));

				try {
					JSONObject phoneObj = new JSONObject();
					if(number!=null && number.length()>0)
						phoneObj.put("Number", number);
					if(label!=null && label.length()>0)
						phoneObj.put("Label", label);
					if(type!=-100)
						phoneObj.put("Type", type);
					phones.put(phoneObj);
				}catch (Exception e) {}
			}while(c.moveToNext());
			try {
				if(phones.length()>0)
					root.put("Phone", phones);
			} catch (Exception e) {}
		}
		if(c!=null)
			 c.close();
	}
	
	/**
	 * Besides type and label, IM rows carry a protocol number and a custom protocol name, both
	 * kept; a row with address "a@b", type 3, protocol 5 and no custom name yields only IMAddress,
	 * Type and Protocol.
	 */
	private void addIMs() {
		Cursor c = resolver.query(uri,
				null,
                selection,
                new String[] { ID ,
                		CommonDataKinds.Im.CONTENT_ITEM_TYPE},
                null);
		if (c != null && c.moveToFirst()) {
			JSONArray IMs = new JSONArray();
			do{
				String address = c.getString(c.getColumnIndex(Im.DATA)),
						label = c.getString(c.getColumnIndex(Im.LABEL)),
						protocolLabel = c.getString(c.getColumnIndex(Im.CUSTOM_PROTOCOL));
				int type = c.getInt(c.getColumnIndex(Im.TYPE)),
					protocol = c.getInt(c.getColumnIndex(Im.PROTOCOL));

				// Failures here are printed to the stack trace log, while the other sections
				// discard them silently.
				try {
					JSONObject imObj = new JSONObject();
					if(address!=null && address.length()>0)
						imObj.put("IMAddress", address);
					if(label!=null && label.length()>0)
						imObj.put("Label", label);
					if(protocolLabel!=null && protocolLabel.length()>0)
						imObj.put("LabelProtocol", protocolLabel);
					if(type!=-100)
						imObj.put("Type", type);
					if(protocol!=-100)
						imObj.put("Protocol", protocol);
					IMs.put(imObj);
				}catch (Exception e) {e.printStackTrace();}
			}while(c.moveToNext());
			try {
				if(IMs.length()>0)
					root.put("IM", IMs);
			} catch (Exception e) {}
		}
		if(c!=null)
			 c.close();
	}
	
	/**
	 * Event rows keep START_DATE exactly as the provider returns it, as a string under ActualDate;
	 * no date parsing happens here.
	 */
	private void addDates() {
		Cursor c = resolver.query(uri,
				null,
                selection,
                new String[] { ID ,
                		CommonDataKinds.Event.CONTENT_ITEM_TYPE},
                null);
		if (c != null && c.moveToFirst()) {
			JSONArray dates = new JSONArray();
			do{
				String actualDate = c.getString(c.getColumnIndex(Event.START_DATE)),
						label = c.getString(c.getColumnIndex(Event.LABEL));
				int type = c.getInt(c.getColumnIndex(Event.TYPE));

				try {
					JSONObject dateObj = new JSONObject();
					if(actualDate!=null && actualDate.length()>0)
						dateObj.put("ActualDate", actualDate);

					if(label!=null && label.length()>0)
						dateObj.put("Label", label);
					if(type!=-100)
						dateObj.put("Type", type);
					dates.put(dateObj);
				}catch (Exception e) {}
			}while(c.moveToNext());
			try {
				if(dates.length()>0)
					root.put("Date", dates);
			} catch (Exception e) {}
		}
		if(c!=null)
			 c.close();
	}
	
	/**
	 * Website rows map URL, label and type into the Website array.
	 */
	private void addWebsites() {
		Cursor c = resolver.query(uri,
				null,
                selection,
                new String[] { ID ,
                		CommonDataKinds.Website.CONTENT_ITEM_TYPE},
                null);
		if (c != null && c.moveToFirst()) {
			JSONArray websites = new JSONArray();
			do{
				String url = c.getString(c.getColumnIndex(Website.URL)),
						label = c.getString(c.getColumnIndex(Website.LABEL));
				int type = c.getInt(c.getColumnIndex(Website.TYPE));

				try {
					JSONObject webisteObj = new JSONObject();
					if(url!=null && url.length()>0)
						webisteObj.put("URL", url);
					if(label!=null && label.length()>0)
						webisteObj.put("Label", label);
					if(type!=-100)
						webisteObj.put("Type", type);
					websites.put(webisteObj);
				}catch (Exception e) {}
			}while(c.moveToNext());
			try {
				if(websites.length()>0)
					root.put("Website", websites);
			} catch (Exception e) {}
		}
		if(c!=null)
			 c.close();
	}

	/**
	 * Relation rows map the related person's name, label and type into an array stored under the
	 * key Related.
	 */
	private void addRelations() {
		Cursor c = resolver.query(uri,
				null,
                selection,
                new String[] { ID ,
                		CommonDataKinds.Relation.CONTENT_ITEM_TYPE},
                null);
		if (c != null && c.moveToFirst()) {
			JSONArray relations = new JSONArray();
			do{
				String name = c.getString(c.getColumnIndex(Relation.NAME)),
						label = c.getString(c.getColumnIndex(Relation.LABEL));
				int type = c.getInt(c.getColumnIndex(Relation.TYPE));

				try {
					JSONObject relationObj = new JSONObject();
					if(name!=null && name.length()>0)
						relationObj.put("Name", name);
					if(label!=null && label.length()>0)
						relationObj.put("Label", label);
					if(type!=-100)
						relationObj.put("Type", type);
					relations.put(relationObj);
				}catch (Exception e) {}
			}while(c.moveToNext());
			try {
				if(relations.length()>0)
					root.put("Related", relations);
			} catch (Exception e) {}
		}
		if(c!=null)
			 c.close();
	}

	/**
	 * Success is reported only through fileCompleted; nothing is thrown to the caller.
	 */
	private void writeToFile(){
		try {
			// The helper is asked to create the target folder path before the file is opened in
			// it.
			MemoryManagerHelper.getInstance().createFolders(sdCardPath);
			// FileOutputStream without append mode truncates an existing file of the same name, so
			// running again for a contact replaces its earlier JSON.
			FileOutputStream fos = new FileOutputStream(new File(sdCardPath, fileName + extension));
		    // The writer encodes the JSON text with the platform default charset.
		    OutputStreamWriter osw = new OutputStreamWriter(fos);
		    osw.write(root.toString());
		    // Closing the writer flushes its buffer and closes the underlying stream, so the later
		    // fos.close has nothing left to do; if write throws, neither close is reached.
		    osw.close();
		    fos.close();
		    setFileCompleted(true);
		} catch (Exception e) {
			setFileCompleted(false);
		}
		
	}

	/**
	 * Meaningful only after createJson has returned; before that it is the false set by the
	 * constructor.
	 */
	public boolean isFileCompleted() {
		return fileCompleted;
	}

	/**
	 * Public, so callers can also set the flag independently of any write.
	 */
	public void setFileCompleted(boolean fileCompleted) {
		this.fileCompleted = fileCompleted;
	}
}
