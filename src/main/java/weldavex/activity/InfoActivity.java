/*
 * Shows the info screen: it sets the title, puts the installed version name into the header, and
 * opens a fixed web address in a viewer when the sync text is tapped. Taps on the home image and
 * on the sync text both reach onClick, which also passes every click on to the parent class.
 */
package weldavex.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import weldavex.phoneblockerPRO.R;

public class InfoActivity extends MenuActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.info);
		((TextView) findViewById(R.id.textViewTitleName)).setText(R.string.info);

		findViewById(R.id.imageViewHome).setOnClickListener(this);	
		findViewById(R.id.textViewClickSynch).setOnClickListener(this);
		
		TextView textViewAppHdr = (TextView) findViewById(R.id.textViewAppHdr);
		// If the package manager cannot find this app's own package, the header shows the bare
		// label without a version.
		try {
			textViewAppHdr.setText("Blocker " + 
			getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			textViewAppHdr.setText("Blocker");
		}
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()) {
			case R.id.textViewClickSynch:
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.companion-app.example"));
				startActivity(intent);
				break;

			default:
				break;
		}
		super.onClick(view);
	}
}
