/*
 * Robolectric tests of ContactsActivity for the blacklist (ContactType 0) and the whitelist (1):
 * adding by hand, importing from the call log, SMS inbox and a phonebook pick, editing, calling,
 * messaging, moving, deleting, and the stored flags. Rows is a ContentProvider registered per test
 * under the authorities it needs, and it answers queries from canned tables in a static map.
 * Helpers click list positions, where position 0 is the add entry, and press buttons in the newest
 * dialog. assertListAndHeader also builds MainActivity to check the blacklist and whitelist counts
 * in its description.
 */
package weldavex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;

import weldavex.TelephonyTestRunner;
import weldavex.common.DataBase;
import weldavex.phoneblockerPRO.R;
import weldavex.service.BlockerService;

@RunWith(TelephonyTestRunner.class)
public class ContactsActivityTest {

	/** The call log, SMS and contacts providers of the run: rows by authority + path. */
	public static class Rows extends ContentProvider {
		static final HashMap<String, Object[][]> ROWS = new HashMap<String, Object[][]>();
		@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			// Projection, selection and sort order are ignored. Every URI the app queries needs an
			// entry, because rows[0] is read unguarded.
			Object[][] rows = ROWS.get(uri.getAuthority() + uri.getPath());
			// The header row is an Object[], so it is copied into a String[] for the cursor's
			// column names.
			MatrixCursor cursor = new MatrixCursor(java.util.Arrays.copyOf(rows[0], rows[0].length, String[].class));
			for(int i = 1; i < rows.length; i++) cursor.addRow(rows[i]);
			return cursor;
		}
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		/**
		 * The writing methods change nothing and report no rows.
		 */
		@Override public Uri insert(Uri uri, ContentValues v) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	private DataBase mDataBase;

	@Before
	public void setUp() {
		// Clears the static profile so each test starts from its own fresh database.
		BlockerService.mActiveProfile = null;
		mDataBase = new DataBase(RuntimeEnvironment.getApplication());
	}

	private void seed(String name, String phone, int type) {
		// Stores the contact in the active profile with block flag 3 and match type 0.
		// movingTogglesTheTypeAndKeepsTheKinds expects that flag to survive a move.
		mDataBase.editContact(0, phone, name, 3, null, mDataBase.getActiveProfileID(), type, 0, "", 0, "", 0, 1);
	}

	private ContactsActivity start(int type) {
		// The ContactType extra picks the list: 0 gives the "Blacklist" title and 1 gives
		// "Whitelist".
		return Robolectric.buildActivity(ContactsActivity.class, new Intent().putExtra("ContactType", type)).setup().get();
	}

	private static ListView list(Activity a) { return (ListView)a.findViewById(R.id.list); }

	// clicks a list position (0 is the add header) and returns the dialog it opened
	private static Dialog click(Activity a, int position) {
		ListView list = list(a);
		// Passes the adapter's own row view and item id, as a real tap would.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
		return ShadowDialog.getLatestDialog();
	}

	private static String row(Activity a, int position, int id) {
		return text(list(a).getAdapter().getView(position, null, list(a)), id);
	}

	/**
	 * Accepts an Activity, a Dialog or a View as the root for findViewById.
	 */
	private static String text(Object root, int id) {
		View view = root instanceof Activity ? ((Activity)root).findViewById(id)
				: root instanceof Dialog ? ((Dialog)root).findViewById(id) : ((View)root).findViewById(id);
		return ((TextView)view).getText().toString();
	}

