/*
 * Shows every logged item of one phone number, oldest first, with a row layout chosen by item
 * type. onCreate settles the number, taken from the extra or from the newest unread blocked item.
 * It then marks everything read and loads the list, and the same local broadcast as the log
 * re-runs refresh. Tapping an item locks, unlocks or deletes it, or deletes the whole conversation
 * through BlockedActivity.askDelete, and each change is followed by refresh.
 */
package weldavex.activity;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import weldavex.common.CallContact;
import weldavex.common.DataBase;
import weldavex.common.SMSContact;
import weldavex.dialog.CustomAlert;
import weldavex.phoneblockerPRO.R;

import java.util.ArrayList;

/**
 * One number's items, oldest first. Started with the extra "phone" ("" for the hidden number) or
 * with OPEN_UNREAD_CONVERSATION, which opens the number of the newest unread item.
 */
public class ConversationActivity extends MenuActivity implements AdapterView.OnItemClickListener {

	public static final String OPEN_UNREAD_CONVERSATION = "OPEN_UNREAD_CONVERSATION";

	// row layout of each item type
	private static final int[] ITEM_LAYOUTS = { 0, R.layout.listconversationitem_in, R.layout.listconversationitem_out, R.layout.listconversationitem_call_in, R.layout.listconversationitem_call_out };

	/**
	 * An empty string stands for the hidden number, whose items have a NULL phone.
	 */
	private String mPhone = null;

	/**
	 * Taken from the newest item. If the list becomes empty, it keeps the name from the previous
	 * refresh.
	 */
	private String mName = null;

	private ArrayList<ContentValues> mItems = new ArrayList<ContentValues>();

	private BaseAdapter mAdapter = new BaseAdapter() {

		@Override public int getCount() {
			return mItems.size();
		}

		@Override public Object getItem(int position) {
			return mItems.get(position);
		}

		@Override public long getItemId(int position) {
			return mItems.get(position).getAsLong(DataBase.ID);
		}

		// The item type is both the view type and the index into ITEM_LAYOUTS, so it must lie from
		// 1 to 4; index 0 has no layout.
		@Override public int getViewTypeCount() {
			return ITEM_LAYOUTS.length;
		}

		@Override public int getItemViewType(int position) {
			return mItems.get(position).getAsInteger(DataBase.ITEM);
		}

		@Override public View getView(int position, View view, ViewGroup parent) {

			int type = getItemViewType(position);

			if(view == null) {

				// A recycled view always has this row's layout, because the adapter reports one
				// view type per item type.
				view = getLayoutInflater().inflate(ITEM_LAYOUTS[type], parent, false);
			}
			ContentValues item = mItems.get(position);

			String msg = item.getAsString(DataBase.MSG);

			// Call rows show fixed text instead of a message body.
			if(type == DataBase.CALL_BLOCKED) {

				msg = "Blocked call";

			} else if(type == DataBase.CALL_OUT) {

				msg = "Outgoing call";
			}
			((TextView)view.findViewById(R.id.textViewMsg)).setText(msg);

			// Rows run oldest first, so the date header shows on the first item of each day.
			BlockedActivity.bindTime(view, R.id.textViewDateHeader, mItems, position);

			// A LOCK value of 1 adds the lock icon; any other value clears it from a recycled row.
			int lockIcon = (item.getAsInteger(DataBase.LOCK) == 1) ? R.drawable.ic_bubble_lock : 0;

			((TextView)view.findViewById(R.id.textViewTime)).setCompoundDrawablesWithIntrinsicBounds(lockIcon, 0, 0, 0);

			return view;
		}
	};

	private BroadcastReceiver mRefreshReceiver = new BroadcastReceiver() {

		@Override public void onReceive(Context context, Intent intent) {

			refresh();
		}
	};

