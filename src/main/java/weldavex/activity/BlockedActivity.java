/*
 * Lists the call and message log grouped by phone number, newest row first: each row shows the
 * newest item of its number and how many items that number has. The filter header and the options
 * menu both call setFilter, which stores an index into FILTER_TYPES and re-runs refresh. refresh
 * replaces mItems, which the adapter reads on its next pass. Clearing first checks whether locked
 * items exist and asks through askDelete before deleting. The static helpers askDelete,
 * markAllRead, queryItems and bindTime are shared with ConversationActivity, and a local
 * REFRESH_BLOCKED_ACTIVITY broadcast re-runs refresh from onCreate until onDestroy.
 */
package weldavex.activity;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import weldavex.common.DataBase;
import weldavex.dialog.CustomAlert;
import weldavex.phoneblockerPRO.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * The log: one row per number with its latest item, newest first.
 */
public class BlockedActivity extends MenuActivity implements AdapterView.OnItemClickListener {

	/**
	 * Local broadcast action that this screen and ConversationActivity each listen for while
	 * created, so either screen redraws when it is sent.
	 */
	public static final String REFRESH_BLOCKED_ACTIVITY = "REFRESH_BLOCKED_ACTIVITY";

	// item types each filter shows: all, calls, messages
	private static final int[][] FILTER_TYPES = { {}, { DataBase.CALL_BLOCKED, DataBase.CALL_OUT }, { DataBase.SMS_BLOCKED, DataBase.SMS_SENT } };

	/**
	 * Called at most once per prompt with the user's answer: true deletes locked items as well,
	 * false keeps them.
	 */
	public interface DeleteListener {
		void delete(boolean locked);
	}

	/**
	 * Index into FILTER_TYPES: 0 shows all items, 1 shows calls, 2 shows messages.
	 */
	private int mFilter = 0;

	private View mFilterHeader = null;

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

		@Override public View getView(int position, View view, ViewGroup parent) {

			if(view == null) {

				view = getLayoutInflater().inflate(R.layout.listblockitem, parent, false);
			}
			ContentValues item = mItems.get(position);

			((ImageView)view.findViewById(R.id.imageViewItem)).setImageResource(itemIcon(item.getAsInteger(DataBase.ITEM)));

			// The phone number replaces a missing or "unknown" name, with case ignored. For the
			// hidden number the phone is null, so the name is kept even when it is null.
			String name = item.getAsString(DataBase.NAME);

			String phone = item.getAsString(DataBase.PHONE);

			((TextView)view.findViewById(R.id.textViewName)).setText(((name == null) || name.equalsIgnoreCase("unknown")) && (phone != null) ? phone : name);

			((TextView)view.findViewById(R.id.textViewDetails)).setText(item.getAsString(DataBase.MATCH_TEXT));

			((TextView)view.findViewById(R.id.textViewCount)).setText("(" + item.getAsString("count") + ")");

			// Rows run newest first, so the date header appears on the first row of each day and
			// is hidden on the rest.
			bindTime(view, R.id.textViewHeader, mItems, position);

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

		setContentView(R.layout.list_activity_layout);

		((TextView)findViewById(R.id.textViewTitleName)).setText(getString(R.string.logs));

		findViewById(R.id.imageViewHome).setOnClickListener(this);

		// The search bar of the shared layout has no use on this screen.
		findViewById(R.id.searchLayout).setVisibility(View.GONE);

		((TextView)findViewById(R.id.textViewEmptyList)).setText(getString(R.string.empty));

		mFilterHeader = getLayoutInflater().inflate(R.layout.listfilteritemheader, null);

		mFilterHeader.findViewById(R.id.textViewClear).setOnClickListener(this);
		mFilterHeader.findViewById(R.id.textViewShow).setOnClickListener(this);
		mFilterHeader.findViewById(R.id.imageViewShowCall).setOnClickListener(this);
		mFilterHeader.findViewById(R.id.imageViewShowSMS).setOnClickListener(this);

		ListView listView = (ListView)findViewById(R.id.list);

		// The header is not selectable, and parent.getItemAtPosition in onItemClick skips it when
		// it maps a position to an item.
		listView.addHeaderView(mFilterHeader, null, false);

		listView.setAdapter(mAdapter);

		listView.setOnItemClickListener(this);

		// Opening the log counts as reading it, so the unread flags and counters are reset before
		// the first query.
		markAllRead(this);

		refresh();

		LocalBroadcastManager.getInstance(this).registerReceiver(mRefreshReceiver, new IntentFilter(REFRESH_BLOCKED_ACTIVITY));
	}

