/*
 * A run-once action that opens the Bookmark database with the application context, clears it and
 * closes it again, under the key "clearPdfDB".
 */
package pl.lorriren.runonce;

import org.geometerplus.zlibrary.ui.android.library.ZLAndroidApplication;

import pl.lorriren.pdf.Bookmark;

public class ClearPDF_DB implements RunOnceAction {
	private static final String KEY = "clearPdfDB";

	@Override
	public void RunOnce() {
		Bookmark b = new Bookmark(ZLAndroidApplication.Instance().getApplicationContext()).open();
		b.ClearDB();
		b.close();
	}

	@Override
	public String getKey() {
		return KEY;
	}

}