	@Override public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.list_conversation_activity_layout);

		mPhone = getIntent().getStringExtra("phone");

		if(getIntent().getBooleanExtra(OPEN_UNREAD_CONVERSATION, false)) {

			// Finds the newest unread blocked SMS or blocked call. The three arguments are the
			// unread flag and the two item types.
			ArrayList<ContentValues> unread = BlockedActivity.queryItems(this, "SELECT phone FROM blocked WHERE read = ? AND item IN (?, ?) ORDER BY time DESC LIMIT 1", new String[] { String.valueOf(DataBase.ITEM_NOT_READ), String.valueOf(DataBase.SMS_BLOCKED), String.valueOf(DataBase.CALL_BLOCKED) });

			if(unread.isEmpty()) {

				// counted items that were not logged leave no unread row: show the whole log
				startActivity(new Intent(this, BlockedActivity.class));

				finish();

				return;
			}
			// The phone may be null for the hidden number; it becomes "" just below.
			mPhone = unread.get(0).getAsString(DataBase.PHONE);
		}

		if(mPhone == null) {

			mPhone = "";
		}
		// Runs after the unread lookup, which needs the unread flags still set.
		BlockedActivity.markAllRead(this);

		findViewById(R.id.imageViewHome).setOnClickListener(this);

		findViewById(R.id.textViewCall).setOnClickListener(this);

		findViewById(R.id.textViewSend).setOnClickListener(this);

		ListView listView = (ListView)findViewById(R.id.list);

		listView.setAdapter(mAdapter);

		listView.setOnItemClickListener(this);

		refresh();

		LocalBroadcastManager.getInstance(this).registerReceiver(mRefreshReceiver, new IntentFilter(BlockedActivity.REFRESH_BLOCKED_ACTIVITY));
	}

	@Override protected void onDestroy() {

		LocalBroadcastManager.getInstance(this).unregisterReceiver(mRefreshReceiver);

		super.onDestroy();
	}

	private void refresh() {

		// phone = ? cannot match NULL, so the hidden number needs IS NULL.
		if(mPhone.length() == 0) {

			// _id breaks ties between items with equal times.
			mItems = BlockedActivity.queryItems(this, "SELECT * FROM blocked WHERE phone IS NULL ORDER BY time, _id", null);

		} else {

			mItems = BlockedActivity.queryItems(this, "SELECT * FROM blocked WHERE phone = ? ORDER BY time, _id", new String[] { mPhone });
		}

		if(mItems.isEmpty() == false) {

			mName = mItems.get(mItems.size() - 1).getAsString(DataBase.NAME);
		}
		((TextView)findViewById(R.id.textViewTitleName)).setText(mName != null ? mName : mPhone);

		((TextView)findViewById(R.id.textViewSubTitle)).setText(mPhone);

		mAdapter.notifyDataSetChanged();
	}

	@Override public void onClick(View view) {

		switch(view.getId()) {

		case R.id.textViewCall:

			new CallContact(this, mName, mPhone).call();

			break;

		case R.id.textViewSend:

			EditText editText = (EditText)findViewById(R.id.editTextSend);

			String text = editText.getText().toString();

			// the sent message is logged by its own thread, which then refreshes this list
			if((text.trim().length() > 0) && new SMSContact(this, mName, mPhone, text).send()) {

				// The text stays in the box when send returns false.
				editText.setText("");
			}
			break;
		}
		super.onClick(view);
	}

	@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// This list has no header, so position indexes mItems directly and id is the item's _id.
		final long itemId = id;

		final boolean locked = (mItems.get(position).getAsInteger(DataBase.LOCK) == 1);

		CustomAlert alert = new CustomAlert(this);

		alert.setTitle(getString(R.string.menu));

		alert.setItems(new CharSequence[] { locked ? "Unlock" : "Lock", getString(R.string.delete), "Delete conversation" }, new DialogInterface.OnClickListener() {

			@Override public void onClick(DialogInterface dialog, int which) {

				DataBase dataBase = new DataBase(ConversationActivity.this);

				// The choices in order: toggle the lock, delete the item, delete the conversation.
				if(which == 0) {

					dataBase.setBlockedItemLock(itemId, locked ? 0 : 1);

				} else if(which == 1) {

					dataBase.deleteBlockedItem(itemId);

				} else {

					// This only opens the prompt. The refresh below runs at once, and
					// deleteConversation's listener refreshes again after deleting.
					deleteConversation();
				}
				refresh();
			}
		});
		alert.show();

		mDialogList.add(alert);
	}

	private void deleteConversation() {

		boolean hasLocked = false;

		// the list holds exactly the number's items, the hidden number's too
		for(ContentValues item : mItems) {

			// Any single locked item makes askDelete ask whether to delete locked items too.
			hasLocked |= (item.getAsInteger(DataBase.LOCK) == 1);
		}

		BlockedActivity.askDelete(this, "Delete this conversation?", hasLocked, new BlockedActivity.DeleteListener() {

			@Override public void delete(boolean locked) {

				new DataBase(ConversationActivity.this).deleteBlockedItemsWithNumber(mPhone, locked);

				refresh();
			}
		});
	}
}
