/*
 * Robolectric tests of the blocked-items log in BlockedActivity, the per-number
 * ConversationActivity, and MainActivity's jump to an unread conversation. setUp registers a proxy
 * "isms" binder so SmsManager can be used, and seeds five log rows whose ids 1-5 the tests rely
 * on. Tests drive the screens through view clicks, menu items and the newest dialog's list or
 * buttons. They then check list adapters, the unread counters in the default preferences, and the
 * ids left in the blocked table. Static helpers wrap the dialog steps that several tests share.
 */
package weldavex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.telephony.ISms;

import java.lang.reflect.Proxy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;

import weldavex.TelephonyTestRunner;
import weldavex.common.DataBase;
import weldavex.phoneblockerPRO.R;
import weldavex.service.BlockerService;

@RunWith(TelephonyTestRunner.class)
public class BlockedActivityTest {

	private DataBase mDataBase;

	private SharedPreferences mPrefs;

	@Before
	public void setUp() {
		// The static profile field survives between tests, so it is cleared before each one.
		BlockerService.mActiveProfile = null;
		// the device's SMS service, which SmsManager asks for the subscription
		ShadowServiceManager.addBinderService("isms", ISms.class, (ISms)Proxy.newProxyInstance(ISms.class.getClassLoader(), new Class<?>[] { ISms.class }, (proxy, method, args) -> {
			// The proxy answers every ISms call by its return type: a new Binder for IBinder, 1
			// for int, false for boolean, and null for everything else, including void.
			Class<?> type = method.getReturnType();
			return (type == IBinder.class) ? new Binder() : (type == int.class) ? (Object)1 : (type == boolean.class) ? (Object)false : null;
		}));
		mDataBase = new DataBase(RuntimeEnvironment.getApplication());
		mPrefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// ids 1-5: two calls and an SMS from 111, a call from 222 (Bob), a hidden call
		long now = System.currentTimeMillis();
		// The time offsets set the order: the SMS at now-2000 is the newest item, and the hidden
		// call at now-6000 is the oldest.
		mDataBase.addBlockedItem(DataBase.CALL_BLOCKED, "111", "Unknown", null, now - 5000, "Blacklist");
		mDataBase.addBlockedItem(DataBase.CALL_BLOCKED, "222", "Bob", null, now - 4000, "Phonebook only");
		mDataBase.addBlockedItem(DataBase.CALL_BLOCKED, "111", "Unknown", null, now - 3000, "Blacklist");
		mDataBase.addBlockedItem(DataBase.SMS_BLOCKED, "111", "Unknown", "hello", now - 2000, "Blacklist");
		// A null number with the name "Private" stands for the hidden caller.
		mDataBase.addBlockedItem(DataBase.CALL_BLOCKED, null, "Private", null, now - 6000, "Private");
	}

	@Test
	public void logShowsOneRowPerNumberFiltersAndOpensConversations() {
		// The counters start non-zero, so the reset to 0 on opening the log can be seen.
		mPrefs.edit().putInt("unreadCallsPrefs", 4).putInt("unreadMessagesPrefs", 1).commit();
		BlockedActivity activity = Robolectric.buildActivity(BlockedActivity.class).setup().get();
		ListView list = (ListView)activity.findViewById(R.id.list);
		// Four positions for three numbers: rows 1-3 are 111, Bob and Private, in order of each
		// number's newest item.
		assertEquals(4, list.getAdapter().getCount());
		// 111 counts its three items. It shows the SMS icon because its newest item, at now-2000,
		// is the SMS.
		assertRow(list, 1, "111", "(3)", R.drawable.ic_sms_blocked);
		assertRow(list, 2, "Bob", "(1)", R.drawable.ic_call_blocked);
		assertRow(list, 3, "Private", "(1)", R.drawable.ic_call_blocked);
		// opening it marked everything read
		assertEquals(0, mPrefs.getInt("unreadCallsPrefs", -1) + mPrefs.getInt("unreadMessagesPrefs", -1));
		assertNull(mDataBase.getLastBlockedDetails("read = 0"));

		// The call filter keeps all three numbers, but 111 now counts only its two calls and shows
		// the call icon. The SMS filter that follows leaves only 111, so the adapter has 2
		// positions.
		activity.findViewById(R.id.imageViewShowCall).performClick();
		assertEquals(4, list.getAdapter().getCount());
		assertRow(list, 1, "111", "(2)", R.drawable.ic_call_blocked);
		activity.findViewById(R.id.imageViewShowSMS).performClick();
		assertEquals(2, list.getAdapter().getCount());
		assertRow(list, 1, "111", "(1)", R.drawable.ic_sms_blocked);
		shadowOf(activity).clickMenuItem(R.id.menuBlockedShowAll);
		assertEquals(4, list.getAdapter().getCount());

		// Position 3 is the hidden caller (id 5). Its conversation is opened with an empty "phone"
		// extra, not null.
		list.performItemClick(null, 3, 5);
		assertEquals("", shadowOf(activity).getNextStartedActivity().getStringExtra("phone"));
	}

