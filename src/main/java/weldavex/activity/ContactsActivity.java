/*
 * Shows the blacklist or whitelist contacts of the active profile from a cursor that stays open on
 * mDataBase while the list shows it. refreshList builds the query from the profile, the list type
 * and the search text, and runs after every search edit and every change. A tapped row stores its
 * id, name and phone in fields and opens a manage dialog, whose buttons come back through onClick
 * to onManageClick. Picking a phone contact returns through onActivityResult to EditContactDialog.
 * Dialogs go into mDialogList so the base class dismisses them on pause.
 */
package weldavex.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import weldavex.common.CallContact;
import weldavex.common.DataBase;
import weldavex.common.PhoneContacts;
import weldavex.dialog.AddContactDialog;
import weldavex.dialog.CustomAlert;
import weldavex.dialog.CustomDialog;
import weldavex.dialog.EditContactDialog;
import weldavex.phoneblockerPRO.R;
import weldavex.service.BlockerService;

/**
 * The active profile's blacklist (ContactType 0) or whitelist (ContactType 1).
 */
public class ContactsActivity extends MenuActivity implements AdapterView.OnItemClickListener, TextWatcher, SimpleCursorAdapter.ViewBinder {

	/**
	 * isBlacklist treats any value other than TYPE_BLACKLIST as the whitelist.
	 */
	public int mContactType = DataBase.TYPE_BLACKLIST;

	private EditText mEditTextSearch = null;

	private SimpleCursorAdapter mAdapter = null;

	// kept open for the list cursor; changes go through their own DataBase
	private DataBase mDataBase = null;

	private CustomDialog mManageDialog = null;

	/**
	 * Set by onItemClick and read by onManageClick once a manage button is tapped.
	 */
	private long mContactID = 0;

	private String mContactName = null;

	private String mContactPhone = null;

	@Override public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		mContactType = getIntent().getIntExtra("ContactType", DataBase.TYPE_BLACKLIST);

		setContentView(R.layout.list_activity_layout);

		((TextView)findViewById(R.id.textViewTitleName)).setText(isBlacklist() ? "Blacklist" : "Whitelist");

		findViewById(R.id.imageViewHome).setOnClickListener(this);

		findViewById(R.id.textViewX).setOnClickListener(this);

		mEditTextSearch = (EditText)findViewById(R.id.editTextSearch);

		mEditTextSearch.addTextChangedListener(this);

		View header = getLayoutInflater().inflate(R.layout.listcontactheader, null);

		((TextView)header.findViewById(R.id.TextViewDetails)).setText(isBlacklist() ? R.string.Blacklist : R.string.Whitelist);

		ListView listView = (ListView)findViewById(R.id.list);

		// A tap on this header reaches onItemClick, which recognises it by the
		// AddContactListHeader id.
		listView.addHeaderView(header);

		mDataBase = new DataBase(this);

		// BFLAG is bound twice so that setViewValue can show the call icon and the SMS icon from
		// the same bits.
		String[] from = { DataBase.NAME, DataBase.PHONE, DataBase.BFLAG, DataBase.BFLAG };

		int[] to = { R.id.textViewName, R.id.textViewDetails, R.id.imageViewCall, R.id.imageViewSMS };

		// Starts with no cursor and no flags; refreshList supplies the first cursor.
		mAdapter = new SimpleCursorAdapter(this, R.layout.listcontactitem, null, from, to, 0);

		mAdapter.setViewBinder(this);

		listView.setAdapter(mAdapter);

		listView.setOnItemClickListener(this);

