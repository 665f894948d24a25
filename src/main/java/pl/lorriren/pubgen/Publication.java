/*
 * Represents one publication bundled with the app as a raw resource, along with a raw resource for
 * its cover image and a name. Whether it has been unpacked is stored in the default shared
 * preferences under "PUB_" plus the name.
 */
package pl.lorriren.pubgen;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.geometerplus.zlibrary.ui.android.library.ZLAndroidApplication;

public class Publication {
	private String name;
	private int raw;
	private int imgRaw; // Cover Image
	
	private static final String PREFIX = "PUB_";
	
	public Publication(int raw, int imgRaw, String name) {
		this.raw = raw;
		this.name = name;
		this.imgRaw = imgRaw;
	}
	
	public int getRaw() {
		return raw;
	}
	
	public int getImageRaw() {
		return imgRaw;
	}
	
	public String getName() {
		return name;
	}
	
	public String getFileName() {
		// The ".epub" suffix is added only when it is missing, so "Guide" and "Guide.epub" both
		// give "Guide.epub".
		return name.endsWith(".epub") ? name : name + ".epub";
	}
	
	public boolean isUnPacked() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ZLAndroidApplication.Instance().getApplicationContext());
		// A publication that was never marked reads as false, because the key is absent.
		return preferences.getBoolean(PREFIX +name, false);
	}
	
	public void MarkUnPacked() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ZLAndroidApplication.Instance().getApplicationContext());
		SharedPreferences.Editor preferencesEditor = preferences.edit();
		preferencesEditor.putBoolean(PREFIX +name, true);
		// commit writes the flag synchronously, so a later isUnPacked sees it at once.
		preferencesEditor.commit();
	}
}
