/*
 * Stores the data of a call and SMS blocker in one SQLite file with three tables. The contact
 * table holds per-profile blacklist or whitelist numbers with auto-reply, match and logging
 * settings. The blocked table logs blocked or handled calls and messages with read and lock flags.
 * The profile table holds the blocking and notification settings of each profile. Contacts belong
 * to a profile through id_profile, and most contact lookups filter on the active profile, which
 * getActiveProfileID creates on demand if none is marked active. Each database method opens the
 * database through the overridden getWritableDatabase, which retries with pauses, runs its
 * statements and closes the handle when it finishes normally; many read methods swallow exceptions
 * and return a default value instead.
 */
package weldavex.common;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import weldavex.phoneblockerPRO.R;
import weldavex.service.BlockerService;

/**
 * Extends SQLiteOpenHelper, so the framework calls onCreate when the file is first created and
 * onUpgrade when the stored schema version is below DATABASE_VERSION.
 */
public class DataBase extends SQLiteOpenHelper {
	// table names
	public static final String TABLE_NAME_BLOCKED = "blocked";
	public static final String TABLE_NAME_CONTACT = "contact";
	public static final String TABLE_NAME_PROFILE = "profile";
	public static final String DATABASE_NAME = "phoneblocker.db";
	/**
	 * Equals DB_VERSION_WITH_LOCK; raising it needs a matching step in onUpgrade, because onCreate
	 * runs only for a new file.
	 */
	private static final int DATABASE_VERSION = 5;

	/**
	 * Used to read the active profile through BlockerService, to fetch a string resource during
	 * upgrade and to reach the default shared preferences.
	 */
	private Context mContext = null;

	// various db fields
	public static final String ID = "_id";
	/**
	 * NAME and PHONE are columns of both the contact and the blocked table, and ID is the primary
	 * key of all three tables.
	 */
	public static final String NAME = "name";
	public static final String PHONE = "phone";
	public static final String BFLAG = "bflag";
	public static final String IMAGE = "image";
	public static final String ID_PROFILE = "id_profile";
	public static final String AUTO_REPLY_CALL_ENABLED = "reply_call_enabled";
	public static final String AUTO_REPLY_CALL_TEXT = "reply_call_txt";
	public static final String AUTO_REPLY_SMS_ENABLED = "reply_sms_enabled";
	public static final String AUTO_REPLY_SMS_TEXT = "reply_sms_txt";
	public static final String MATCH_TYPE = "match_type";
	public static final String ENABLE_LOG = "enable_log";
	public static final String MATCH_TEXT = "match_text";
	public static final String TIME = "time";
	public static final String MSG = "msg";
	public static final String ITEM = "item";
	public static final String READ = "read";
	/**
	 * Contact column holding TYPE_BLACKLIST or TYPE_WHITELIST.
	 */
	public static final String TYPE = "_type";
	/**
	 * Blocked-table column holding 0 or 1; rows with 1 survive the delete methods when they are
	 * called with locked set to false.
	 */
	public static final String LOCK = "_lock";

	/**
	 * toggleContactType flips a contact between these two values.
	 */
	public static final int TYPE_BLACKLIST = 0;
	public static final int TYPE_WHITELIST = 1;

	/**
	 * addBlockedItem writes ITEM_NOT_READ, and resetUnreadBlockedItemsFlag turns every unread row
	 * into ITEM_READ.
	 */
	public static final int ITEM_NOT_READ = 0;
	public static final int ITEM_READ = 1;

	/**
	 * Kinds of logged event stored in the blocked item column; the delete and hasLocked overloads
	 * that take an int filter on this column.
	 */
	public static final int SMS_BLOCKED = 1;
	public static final int SMS_SENT = 2;

	public static final int CALL_BLOCKED = 3;
	public static final int CALL_OUT = 4;

	// Match Types
	public static final int EXACTLY_SAME = 0;
	/**
	 * Codes stored in contact.match_type; EXACTLY_SAME is the default given to existing contacts
	 * by the version 4 upgrade.
	 */
	public static final int STARTS_WITH = 1;
	public static final int ENDS_WITH = 2;
	public static final int INCLUDES = 3;

	// Profiles
	public static final String ACTIVE = "active";
	/**
	 * Column names of the profile table; saveProfile and getProfile map each of them to one
	 * Profile field.
	 */
	public static final String CALL_BLOCK_METHOD = "call_block_method";
	public static final String PHONEBOOK_ONLY_CALL = "phonebook_only_call";
	public static final String BLOCK_HIDDEN_NUMBER = "block_hidden_number";
	public static final String BLOCK_ALL_CALLS = "block_all_calls";
	public static final String SHOW_NOTIFICATION_CALL = "show_notification_call";
	public static final String CALL_ICON_INDEX = "call_icon_index";
	public static final String CALL_NOTIFICATION_TITLE = "call_notification_title";
	public static final String CALL_NOTIFICATION_TEXT = "call_notification_text";
	public static final String PHONEBOOK_ONLY_MSG = "phonebook_only_msg";
	public static final String BLOCK_ALL_MSG = "block_all_msg";
	public static final String SHOW_NOTIFICATION_MSG = "show_notification_msg";
	public static final String MSG_ICON_INDEX = "msg_icon_index";
	public static final String MSG_NOTIFICATION_TITLE = "msg_notification_title";
	public static final String MSG_NOTIFICATION_TEXT = "msg_notification_text";
	public static final String PLAY_SOUND_CALL_BLOCKED = "play_sound_call_blocked";
	public static final String VIBRATE_CALL_BLOCKED = "vibrate_call_blocked";
	public static final String PLAY_SOUND_MSG_BLOCKED = "play_sound_msg_blocked";
	public static final String VIBRATE_MSG_BLOCKED = "vibrate_msg_blocked";

	// on / off flag values
	public static final int OFF = 0;
	/**
	 * Integer flags; a profile row with active equal to ON is the one getActiveProfileIDFromDB
	 * finds.
	 */
	public static final int ON = 1;

