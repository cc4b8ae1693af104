/*
 * Shows two kinds of switch rows: app-wide ones kept in the default SharedPreferences, and call
 * and SMS rows inside a profile dialog that edit the active Profile loaded in onCreate. Every row
 * sends its click to onClick. There the row's CheckBox is flipped with toggle and the new state is
 * written at once, through putPref, an editor commit or saveProfile. updateService is then called
 * where BlockerService must reload. Dialogs and alerts opened here are added to MenuActivity's
 * mDialogList.
 */
package weldavex.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import weldavex.common.DataBase;
import weldavex.common.Profile;
import weldavex.dialog.ChangeNotificationDialog;
import weldavex.dialog.CustomAlert;
import weldavex.dialog.CustomDialog;
import weldavex.phoneblockerPRO.R;
import weldavex.service.BlockerService;

/**
 * Application settings in preferences, and the call and SMS settings of the active profile, each
 * saved at once and passed on to BlockerService.
 */
public class SettingsActivity extends MenuActivity {

	// blocking priority choices and the call receiver priorities they stand for
	private static final CharSequence[] mPriorityItems = { "Low", "Normal", "High" };
	/**
	 * Matched to mPriorityItems by index. showCallValues maps a stored priority back to the first
	 * entry not below it, so 600 shows High and a negative value shows Low.
	 */
	private static final int[] mPriorityValues = { 0, 500, 999 };

	// ms that BlockSecondLineThread waits before it ends a blocked second call
	private static final int SECOND_LINE_WAIT = 2000;

	/**
	 * Default shared preferences, also written by TroubleshootActivity and
	 * AnswerHangupSetupDialog; set in onCreate before any click can read it.
	 */
	private SharedPreferences mPrefs = null;

	/**
	 * The active profile, read once in onCreate. Profile toggles change fields of this object, and
	 * saveProfile writes it back under mProfile.id.
	 */
	private Profile mProfile = null;

	/**
	 * The profile dialog opened last by showProfileDialog. The call and SMS rows and
	 * showCallValues look up views in it, so it stays null until one of those two settings rows is
	 * clicked.
	 */
	private CustomDialog mProfileDialog = null;

