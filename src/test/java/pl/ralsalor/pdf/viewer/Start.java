/*
 * Resolves the manifest's launcher activity through the package manager and starts it against a
 * local server, whose address goes into the shop.server system property. It then runs the main
 * looper for about 5 s and follows at most one activity that the launcher started. Finally it
 * prints that screen's visible texts and clickable descriptions. The server is stopped in finally,
 * even when a step throws.
 */
package pl.ralsalor.pdf.viewer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * The start (README): runs the manifest's launcher activity with the stand-in server on this machine,
 * waits out the splash and prints the screen it then shows. Not part of the test suite:
 * mvn -q test -Dtest=Start (surefire runs only *Test classes otherwise).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		// The port comes from the system property "port"; its default 0 lets the server take any
		// free port.
		StandInServer server = StandInServer.start(Integer.getInteger("port", 0));
		// Set before any activity is built, so the app started below sees this server's address.
		System.setProperty("shop.server", "http://127.0.0.1:" + server.getPort());
		try {
			Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setPackage(RuntimeEnvironment.getApplication().getPackageName());
			ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
					.queryIntentActivities(main, PackageManager.MATCH_ALL).get(0);
			main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
			Activity shown = Robolectric.buildActivity(
					Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main).setup().get();
			// 50 rounds of 100 ms of real sleep, about 5 s of background work with the looper
			// drained each round.
			for (int i = 0; i < 50; i++) {
				Thread.sleep(100);
				shadowOf(Looper.getMainLooper()).idle();
			}
			// Follows only one started activity; a further hop from the next screen is not
			// followed.
			Intent next = shadowOf(shown).getNextStartedActivity();
			if (next != null) {
				shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
						.asSubclass(Activity.class), next).setup().get();
				shadowOf(Looper.getMainLooper()).idle();
			}
			System.out.println("Screen: " + shown.getClass().getName());
			print(shown.getWindow().getDecorView());
		} finally {
			server.stop();
		}
	}

	/**
	 * Skips an invisible view together with its whole subtree. A TextView with text is printed,
	 * with a [button] prefix for Buttons. Any other clickable view with a content description is
	 * printed as a button. Children are visited depth-first.
	 */
	private static void print(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println((v instanceof Button ? "[button] " : "") + ((TextView) v).getText());
		else if (v.isClickable() && v.getContentDescription() != null)
			System.out.println("[button] " + v.getContentDescription());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}