	public DataBase(Context context) {
		// No cursor factory is passed, and the file is not opened here but on the first
		// getWritableDatabase call.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Builds all three tables at the current schema, so a new install never runs onUpgrade.
		create_TABLE_NAME_CONTACT(db);
		create_TABLE_NAME_BLOCKED(db);
		create_TABLE_NAME_PROFILE(db);
	}

	private void create_TABLE_NAME_CONTACT(SQLiteDatabase db) {
		// Phone has no unique constraint, so one number can appear in several profiles or more
		// than once; the lookups below read only the first matching row.
		db.execSQL("CREATE TABLE contact (_id INTEGER PRIMARY KEY,phone TEXT,name TEXT,bflag INTEGER,image TEXT,id_profile INTEGER,_type INTEGER, reply_sms_enabled INTEGER,reply_sms_txt TEXT,reply_call_enabled INTEGER,reply_call_txt TEXT,match_type INTEGER,enable_log INTEGER);");
	}

	private void create_TABLE_NAME_BLOCKED(SQLiteDatabase db) {
		// The _lock column defaults to 0, so rows inserted without it start unlocked.
		db.execSQL("CREATE TABLE blocked (_id INTEGER PRIMARY KEY,item INTEGER,phone TEXT,name TEXT,msg TEXT,time INTEGER,read INTEGER,match_text MATCH_TEXT,_lock INTEGER DEFAULT 0);");
	}

	private void create_TABLE_NAME_PROFILE(SQLiteDatabase db) {
		// Keep this column list in step with the profile table created in onUpgrade, since the two
		// statements define the same table.
		db.execSQL("CREATE TABLE profile (_id INTEGER PRIMARY KEY,name TEXT,active INTEGER,call_block_method TEXT,phonebook_only_call INTEGER,block_hidden_number INTEGER,block_all_calls INTEGER,show_notification_call INTEGER,play_sound_call_blocked INTEGER,vibrate_call_blocked INTEGER,call_icon_index INTEGER,call_notification_title TEXT,call_notification_text TEXT,phonebook_only_msg INTEGER,block_all_msg INTEGER,show_notification_msg INTEGER,play_sound_msg_blocked INTEGER,vibrate_msg_blocked INTEGER,msg_icon_index INTEGER,msg_notification_title TEXT,msg_notification_text TEXT);");
	}

	public void deleteContact(long id) {
		SQLiteDatabase sql = getWritableDatabase();
		// The id is written as a quoted literal; the integer affinity of _id makes a value like
		// '5' match row 5.
		final String where = ID + " = '" + id + "'";
		sql.delete(TABLE_NAME_CONTACT, where, null);
		sql.close();
	}

	public void deleteAllContacts(Integer type) {
		// Deletes only the given type within the active profile, e.g. type TYPE_WHITELIST removes
		// the active profile's whitelist and leaves other profiles alone; a null type produces
		// "_type = null", which matches no row.
		long activeProfileID = BlockerService.getActiveProfile(mContext).id;
		String selection = ID_PROFILE + " = " + activeProfileID + " AND "
				+ TYPE + " = " + type;
		SQLiteDatabase sql = getWritableDatabase();
		sql.delete(TABLE_NAME_CONTACT, selection, null);
		sql.close();
	}

	public void deleteBlockedItem(long id) {
		SQLiteDatabase sql = getWritableDatabase();
		// Deletes the row whether or not it is locked.
		String where = ID + " = " + id;
		sql.delete(TABLE_NAME_BLOCKED, where, null);
		sql.close();
	}

	/**
	 * A lock of 1 keeps the row through deletes called with locked false, and 0 releases it.
	 */
	public void setBlockedItemLock(long id, int lock) {
		SQLiteDatabase sql = getWritableDatabase();
		ContentValues updateData = new ContentValues();
		updateData.put(LOCK, lock);
		String where = ID + " = " + id;
		sql.update(TABLE_NAME_BLOCKED, updateData, where, null);
		sql.close();
	}

	/**
	 * Returns 0 both when the row is unlocked and when it is missing or the query fails.
	 */
	public int getBlockedItemLock(long id) {
		int lock = 0;
		try {
			SQLiteDatabase sql = getWritableDatabase();
			String selection = ID + " = '" + id + "'";
			Cursor cursor = sql.query(TABLE_NAME_BLOCKED, null, selection,
					null, null, null, null);
			// On an empty cursor moveToFirst returns false, and the count check then skips the
			// read.
			cursor.moveToFirst();
			if (cursor.getCount() > 0) {
				lock = cursor.getInt(cursor.getColumnIndex(LOCK));
			}
			cursor.close();
			sql.close();
		} catch (Exception e) {
		}

		return lock;
	}

	/**
	 * Returns null when no row has the id or the query fails.
	 */
	public String getBlockedItemMessage(long id) {
		String msg = null;
		try {
			SQLiteDatabase sql = getWritableDatabase();
			String selection = ID + " = '" + id + "'";
			Cursor cursor = sql.query(TABLE_NAME_BLOCKED, null, selection,
					null, null, null, null);
			cursor.moveToFirst();
			if (cursor.getCount() > 0) {
				msg = cursor.getString(cursor.getColumnIndex(MSG));
			}
			cursor.close();
			sql.close();
		} catch (Exception e) {
		}

		return msg;
	}

	/**
	 * With locked true every matching row is deleted; with false only rows whose _lock is 0.
	 */
	public void deleteBlockedItemsWithNumber(String phone, boolean locked) {
		SQLiteDatabase sql = getWritableDatabase();
		String where = PHONE + " = ?";
		// String.valueOf turns a null phone into the text "null", so only rows stored with that
		// text would match.
		String[] whereArgs = { String.valueOf(phone) };
		// An empty number stands for entries saved under the name 'Private', so those rows are
		// matched by name instead of by phone, e.g. phone "" with locked false yields "name =
		// 'Private'AND _lock = 0" and no bound argument.
		if ("".equals(phone)) {
			where = NAME + " = 'Private'";
			whereArgs = null;
		}

		if (locked == false) {
			where += "AND " + LOCK + " = 0";
		}

		sql.delete(TABLE_NAME_BLOCKED, where, whereArgs);
		sql.close();
	}

