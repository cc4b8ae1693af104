package weldavex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import weldavex.activity.MainActivity;
import weldavex.service.BlockerService;

/**
 * Starts the app in its host as the launcher does: MainActivity with the MAIN/LAUNCHER intent, then
 * the services it asks for, and prints what the main screen shows. Run it with the README's start
 * command; it is not part of the test suite.
 */
@RunWith(TelephonyTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		Intent service;
		while((service = shadowOf(activity).getNextStartedService()) != null) {
			Robolectric.buildService(BlockerService.class, service).create().startCommand(0, 1);
			System.out.println("started service " + service.getComponent().getClassName());
		}
		ShadowLooper.idleMainLooper();
		System.out.println("main screen (" + activity.getClass().getSimpleName() + "):");
		print(activity.getWindow().getDecorView(), "  ");
	}

	private static void print(View view, String indent) {
		if(view.getVisibility() != View.VISIBLE) {
			return;
		}
		if((view instanceof TextView) && (((TextView)view).getText().length() > 0)) {
			System.out.println(indent + ((TextView)view).getText().toString().replace("\n", " / "));
		}
		if(view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup)view;
			for(int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent);
			}
		}
	}
}
