/*
 * Reads contacts through the Android ContactsContract provider. The contact picker intent returns
 * a URI for the chosen contact. getContactName and getContactNumbers both query that URI: one
 * returns the display name, and the other gathers every phone number that shares the contact's
 * lookup key. isPhonebookNumber works the other way round, turning a raw number into a contact
 * name through the phone lookup filter. Each method opens and closes its own cursors through the
 * inherited mContext.
 */
package weldavex.common;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

public class SDK5PhoneContacts extends PhoneContacts {
	@Override
	public Intent getContactPickerIntent(){
		// The picker's result intent carries the chosen contact's URI, which is what the two
		// methods below query.
		return new Intent(Intent.ACTION_PICK,ContactsContract.Contacts.CONTENT_URI);
	}
	
	@Override
	public String getContactName(Intent data){
		String contactName = null;
		// A null projection returns all columns of the single picked contact row. If there is no
		// row, the name stays null.
		Cursor cursor = mContext.getContentResolver().query(data.getData(), null, null, null, null);
		if (cursor.moveToFirst()) {
			contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
		}
		cursor.close();
		return contactName;
	}
	
	@Override
	public CharSequence[] getContactNumbers(Intent data){
		CharSequence[] phoneNumbers = null;
		Cursor cursor = mContext.getContentResolver().query(data.getData(), null, null, null, null);
		if (cursor.moveToFirst()) {
			int hasPhoneNumber = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
			String lookupKey = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
			// When the contact has no number, the result is null rather than an empty array.
			if (hasPhoneNumber > 0) {
				/* Get all phone numbers for the contact*/
				ContentResolver contentResolver = mContext.getContentResolver();
				// Phone rows are matched by the contact's lookup key, one row per number. The
				// array gets one slot per row, so a contact with two numbers yields a two-element
				// array.
				Cursor phones = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, 
						ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY + " = ?", new String[]{lookupKey}, null);
				int noOfPhoneNumbers = phones.getCount();
				phoneNumbers = new CharSequence[noOfPhoneNumbers];
				if (phones.moveToFirst()) 
				{ 
					int phoneNumberIndex = 0;
					do{
						phoneNumbers[phoneNumberIndex++] = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
					} while (phones.moveToNext());         
				}
				phones.close();
			}
		}
		cursor.close();		
		return phoneNumbers;
	}
	
	@Override
	public String isPhonebookNumber(String phoneNumber){
		String phonenumberContact = null;
		if(phoneNumber != null){
			try{
				// Uri.encode escapes the number before it is appended to the filter URI.
				Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,Uri.encode(phoneNumber));
				String[] phoneNumberProjection = { ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME };
				Cursor cursor = mContext.getContentResolver().query(lookupUri,phoneNumberProjection, null, null, null);
				int phoneNumberSize = cursor.getCount();
				// Only the first match's name is returned. The result is null for no match, a null
				// input or any exception.
				if(phoneNumberSize>0){
					cursor.moveToFirst();
					phonenumberContact = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
				}
				cursor.close();
			}
			catch(Exception e){
				//lookup failed, number is treated as not in the phonebook
			}
		}
		return phonenumberContact;
	}
}