	/**
	 * Same as the overload above but limited to one item kind, and an empty phone gets no special
	 * treatment here.
	 */
	public void deleteBlockedItemsWithNumber(int itemType, String phone,
			boolean locked) {
		SQLiteDatabase sql = getWritableDatabase();
		String where = ITEM + " = '" + itemType + "' AND " + PHONE + " = ?";
		final String[] whereArgs = { String.valueOf(phone) };
		if (locked == false) {
			where += "AND " + LOCK + " = 0";
		}
		sql.delete(TABLE_NAME_BLOCKED, where, whereArgs);
		sql.close();
	}

	public void deleteAllBlockedItems(boolean locked) {
		SQLiteDatabase sql = getWritableDatabase();
		String where = null;

		if (locked == false) {
			where = LOCK + " = 0";
		}

		// A null where clause makes delete remove every row of the table.
		sql.delete(TABLE_NAME_BLOCKED, where, null);
		sql.close();
	}

	public void deleteAllBlockedItems(int itemType, boolean locked) {
		SQLiteDatabase sql = getWritableDatabase();
		// The item kind is quoted but still matches the integer column through its affinity.
		String where = ITEM + " = '" + itemType + "'";
		if (locked == false) {
			where += "AND " + LOCK + " = 0";
		}
		sql.delete(TABLE_NAME_BLOCKED, where, null);
		sql.close();
	}

	/**
	 * Each new row starts unread and unlocked; true means only that no exception was thrown while
	 * building and inserting the row.
	 */
	public boolean addBlockedItem(int itemType, String phoneNo, String name,
			String msg, long time, String matchString) {
		boolean result = false;
		try {
			SQLiteDatabase sql = getWritableDatabase();
			ContentValues contentValues = new ContentValues();
			contentValues.put(ITEM, itemType);
			contentValues.put(PHONE, phoneNo);
			contentValues.put(NAME, name);
			contentValues.put(MSG, msg);
			contentValues.put(TIME, time);
			contentValues.put(READ, ITEM_NOT_READ);
			contentValues.put(MATCH_TEXT, matchString);
			contentValues.put(LOCK, 0);// by default NOT locked
			sql.insert(TABLE_NAME_BLOCKED, null, contentValues);
			sql.close();
			result = true;
		} catch (Exception e) {
		}

		return result;
	}

	/**
	 * Returns -1 when the row is missing or the query fails, a value outside the item kinds
	 * defined above.
	 */
	public int getBlockedItemType(long id) {
		int blockedItemType = -1;
		try {
			SQLiteDatabase sql = getWritableDatabase();
			String selection = ID + " = '" + id + "'";
			Cursor cursor = sql.query(TABLE_NAME_BLOCKED, null, selection,
					null, null, null, null);
			cursor.moveToFirst();
			if (cursor.getCount() > 0) {
				blockedItemType = cursor.getInt(cursor.getColumnIndex(ITEM));
			}
			cursor.close();
			sql.close();
		} catch (Exception e) {
		}
		return blockedItemType;
	}

	/**
	 * Returns the _id of the first contact with this phone in the given profile, or 0 when none
	 * matches or phoneKey is null.
	 */
	public long contactExists(String phoneKey, long id_profile) {
		long id = 0;
		if (phoneKey != null) {
			SQLiteDatabase sql = getWritableDatabase();
			String[] columns = { ID };
			String selection = PHONE + " = ? AND "
					+ ID_PROFILE + " = " + id_profile;
			String[] selectionArgs = { phoneKey };
			Cursor cursor = sql.query(TABLE_NAME_CONTACT, columns, selection,
					selectionArgs, null, null, null);
			cursor.moveToFirst();
			if (cursor.getCount() > 0) {
				id = cursor.getLong(cursor.getColumnIndex(ID));
			}
			cursor.close();
			sql.close();
		}
		return id;
	}

	/**
	 * A null phoneKey gives "Private", and a number with no contact in the profile gives
	 * "Unknown".
	 */
	public String findContactNameByPhoneKey(String phoneKey, long id_profile) {
		String contactName = "Unknown";
		if (phoneKey != null) {
			SQLiteDatabase sql = getWritableDatabase();
			String[] columns = { NAME };
			String selection = PHONE + " = ? AND "
					+ ID_PROFILE + " = " + id_profile;
			String[] selectionArgs = { phoneKey };
			Cursor cursor = sql.query(TABLE_NAME_CONTACT, columns, selection,
					selectionArgs, null, null, null);
			cursor.moveToFirst();
			if (cursor.getCount() > 0) {
				contactName = cursor.getString(cursor.getColumnIndex(NAME));
			}
			cursor.close();
			sql.close();
		} else {
			contactName = "Private";
		}
		return contactName;
	}