		refreshList();
	}

	@Override protected void onDestroy() {

		// Closes the adapter's cursor before closing the database it came from.
		mAdapter.changeCursor(null);

		mDataBase.close();

		super.onDestroy();
	}

	private boolean isBlacklist() {

		return mContactType == DataBase.TYPE_BLACKLIST;
	}

	/**
	 * Reloads the list after any change, filtered by the search text.
	 */
	public void refreshList() {

		// Every query is limited to the active profile and to this list's type.
		String selection = DataBase.ID_PROFILE + " = ? AND " + DataBase.TYPE + " = ?";

		String[] args = { String.valueOf(BlockerService.getActiveProfile(this).id), String.valueOf(mContactType) };

		String search = mEditTextSearch.getText().toString().trim();

		// An empty or blank search leaves out the LIKE clause. Text such as 12 becomes %12% and
		// matches a name or phone that contains it anywhere.
		if(search.length() > 0) {

			selection += " AND (" + DataBase.NAME + " LIKE ? OR " + DataBase.PHONE + " LIKE ?)";

			args = new String[] { args[0], args[1], "%" + search + "%", "%" + search + "%" };
		}
		// Sorted by name. The adapter reads the cursor lazily, which is why mDataBase stays open.
		Cursor cursor = mDataBase.getWritableDatabase().query(DataBase.TABLE_NAME_CONTACT, null, selection, args, null, null, DataBase.NAME);

		// changeCursor closes the previous cursor.
		mAdapter.changeCursor(cursor);

		TextView empty = (TextView)findViewById(R.id.textViewEmptyList);

		empty.setText(R.string.no_contacts_added);

		empty.setVisibility(cursor.getCount() == 0 ? View.VISIBLE : View.GONE);
	}

	// the call and SMS icons show the kinds that the contact blocks (blacklist) or accepts (whitelist)
	@Override public boolean setViewValue(View view, Cursor cursor, int columnIndex) {

		if(view instanceof ImageView) {

			int flag = cursor.getInt(columnIndex);

			boolean call = view.getId() == R.id.imageViewCall;

			int bit = call ? BlockerService.BLOCK_CALL : BlockerService.BLOCK_SMS;

			if(isBlacklist()) {

				((ImageView)view).setImageResource(call ? R.drawable.ic_call_blocked : R.drawable.ic_sms_blocked);

			} else {

				((ImageView)view).setImageResource(call ? R.drawable.ic_call : R.drawable.ic_sms);
			}
			// For example, a flag with only BLOCK_CALL set shows the call icon and hides the SMS
			// icon.
			view.setVisibility((flag & bit) != 0 ? View.VISIBLE : View.GONE);

			// Returning true tells the adapter the icon is bound; text views get false and fall
			// back to the default text binding.
			return true;
		}
		return false;
	}

	@Override public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.contactsmenu, menu);

		return true;
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {

		switch(item.getItemId()) {

		case R.id.menuContactsAdd:

			showAddContactDialog();

			return true;

		case R.id.menuContactsDeleteAll:

			CustomAlert alert = new CustomAlert(this);

			alert.setTitle(getString(R.string.warning));

			alert.setMessage("Delete all contacts of the " + (isBlacklist() ? "blacklist?" : "whitelist?"));

			alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

				@Override public void onClick(DialogInterface dialog, int which) {

					// A separate DataBase is opened and closed for the change, leaving mDataBase
					// to the list cursor.
					DataBase dataBase = new DataBase(ContactsActivity.this);

					dataBase.deleteAllContacts(mContactType);

					dataBase.close();

					refreshList();
				}
			});
			alert.setNegativeButton(getString(R.string.cancel), null);

			alert.show(isBlacklist() ? CustomAlert.ID_DELETE_BLACKLIST_CONTACTS : CustomAlert.ID_DELETE_WHITELIST_CONTACTS);

			mDialogList.add(alert);

			return true;
		}
		// Unlisted items go to the default handling.
		return super.onOptionsItemSelected(item);
	}

	private void showAddContactDialog() {

		AddContactDialog dialog = new AddContactDialog(this);

		dialog.show();

		mDialogList.add(dialog);
	}

	@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		if(view.getId() == R.id.AddContactListHeader) {

			showAddContactDialog();

			return;
		}
		Cursor cursor = (Cursor)parent.getItemAtPosition(position);

		// The id is the contact's _id from the cursor, which the move and delete actions use.
		mContactID = id;

		mContactName = cursor.getString(cursor.getColumnIndex(DataBase.NAME));

		mContactPhone = cursor.getString(cursor.getColumnIndex(DataBase.PHONE));

		mManageDialog = new CustomDialog(this, android.R.style.Theme_NoTitleBar);

		mManageDialog.setContentView(R.layout.managelistitem);

		mManageDialog.initTitleLayout(isBlacklist() ? R.drawable.ic_mm_blacklist : R.drawable.ic_mm_whitelist, mContactName + "\n" + mContactPhone);

		int[] buttons = { R.id.buttonEditContact, R.id.buttonDelete, R.id.buttonCallContact, R.id.buttonSendMessageContact };

		for(int buttonID : buttons) {

			mManageDialog.findViewById(buttonID).setOnClickListener(this);
		}
		// The move button is found, and later recognised, by its tag rather than by an id.
		Button move = (Button)mManageDialog.getWindow().getDecorView().findViewWithTag("move");

		// The label and icon name the list the contact would move to.
		move.setText(isBlacklist() ? "Move to whitelist" : "Move to blacklist");

		move.setCompoundDrawablesWithIntrinsicBounds(isBlacklist() ? R.drawable.ic_mm_whitelist : R.drawable.ic_mm_blacklist, 0, 0, 0);

		move.setOnClickListener(this);

		mManageDialog.show();

		mDialogList.add(mManageDialog);
	}

	@Override public void onClick(View view) {

		// Apart from the search clear and home icons, every view sent here is taken as a manage
		// dialog button, which is why the dialog is dismissed before acting.
		if(view.getId() == R.id.textViewX) {

			mEditTextSearch.setText("");

		} else if(view.getId() != R.id.imageViewHome) {

			// one of the manage dialog's buttons
			mManageDialog.dismiss();

			onManageClick(view);
		}
		super.onClick(view);
	}

	private void onManageClick(View view) {

		DataBase dataBase = new DataBase(this);

		// The move button is handled by its tag before the switch, since it matches none of the
		// switch's ids.
		if("move".equals(view.getTag())) {

			dataBase.toggleContactType(mContactID);
		}
		switch(view.getId()) {

		case R.id.buttonEditContact:

			showEditContactDialog(mContactName, mContactPhone);

			break;

		case R.id.buttonDelete:

			dataBase.deleteContact(mContactID);

			break;

		case R.id.buttonCallContact:

			new CallContact(this, mContactName, mContactPhone).call();

			break;

		case R.id.buttonSendMessageContact:

			Intent intent = new Intent(this, ConversationActivity.class);

			intent.putExtra("phone", mContactPhone);

			startActivity(intent);

			break;
		}
		// The list is reloaded after every action, including call and message, which change
		// nothing.
		dataBase.close();

		refreshList();
	}

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// Only request code 1 with an OK result and data is handled; anything else is ignored.
		if((requestCode != 1) || (resultCode != RESULT_OK) || (data == null)) {

			return;
		}
		PhoneContacts phoneContacts = PhoneContacts.getPhoneContacts(this);

		final String name = phoneContacts.getContactName(data);

		final CharSequence[] numbers = phoneContacts.getContactNumbers(data);

		if((numbers == null) || (numbers.length == 0)) {

			return;
		}
		// A single number goes straight to the edit dialog. Several numbers are offered as a list,
		// and the chosen index picks the number.
		if(numbers.length == 1) {

			showEditContactDialog(name, numbers[0].toString());

			return;
		}
		CustomAlert alert = new CustomAlert(this);

		alert.setTitle(name);

		alert.setItems(numbers, new DialogInterface.OnClickListener() {

			@Override public void onClick(DialogInterface dialog, int which) {

				showEditContactDialog(name, numbers[which].toString());
			}
		});
		alert.show();

		mDialogList.add(alert);
	}

	private void showEditContactDialog(String name, String number) {

		EditContactDialog dialog = new EditContactDialog(this, name, number);

		dialog.show();

		mDialogList.add(dialog);
	}

	/**
	 * Each edit of the search text re-runs the query.
	 */
	@Override public void afterTextChanged(Editable s) {

		refreshList();
	}

	@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
