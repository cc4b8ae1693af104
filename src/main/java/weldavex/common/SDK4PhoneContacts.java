/*
 * Contacts helper built on the original Contacts provider, chosen by PhoneContacts on platform
 * levels up to DONUT. It reads the name and numbers from the Uri the picker returns and looks up a
 * name by phone number. All of this uses the static context that getPhoneContacts stored.
 */
package weldavex.common;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;

public class SDK4PhoneContacts extends PhoneContacts {
    // return intent to open contact picker
    @Override
    public Intent getContactPickerIntent() {
        return new Intent(Intent.ACTION_PICK, Contacts.Phones.CONTENT_URI);
    }

    // return contact name
    @Override
    public String getContactName(Intent intent) {
        // Returns the name from the first row of the picked Uri, or null when the query has no
        // rows.
        String sName = null;

        // query needed - location is only on Uri
        Cursor cursor = mContext.getContentResolver().query(intent.getData(), null, null, null, null);

        if (cursor.moveToFirst()) {
            int nameIdx = cursor.getColumnIndex(Contacts.ContactMethods.NAME);
            sName = cursor.getString(nameIdx);
        }

        cursor.close();

        return sName;
    }

    // return numbers
    @Override
    public CharSequence[] getContactNumbers(Intent intent) {
        // The array is sized by the row count of the picked Uri, holding one number per row in
        // cursor order; with no rows the result is null, not an empty array.
        int iNoOfPhoneNumbers = 0;
        CharSequence[] sNumbers = null;

        // query needed - location is only on Uri
        Cursor cursor = mContext.getContentResolver().query(intent.getData(), null, null, null, null);

        if (cursor.moveToFirst()) {
            iNoOfPhoneNumbers = cursor.getCount();
            sNumbers = new CharSequence[iNoOfPhoneNumbers]; 
            for (int iLoop = 0; iLoop < iNoOfPhoneNumbers; iLoop++) {
                int phoneIndex = cursor.getColumnIndex(Contacts.PhonesColumns.NUMBER); 
                sNumbers[iLoop] = cursor.getString(phoneIndex);
                cursor.moveToNext();
            }
        }

        cursor.close();

        return sNumbers;
    }

    // get name of contact - return name only from contacts
    @Override
    public String isPhonebookNumber(String sNumber) {
        // A null number, or any exception during the lookup, gives null. The number is Uri-encoded
        // before being appended to the filter Uri, and the name comes from the first matching row.
        String sName = null;

        if (sNumber != null) {
            try {
                Uri uri = Uri.withAppendedPath(Contacts.Phones.CONTENT_FILTER_URL, Uri.encode(sNumber));
                String[] projection = new String[] {
                    Contacts.People._ID,
                    Contacts.People.NAME,
                };

                Cursor cursor = mContext.getContentResolver().query(uri, projection, null, null, null);

                if (cursor.getCount() != 0 ) {
                    cursor.moveToFirst();
                    sName = cursor.getString(cursor.getColumnIndex(Contacts.People.NAME));
                }

                cursor.close();
            } catch(Exception e) {
            }
        }

        return sName; // null if no phonebook entry with given number
    }
}