	/**
	 * The defaults given to getBoolean decide what a fresh install shows: blocker on, list-style
	 * main menu on, service icon and password protection off.
	 */
	@Override public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.settings);

		((TextView)findViewById(R.id.textViewTitleName)).setText(R.string.settings);

		findViewById(R.id.imageViewHome).setOnClickListener(this);

		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		DataBase dataBase = new DataBase(this);

		// The profile object is kept after the database is closed on the next line.
		mProfile = dataBase.getProfile(dataBase.getActiveProfileID());

		dataBase.close();

		initRow(findViewById(R.id.LayoutEnableBlocker), mPrefs.getBoolean("enablePhoneBlockerPref", true));
		initRow(findViewById(R.id.LayoutShowBlockerIcon), mPrefs.getBoolean("enableBlockerServiceIcon", false));
		initRow(findViewById(R.id.LayoutMainmenuType), mPrefs.getBoolean("settingsMainMenuList", true));
		initRow(findViewById(R.id.LayoutPasswordProtection), mPrefs.getBoolean("passwordProtectionPref", false));
		// Rows given null only act as buttons: they get a listener, but no CheckBox is looked up
		// or set.
		initRow(findViewById(R.id.LayoutResetShowDialog), null);
		initRow(findViewById(R.id.LayoutCallBlockSettings), null);
		initRow(findViewById(R.id.LayoutSMSBlockSettings), null);
		initRow(findViewById(R.id.LayoutSetPassword), null);
	}

	/**
	 * Every row, switch or not, sends clicks to this activity's onClick. A non-null checked value
	 * needs the row layout to hold a view with id CheckBox.
	 */
	private void initRow(View row, Boolean checked) {

		row.setOnClickListener(this);

		if(checked != null) {

			((CheckBox)row.findViewById(R.id.CheckBox)).setChecked(checked);
		}
	}

	/**
	 * Flips the row's CheckBox and returns its new state for the caller to store; for example, a
	 * box that was off returns true.
	 */
	private boolean toggle(View row) {

		CheckBox checkBox = (CheckBox)row.findViewById(R.id.CheckBox);

		checkBox.toggle();

		return checkBox.isChecked();
	}

	/**
	 * Dispatches by view id for the activity's rows and for the rows inside the profile dialog,
	 * which share this listener through initRow. Each branch stores its change before
	 * super.onClick runs, and super.onClick runs for every id, home included.
	 */
	@Override public void onClick(View view) {

		switch(view.getId()) {
			case R.id.LayoutEnableBlocker:				enableBlocker(view);									break;
			// The icon setting also calls updateService so the running service reloads it; the
			// main-menu style needs no reload.
			case R.id.LayoutShowBlockerIcon:			putPref("enableBlockerServiceIcon", toggle(view)); updateService();	break;
			case R.id.LayoutMainmenuType:				putPref("settingsMainMenuList", toggle(view));						break;
			case R.id.LayoutPasswordProtection:			passwordProtection(view);								break;
			case R.id.LayoutSetPassword:				showPasswordDialog();									break;

			case R.id.LayoutResetShowDialog:

				// Clears the show-dialog flags kept by CustomAlert, then confirms with a toast.
				new CustomAlert(this).clearAllShowDialogFlags();

				Toast.makeText(this, R.string.dialogs_restored, Toast.LENGTH_SHORT).show();

				break;

			case R.id.LayoutCallBlockSettings:

				// The dialog must exist before initRow and showCallValues look up rows in it.
				showProfileDialog(R.layout.settings_call, R.string.call_settings);

				initRow(mProfileDialog.findViewById(R.id.LayoutCallBlockMethod), null);
				initRow(mProfileDialog.findViewById(R.id.LayoutCallMethodPriority), null);
				initRow(mProfileDialog.findViewById(R.id.LayoutCallBlockPrivateNumber), mProfile.blockHidden == 1);
				initRow(mProfileDialog.findViewById(R.id.LayoutCallPhonebookOnly), mProfile.phonebookOnlyCall == 1);
				initRow(mProfileDialog.findViewById(R.id.LayoutCallBlockAll), mProfile.blockAllCalls == 1);
				// Second-line blocking lives in preferences, not in the profile, and any non-zero
				// wait counts as on.
				initRow(mProfileDialog.findViewById(R.id.LayoutCallSecondLineBlock), mPrefs.getInt("mWaitForSecondLine", 0) != 0);
				initRow(mProfileDialog.findViewById(R.id.LayoutCallShowNotification), mProfile.showNotificationCall == 1);
				initRow(mProfileDialog.findViewById(R.id.LayoutCallCustomizeNotification), null);

				// Fills the text of the method and priority rows, which have no CheckBox.
				showCallValues();

				break;

			case R.id.LayoutSMSBlockSettings:

				showProfileDialog(R.layout.settings_sms, R.string.sms_settings);

				initRow(mProfileDialog.findViewById(R.id.LayoutSMSPhonebookOnly), mProfile.phonebookOnlyMsg == 1);
				initRow(mProfileDialog.findViewById(R.id.LayoutSMSBlockAll), mProfile.blockAllMsgs == 1);
				initRow(mProfileDialog.findViewById(R.id.LayoutSMSShowNotification), mProfile.showNotificationMsg == 1);
				initRow(mProfileDialog.findViewById(R.id.LayoutSMSCustomizeNotification), null);

				break;

			case R.id.LayoutCallBlockMethod:			chooseBlockMethod();									break;
			case R.id.LayoutCallMethodPriority:			choosePriority();										break;
			// Profile flags are ints, 1 for on and 0 for off. Each toggle is saved at once and the
			// service is told to reload.
			case R.id.LayoutCallBlockPrivateNumber:		mProfile.blockHidden = toggle(view) ? 1 : 0;			saveProfile();	break;
			case R.id.LayoutCallPhonebookOnly:			mProfile.phonebookOnlyCall = toggle(view) ? 1 : 0;		saveProfile();	break;
			case R.id.LayoutCallBlockAll:				mProfile.blockAllCalls = toggle(view) ? 1 : 0;			saveProfile();	break;
			case R.id.LayoutCallShowNotification:		mProfile.showNotificationCall = toggle(view) ? 1 : 0;	saveProfile();	break;
			case R.id.LayoutSMSPhonebookOnly:			mProfile.phonebookOnlyMsg = toggle(view) ? 1 : 0;		saveProfile();	break;
			case R.id.LayoutSMSBlockAll:				mProfile.blockAllMsgs = toggle(view) ? 1 : 0;			saveProfile();	break;
			case R.id.LayoutSMSShowNotification:		mProfile.showNotificationMsg = toggle(view) ? 1 : 0;	saveProfile();	break;
			case R.id.LayoutCallCustomizeNotification:	showDialog(new ChangeNotificationDialog(this, ChangeNotificationDialog.CALL_NOTIFICATION, mProfile, true));	break;
			case R.id.LayoutSMSCustomizeNotification:	showDialog(new ChangeNotificationDialog(this, ChangeNotificationDialog.MSG_NOTIFICATION, mProfile, true));	break;

			case R.id.LayoutCallSecondLineBlock: {

				boolean on = toggle(view);

				SharedPreferences.Editor editPrefs = mPrefs.edit();
				// The wait is stored in milliseconds: on writes SECOND_LINE_WAIT (2000), off
				// writes 0, which the dialog reads back as unchecked.
				editPrefs.putInt("mWaitForSecondLine", on ? SECOND_LINE_WAIT : 0);
				editPrefs.commit();

				if(on) {

					// The explanation is shown only when the option is turned on, not when it is
					// turned off.
					newAlert(R.string.second_line_blocking, R.string.second_line_explanation, null).show(CustomAlert.ID_SECOND_LINE_BLOCK);
				}
				updateService();
			}	break;
		}
		// Runs after the local handling for every id, so MenuActivity still gets the home icon and
		// any other click.
		super.onClick(view);
	}

	/**
	 * commit writes synchronously, so the value is stored before a following updateService or
	 * startService lets the service read it.
	 */
	private void putPref(String key, boolean value) {

		SharedPreferences.Editor editPrefs = mPrefs.edit();

		editPrefs.putBoolean(key, value);

		editPrefs.commit();
	}

	/**
	 * Tells the running service to reload the profile and the preferences; a disabled blocker is
	 * not started.
	 */
	private void updateService() {

		// The default true matches onCreate, so a preference that was never set counts as enabled
		// and the service is updated.
		if(mPrefs.getBoolean("enablePhoneBlockerPref", true)) {

			Intent intent = new Intent(this, BlockerService.class);

			// The extra marks a reload request. The plain start in enableBlocker carries none.
			intent.putExtra("UPDATE_ACTIVE_PROFILE", true);

			startService(intent);
		}
	}

	/**
	 * Opens and closes its own DataBase for each save, then notifies the service so the change
	 * applies without a restart.
	 */
	private void saveProfile() {

		DataBase dataBase = new DataBase(this);

		dataBase.saveProfile(mProfile.id, mProfile);

		dataBase.close();

		updateService();
	}

	/**
	 * Each dialog shown here is also added to mDialogList, as newAlert does for alerts.
	 */
	private void showDialog(Dialog dialog) {

		dialog.show();

		mDialogList.add(dialog);
	}

	/**
	 * Builds an alert whose OK button runs onOk (null just closes it) and adds it to mDialogList.
	 * The caller still has to show it, with an id, and may add buttons first.
	 */
	private CustomAlert newAlert(int title, int message, DialogInterface.OnClickListener onOk) {

		CustomAlert alert = new CustomAlert(this);

		alert.setTitle(getString(title));
		alert.setMessage(getString(message));
		alert.setPositiveButton(getString(R.string.ok), onOk);

		mDialogList.add(alert);

		return alert;
	}

	/**
	 * Turning on takes effect at once, with no confirmation.
	 */
	private void enableBlocker(View row) {

		final CheckBox checkBox = (CheckBox)row.findViewById(R.id.CheckBox);

		if(checkBox.isChecked() == false) {

			checkBox.setChecked(true);

			putPref("enablePhoneBlockerPref", true);

			// Started without the update extra, unlike updateService.
			startService(new Intent(this, BlockerService.class));

		} else {

			CustomAlert alert = newAlert(R.string.warning, R.string.blocker_is_disabled, new DialogInterface.OnClickListener() {

				@Override public void onClick(DialogInterface dialog, int which) {

					// The box goes off only when OK is pressed, so Cancel leaves the box, the
					// preference and the running service unchanged.
					checkBox.setChecked(false);

					putPref("enablePhoneBlockerPref", false);

					stopService(new Intent(SettingsActivity.this, BlockerService.class));
				}
			});
			alert.setNegativeButton(getString(R.string.cancel), null);

			alert.show(CustomAlert.ID_DISABLE_BLOCKER);
		}
	}

	/**
	 * Protection goes on only once a password is set; otherwise a warning leads to the password
	 * dialog.
	 */
	private void passwordProtection(View row) {

		// Turning off is always allowed; turning on needs a non-empty stored password. Example:
		// box off and passwordPref empty shows the warning, and the box stays off even after a
		// password is saved from the dialog.
		if(((CheckBox)row.findViewById(R.id.CheckBox)).isChecked() || (mPrefs.getString("passwordPref", "").length() > 0)) {

			putPref("passwordProtectionPref", toggle(row));

		} else {

			newAlert(R.string.warning, R.string.password_warning, new DialogInterface.OnClickListener() {

				@Override public void onClick(DialogInterface dialog, int which) {

					showPasswordDialog();
				}
			}).show(CustomAlert.ID_PASSWORD_WARNING);
		}
	}

	/**
	 * Edits the stored password and whether it is numeric. Save refuses empty input and keeps the
	 * dialog open; otherwise it writes both keys in one commit and leaves passwordProtectionPref
	 * untouched.
	 */
	private void showPasswordDialog() {

		final CustomDialog dialog = new CustomDialog(this, android.R.style.Theme_NoTitleBar);

		dialog.setContentView(R.layout.passwordsettingsdialog);

		dialog.initTitleLayout(R.drawable.ic_password, getString(R.string.password_settings));

		final EditText editText = (EditText)dialog.findViewById(R.id.editTextPassword);

		RadioGroup radioGroup = (RadioGroup)dialog.findViewById(R.id.RadioGroupPasswordType);

		// The listener is set before the check call below, so the first check already sets the
		// input type.
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override public void onCheckedChanged(RadioGroup group, int checkedId) {

				editText.setInputType(checkedId == R.id.radioButtonNumber ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			}
		});
		// Numeric is the default when no type was stored.
		radioGroup.check(mPrefs.getBoolean("passwordTypeNumberPref", true) ? R.id.radioButtonNumber : R.id.radioButtonText);

		editText.setText(mPrefs.getString("passwordPref", ""));

		dialog.findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener() {

			@Override public void onClick(View view) {

				dialog.dismiss();
			}
		});

		dialog.findViewById(R.id.buttonSave).setOnClickListener(new View.OnClickListener() {

			@Override public void onClick(View view) {

				String password = editText.getText().toString();

				if(password.length() == 0) {

					Toast.makeText(SettingsActivity.this, R.string.please_enter_password_warning, Toast.LENGTH_SHORT).show();

					return;
				}
				SharedPreferences.Editor editPrefs = mPrefs.edit();
				editPrefs.putString("passwordPref", password);
				// The type is read from the group again at save time, so the last choice is stored
				// even if the user switched it after typing.
				editPrefs.putBoolean("passwordTypeNumberPref", ((RadioGroup)dialog.findViewById(R.id.RadioGroupPasswordType)).getCheckedRadioButtonId() == R.id.radioButtonNumber);
				editPrefs.commit();

				dialog.dismiss();
			}
		});
		showDialog(dialog);
	}

	/**
	 * Replaces mProfileDialog on each call, so later lookups go to the newest dialog.
	 */
	private void showProfileDialog(int layout, int title) {

		mProfileDialog = new CustomDialog(this, android.R.style.Theme_NoTitleBar);

		mProfileDialog.setContentView(layout);

		mProfileDialog.initTitleLayout(R.drawable.ic_mm_settings, getString(title));

		showDialog(mProfileDialog);
	}

	/**
	 * The priority comes from the preference, or from BlockerService.mCallReciverPriority when
	 * none was chosen.
	 */
	private void showCallValues() {

		((TextView)mProfileDialog.findViewById(R.id.LayoutCallBlockMethod).findViewById(R.id.TextView)).setText(mProfile.callBlockMethod);

		int priority = mPrefs.getInt("mCallReciverPriority", BlockerService.mCallReciverPriority);

		int index = 0;

		// The loop stops at the first value not below the priority, capped at the last index.
		// Example: 500 stops at index 1 (Normal); 999 or more stops at index 2 (High).
		while((index < mPriorityValues.length - 1) && (mPriorityValues[index] < priority)) {

			index++;
		}
		((TextView)mProfileDialog.findViewById(R.id.LayoutCallMethodPriority).findViewById(R.id.TextView)).setText(mPriorityItems[index]);
	}

	/**
	 * The chosen label is stored as the profile's callBlockMethod text, shown in the row, and then
	 * explained. explains and ids follow the order of BlockerService.mMethodItems, four entries
	 * each.
	 */
	private void chooseBlockMethod() {

		CustomAlert alert = new CustomAlert(this);

		alert.setTitle(getString(R.string.call_block_method));

		alert.setItems(BlockerService.mMethodItems, new DialogInterface.OnClickListener() {

			@Override public void onClick(DialogInterface dialog, int which) {

				final int[] explains = { R.string.hangup_voicemail, R.string.answer_hangup_explain, R.string.silent_explain, R.string.airplane_explain };
				final int[] ids = { CustomAlert.ID_VOICEMAIL_HANGUP, CustomAlert.ID_ANSWER_HANGUP, CustomAlert.ID_SILENT, CustomAlert.ID_AIRPLANE };

				// The method is kept as the item's text, the same string showCallValues displays.
				mProfile.callBlockMethod = BlockerService.mMethodItems[which].toString();

				saveProfile();

				showCallValues();

				newAlert(R.string.call_block_method, explains[which], null).show(ids[which]);
			}
		});
		showDialog(alert);
	}

	/**
	 * Priority is an app-wide preference, not part of the profile, so it is committed directly and
	 * the service is reloaded; for example, High stores 999.
	 */
	private void choosePriority() {

		CustomAlert alert = new CustomAlert(this);

		alert.setTitle(getString(R.string.blocking_priority));

		alert.setItems(mPriorityItems, new DialogInterface.OnClickListener() {

			@Override public void onClick(DialogInterface dialog, int which) {

				SharedPreferences.Editor editPrefs = mPrefs.edit();
				editPrefs.putInt("mCallReciverPriority", mPriorityValues[which]);
				editPrefs.commit();

				showCallValues();

				updateService();
			}
		});
		showDialog(alert);
	}
}
