/*
 * Reads and writes the selected skin number in the app's default shared preferences, stored as a
 * string under the skinSelect key.
 */
package pl.lorriren.structs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.geometerplus.zlibrary.ui.android.library.ZLAndroidApplication;

public class Skin {

    private Skin() {
    }

    public static final int SKIN_NEXTO = 0;
	public static final int SKIN_PLAY = 1;
	public static final int SKIN_WP = 2;
	public static final int SKIN_UNDEF = -1;

    private static final String SKIN_PROPERTY = "skinSelect";

	public static int getSkin() {
        final Context context = ZLAndroidApplication.Instance().getApplicationContext();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // An absent key gives the empty string, which fails to parse, so a fresh install reports
        // SKIN_NEXTO. Any stored number is returned unchecked, so SKIN_UNDEF or an unknown value
        // passes through.
        final String skinStr = prefs.getString(SKIN_PROPERTY, "");
        int ret = SKIN_NEXTO;

        try {
            ret = Integer.parseInt(skinStr);
        } catch (Exception ex) {
            ret = SKIN_NEXTO;
        }

        return ret;
	}

	public static void setSkin(int skin) {
        final Context context = ZLAndroidApplication.Instance().getApplicationContext();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        
        final SharedPreferences.Editor edit = prefs.edit();
        // The value is written as text so getSkin can parse it back; for example, 2 is stored as
        // "2". commit writes synchronously before returning.
        edit.putString(SKIN_PROPERTY, skin + "");
        edit.commit();
	}

}
