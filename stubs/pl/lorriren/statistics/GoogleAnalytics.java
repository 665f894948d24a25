/*
 * Stand-in for the app's Google Analytics tracker (the analytics service can't be had here).
 * Only the static members the code calls; each event is recorded to the log, nothing is sent.
 */
package pl.lorriren.statistics;

import java.io.File;

import pl.lorriren.prod.Product;
import android.app.Activity;
import android.util.Log;

public class GoogleAnalytics {
	private static final String TAG = "GoogleAnalytics";

	private static void track(String event, Object value) {
		Log.i(TAG, event + ": " + value);
	}

	public static void StartTracting(Activity a) { track("start", a.getClass().getSimpleName()); }
	public static void StopTracting(Activity a) { track("stop", a.getClass().getSimpleName()); }
	public static void TrackEventShowCategory(String category) { track("category", category); }
	public static void TrackEventShowList(String list) { track("list", list); }
	public static void TrackEventSearchWord(String word) { track("search", word); }
	public static void TrackEventImportProduct(File f) { track("import", f.getName()); }
	public static void TrackEventNewAccount(String mail) { track("new account", mail); }
	public static void TrackEventProductOpen(Product p) { track("open", p.getId()); }
	public static void TrackEventFreeProductOpen(Product p) { track("free open", p.getId()); }
	public static void TrackEventDownloadStartProduct(Product p) { track("download start", p.getId()); }
	public static void TrackEventDownloadEndProduct(Product p) { track("download end", p.getId()); }
	public static void TrackTransactionAdd(Product p, int method, String category) { track("transaction add", p.getId() + " " + method + " " + category); }
	public static void TrackTransactionCommit() { track("transaction", "commit"); }
	public static void TrackTransactionClear() { track("transaction", "clear"); }
	public static void ReleaseResources() { track("release", ""); }
}
