/*
 * Reads the call log or the SMS inbox newest first and keeps each number once, as a map of name,
 * number and a "checked" Boolean. SimpleAdapter binds those maps to the list rows. An item tap
 * flips "checked" in the map and redraws the list. Save writes every checked number into the
 * active profile, with the ContactsActivity's contact type or otherwise the blacklist type, then
 * refreshes that activity's list; Cancel just closes.
 */
package weldavex.dialog;

import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import weldavex.activity.ContactsActivity;
import weldavex.activity.MenuActivity;
import weldavex.common.DataBase;
import weldavex.common.PhoneContacts;
import weldavex.phoneblockerPRO.R;
import weldavex.service.BlockerService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Lists the recent numbers of the call log (type 2) or the SMS inbox (type 3); the checked ones are
 * added to the activity's list.
 */
public class ImportContactsDialog extends CustomDialog implements View.OnClickListener, AdapterView.OnItemClickListener {
	private MenuActivity mActivity = null;
	private ArrayList<HashMap<String, Object>> mItems = new ArrayList<HashMap<String, Object>>();
	private SimpleAdapter mAdapter = null;

	public ImportContactsDialog(MenuActivity activity, int type) {
		super(activity, android.R.style.Theme_NoTitleBar);
		mActivity = activity;
		setContentView(R.layout.importcontactdialog);
		// Any type other than 2 reads the SMS inbox.
		boolean calls = type == 2;
		initTitleLayout(calls ? R.drawable.ic_import_calls : R.drawable.ic_import_message, activity.getString(calls ? R.string.call_log : R.string.msg_log));
		findViewById(R.id.buttonCancel).setOnClickListener(this);
		findViewById(R.id.buttonSave).setOnClickListener(this);

		// Must run before the adapter is built and before the info text is set, because both
		// depend on mItems.
		readNumbers(calls);
		((TextView)findViewById(R.id.textViewImportInfo)).setText(mItems.isEmpty() ? "No numbers found" : "Check the numbers to add");

		// The "checked" Boolean is bound to the row's CheckBox, which SimpleAdapter sets as a
		// checked state.
		mAdapter = new SimpleAdapter(activity, mItems, R.layout.listimportitem,
				new String[] { DataBase.NAME, DataBase.PHONE, "checked" },
				new int[] { R.id.textViewName, R.id.textViewDescription, R.id.CheckBox });
		ListView listView = (ListView)findViewById(R.id.listViewContacts);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);
	}

	// newest first, each number once
	private void readNumbers(boolean calls) {
		Cursor cursor = null;
		try {
			if(calls) {
				cursor = mActivity.getContentResolver().query(CallLog.Calls.CONTENT_URI,
						new String[] { CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME }, null, null, CallLog.Calls.DATE + " DESC");
			} else {
				cursor = mActivity.getContentResolver().query(Uri.parse("content://sms/inbox"),
						new String[] { "address" }, null, null, "date DESC");
			}
		} catch(Exception e) {
			// no such provider: nothing to import
		}
		// A failed query leaves cursor null, so mItems stays empty and the text reads "No numbers
		// found".
		if(cursor == null) {
			return;
		}
		HashSet<String> numbers = new HashSet<String>();
		while(cursor.moveToNext()) {
			String number = cursor.getString(0);
			// Empty numbers are skipped. numbers.add returns false on a repeat, so a number called
			// three times is listed once, in the place of its newest call. Numbers are compared as
			// exact strings: one written with and without a country prefix counts as two.
			if((number == null) || (number.length() == 0) || !numbers.add(number)) {
				continue;
			}
			// The call log supplies its cached name. For SMS, the result of the phonebook lookup
			// is used as the name, and null becomes "" below.
			String name = calls ? cursor.getString(1) : PhoneContacts.getPhoneContacts(mActivity).isPhonebookNumber(number);
			HashMap<String, Object> item = new HashMap<String, Object>();
			item.put(DataBase.NAME, name == null ? "" : name);
			item.put(DataBase.PHONE, number);
			item.put("checked", Boolean.FALSE);
			mItems.add(item);
		}
		cursor.close();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		HashMap<String, Object> item = mItems.get(position);
		// Only the data map changes; notifyDataSetChanged redraws the CheckBox from it.
		item.put("checked", !(Boolean)item.get("checked"));
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View view) {
		if(view.getId() == R.id.buttonSave) {
			// A ContactsActivity supplies its own list type; any other MenuActivity imports into
			// the blacklist.
			int type = (mActivity instanceof ContactsActivity) ? ((ContactsActivity)mActivity).mContactType : DataBase.TYPE_BLACKLIST;
			long profileID = BlockerService.getActiveProfile(mActivity).id;
			String reply = mActivity.getString(R.string.AutoReplyMsg);
			DataBase dataBase = new DataBase(mActivity);
			for(HashMap<String, Object> item : mItems) {
				if((Boolean)item.get("checked")) {
					String number = (String)item.get(DataBase.PHONE);
					// a number already stored is updated, not added twice
					dataBase.editContact(dataBase.contactExists(number, profileID), number, (String)item.get(DataBase.NAME),
							BlockerService.BLOCK_CALL | BlockerService.BLOCK_SMS, null, profileID, type,
							DataBase.OFF, reply, DataBase.OFF, reply, DataBase.EXACTLY_SAME, DataBase.ON);
				}
			}
			dataBase.close();
			if(mActivity instanceof ContactsActivity) {
				((ContactsActivity)mActivity).refreshList();
			}
		}
		// Runs for both Save and Cancel.
		dismiss();
	}
}