	/**
	 * Searches only the active profile and copies every contact column into a ContentValues keyed
	 * by column name; null means no match or a failure.
	 */
	public ContentValues getContactsDetails(String phone) {
		ContentValues details = null;
		try {
			final SQLiteDatabase sql = getWritableDatabase();
			final String selection = PHONE
					+ " = ? AND "
					+ ID_PROFILE
					+ " = "
					+ BlockerService.getActiveProfile(mContext).id;
			final String[] selectionArgs = { String.valueOf(phone) };

			final Cursor cursor = sql.query(TABLE_NAME_CONTACT, null,
					selection, selectionArgs, null, null, null);

			cursor.moveToFirst();
			if (cursor.getCount() > 0) {
				details = new ContentValues();
				details.put(ID, cursor.getInt(cursor.getColumnIndex(ID)));
				details.put(PHONE, cursor.getString(cursor.getColumnIndex(PHONE)));
				details.put(NAME, cursor.getString(cursor.getColumnIndex(NAME)));
				details.put(BFLAG, cursor.getInt(cursor.getColumnIndex(BFLAG)));
				details.put(IMAGE, cursor.getString(cursor.getColumnIndex(IMAGE)));
				details.put(ID_PROFILE, cursor.getInt(cursor.getColumnIndex(ID_PROFILE)));
				details.put(TYPE, cursor.getInt(cursor.getColumnIndex(TYPE)));
				details.put(AUTO_REPLY_CALL_ENABLED, cursor.getInt(cursor.getColumnIndex(AUTO_REPLY_CALL_ENABLED)));
				details.put(AUTO_REPLY_CALL_TEXT, cursor.getString(cursor.getColumnIndex(AUTO_REPLY_CALL_TEXT)));
				details.put(AUTO_REPLY_SMS_ENABLED,	cursor.getInt(cursor.getColumnIndex(AUTO_REPLY_SMS_ENABLED)));
				details.put(AUTO_REPLY_SMS_TEXT,cursor.getString(cursor.getColumnIndex(AUTO_REPLY_SMS_TEXT)));
				details.put(MATCH_TYPE,cursor.getInt(cursor.getColumnIndex(MATCH_TYPE)));
				details.put(ENABLE_LOG,cursor.getInt(cursor.getColumnIndex(ENABLE_LOG)));
			}
			cursor.close();
			sql.close();
		} catch (Exception e) {
		}
		return details;
	}

	/**
	 * The selection is a raw where clause, or null for all rows; no ORDER BY is given, so the row
	 * taken is the last one of the unsorted result.
	 */
	public ContentValues getLastBlockedDetails(String selection) {
		ContentValues details = null;
		try {
			final SQLiteDatabase sql = getWritableDatabase();
			final Cursor cursor = sql.query(TABLE_NAME_BLOCKED, null,
					selection, null, null, null, null);

			// On an empty cursor moveToLast returns false, and the count check leaves details
			// null.
			cursor.moveToLast();
			if (cursor.getCount() > 0) {
				details = new ContentValues();
				details.put(PHONE, cursor.getString(cursor.getColumnIndex(PHONE)));
				details.put(NAME, cursor.getString(cursor.getColumnIndex(NAME)));
				details.put(ITEM, cursor.getInt(cursor.getColumnIndex(ITEM)));
				details.put(MSG, cursor.getString(cursor.getColumnIndex(MSG)));
				details.put(TIME, cursor.getLong(cursor.getColumnIndex(TIME)));
				details.put(READ, cursor.getInt(cursor.getColumnIndex(READ)));
				details.put(MATCH_TEXT,	cursor.getString(cursor.getColumnIndex(MATCH_TEXT)));
				details.put(LOCK, cursor.getInt(cursor.getColumnIndex(LOCK)));
			}
			cursor.close();
			sql.close();
		}

		catch (Exception e) {
			// A failure partway through discards any values already copied.
			details = null;
		}

		return details;
	}

	public ContentValues getLastBlockedDetails(int item) {
		// Builds a where clause such as "item = 3" to fetch the last entry of one kind.
		return getLastBlockedDetails(ITEM + " = " + item);
	}

	/**
	 * Returns a one-line text summary of the last contact of the given type in the active profile,
	 * e.g. "PHONE: 555 BFLAG:0 AUTO_REPLY_CALL: 0 AUTO_REPLY_SMS: 0 MATCH TYPE: 0 ENABLE LOG: 1"
	 * ending in a newline, or "none".
	 */
	public String getLastAddedContactDetails(int type) {
		String details = "none";
		try {
			final SQLiteDatabase sql = getWritableDatabase();

			String selection = ID_PROFILE
					+ " = "
					+ BlockerService.getActiveProfile(mContext).id
					+ " AND "
					+ TYPE + " = " + type;

			final Cursor cursor = sql.query(TABLE_NAME_CONTACT, null,
					selection, null, null, null, null);

			cursor.moveToLast();
			if (cursor.getCount() > 0) {
				details = "PHONE: "
						+ cursor.getString(cursor.getColumnIndex(PHONE)) + " ";

				details += "BFLAG:"
						+ cursor.getInt(cursor.getColumnIndex(BFLAG)) + " ";

				details += "AUTO_REPLY_CALL: "
						+ cursor.getInt(cursor
								.getColumnIndex(AUTO_REPLY_CALL_ENABLED)) + " ";

				details += "AUTO_REPLY_SMS: "
						+ cursor.getInt(cursor
								.getColumnIndex(AUTO_REPLY_SMS_ENABLED)) + " ";

				details += "MATCH TYPE: "
						+ cursor.getInt(cursor.getColumnIndex(MATCH_TYPE))
						+ " ";

				details += "ENABLE LOG: "
						+ cursor.getInt(cursor.getColumnIndex(ENABLE_LOG))
						+ "\n";
			}

			cursor.close();
			sql.close();
		} catch (Exception e) {
		}

		return details;
	}

	/**
	 * Same lookup as contactExists but with any exception caught; 0 means no match or a failure.
	 */
	public long findContactIDByPhoneKey(String phone, long id_profile) {
		long contactID = 0;
		try {
			final SQLiteDatabase sql = getWritableDatabase();
			final String[] columns = { ID, NAME };
			final String selection = PHONE + " = ? AND "
					+ ID_PROFILE + " = " + id_profile;
			final String[] selectionArgs = { String.valueOf(phone) };

			final Cursor cursor = sql.query(TABLE_NAME_CONTACT, columns,
					selection, selectionArgs, null, null, null);

			cursor.moveToFirst();
			if (cursor.getCount() > 0) {
				contactID = cursor.getInt(cursor.getColumnIndex(ID));
			}
			cursor.close();
			sql.close();
		} catch (Exception e) {
		}
		return contactID;

	}

