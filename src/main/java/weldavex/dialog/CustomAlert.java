/*
 * Custom alert dialog that plays the role of an AlertDialog. Title, optional icon, message, up to
 * two buttons or an item list are each hidden until their setter runs. A button or list click
 * calls the caller's listener and then dismisses the dialog. show(int) ties the dialog to one bit
 * in a shared-preferences int: ticking the checkbox sets that bit. While the bit is set, show(int)
 * skips the dialog and calls the positive listener directly.
 */
package weldavex.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import weldavex.phoneblockerPRO.R;

public class CustomAlert extends Dialog implements View.OnClickListener,AdapterView.OnItemClickListener{
	/**
	 * Each ID is a distinct power of two, so all of them fit as separate bits in one int
	 * preference. For example, ID_SILENT is 512, which is bit 9.
	 */
	public static final int ID_DELETE_LOGS = 1;
	public static final int ID_DELETE_PROFILE = 2;
	public static final int ID_DELETE_BLACKLIST_CONTACTS = 4;
	public static final int ID_DELETE_WHITELIST_CONTACTS = 8;
	public static final int ID_AUTOREPLY_CALL = 16;
	public static final int ID_AUTOREPLY_SMS = 32;
	public static final int ID_VOICEMAIL_HANGUP = 64;
	public static final int ID_PASSWORD_WARNING = 128;
	public static final int ID_ANSWER_HANGUP = 256;
	public static final int ID_SILENT = 512;
	public static final int ID_DISABLE_BLOCKER = 1024;
	public static final int ID_SECOND_LINE_BLOCK = 2048;
	public static final int ID_AIRPLANE = 4096;
	
	private TextView mTextViewTitle = null;
	private TextView mTextViewMessage = null;
	private CheckBox mCheckBoxShowDialog = null;
	private Button mPositiveButton = null;
	private Button mNegativeButton = null;
	private ListView mListView = null;		
	private String mCheckBoxText = null;
	private DialogInterface.OnClickListener mPositiveButtonListener = null;
	private DialogInterface.OnClickListener mNegativeButtonListener = null;
	private DialogInterface.OnClickListener mListViewListener = null;
	/**
	 * Key in the default shared preferences. Its value is the OR of the IDs whose dialogs are
	 * suppressed.
	 */
	private final String SHOW_FLAGS_PREF = "SHOW_DIALOG_PREF";
	/**
	 * Set only by show(int), otherwise 0. Saving with 0 leaves the stored flags unchanged, because
	 * OR with 0 and AND with ~0 change nothing.
	 */
	private int mID = 0;
	public CustomAlert(Context context) {
		super(context,android.R.style.Theme_NoTitleBar);
		// This is the private no-argument overload below, not Dialog's setContentView(int).
		setContentView();
		getWindow().setBackgroundDrawable(new ColorDrawable());
	}

	private void setContentView(){
		setContentView(R.layout.custom_alert_dialog);
		mTextViewTitle = (TextView)findViewById(R.id.textViewTitle);
		mTextViewMessage = (TextView)findViewById(R.id.textViewMessage);
		mTextViewMessage.setVisibility(View.GONE);
		mCheckBoxShowDialog = (CheckBox)findViewById(R.id.checkBoxShowDialog);
		mCheckBoxShowDialog.setOnClickListener(this);
		mCheckBoxShowDialog.setVisibility(View.GONE);
		mPositiveButton = (Button)findViewById(R.id.buttonPositiveButton);
		mPositiveButton.setOnClickListener(this);
		mPositiveButton.setVisibility(View.GONE);
		mNegativeButton = (Button)findViewById(R.id.buttonNegativeButton);
		mNegativeButton.setOnClickListener(this);
		mNegativeButton.setVisibility(View.GONE);
		mListView = (ListView)findViewById(R.id.listView);
		mListView.setOnItemClickListener(this);
		mListView.setVisibility(View.GONE);
		
    	DisplayMetrics dm = new DisplayMetrics();	
    	getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The width is 90% of the shorter screen side, so it stays the same in both orientations.
        // For example, 480x800 gives 432 px.
        int pxAlertWidth = dm.heightPixels > dm.widthPixels ? dm.widthPixels : dm.heightPixels;
        pxAlertWidth = (int)(pxAlertWidth * 0.9);
        LinearLayout alertLayout = (LinearLayout)findViewById(R.id.layoutAlertDialog);
		alertLayout.setLayoutParams(new FrameLayout.LayoutParams(pxAlertWidth, FrameLayout.LayoutParams.WRAP_CONTENT,Gravity.CENTER));
	}
	
