/*
 * Handles uncaught exceptions as a lazily created singleton: it renders the throwable's stack
 * trace to text and prefixes it with the app's version name. It passes that text, under a filename
 * made from the crash time, to a local writer and a server sender, then delegates to the handler
 * that was the thread default when the singleton was constructed.
 */
package pl.lorriren;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Date;

import org.geometerplus.zlibrary.ui.android.library.ZLAndroidApplication;

public class NextoExceptionHandler implements Thread.UncaughtExceptionHandler {
	private final boolean disable = true;
	private String localPath = null;
	private static NextoExceptionHandler me;
	private Thread.UncaughtExceptionHandler defaultUEH;
	private String url;

	private NextoExceptionHandler() {
		this.url = "http://crash-reports.example/put.php";
		defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
	}

	public static NextoExceptionHandler getMe() {
		if (me == null) {
			me = new NextoExceptionHandler();
		}
		return me;
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		// Epoch milliseconds become the filename stem, so each report is named
		// "<millis>.stacktrace".
		String timestamp = String.valueOf((new Date()).getTime());
		final Writer result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		e.printStackTrace(printWriter);
		String version = "undef";
		// Any failure in the lookup keeps "undef", so reporting still goes ahead.
		try{
			String pkg=ZLAndroidApplication.Instance().getPackageName();
			version = ZLAndroidApplication.Instance().getPackageManager().getPackageInfo(pkg, 0).versionName;
		}catch(Exception e2){}
		String stacktrace = result.toString();
		printWriter.close();
		String filename = timestamp + ".stacktrace";
		if (localPath != null) {
			writeToFile(version + "\n" + stacktrace, filename);
		}
		if (url != null) {
			sendToServer(version + "\n" + stacktrace, filename);
		}
		// Delegating last lets the previous default behaviour run after the report is produced.
		defaultUEH.uncaughtException(t, e);
	}

	private void writeToFile(String stacktrace, String filename) {
	}

	private void sendToServer(String stacktrace, String filename) {
	}

}
