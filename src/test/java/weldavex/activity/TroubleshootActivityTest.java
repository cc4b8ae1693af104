/*
 * Tests the report mail, configuration download, default reset and answer/hang-up setup of
 * TroubleshootActivity under Robolectric. Setup writes two nine-line configuration files to a
 * temporary folder, serves them with a ConfigServer on a free loopback port and points
 * prefConfigurationServer at it. AsyncTask work runs inline, so a download completes within the
 * click. Results are read from the latest alert, from shared preferences and from the service
 * intents that the activity stops and starts. The server is stopped after each test.
 */
package weldavex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;

import weldavex.TelephonyTestRunner;
import weldavex.phoneblockerPRO.R;
import weldavex.service.BlockerService;
import weldavex.stub.ConfigServer;

@RunWith(TelephonyTestRunner.class)
public class TroubleshootActivityTest {

	/**
	 * JUnit creates and deletes this folder for each test; it holds the files the server serves.
	 */
	@Rule public TemporaryFolder mFolder = new TemporaryFolder();

	private ConfigServer mServer;
	private TroubleshootActivity mActivity;
	private SharedPreferences mPrefs;

	@Before
	public void setUp() throws Exception {
		BlockerService.mActiveProfile = null;
		BlockerService.mITelephony = null;
		// Runs AsyncTask background work on the calling thread, so the download's network call
		// happens during the click; posting the result still waits for the looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Files are looked up by model and then by brand name; the server answers 404 for any
		// other name.
		Files.write(new File(mFolder.getRoot(), "TestPhone.txt").toPath(), "100\n200\n300\n1\n1\n0\n0\n0\n0\n".getBytes());
		Files.write(new File(mFolder.getRoot(), "TestBrand.txt").toPath(), "400\n500\n600\n0\n0\n1\n1\n0\n0\n".getBytes());
		// Port 0 lets the system choose a free port, which getPort reads back.
		mServer = new ConfigServer(mFolder.getRoot(), 0);
		mActivity = Robolectric.buildActivity(TroubleshootActivity.class).setup().get();
		mPrefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
		// The /site/ prefix does not matter, because the server serves by file name only.
		mPrefs.edit().putString("prefConfigurationServer", "http://127.0.0.1:" + mServer.getPort() + "/site/").commit();
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	private String latestAlertMessage() {
		return ((TextView)ShadowDialog.getLatestDialog().findViewById(R.id.textViewMessage)).getText().toString();
	}

	/**
	 * Sets the Build model and brand, clicks download and idles the main looper so the result
	 * alert is shown, then returns its message.
	 */
	private String download(String model, String brand) {
		ShadowBuild.setModel(model);
		ShadowBuild.setBrand(brand);
		mActivity.findViewById(R.id.layoutDownloadConfig).performClick();
		ShadowLooper.idleMainLooper();
		return latestAlertMessage();
	}

	@Test
	public void reportRefusesEmptyTextThenMailsTextWithDebugInfo() {
		// An empty report only shows a prompt and starts no activity.
		mActivity.findViewById(R.id.buttonReport).performClick();
		assertEquals(mActivity.getString(R.string.describe_issue_here), latestAlertMessage());
		assertEquals(null, shadowOf(mActivity).getNextStartedActivity());

		((EditText)mActivity.findViewById(R.id.editTextReportIssue)).setText("calls still ring");
		mActivity.findViewById(R.id.buttonReport).performClick();
		// A non-empty report starts a mailto SENDTO intent whose body begins with the typed text
		// and carries debug info, and the activity is not marked to finish.
		Intent mail = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:" + TroubleshootActivity.SUPPORT_ADDRESS, mail.getDataString());
		assertEquals(TroubleshootActivity.REPORT_SUBJECT, mail.getStringExtra(Intent.EXTRA_SUBJECT));
		String body = mail.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(body.startsWith("calls still ring"));
		assertTrue(body.contains("system debug info:"));
		assertFalse(mActivity.mFinishActivty);
	}

	@Test
	public void downloadForModelSavesValuesAndRestartsService() {
		// The model's file is found, so its name is saved with its values, 100 from the first line
		// as mCallReciverPriority and 1 as mMediaButton, and the service is stopped and then
		// started.
		assertEquals("Configuration successfully updated", download("TestPhone", "TestBrand"));
		assertEquals("TestPhone", mPrefs.getString("prefConfiguration", null));
		assertEquals(100, mPrefs.getInt("mCallReciverPriority", 0));
		assertEquals(1, mPrefs.getInt("mMediaButton", 0));
		assertEquals(BlockerService.class.getName(), shadowOf(mActivity).getNextStoppedService().getComponent().getClassName());
		assertEquals(BlockerService.class.getName(), shadowOf(mActivity).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void downloadFallsBackToBrandThenReportsNotFound() {
		// There is no OtherPhone file, so the brand file is used: 400, its first line, becomes the
		// priority.
		assertEquals("Configuration successfully updated", download("OtherPhone", "TestBrand"));
		assertEquals("TestBrand", mPrefs.getString("prefConfiguration", null));
		assertEquals(400, mPrefs.getInt("mCallReciverPriority", 0));

		// Clears everything except the server address, so a prefConfiguration left from the brand
		// download cannot hide the not-found case.
		mPrefs.edit().clear().putString("prefConfigurationServer", "http://127.0.0.1:" + mServer.getPort() + "/site/").commit();
		assertEquals("Configuration not found for this device", download("OtherPhone", "OtherBrand"));
		assertFalse(mPrefs.contains("prefConfiguration"));
	}

	@Test
	public void downloadWithoutNetworkSaysSo() {
		// With no active network the download reports it and saves nothing.
		shadowOf((ConnectivityManager)mActivity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals("Network unavailable", download("TestPhone", "TestBrand"));
		assertFalse(mPrefs.contains("prefConfiguration"));
	}

	@Test
	public void defaultConfigurationRemovesSavedValuesAndRestartsService() {
		// Seeds saved values so the default action can be seen removing them and restarting the
		// service.
		mPrefs.edit().putString("prefConfiguration", "TestPhone").putInt("mMediaButton", 1).putInt("mITelephony_endCall", 1).commit();
		mActivity.findViewById(R.id.layoutDefaultConfig).performClick();
		assertFalse(mPrefs.contains("prefConfiguration"));
		assertFalse(mPrefs.contains("mMediaButton"));
		assertFalse(mPrefs.contains("mITelephony_endCall"));
		assertEquals(BlockerService.class.getName(), shadowOf(mActivity).getNextStoppedService().getComponent().getClassName());
		assertEquals(BlockerService.class.getName(), shadowOf(mActivity).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void setupAnswersAndEndsRingingCallAndSavesWayThatWorked() {
		// Both ITelephony preferences start at 1, so the test can see setup write 0 over them.
		mPrefs.edit().putInt("mITelephony_answerRingingCall", 1).putInt("mITelephony_endCall", 1).commit();
		mActivity.findViewById(R.id.layoutSetupAnswerHangup).performClick();
		android.app.Dialog setup = ShadowDialog.getLatestDialog();
		assertTrue(setup.isShowing());
		// The dialog waits for an incoming call before trying anything.
		assertTrue(((TextView)setup.findViewById(R.id.textViewCount)).getText().toString().startsWith("Waiting for the call"));

		Intent ring = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		ring.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING);
		ring.putExtra("incoming_number", "5551234");
		mActivity.sendBroadcast(ring);
		// Idling delivers the ringing broadcast, which runs the answer and hang-up attempts.
		ShadowLooper.idleMainLooper();

		// the host offers no ITelephony, so the media button is the way that works
		assertEquals("Answer: OK (media button)", ((TextView)setup.findViewById(R.id.textViewAnswer)).getText().toString());
		assertEquals("Hang up: OK (media button)", ((TextView)setup.findViewById(R.id.textViewHangup)).getText().toString());
		assertEquals("Setup completed, the configuration is saved", ((TextView)setup.findViewById(R.id.textViewSetupResult)).getText().toString());
		// Both ITelephony keys end at 0, which matches the media-button result shown above.
		assertEquals(0, mPrefs.getInt("mITelephony_answerRingingCall", -1));
		assertEquals(0, mPrefs.getInt("mITelephony_endCall", -1));
	}
}