	@Test
	public void conversationShowsTheNumbersItemsAndSendsAReply() throws Exception {
		ConversationActivity activity = conversation("111");
		ListView list = (ListView)activity.findViewById(R.id.list);
		// The conversation lists 111's three items oldest first, so the SMS "hello" is last, at
		// position 2.
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("hello", text(list.getAdapter().getView(2, null, list), R.id.textViewMsg));

		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		activity.findViewById(R.id.textViewSend).performClick();
		// With the text box empty, Send sends nothing.
		assertNull(sms.getLastSentMultipartTextMessageParams());

		((EditText)activity.findViewById(R.id.editTextSend)).setText("stop calling");
		activity.findViewById(R.id.textViewSend).performClick();
		assertEquals("111", sms.getLastSentMultipartTextMessageParams().getDestinationAddress());
		assertEquals("stop calling", sms.getLastSentMultipartTextMessageParams().getParts().get(0));
		// BlockActionThread logs it on its own thread, then the broadcast refreshes the list
		for(int i = 0; (i < 100) && (list.getAdapter().getCount() < 4); i++) {
			// Polls up to 100 times at 50 ms each, about 5 seconds. It idles the main looper each
			// round so the refresh broadcast is delivered, and stops once a fourth item appears.
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		// The adapter's view type is the item's stored type, so the reply shows as SMS_SENT.
		assertEquals(DataBase.SMS_SENT, list.getAdapter().getItemViewType(3));
		assertEquals("stop calling", text(list.getAdapter().getView(3, null, list), R.id.textViewMsg));

		// The call button starts ACTION_CALL with a tel: URI built from the number.
		activity.findViewById(R.id.textViewCall).performClick();
		Intent call = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:111", call.getDataString());
	}

	@Test
	public void lockedItemSurvivesClearUnlessChosen() {
		ConversationActivity conversation = conversation("222");
		((ListView)conversation.findViewById(R.id.list)).performItemClick(null, 0, 2);
		chooseItem(0); // Lock
		assertEquals(1, mDataBase.getBlockedItemLock(2));

		BlockedActivity activity = Robolectric.buildActivity(BlockedActivity.class).setup().get();
		// Clear asks twice once a locked item exists. Positive confirms the clear, and the
		// negative answer to the second question keeps id 2 while deleting ids 1, 3, 4 and 5.
		activity.findViewById(R.id.textViewClear).performClick();
		click(R.id.buttonPositiveButton);
		click(R.id.buttonNegativeButton); // keep locked items
		assertEquals("2", ids());
		assertEquals(2, ((ListView)activity.findViewById(R.id.list)).getAdapter().getCount());

		activity.findViewById(R.id.textViewClear).performClick();
		// This time the second answer is positive, so the locked item goes too and the empty-list
		// text appears.
		click(R.id.buttonPositiveButton);
		click(R.id.buttonPositiveButton); // delete locked items too
		assertNull(ids());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.textViewEmptyList).getVisibility());
	}

	@Test
	public void unreadItemsOpenTheirConversationAndReadingClearsTheCounts() {
		// Adds an unread call from 222 (id 6) and an unread reply to 111 (id 7). The conversation
		// MainActivity opens is 222's, not that of the later reply.
		mDataBase.resetUnreadBlockedItemsFlag();
		mDataBase.addBlockedItem(DataBase.CALL_BLOCKED, "222", "Bob", null, 1000, "Phonebook only");
		// a later reply in another conversation is stored unread too
		mDataBase.addBlockedItem(DataBase.SMS_SENT, "111", "Unknown", "ok", 2000, "Outgoing");
		mPrefs.edit().putInt("unreadCallsPrefs", 1).commit();

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertTrue(intent.getBooleanExtra(ConversationActivity.OPEN_UNREAD_CONVERSATION, false));
		ConversationActivity activity = Robolectric.buildActivity(ConversationActivity.class, intent).setup().get();
		assertEquals("222", text(activity.getWindow().getDecorView(), R.id.textViewSubTitle));
		// 222's conversation holds ids 2 and 6. Opening it zeroes the call counter and leaves no
		// row with read = 0, the 111 reply included.
		assertEquals(2, ((ListView)activity.findViewById(R.id.list)).getAdapter().getCount());
		assertEquals(0, mPrefs.getInt("unreadCallsPrefs", -1));
		assertNull(mDataBase.getLastBlockedDetails("read = 0"));

		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// With nothing unread left, a fresh MainActivity starts no activity.
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void deletesByTypeAndByNumberKeepLockedItemsUnlessChosen() {
		// Ids 1 (a 111 call) and 5 (the hidden call) are locked.
		mDataBase.setBlockedItemLock(1, 1);
		mDataBase.setBlockedItemLock(5, 1);
		BlockedActivity activity = Robolectric.buildActivity(BlockedActivity.class).setup().get();
		activity.findViewById(R.id.imageViewShowCall).performClick();
		activity.findViewById(R.id.textViewClear).performClick();
		click(R.id.buttonPositiveButton);
		// Under the call filter, clearing and keeping locked items deletes only the unlocked calls
		// 2 and 3. SMS 4 is outside the filter, so "1,4,5" remains.
		click(R.id.buttonNegativeButton);
		assertEquals("1,4,5", ids());

		// the hidden number's conversation, with its locked item
		deleteConversation("", R.id.buttonPositiveButton);
		// The positive locked-item answer removes the hidden caller's locked id 5. For 111, the
		// negative answer keeps locked id 1 and deletes SMS 4.
		assertEquals("1,4", ids());
		deleteConversation("111", R.id.buttonNegativeButton);
		assertEquals("1", ids());

		// no locked items: only the first question
		mDataBase.setBlockedItemLock(1, 0);
		// textViewShow leaves the call filter, so the clear covers every item.
		activity.findViewById(R.id.textViewShow).performClick();
		activity.findViewById(R.id.textViewClear).performClick();
		click(R.id.buttonPositiveButton);
		assertNull(ids());
	}

	/**
	 * Opens the number's conversation, clicks its first item and takes menu option 2. It confirms,
	 * then answers the locked-item question with the given button.
	 */
	private void deleteConversation(String phone, int lockedChoice) {
		ListView list = (ListView)conversation(phone).findViewById(R.id.list);
		list.performItemClick(null, 0, list.getAdapter().getItemId(0));
		chooseItem(2);
		click(R.id.buttonPositiveButton);
		click(lockedChoice);
	}

	private ConversationActivity conversation(String phone) {
		return Robolectric.buildActivity(ConversationActivity.class, new Intent().putExtra("phone", phone)).setup().get();
	}

	private String ids() {
		// Gives the remaining ids, ascending and comma-joined, such as "1,4,5". SQLite's
		// group_concat yields NULL for an empty table, so the result is null then.
		return DatabaseUtils.stringForQuery(mDataBase.getWritableDatabase(), "SELECT group_concat(_id) FROM (SELECT _id FROM blocked ORDER BY _id)", null);
	}

	private static void chooseItem(int position) {
		((ListView)ShadowDialog.getLatestDialog().findViewById(R.id.listView)).performItemClick(null, position, position);
	}

	private static void click(int buttonId) {
		ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
	}

	private static String text(View view, int id) {
		return ((TextView)view.findViewById(id)).getText().toString();
	}

	private static void assertRow(ListView list, int position, String name, String count, int icon) {
		// The row is rendered through the adapter. The icon is compared by the resource id its
		// drawable was created from.
		View row = list.getAdapter().getView(position, null, list);
		assertEquals(name, text(row, R.id.textViewName));
		assertEquals(count, text(row, R.id.textViewCount));
		assertEquals(icon, shadowOf(((ImageView)row.findViewById(R.id.imageViewItem)).getDrawable()).getCreatedFromResId());
	}
}
