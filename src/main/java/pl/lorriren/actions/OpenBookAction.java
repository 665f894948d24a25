/*
 * Opens a downloaded library product in the viewer that matches its file type. First it checks
 * that the product can be opened, then it builds the local file path and records the open time and
 * analytics events. Last it starts the PDF, audio or EPUB activity, with extras that describe the
 * book. Products that fail the checks are ignored without feedback.
 */
package pl.lorriren.actions;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.io.File;

import org.geometerplus.android.fbreader.FBReader;
import org.geometerplus.zlibrary.ui.android.library.ZLAndroidApplication;

import pl.lorriren.activities.AudioActivity;
import pl.lorriren.activities.PDF2Activity;
import pl.lorriren.downloadmgr.DownloadManager;
import pl.lorriren.prod.Product;
import pl.lorriren.statistics.GoogleAnalytics;
import pl.lorriren.structs.CompilationOwner;
import pl.lorriren.structs.TypeFile;

public class OpenBookAction implements Action {

	private Product p;
	private boolean libraryMode;
	/**
	 * When true, UpDateOpenPrenumTime is called instead of UpDateOpenTime.
	 */
	private boolean prenumerateMode;
	/**
	 * Forwarded unchanged to every launched viewer as the normalMode extra.
	 */
	private boolean normalMode;

	public OpenBookAction(Product p, boolean libraryMode,
			boolean prenumerateMode, boolean normalMode) {
		this.p = p;
		this.libraryMode = libraryMode;
		this.prenumerateMode = prenumerateMode;
		this.normalMode = normalMode;
	}

	@Override
	public void run(Activity provider) {
		// A product can be opened only when it is not loading, is a library file, has no child
		// products and is at FILESTATUS_100; an MP3 may also open at FILESTATUS_050.
		if (p != null && !p.isLoading() && p.isLibFile() && !p.hasChildrens()
				&& (p.getFileStatus() == Product.FILESTATUS_100 || (p.getFileStatus() == Product.FILESTATUS_050 && p.getFileType() == TypeFile.MP3))) {
			File clickedFile;
			// User files live by name in the user folder; store files use MD5 of the id as the
			// directory and MD5 of the id with "0" appended as the file name, e.g. id 42 gives
			// MD5(42)/MD5("420").
			if (p.isUserFile()) {
				clickedFile = new File(CompilationOwner.getUserFolder() + "/"
						+ p.getName());
			} else {
				clickedFile = new File(CompilationOwner.getEBookFolder() + "/"
						+ DownloadManager.MD5(p.getId()) + "/"
						+ DownloadManager.MD5(p.getId() + "" + 0));
			}
			if (prenumerateMode) {
				p.UpDateOpenPrenumTime();
			} else {
				p.UpDateOpenTime();
			}
			GoogleAnalytics.TrackEventProductOpen(p);
			// Free-product tracking applies to store products only, never to user files.
			if (!p.isUserFile() && p.getPrice() <= 0f) {
				GoogleAnalytics.TrackEventFreeProductOpen(p);
			}
			// Other file types start no viewer, although the open time and analytics are already
			// recorded.
			switch (p.getFileType()) {
			case TypeFile.PDF:
				// The PDF path is also saved as readerPath in default preferences; commit writes
				// it synchronously before the viewer starts.
				SharedPreferences preferences = PreferenceManager
						.getDefaultSharedPreferences(ZLAndroidApplication
								.Instance().getApplicationContext());
				SharedPreferences.Editor preferencesEditor = preferences
						.edit();
				preferencesEditor.putString("readerPath",
						clickedFile.getAbsolutePath());
				preferencesEditor.commit();
				Intent intent = new Intent();
				intent.putExtra("normalMode", normalMode);
				intent.putExtra("BookPath", clickedFile.getAbsolutePath());
				intent.putExtra("product", p);
				intent.setDataAndType(Uri.fromFile(clickedFile),
						"application/pdf");
				intent.setClass(provider.getApplicationContext(),
						PDF2Activity.class);
				intent.setAction(android.content.Intent.ACTION_VIEW);
				provider.startActivity(intent);
				break;
			case TypeFile.MP3:
				intent = new Intent(provider.getApplicationContext(),
						AudioActivity.class);
				// Store audio uses MD5 of the id as the album name, matching the folder
				// Album.DeSerializeElement reads under the audiobook folder.
				if (p.isUserFile()) {
					intent.putExtra("albumName", p.getName());
				} else {
					intent.putExtra("albumName",
							DownloadManager.MD5(String.valueOf(p.getId())));
				}
				intent.putExtra("normalMode", normalMode);
				intent.putExtra("userFile", p.isUserFile());
				intent.putExtra("audioID", p.getId());
				intent.putExtra("product", p);
				provider.startActivity(intent);
				break;
			case TypeFile.EPUB:
				intent = new Intent(provider.getApplicationContext(),
						FBReader.class);
				// DRM books send the product name as BookPath, alongside the BookIDDRM extra set
				// below.
				if (p.isDRM()) {
					intent.putExtra("BookPath", p.getName());
				} else {
					intent.putExtra("BookPath", clickedFile.getAbsolutePath());
				}
				if (p.isXorProtected()) {
					intent.putExtra("BookXorKey", p.getXorKey());
				}
				intent.putExtra("BookIDDRM", p.getTorlatorId());
				intent.putExtra("normalMode", normalMode);
				intent.putExtra("userF", p.isUserFile());
				provider.startActivity(intent);
				break;
			}
		}
	}

}