	/**
	 * Reads one text column of the contact with this primary key; null when missing or on failure.
	 */
	private String findStringFieldById(long id, final String dbField) {
		String fieldResult = null;
		try {
			final SQLiteDatabase sql = getWritableDatabase();
			final String[] columns = { dbField };
			final String selection = ID + " = '" + id + "'";
			final Cursor cursor = sql.query(TABLE_NAME_CONTACT, columns,
					selection, null, null, null, null);

			cursor.moveToFirst();
			if (cursor.getCount() > 0) {
				fieldResult = cursor.getString(cursor.getColumnIndex(dbField));
			}
			cursor.close();
			sql.close();
		} catch (Exception e) {
		}

		return fieldResult;
	}

	/**
	 * Reads one integer column of a contact by primary key; -1 when missing or on failure.
	 */
	private Integer findIntegerFieldById(long id, final String dbField) {
		Integer fieldResult = -1;
		try {
			final SQLiteDatabase sql = getWritableDatabase();
			final String[] columns = { dbField };
			final String selection = ID + " = '" + id + "'";
			final Cursor cursor = sql.query(TABLE_NAME_CONTACT, columns,
					selection, null, null, null, null);

			cursor.moveToFirst();
			if (cursor.getCount() > 0) {
				fieldResult = cursor.getInt(cursor.getColumnIndex(dbField));
			}
			cursor.close();
			sql.close();
		} catch (Exception e) {
		}

		return fieldResult;
	}

	public String findPhoneNumberById(long id) {
		return findStringFieldById(id, PHONE);
	}

	public String findContactNameById(long id) {
		return findStringFieldById(id, NAME);
	}

	/**
	 * The Integer result is unboxed, so a missing contact gives -1.
	 */
	public int findContactTypeById(long id) {
		return findIntegerFieldById(id, TYPE);
	}

	public boolean isLogEnabled(long id) {
		// Both a missing contact (-1) and a stored 0 count as logging off.
		return (findIntegerFieldById(id, ENABLE_LOG) > 0);
	}

	/**
	 * Inserts a new contact when id is 0 and otherwise updates that row, then renames every
	 * blocked-log entry with the same phone; returns false only when an exception is thrown.
	 */
	public boolean editContact(long id, String phoneNo, String name,
			Integer flag, String imageURI, long id_profile, int type,
			Integer autoReplyCallEnebled, String autoReplyCallText,
			Integer autoReplySMSEnebled, String autoReplySMSText,
			int match_type, int enableLog) {
		boolean result = false;
		try {
			// Set before the work so that any exception can turn it back to false in the catch
			// block.
			result = true;
			final SQLiteDatabase sql = getWritableDatabase();
			final ContentValues udpateContactValues = new ContentValues();
			udpateContactValues.put(PHONE, phoneNo);
			udpateContactValues.put(NAME, name);
			udpateContactValues.put(BFLAG, flag);
			udpateContactValues.put(IMAGE, imageURI);
			udpateContactValues.put(ID_PROFILE, id_profile);
			udpateContactValues.put(TYPE, type);
			udpateContactValues.put(AUTO_REPLY_CALL_ENABLED,
					autoReplyCallEnebled);
			udpateContactValues.put(AUTO_REPLY_CALL_TEXT, autoReplyCallText);
			udpateContactValues.put(AUTO_REPLY_SMS_ENABLED, autoReplySMSEnebled);
			udpateContactValues.put(AUTO_REPLY_SMS_TEXT, autoReplySMSText);
			udpateContactValues.put(MATCH_TYPE, match_type);
			udpateContactValues.put(ENABLE_LOG, enableLog);

			String where = ID + " = '" + id + "'";

			if (id != 0) {
				sql.update(TABLE_NAME_CONTACT, udpateContactValues, where, null);
			} else {
				sql.insert(TABLE_NAME_CONTACT, null, udpateContactValues);
			}
			// Renames matching log entries of every item kind, since the blocked table has no
			// profile column.
			final ContentValues updateBlockedValues = new ContentValues();
			updateBlockedValues.put(NAME, name);
			where = PHONE + " = ?";
			final String[] whereArgs = { String.valueOf(phoneNo) };
			sql.update(TABLE_NAME_BLOCKED, updateBlockedValues, where, whereArgs);

			sql.close();
		} catch (Exception e) {
			result = false;
		}
		return result;
	}

	/**
	 * Any value other than TYPE_BLACKLIST becomes TYPE_BLACKLIST, including -1 for a missing id,
	 * in which case the update then changes no row.
	 */
	public boolean toggleContactType(long id) {
		boolean result = false;
		try {
			result = true;
			// This read opens and closes the database on its own before the update below opens it
			// again.
			int type = findContactTypeById(id);
			if (type == TYPE_BLACKLIST) {
				type = TYPE_WHITELIST;
			} else {
				type = TYPE_BLACKLIST;
			}

			final SQLiteDatabase sql = getWritableDatabase();
			final ContentValues udpateContactValues = new ContentValues();
			udpateContactValues.put(TYPE, type);
			String where = ID + " = '" + id + "'";
			sql.update(TABLE_NAME_CONTACT, udpateContactValues, where, null);
			sql.close();
		} catch (Exception e) {
			result = false;
		}
		return result;
	}

	/**
	 * Marks every unread entry as read; the unread value is passed as the bound argument "0".
	 */
	public boolean resetUnreadBlockedItemsFlag() {
		boolean result = true;
		try {
			final SQLiteDatabase sql = getWritableDatabase();
			final ContentValues updateData = new ContentValues();
			updateData.put(READ, ITEM_READ);
			final String[] whereArgs = { String.valueOf(ITEM_NOT_READ) };
			sql.update(TABLE_NAME_BLOCKED, updateData, READ + "=?", whereArgs);
			sql.close();
		} catch (Exception e) {
			result = false;
		}
		return result;
	}

