/*
 * Provides one lazily created contacts helper whose implementation is chosen by platform level.
 * The abstract methods cover opening the contact picker, reading a picked contact and looking up a
 * name by number.
 */
package weldavex.common;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

public abstract class PhoneContacts {

    private static PhoneContacts mPhoneContacts = null;
    protected static Context mContext = null;

    /**
     * Stores the given context on every call, even when the instance already exists, so subclasses
     * use the latest one. Above DONUT the SDK5 class is loaded by name, otherwise SDK4; if loading
     * fails, null is returned and the next call tries again.
     */
    static public PhoneContacts getPhoneContacts(Context context) {
        mContext = context;
        if (mPhoneContacts == null) {
            String sClassName = "weldavex.common.SDK4PhoneContacts";
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.DONUT) {
                sClassName = "weldavex.common.SDK5PhoneContacts";
            }

            try {
                Class<? extends PhoneContacts> cContactsClass = Class.forName(sClassName).asSubclass(PhoneContacts.class);
                mPhoneContacts = cContactsClass.newInstance();
            }
            catch (Exception e) {
                mPhoneContacts = null;
            }
        }
        return mPhoneContacts;
    }

    // return intent to open contact picker
    public abstract Intent getContactPickerIntent();

    // return contact name from Intent
    public abstract String getContactName(Intent intent);

    // return phone numbers from Intent
    public abstract CharSequence[] getContactNumbers(Intent intent);

    // get name of contact - return name only from contacts
    public abstract String isPhonebookNumber(String sNumber);
}
