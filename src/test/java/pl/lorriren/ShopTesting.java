package pl.lorriren;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pl.lorriren.prod.ProductManager;
import pl.lorriren.sapi.LocalLIBManager;
import standin.StandInServer;

/** Shared steps of the shop, account and buying tests: the stand-in server, waiting, dialogs. */
public class ShopTesting {
	public static StandInServer startServer() throws Exception {
		StandInServer s = StandInServer.start(0);
		System.setProperty("shop.server", "http://127.0.0.1:" + s.getPort());
		return s;
	}

	public static void stopServer(StandInServer s) {
		s.stop();
		System.clearProperty("shop.server");
	}

	/**
	 * Waits for the library's lists still loading and the log-in's synchronisation, which would
	 * otherwise post into, or change the state of, the next test.
	 */
	public static void waitForAppThreads() {
		for (Thread t : Thread.getAllStackTraces().keySet())
			for (StackTraceElement e : t.getStackTrace())
				if (e.getClassName().startsWith("pl.lorriren.activities.LibraryActivity$")
						|| e.getClassName().startsWith("pl.lorriren.sapi.ServerAPI$SerwerSynchro$")) {
					try {
						t.join(10000);
					} catch (InterruptedException x) {
						throw new RuntimeException(x);
					}
					break;
				}
	}

	/** Releases the app's singletons so the next test starts with none. */
	public static void release() {
		waitForAppThreads();
		idle();
		SingleTonReleaser.ReleaseAll();
		ProductManager.getInstance().ReleaseResources();
		LocalLIBManager.getInstance().ReleaseResources();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper while the app's threads work, until the condition holds (10 s at most). */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			idle();
			if (condition.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	public static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Waits until a toast with the text of the string resource has been shown. */
	public static void waitToast(int res) {
		final String want = RuntimeEnvironment.getApplication().getString(res);
		waitFor(() -> ShadowToast.showedToast(want));
	}

	public static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** Waits until the latest shown dialog is an alert with the message of the string resource. */
	public static AlertDialog waitAlert(int res) {
		return waitAlert(RuntimeEnvironment.getApplication().getString(res));
	}

	public static AlertDialog waitAlert(String text) {
		waitFor(() -> dialog() instanceof AlertDialog && dialog().isShowing() && text.equals(message((AlertDialog) dialog())));
		return (AlertDialog) dialog();
	}

	public static String message(AlertDialog d) {
		TextView t = d.findViewById(android.R.id.message);
		return t == null || t.getText() == null ? null : t.getText().toString();
	}

	public static void click(Dialog d, int which) {
		((AlertDialog) d).getButton(which).performClick();
		idle();
	}

	public static final int OK = DialogInterface.BUTTON_POSITIVE, NEUTRAL = DialogInterface.BUTTON_NEUTRAL;
}