	/**
	 * An id of 0 inserts a new profile and any other id updates that row; other profiles' active
	 * flags are left as they are.
	 */
	public void saveProfile(long id, Profile profile) {
		SQLiteDatabase sql = getWritableDatabase();

		ContentValues contentValues = new ContentValues();
		contentValues.put(NAME, profile.name);
		contentValues.put(ACTIVE, profile.active);
		contentValues.put(CALL_BLOCK_METHOD, profile.callBlockMethod);
		contentValues.put(PHONEBOOK_ONLY_CALL, profile.phonebookOnlyCall);
		contentValues.put(BLOCK_HIDDEN_NUMBER, profile.blockHidden);
		contentValues.put(BLOCK_ALL_CALLS, profile.blockAllCalls);
		contentValues.put(SHOW_NOTIFICATION_CALL, profile.showNotificationCall);
		contentValues.put(PLAY_SOUND_CALL_BLOCKED,
				profile.playSoundCallBlocked);
		contentValues.put(VIBRATE_CALL_BLOCKED, profile.vibrateCallBlocked);
		contentValues.put(CALL_ICON_INDEX, profile.callIconIndex);
		contentValues.put(CALL_NOTIFICATION_TITLE, profile.callNotificationTitle);
		contentValues.put(CALL_NOTIFICATION_TEXT, profile.callNotificationText);
		contentValues.put(PHONEBOOK_ONLY_MSG, profile.phonebookOnlyMsg);
		contentValues.put(BLOCK_ALL_MSG, profile.blockAllMsgs);
		contentValues.put(SHOW_NOTIFICATION_MSG, profile.showNotificationMsg);
		contentValues.put(PLAY_SOUND_MSG_BLOCKED, profile.playSoundMsgBlocked);
		contentValues.put(VIBRATE_MSG_BLOCKED, profile.vibrateMsgBlocked);
		contentValues.put(MSG_ICON_INDEX, profile.msgIconIndex);
		contentValues.put(MSG_NOTIFICATION_TITLE, profile.msgNotificationTitle);
		contentValues.put(MSG_NOTIFICATION_TEXT, profile.msgNotificationText);

		if (id == 0) // INSERT
		{
			sql.insert(TABLE_NAME_PROFILE, null, contentValues);
		} else {
			final String where = ID + " = '" + id + "'";
			sql.update(TABLE_NAME_PROFILE, contentValues, where, null);
		}
		sql.close();
	}

	/**
	 * Removes the profile and all of its contacts; log entries in the blocked table stay.
	 */
	public void deteteProfile(long id) {
		final SQLiteDatabase sql = getWritableDatabase();
		String where = ID + " = '" + id + "'";
		sql.delete(TABLE_NAME_PROFILE, where, null);

		where = ID_PROFILE + " = '" + id + "'";
		sql.delete(TABLE_NAME_CONTACT, where, null);

		sql.close();
	}

	/**
	 * Returns null when no profile has the id; otherwise fills every Profile field from the row
	 * and sets its id from the argument.
	 */
	public Profile getProfile(long id) {
		Profile profile = null;
		final SQLiteDatabase sql = getWritableDatabase();
		final String selection = ID + " = '" + id + "'";
		final Cursor cursor = sql.query(TABLE_NAME_PROFILE, null, selection,
				null, null, null, null);

		cursor.moveToFirst();
		if (cursor.getCount() > 0) {
			profile = new Profile();
			profile.id = id;
			profile.name = cursor.getString(cursor.getColumnIndex(NAME));
			profile.active = cursor.getInt(cursor.getColumnIndex(ACTIVE));
			profile.callBlockMethod = cursor.getString(cursor
					.getColumnIndex(CALL_BLOCK_METHOD));
			profile.phonebookOnlyCall = cursor.getInt(cursor
					.getColumnIndex(PHONEBOOK_ONLY_CALL));
			profile.blockHidden = cursor.getInt(cursor
					.getColumnIndex(BLOCK_HIDDEN_NUMBER));
			profile.blockAllCalls = cursor.getInt(cursor
					.getColumnIndex(BLOCK_ALL_CALLS));
			profile.showNotificationCall = cursor.getInt(cursor
					.getColumnIndex(SHOW_NOTIFICATION_CALL));
			profile.playSoundCallBlocked = cursor.getInt(cursor
					.getColumnIndex(PLAY_SOUND_CALL_BLOCKED));
			profile.vibrateCallBlocked = cursor.getInt(cursor
					.getColumnIndex(VIBRATE_CALL_BLOCKED));
			profile.callIconIndex = cursor.getInt(cursor
					.getColumnIndex(CALL_ICON_INDEX));
			profile.callNotificationTitle = cursor.getString(cursor
					.getColumnIndex(CALL_NOTIFICATION_TITLE));
			profile.callNotificationText = cursor.getString(cursor
					.getColumnIndex(CALL_NOTIFICATION_TEXT));
			profile.phonebookOnlyMsg = cursor.getInt(cursor
					.getColumnIndex(PHONEBOOK_ONLY_MSG));
			profile.blockAllMsgs = cursor.getInt(cursor
					.getColumnIndex(BLOCK_ALL_MSG));
			profile.showNotificationMsg = cursor.getInt(cursor
					.getColumnIndex(SHOW_NOTIFICATION_MSG));
			profile.playSoundMsgBlocked = cursor.getInt(cursor
					.getColumnIndex(PLAY_SOUND_MSG_BLOCKED));
			profile.vibrateMsgBlocked = cursor.getInt(cursor
					.getColumnIndex(VIBRATE_MSG_BLOCKED));
			profile.msgIconIndex = cursor.getInt(cursor
					.getColumnIndex(MSG_ICON_INDEX));
			profile.msgNotificationTitle = cursor.getString(cursor
					.getColumnIndex(MSG_NOTIFICATION_TITLE));
			profile.msgNotificationText = cursor.getString(cursor
					.getColumnIndex(MSG_NOTIFICATION_TEXT));
		}

		cursor.close();
		sql.close();

		return profile;
	}