	@Override protected void onDestroy() {

		LocalBroadcastManager.getInstance(this).unregisterReceiver(mRefreshReceiver);

		super.onDestroy();
	}

	@Override public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.blockedmenu, menu);

		return true;
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {

		switch(item.getItemId()) {

		case R.id.menuBlockedShowCalls:		setFilter(1);	break;
		case R.id.menuBlockedShowMessages:	setFilter(2);	break;
		case R.id.menuBlockedShowAll:		setFilter(0);	break;
		case R.id.menuBlockedClearAll:		clear();		break;
		}
		// Consumes every menu selection, including ones not listed.
		return true;
	}

	@Override public void onClick(View view) {

		switch(view.getId()) {

		case R.id.textViewClear:		clear();		break;
		case R.id.textViewShow:			setFilter(0);	break;
		case R.id.imageViewShowCall:	setFilter(1);	break;
		case R.id.imageViewShowSMS:		setFilter(2);	break;
		}
		super.onClick(view);
	}

	@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		String phone = ((ContentValues)parent.getItemAtPosition(position)).getAsString(DataBase.PHONE);

		Intent intent = new Intent(this, ConversationActivity.class);

		// "" stands for the hidden number
		intent.putExtra("phone", phone == null ? "" : phone);

		startActivity(intent);

		// The conversation replaces this screen; Back from there returns to MainActivity through
		// MenuActivity.
		finish();
	}

	private void setFilter(int filter) {

		mFilter = filter;

		refresh();
	}

	private void refresh() {

		String where = "";

		String[] args = null;

		// With filter 0 the clause stays empty and args stays null, so every item is grouped.
		if(mFilter != 0) {

			where = " WHERE item IN (?, ?)";

			// Binds both item types of the chosen filter; for example, filter 1 binds CALL_BLOCKED
			// and CALL_OUT.
			args = new String[] { String.valueOf(FILTER_TYPES[mFilter][0]), String.valueOf(FILTER_TYPES[mFilter][1]) };
		}
		// SQLite takes the bare columns from the row with the latest time
		mItems = queryItems(this, "SELECT _id, item, phone, name, match_text, MAX(time) AS time, COUNT(*) AS count FROM blocked" + where + " GROUP BY phone ORDER BY time DESC", args);

		((ImageView)mFilterHeader.findViewById(R.id.imageViewShowCall)).setImageResource(mFilter == 2 ? R.drawable.ic_filter_call_off : R.drawable.ic_filter_call);

		((ImageView)mFilterHeader.findViewById(R.id.imageViewShowSMS)).setImageResource(mFilter == 1 ? R.drawable.ic_filter_sms_off : R.drawable.ic_filter_sms);

		findViewById(R.id.textViewEmptyList).setVisibility(mItems.isEmpty() ? View.VISIBLE : View.GONE);

		// mItems was replaced rather than changed, and the adapter reads the field each time, so
		// this notification is enough to show the new list.
		mAdapter.notifyDataSetChanged();
	}

	private void clear() {

		final DataBase dataBase = new DataBase(this);

		// Only the types the filter shows are checked, so the locked-items question appears only
		// when the deletion could reach locked items.
		boolean hasLocked = (mFilter == 0) ? dataBase.hasLocked() : (dataBase.hasLocked(FILTER_TYPES[mFilter][0]) || dataBase.hasLocked(FILTER_TYPES[mFilter][1]));

		askDelete(this, "Delete the shown log items?", hasLocked, new DeleteListener() {

			@Override public void delete(boolean locked) {

				if(mFilter == 0) {

					dataBase.deleteAllBlockedItems(locked);

				} else {

					// Each shown type is deleted separately, with the same locked choice.
					for(int type : FILTER_TYPES[mFilter]) {

						dataBase.deleteAllBlockedItems(type, locked);
					}
				}
				refresh();
			}
		});
	}

	/**
	 * Asks through ID_DELETE_LOGS, then, where locked items exist, whether to delete them too.
	 */
	static void askDelete(final MenuActivity activity, String message, final boolean hasLocked, final DeleteListener listener) {

		CustomAlert alert = new CustomAlert(activity);

		alert.setTitle(activity.getString(R.string.delete));
		alert.setMessage(message);
		// Cancel only closes the dialog; the listener is never called.
		alert.setNegativeButton(activity.getString(R.string.cancel), null);
		alert.setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {

			@Override public void onClick(DialogInterface dialog, int which) {

				// Without locked items the deletion runs right after OK, with locked passed as
				// false.
				if(hasLocked) {

					CustomAlert lockedAlert = new CustomAlert(activity);

					lockedAlert.setTitle(activity.getString(R.string.delete));
					lockedAlert.setMessage(activity.getString(R.string.delete_locked_items));
					lockedAlert.setNegativeButton("No", new DialogInterface.OnClickListener() {

						@Override public void onClick(DialogInterface dialog, int which) {

							listener.delete(false);
						}
					});
					lockedAlert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

						@Override public void onClick(DialogInterface dialog, int which) {

							listener.delete(true);
						}
					});
					lockedAlert.show();

					// Each dialog shown here goes into mDialogList so that MenuActivity dismisses
					// it on pause.
					activity.mDialogList.add(lockedAlert);

				} else {

					listener.delete(false);
				}
			}
		});
		alert.show(CustomAlert.ID_DELETE_LOGS);

		activity.mDialogList.add(alert);
	}

	static void markAllRead(Context context) {

		new DataBase(context).resetUnreadBlockedItemsFlag();

		// Both preference counters go to 0 together with the database flag.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("unreadCallsPrefs", 0).putInt("unreadMessagesPrefs", 0).commit();
	}

	/**
	 * Copies each row into its own ContentValues so the cursor and database can be closed before
	 * returning; an empty result gives an empty list. The keys are the query's column names, so
	 * aliases such as count become keys.
	 */
	static ArrayList<ContentValues> queryItems(Context context, String query, String[] args) {

		ArrayList<ContentValues> items = new ArrayList<ContentValues>();

		DataBase dataBase = new DataBase(context);

		Cursor cursor = dataBase.getWritableDatabase().rawQuery(query, args);

		while(cursor.moveToNext()) {

			ContentValues item = new ContentValues();

			DatabaseUtils.cursorRowToContentValues(cursor, item);

			items.add(item);
		}
		cursor.close();

		dataBase.close();

		return items;
	}

	private static int itemIcon(int itemType) {

		switch(itemType) {

		case DataBase.SMS_BLOCKED:	return R.drawable.ic_sms_blocked;
		case DataBase.SMS_SENT:		return R.drawable.ic_sms_out;
		case DataBase.CALL_OUT:		return R.drawable.ic_call_out;
		}
		// Any other type, CALL_BLOCKED included, falls back to the blocked call icon.
		return R.drawable.ic_call_blocked;
	}

	/**
	 * Sets the item's time, and shows its date row when its day differs from the previous item's.
	 */
	static void bindTime(View view, int dateId, ArrayList<ContentValues> items, int position) {

		// TIME holds milliseconds since the epoch, which is what Date takes.
		Date time = new Date(items.get(position).getAsLong(DataBase.TIME));

		DateFormat dateFormat = DateFormat.getDateInstance();

		String day = dateFormat.format(time);

		// The first row always shows its date. Each later row compares its formatted day string,
		// in the default locale, with the row above.
		boolean sameDay = (position > 0) && day.equals(dateFormat.format(new Date(items.get(position - 1).getAsLong(DataBase.TIME))));

		TextView dateView = (TextView)view.findViewById(dateId);

		dateView.setText(day);

		dateView.setVisibility(sameDay ? View.GONE : View.VISIBLE);

		((TextView)view.findViewById(R.id.textViewTime)).setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(time));
	}
}
