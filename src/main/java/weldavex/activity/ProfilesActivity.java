/*
 * Lists the rows of the profile table, ordered by the active column, beneath a header row for
 * adding a profile. Tapping the header opens an EditProfileDialog; tapping or long-pressing a
 * profile opens a ManageProfileDialog, and the long press passes an extra flag. Each dialog is
 * added to the inherited mDialogList. The cursor and database opened in initProfilesList stay open
 * until onDestroy closes them, and requeryProfileItemCursor refreshes the list in place.
 */
package weldavex.activity;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import weldavex.adapter.ProfilesCursorAdapter;
import weldavex.common.DataBase;
import weldavex.dialog.EditProfileDialog;
import weldavex.dialog.ManageProfileDialog;
import weldavex.phoneblockerPRO.R;

public class ProfilesActivity extends MenuActivity implements AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {

	private ListView mListView = null;

	private Cursor mProfilesCursor = null;

	private DataBase mDataBase = null;

	@Override public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.list_activity_layout);

		mListView = ((ListView)findViewById(R.id.list));

		((TextView)findViewById(R.id.textViewTitleName)).setText("Profiles");

		findViewById(R.id.imageViewHome).setOnClickListener(this);

		findViewById(R.id.searchLayout).setVisibility(View.GONE);

		initProfilesList();

		setTitle("Manage Profiles");
	}

	@Override
    protected void onDestroy() {

		// Depends on initProfilesList having run in onCreate, since both objects are opened there.
		mProfilesCursor.close();

		mDataBase.close();

		super.onDestroy();
	}

	@SuppressWarnings("deprecation")
    public void initProfilesList() {

		// The header is added before setAdapter, the order older ListView versions require.
		View headerViewAddProfile = getLayoutInflater().inflate(R.layout.listprofileheader, null);
		mListView.addHeaderView(headerViewAddProfile);

		mDataBase = new DataBase(this);

		SQLiteDatabase sql = mDataBase.getWritableDatabase();

		// Rows with the highest active value come first.
		String orderBy = "active DESC";

		mProfilesCursor = sql.query("profile", null, null, null, null, null, orderBy);

		ProfilesCursorAdapter profilesCursorAdapter = new ProfilesCursorAdapter(this, mProfilesCursor);

		mListView.setAdapter(profilesCursorAdapter);

		mListView.setVerticalScrollBarEnabled(false);

		headerViewAddProfile.setOnClickListener(this);

		mListView.setOnItemClickListener(this);

		mListView.setOnItemLongClickListener(this);

		// Lets the activity deactivate and requery the cursor along with its own lifecycle,
		// alongside the explicit close in onDestroy.
		startManagingCursor(mProfilesCursor);
	}

	public void requeryProfileItemCursor() {

		// Runs the same query again on the same cursor, so the adapter shows the current rows
		// without being replaced.
		mProfilesCursor.requery();
	}

	@Override public void onClick(View v) {

		int id = v.getId();

		switch(id) {

		case R.id.AddProfileListHeader:

			// Each tap creates a new dialog, which is tracked in the inherited dialog list.
			EditProfileDialog dialog = new EditProfileDialog(this, 0L);

			dialog.show();

			mDialogList.add(dialog);

			break;
		}
		// Every click also goes to MenuActivity.onClick, which receives the home image taps as
		// well.
		super.onClick(v);
	}

	@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// The header counts as a list item, so a tap on it arrives here too; its view id routes it
		// to onClick instead of opening a profile dialog, and other rows pass their row id.
		if(R.id.AddProfileListHeader == view.getId()) {

			onClick(view);

		} else {
			
			ManageProfileDialog dialog = new ManageProfileDialog(this, id);
	
			dialog.show();
	
			mDialogList.add(dialog);
		}
	}

	@Override public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

		boolean bConsumed = true;

		switch(view.getId()) {

		case R.id.AddProfileListHeader:

			// Returning false leaves a long press on the header unconsumed, so it is not treated
			// as a profile action.
			bConsumed = false;

			break;

		default:

			// The third argument is the only difference from the dialog opened by a plain tap.
			ManageProfileDialog dialog = new ManageProfileDialog(this, id, true);

			dialog.show();

			mDialogList.add(dialog);

			break; 
		}
		return bConsumed;
	}
}