	/**
	 * If several profiles are active, the first row returned wins; 0 means none is active.
	 */
	private long getActiveProfileIDFromDB() {
		long activeProfileID = 0;
		final SQLiteDatabase sql = getWritableDatabase();
		// Builds "active = '1'", which matches the integer column through its affinity.
		final String selection = ACTIVE + " = '" + ON + "'";
		final Cursor cursor = sql.query(TABLE_NAME_PROFILE, null, selection,
				null, null, null, null);

		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			activeProfileID = cursor.getInt(cursor.getColumnIndex(ID));
		}
		cursor.close();
		sql.close();
		return activeProfileID;
	}

	/**
	 * Inserts a profile named "default" marked active, reads its id back through the
	 * active-profile query, then moves every contact to it.
	 */
	private long createDefProfile() {
		final Profile profile = new Profile();
		profile.name = "default";
		profile.active = ON;
		saveProfile(0, profile);

		// Relies on the new profile being the first active row, which holds when no other profile
		// is active, the case in which getActiveProfileID calls this method.
		profile.id = getActiveProfileIDFromDB();

		final SQLiteDatabase sql = getWritableDatabase();
		final ContentValues contentValues = new ContentValues();
		contentValues.put(ID_PROFILE, profile.id);
		// A null where clause updates every contact, including those with id_profile 0 left by the
		// version 3 upgrade.
		sql.update(TABLE_NAME_CONTACT, contentValues, null, null);
		sql.close();

		return profile.id;
	}

	public long getActiveProfileID() {
		// When no profile is active, one is created so callers always get a nonzero id unless the
		// insert or read fails.
		long activeProfileID = getActiveProfileIDFromDB();

		if (activeProfileID == 0) {
			activeProfileID = createDefProfile();
		}
		return activeProfileID;
	}

	public void setProfileActiveState(long id, boolean bState) {
		final SQLiteDatabase sql = getWritableDatabase();
		final ContentValues contentValues = new ContentValues();
		// The Boolean is bound as 1 or 0, matching the ON and OFF values used in the
		// active-profile query.
		contentValues.put(ACTIVE, bState);
		final String where = ID + " = '" + id + "'";
		sql.update(TABLE_NAME_PROFILE, contentValues, where, null);
		sql.close();
	}

	/**
	 * Counts the contacts of one profile by taking the row count of a full query.
	 */
	public int getProfileContactsNo(long profileID) {
		final SQLiteDatabase sql = getWritableDatabase();
		final String selection = ID_PROFILE + " = " + profileID;
		final Cursor cursor = sql.query(TABLE_NAME_CONTACT, null, selection,
				null, null, null, null);
		final int contactsNo = cursor.getCount();

		cursor.close();
		sql.close();

		return contactsNo;
	}

	/**
	 * Counts every profile row, active or not.
	 */
	public int getProfilesNo() {
		final SQLiteDatabase sql = getWritableDatabase();
		final Cursor cursor = sql.query(TABLE_NAME_PROFILE, null, null, null,
				null, null, null);
		final int profilesNumber = cursor.getCount();

		cursor.close();
		sql.close();
		return profilesNumber;
	}

	/**
	 * Schema versions that introduced each feature; onUpgrade applies every step whose version is
	 * above oldVersion, so a version 2 database runs all three.
	 */
	private static final int DB_VERSION_WITH_PROFILES = 3;
	private static final int DB_VERSION_WITH_WHITELIST = 4;
	private static final int DB_VERSION_WITH_LOCK = 5;

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		try {
			if (oldVersion < DB_VERSION_WITH_PROFILES) {
				String CREATE_TABLE_PROFILE = "CREATE TABLE profile (_id INTEGER PRIMARY KEY,name TEXT,active INTEGER,call_block_method TEXT,phonebook_only_call INTEGER,block_hidden_number INTEGER,block_all_calls INTEGER,show_notification_call INTEGER,play_sound_call_blocked INTEGER,vibrate_call_blocked INTEGER,call_icon_index INTEGER,call_notification_title TEXT,call_notification_text TEXT,phonebook_only_msg INTEGER,block_all_msg INTEGER,show_notification_msg INTEGER,play_sound_msg_blocked INTEGER,vibrate_msg_blocked INTEGER,msg_icon_index INTEGER,msg_notification_title TEXT,msg_notification_text TEXT);";
				db.execSQL(CREATE_TABLE_PROFILE);

				// Existing contacts get id_profile 0, which no profile row has until
				// createDefProfile moves them onto the default profile.
				String ALTER_TABLE = "ALTER TABLE contact ADD COLUMN id_profile INTEGER DEFAULT 0;";
				db.execSQL(ALTER_TABLE);

				// Upgrading from before profiles also turns off password protection.
				clearPassword(); // reset password protection
			}

			// Existing contacts become blacklist entries with both auto-replies off, exact
			// matching and logging on.
			if (oldVersion < DB_VERSION_WITH_WHITELIST) {
				// add whitelist type to contact table
				String ALTER_TABLE = "ALTER TABLE contact ADD COLUMN "
						+ TYPE
						+ " INTEGER DEFAULT "
						+ TYPE_BLACKLIST + ";";
				db.execSQL(ALTER_TABLE);

				ALTER_TABLE = "ALTER TABLE contact ADD COLUMN "
						+ AUTO_REPLY_SMS_ENABLED + " INTEGER DEFAULT " + OFF
						+ ";";
				db.execSQL(ALTER_TABLE);

				// The resource text is quoted as an SQL literal, so it may contain a single quote.
				ALTER_TABLE = "ALTER TABLE contact ADD COLUMN "
						+ AUTO_REPLY_SMS_TEXT + " TEXT DEFAULT "
						+ DatabaseUtils.sqlEscapeString(mContext.getString(R.string.AutoReplyMsg)) + ";";
				db.execSQL(ALTER_TABLE);

				ALTER_TABLE = "ALTER TABLE contact ADD COLUMN "
						+ AUTO_REPLY_CALL_ENABLED + " INTEGER DEFAULT " + OFF
						+ ";";
				db.execSQL(ALTER_TABLE);

				ALTER_TABLE = "ALTER TABLE contact ADD COLUMN "
						+ AUTO_REPLY_CALL_TEXT + " TEXT DEFAULT  "
						+ DatabaseUtils.sqlEscapeString(mContext.getString(R.string.AutoReplyMsg)) + ";";
				db.execSQL(ALTER_TABLE);

				ALTER_TABLE = "ALTER TABLE contact ADD COLUMN " + MATCH_TYPE
						+ " INTEGER DEFAULT " + EXACTLY_SAME + ";";
				db.execSQL(ALTER_TABLE);

				ALTER_TABLE = "ALTER TABLE contact ADD COLUMN " + ENABLE_LOG
						+ " INTEGER DEFAULT " + ON + ";";
				db.execSQL(ALTER_TABLE);

				// recreate the blocked table
				String DROP_TABLE = "DROP TABLE " + TABLE_NAME_BLOCKED + ";";
				// Log entries from older versions are dropped, and the table is rebuilt with the
				// current columns.
				db.execSQL(DROP_TABLE);
				create_TABLE_NAME_BLOCKED(db);
			}
			// Adds the lock column for databases at version 4, leaving existing log entries
			// unlocked.
			if (oldVersion < DB_VERSION_WITH_LOCK) {
				String ALTER_TABLE = "ALTER TABLE " + TABLE_NAME_BLOCKED
						+ " ADD COLUMN " + LOCK + " INTEGER DEFAULT 0;";
				db.execSQL(ALTER_TABLE);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Stores an empty password and switches protection off; commit writes the change before
	 * returning.
	 */
	private void clearPassword() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor editPrefs = prefs.edit();
		editPrefs.putString("passwordPref", "");
		editPrefs.putBoolean("passwordProtectionPref", false);
		editPrefs.commit();
	}

	/**
	 * One open attempt; on failure it sleeps msTime milliseconds and returns null, so the pause
	 * delays the caller's next attempt.
	 */
	private synchronized SQLiteDatabase _getWritableDatabase(int msTime) {
		SQLiteDatabase writableDatabase = null;
		try {
			writableDatabase = super.getWritableDatabase();
		} catch (Exception e) {
			threadSleep(msTime);
		}
		return writableDatabase;
	}

	/**
	 * An interrupt only ends the pause early and is otherwise ignored.
	 */
	private void threadSleep(int msTime) {
		try {
			Thread.sleep(msTime);
		} catch (Exception e) {
		}
	}

	@Override
	public synchronized SQLiteDatabase getWritableDatabase() {
		SQLiteDatabase database = _getWritableDatabase(100);
		if (database == null) {
			database = _getWritableDatabase(150);
			if (database == null) {
				database = _getWritableDatabase(350);
			}

			if (database == null) {
				database = _getWritableDatabase(1000);
			}
		}
		return database;
	}

	/**
	 * True when at least one locked log entry has this phone, of any item kind.
	 */
	public boolean hasLocked(String phone) {
		boolean bHasLockedItems = false;
		try {
			final SQLiteDatabase sql = getWritableDatabase();
			String selection = PHONE + " = ? AND " + LOCK
					+ " = 1";
			String[] selectionArgs = { String.valueOf(phone) };

			Cursor cursor = sql.query(TABLE_NAME_BLOCKED, null, selection,
					selectionArgs, null, null, null);

			cursor.moveToFirst();
			if (cursor.getCount() > 0) {
				bHasLockedItems = true;
			}
			cursor.close();
			sql.close();
		} catch (Exception e) {
		}

		return bHasLockedItems;
	}

	/**
	 * Like the overload above but limited to one item kind.
	 */
	public boolean hasLocked(String phone, int type) {
		boolean bHasLockedItems = false;
		try {
			final SQLiteDatabase sql = getWritableDatabase();
			String selection = PHONE + " = ? AND " + ITEM
					+ " = '" + type + "' AND " + LOCK + " = 1";
			String[] selectionArgs = { String.valueOf(phone) };

			Cursor cursor = sql.query(TABLE_NAME_BLOCKED, null, selection,
					selectionArgs, null, null, null);

			cursor.moveToFirst();
			if (cursor.getCount() > 0) {
				bHasLockedItems = true;
			}
			cursor.close();
			sql.close();
		} catch (Exception e) {
		}

		return bHasLockedItems;
	}

	/**
	 * True when any locked entry of this item kind exists, whatever its phone.
	 */
	public boolean hasLocked(int type) {
		boolean bHasLockedItems = false;
		try {
			final SQLiteDatabase sql = getWritableDatabase();
			String selection = ITEM + " = '" + type + "' AND " + LOCK + " = 1";

			Cursor cursor = sql.query(TABLE_NAME_BLOCKED, null, selection,
					null, null, null, null);

			cursor.moveToFirst();
			if (cursor.getCount() > 0) {
				bHasLockedItems = true;
			}
			cursor.close();
			sql.close();
		} catch (Exception e) {
		}

		return bHasLockedItems;
	}

	/**
	 * True when any entry in the blocked table is locked.
	 */
	public boolean hasLocked() {
		boolean bHasLockedItems = false;
		try {
			String selection = LOCK + " = 1";
			final SQLiteDatabase sql = getWritableDatabase();
			Cursor cursor = sql.query(TABLE_NAME_BLOCKED, null, selection,
					null, null, null, null);

			cursor.moveToFirst();
			if (cursor.getCount() > 0) {
				bHasLockedItems = true;
			}
			cursor.close();
			sql.close();
		} catch (Exception e) {
		}

		return bHasLockedItems;
	}
}
