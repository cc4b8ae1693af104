/*
 * Drives the info screen through Robolectric: it checks the header text, that tapping the link
 * view starts a view intent for a web address, and that the home icon returns to the main screen
 * with the password prompt skipped.
 */
package weldavex.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import weldavex.TelephonyTestRunner;
import weldavex.phoneblockerPRO.R;

/**
 * TelephonyTestRunner keeps the ITelephony class out of Robolectric's loader, so the screen's
 * telephony code loads in this host.
 */
@RunWith(TelephonyTestRunner.class)
public class InfoActivityTest {

	@Test
	public void showsNameAndVersionAndOpensLinkInBrowser() {
		InfoActivity activity = Robolectric.buildActivity(InfoActivity.class).setup().get();

		assertEquals("Blocker 1.0", ((TextView)activity.findViewById(R.id.textViewAppHdr)).getText().toString());

		activity.findViewById(R.id.textViewClickSynch).performClick();
		// getNextStartedActivity takes the oldest recorded start off the queue, so the browser
		// intent must be read before home is clicked.
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://www.companion-app.example", browser.getDataString());

		// home returns to the main menu without a new password prompt
		activity.findViewById(R.id.imageViewHome).performClick();
		Intent home = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		assertEquals(true, home.getBooleanExtra(MainActivity.DO_NOT_ASK_FOR_PASSWORD, false));
	}
}
