/*
 * Copies the app's database file byte for byte to a fixed file on external storage, and copies it
 * back. The export and import rows reach onClick, which runs exportBackup or importBackup and then
 * hands the view to MenuActivity for the home button. Both paths go through getBackupFile and
 * copyFile, so import always reads the file that the last export wrote. A successful export
 * records its time in the backupDate preference that showBackupDate displays. A successful import
 * asks BlockerService to reload the active profile.
 */
package weldavex.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import weldavex.common.DataBase;
import weldavex.phoneblockerPRO.R;
import weldavex.service.BlockerService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Exports the database (profiles, lists and logs) to a file on external storage and imports it
 * back. The date of the last export is kept in the backupDate preference.
 */
public class BackupActivity extends MenuActivity {

	public static final String BACKUP_FILE_NAME = "phoneblocker_backup.db";

	@Override public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.backup);

		((TextView)findViewById(R.id.textViewTitleName)).setText(R.string.sd_card_backup);

		findViewById(R.id.imageViewHome).setOnClickListener(this);
		findViewById(R.id.LayoutBackupExport).setOnClickListener(this);
		findViewById(R.id.LayoutBackupImport).setOnClickListener(this);

		showBackupDate();
	}

	@Override public void onClick(View view) {

		switch(view.getId()) {
			case R.id.LayoutBackupExport:	exportBackup();	break;
			case R.id.LayoutBackupImport:	importBackup();	break;
		}
		// The export and import views also reach the base handler, which acts only on the home
		// icon.
		super.onClick(view);
	}

	private File getBackupFile() {

		return new File(Environment.getExternalStorageDirectory(), BACKUP_FILE_NAME);
	}

	private void showBackupDate() {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		((TextView)findViewById(R.id.TextViewBackupDate)).setText("Last backup: " + prefs.getString("backupDate", "never"));
	}

	private void exportBackup() {

		try {
			copyFile(getDatabasePath(DataBase.DATABASE_NAME), getBackupFile());

		} catch(IOException e) {

			showAlert(getString(R.string.warning), "Export failed: " + e.getMessage());

			return;
		}
		// Reached only after the copy succeeded, so a failed export leaves the shown date
		// unchanged. The time is formatted to the minute in the default time zone.
		String date = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());

		PreferenceManager.getDefaultSharedPreferences(this).edit().putString("backupDate", date).commit();

		showBackupDate();

		showAlert(getString(R.string.export_string), "Backup saved to " + getBackupFile().getPath());
	}

	private void importBackup() {

		File backup = getBackupFile();

		if(backup.exists() == false) {

			showAlert(getString(R.string.warning), "No backup found on the SD card.");

			return;
		}

		// the old file goes with its journal, so no stale journal is applied to the backup
		deleteDatabase(DataBase.DATABASE_NAME);

		try {
			copyFile(backup, getDatabasePath(DataBase.DATABASE_NAME));

		} catch(IOException e) {

			showAlert(getString(R.string.warning), "Import failed: " + e.getMessage());

			return;
		}
		BlockerService.reloadActiveProfile(this, null);

		showAlert(getString(R.string.import_string), "Backup restored.");
	}

	private static void copyFile(File from, File to) throws IOException {

		InputStream in = new FileInputStream(from);

		try {
			// Creating the parent folders first lets the output open even when the target's
			// directory does not exist yet, such as a database directory before first use.
			to.getParentFile().mkdirs();

			OutputStream out = new FileOutputStream(to);

			try {
				byte[] buffer = new byte[8192];

				int length;

				// read returns -1 at the end of the stream, which ends the loop. A 20000-byte file
				// is copied as 8192, 8192 and 3616 bytes.
				while((length = in.read(buffer)) > 0) {

					out.write(buffer, 0, length);
				}
			} finally {
				// The nested finally blocks close the output before the input, and each one runs
				// even when a read or write throws.
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