	@Override
	public void onClick(View view) {
		int id = view.getId();
		switch(id){
		case R.id.checkBoxShowDialog:
			// The checkbox state is saved on every click, not when the dialog is dismissed.
			saveShowFlag(mID, mCheckBoxShowDialog.isChecked());
			break;
		case R.id.buttonNegativeButton:
			if(mNegativeButtonListener != null){
				// The listener's second argument is the button's view id, not a DialogInterface
				// BUTTON_ constant.
				mNegativeButtonListener.onClick(this, id);
			}
			dismiss();
			break;
		case R.id.buttonPositiveButton:
			if(mPositiveButtonListener != null){
				mPositiveButtonListener.onClick(this, id);
			}
			dismiss();
			break;
		}
	}
	
	/**
	 * Reports the checkbox only after show(String) was given non-null text. Otherwise it is false
	 * even if the box is ticked.
	 */
	public boolean isChecked(){
		if(mCheckBoxText != null){
			return mCheckBoxShowDialog.isChecked();
		}else{
			return false;
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		if(mListViewListener != null){
			// The list listener receives the clicked item's position.
			mListViewListener.onClick(this, position);
		}
		dismiss();
	}

	@Override
	public void setTitle(CharSequence title){   
		mTextViewTitle.setText(title);
	}
	
	public void setIcon(int icon){   
		ImageView titleIcon = (ImageView)findViewById(R.id.imageViewIcon);
		titleIcon.setImageResource(icon);
	}
	
	public void setMessage(CharSequence message){   
		mTextViewMessage.setText(message);
		mTextViewMessage.setVisibility(View.VISIBLE);
	}
	
	public void setMessage(CharSequence message,float textSize){   
		mTextViewMessage.setText(message);
		mTextViewMessage.setTextSize(textSize);
		mTextViewMessage.setVisibility(View.VISIBLE);
	}
	
	public void setPositiveButton(CharSequence text,DialogInterface.OnClickListener onClickListener){
		mPositiveButton.setText(text);
		mPositiveButtonListener = onClickListener;
		mPositiveButton.setVisibility(View.VISIBLE);
	}
	
	public void setNegativeButton(CharSequence text,DialogInterface.OnClickListener onClickListener){
		mNegativeButton.setText(text);
		mNegativeButtonListener = onClickListener;
		mNegativeButton.setVisibility(View.VISIBLE);
	}
	
	public void setItems(CharSequence[] items,DialogInterface.OnClickListener onClickListener){
		mListView.setAdapter(new ArrayAdapter<Object>(getContext(),R.layout.custom_alert_list_item,items));
		mListViewListener = onClickListener;
		// A list replaces the whole button row.
		findViewById(R.id.buttonLayout).setVisibility(View.GONE);
		mListView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Returns this same instance.
	 */
	public CustomAlert createAlert(){
		return this;
	}
	
	public void show(int id) {
		// When not suppressed, the dialog shows with its checkbox. When suppressed, the positive
		// listener runs as if the user confirmed, or nothing happens if there is no listener.
		if(checkShowFlag(id)){
			mID = id;
			mCheckBoxShowDialog.setVisibility(View.VISIBLE);
			show();
		}else{
			if(mPositiveButtonListener != null){
				mPositiveButtonListener.onClick(this, R.id.buttonPositiveButton);
			}
		}
	}
	
	public void show(String checkBoxText) {
		mCheckBoxText = checkBoxText; 
		if(mCheckBoxText != null){
			mCheckBoxShowDialog.setVisibility(View.VISIBLE);
			mCheckBoxShowDialog.setText(checkBoxText);
			show();
		}else{
			show();
		}
	}
	
    private void saveShowFlag(int id,boolean bitSet){
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
    	SharedPreferences.Editor prefsEditor = prefs.edit();
    	// Read-modify-write of the bit set. With stored 1 and id 4, setting gives 5 and clearing
    	// gives 1 again.
    	int flag = prefs.getInt(SHOW_FLAGS_PREF, 0);
    	if(bitSet){
    		flag |= id;
    	}else{
    		flag &= ~id;
    	}
    	prefsEditor.putInt(SHOW_FLAGS_PREF, flag);
    	prefsEditor.commit();
    }
    
    private boolean checkShowFlag(int id){
    	int flag = PreferenceManager.getDefaultSharedPreferences(getContext()).getInt(SHOW_FLAGS_PREF, 0);
    	flag = flag & id;
    	// True while the id's bit is clear. The default of 0 means every dialog shows.
    	return flag == 0;
    }
    
    /**
     * Resets every suppression, so each flagged dialog shows again.
     */
    public void clearAllShowDialogFlags(){
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
    	SharedPreferences.Editor prefsEditor = prefs.edit();
    	prefsEditor.putInt(SHOW_FLAGS_PREF, 0);
    	prefsEditor.commit();
    }
}