	private static Dialog press(Dialog dialog, int id) {
		// Returns the newest dialog. That is a new one only if the click opened one; otherwise it
		// is the latest dialog shown before.
		dialog.findViewById(id).performClick();
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Opens the first contact's dialog and clicks the view tagged "move" in it.
	 */
	private static void move(Activity a) { click(a, 1).getWindow().getDecorView().findViewWithTag("move").performClick(); }

	private static void type(Dialog dialog, int id, String text) { ((EditText)dialog.findViewById(id)).setText(text); }

	/**
	 * Goes through the add entry's dialog to an edit dialog, fills in name and number, and returns
	 * it unsaved.
	 */
	private static Dialog newContact(Activity a, String name, String number) {
		Dialog edit = press(click(a, 0), R.id.buttonAddNewContact);
		type(edit, R.id.editTextContactName, name);
		type(edit, R.id.editTextPhoneNumber, number);
		return edit;
	}

	private static void assertListAndHeader(Activity a, int rows, int black, int white) {
		// The count excludes position 0. The empty-list text is visible only for zero rows.
		assertEquals(rows, list(a).getAdapter().getCount() - 1);
		assertEquals(rows == 0 ? View.VISIBLE : View.GONE, a.findViewById(R.id.textViewEmptyList).getVisibility());
		// A new MainActivity is built on each call, so its description reflects the current
		// database, for example "blacklist 1 whitelist 0".
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		String header = text(main, R.id.textViewDescription);
		assertTrue(header, header.contains("blacklist " + black + " whitelist " + white));
	}

	@Test
	public void addsByHandAndRefusesAnEmptyNumber() {
		ContactsActivity a = start(0);
		assertEquals("Blacklist", text(a, R.id.textViewTitleName));
		assertListAndHeader(a, 0, 0, 0);

		// A number of just a space counts as empty.
		Dialog edit = newContact(a, "Bob", " ");
		// Saving it opens a warning, keeps the edit dialog open and stores nothing.
		Dialog warning = press(edit, R.id.buttonSave);
		assertEquals(a.getString(R.string.type_phone_number), text(warning, R.id.textViewMessage));
		assertTrue(edit.isShowing());
		assertEquals(0, list(a).getAdapter().getCount() - 1);

		type(edit, R.id.editTextPhoneNumber, "555");
		press(edit, R.id.buttonSave);
		assertEquals("Bob", row(a, 1, R.id.textViewName));
		assertEquals("555", row(a, 1, R.id.textViewDetails));
		assertListAndHeader(a, 1, 1, 0);
	}

	@Test
	public void importsFromCallsAndFromMessages() {
		// The call log's two identical rows for 111 collapse into one choice, which is why the
		// list has a count of 1.
		Rows.ROWS.put("call_log/calls", new Object[][] { { "number", "name" }, { "111", "Ann" }, { "111", "Ann" } });
		Rows.ROWS.put("sms/inbox", new Object[][] { { "address" }, { "222" } });
		Robolectric.setupContentProvider(Rows.class, "call_log");
		Robolectric.setupContentProvider(Rows.class, "sms");
		ContactsActivity a = start(0);

		Dialog calls = press(click(a, 0), R.id.buttonImportFromCalls);
		ListView items = (ListView)calls.findViewById(R.id.listViewContacts);
		assertEquals(1, items.getAdapter().getCount());
		items.performItemClick(null, 0, 0);
		press(calls, R.id.buttonSave);

		Dialog messages = press(click(a, 0), R.id.buttonImportFromMessages);
		((ListView)messages.findViewById(R.id.listViewContacts)).performItemClick(null, 0, 0);
		press(messages, R.id.buttonSave);

		// After both imports, 222 sits at position 1 and Ann at position 2.
		assertEquals("Ann", row(a, 2, R.id.textViewName));
		assertEquals("222", row(a, 1, R.id.textViewDetails));
		assertListAndHeader(a, 2, 2, 0);
	}

	@Test
	public void picksOneOfAPhonebookContactsTwoNumbers() {
		Rows.ROWS.put("com.android.contacts/contacts/lookup/k1", new Object[][] { { "display_name", "has_phone_number", "lookup" }, { "Carl", 1, "k1" } });
		Rows.ROWS.put("com.android.contacts/data/phones", new Object[][] { { "data1" }, { "333" }, { "334" } });
		Robolectric.setupContentProvider(Rows.class, "com.android.contacts");
		ContactsActivity a = start(0);

		press(click(a, 0), R.id.buttonImportFromPhonebook);
		// Answers the phonebook pick with the contact's lookup URI, which Rows maps to Carl. The
		// phones table then offers two numbers to choose from.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/contacts/lookup/k1")));
		ListView numbers = (ListView)ShadowDialog.getLatestDialog().findViewById(R.id.listView);
		assertEquals(2, numbers.getAdapter().getCount());
		// Picking position 1 stores the second number, 334.
		numbers.performItemClick(null, 1, 1);

		press(ShadowDialog.getLatestDialog(), R.id.buttonSave);
		assertEquals("Carl", row(a, 1, R.id.textViewName));
		assertEquals("334", row(a, 1, R.id.textViewDetails));
		assertListAndHeader(a, 1, 1, 0);
	}

	@Test
	public void editsThenMovesToTheWhitelistAndStartsCallAndMessage() {
		seed("Dan", "444", 0);
		ContactsActivity a = start(0);

		// The edit dialog comes filled with the stored name. Saving a new name updates the same
		// row.
		Dialog edit = press(click(a, 1), R.id.buttonEditContact);
		assertEquals("Dan", text(edit, R.id.editTextContactName));
		type(edit, R.id.editTextContactName, "Dave");
		press(edit, R.id.buttonSave);
		assertEquals("Dave", row(a, 1, R.id.textViewName));

		press(click(a, 1), R.id.buttonCallContact);
		assertEquals(Intent.ACTION_CALL, shadowOf(a).getNextStartedActivity().getAction());
		press(click(a, 1), R.id.buttonSendMessageContact);
		// Send message opens ConversationActivity for the contact's number.
		Intent conversation = shadowOf(a).getNextStartedActivity();
		assertEquals(ConversationActivity.class.getName(), conversation.getComponent().getClassName());
		assertEquals("444", conversation.getStringExtra("phone"));

		// Moving empties the blacklist and adds one whitelist entry, which the whitelist screen
		// then lists.
		move(a);
		assertListAndHeader(a, 0, 0, 1);
		assertEquals("Dave", row(start(1), 1, R.id.textViewName));
	}

	@Test
	public void callsANumberWrittenWithSeparators() {
		seed("Gus", "(555) 010-0199", 0);
		ContactsActivity a = start(0);
		press(click(a, 1), R.id.buttonCallContact);
		// The number goes into the tel: URI exactly as stored, separators and spaces included.
		assertEquals("tel:(555) 010-0199", shadowOf(a).getNextStartedActivity().getDataString());
	}

	@Test
	public void deletesOneThenAll() {
		seed("Eve", "555", 1);
		seed("Fay", "666", 1);
		ContactsActivity a = start(1);
		// Deleting position 1 removes Eve, leaving Fay first.
		press(click(a, 1), R.id.buttonDelete);
		assertEquals("Fay", row(a, 1, R.id.textViewName));
		assertListAndHeader(a, 1, 0, 1);

		shadowOf(a).clickMenuItem(R.id.menuContactsDeleteAll);
		Dialog ask = ShadowDialog.getLatestDialog();
		// The delete-all confirmation shows its checkbox. Confirming empties the whitelist.
		assertEquals(View.VISIBLE, ask.findViewById(R.id.checkBoxShowDialog).getVisibility());
		press(ask, R.id.buttonPositiveButton);
		assertListAndHeader(a, 0, 0, 0);
	}

	@Test
	public void aNumberAddedTwiceIsUpdated() {
		ContactsActivity a = start(0);
		press(newContact(a, "Gus", "777"), R.id.buttonSave);
		// Adding 777 a second time updates the existing row's name instead of adding another row.
		press(newContact(a, "Hal", "777"), R.id.buttonSave);
		assertEquals("Hal", row(a, 1, R.id.textViewName));
		assertEquals(1, list(a).getAdapter().getCount() - 1);
	}

	@Test
	public void storesMatchTypeAndKindsAndWarnsOnAutoReply() {
		ContactsActivity a = start(0);
		Dialog edit = newContact(a, "Ida", "888");
		ListView types = (ListView)press(edit, R.id.LayoutMatchCriteria).findViewById(R.id.listView);
		// The match list's positions equal the DataBase match constants, so STARTS_WITH serves as
		// both position and id.
		types.performItemClick(null, DataBase.STARTS_WITH, DataBase.STARTS_WITH);
		assertEquals("Starts with", text(edit, R.id.TextViewMatchCriteria));
		// After this toggle, the stored block flag equals BLOCK_CALL.
		edit.findViewById(R.id.checkBoxBlockSMS).performClick();
		// Ticking auto-reply to calls opens a warning that it costs money.
		Dialog cost = press(edit, R.id.checkBoxAutoReplyCall);
		assertEquals(a.getString(R.string.autoreply_cost_money), text(cost, R.id.textViewMessage));
		press(edit, R.id.buttonSave);

		ContentValues stored = mDataBase.getContactsDetails("888");
		assertEquals(DataBase.STARTS_WITH, (int)stored.getAsInteger(DataBase.MATCH_TYPE));
		assertEquals(BlockerService.BLOCK_CALL, (int)stored.getAsInteger(DataBase.BFLAG));
		assertEquals(DataBase.ON, (int)stored.getAsInteger(DataBase.AUTO_REPLY_CALL_ENABLED));
		// With Starts with, 8881234 maps to the key 888. 1888 maps to none, because it does not
		// begin with 888.
		assertEquals("888", BlockerService.getBlacklistKeyNumber("8881234"));
		assertNull(BlockerService.getBlacklistKeyNumber("1888"));
	}

	@Test
	public void movingTogglesTheTypeAndKeepsTheKinds() {
		seed("Jon", "999", 1);
		ContactsActivity a = start(1);
		assertEquals("Whitelist", text(a, R.id.textViewTitleName));
		// Moving from the whitelist stores TYPE_BLACKLIST and leaves block flag 3 unchanged.
		move(a);
		ContentValues stored = mDataBase.getContactsDetails("999");
		assertEquals(DataBase.TYPE_BLACKLIST, (int)stored.getAsInteger(DataBase.TYPE));
		assertEquals(3, (int)stored.getAsInteger(DataBase.BFLAG));
		assertEquals("Jon", row(start(0), 1, R.id.textViewName));
	}
}
