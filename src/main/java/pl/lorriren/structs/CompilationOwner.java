/*
 * Maps the build target held in LuncherActivity.COMPLIE_FOR to a partner domain, a shop name and
 * the storage folders the app uses. The COMPILE_* constants are the possible targets. Every getter
 * switches on that one static value, so all answers change together when it changes. Folder paths
 * are built once, at class load, from the external storage root and stay fixed afterwards.
 */
package pl.lorriren.structs;

import android.os.Environment;

import java.io.File;

import org.geometerplus.zlibrary.ui.android.library.ZLAndroidApplication;

import pl.ralsalor.pdf.viewer.R;
import pl.ralsalor.pdf.viewer.activities.LuncherActivity;

public class CompilationOwner {

	public static final int COMPILE_NEXTO = 1;
	public static final int COMPILE_SAMSUNG = 2;
	public static final int COMPILE_PLUS = 3;
	public static final int COMPILE_PLAY = 4;
	public static final int COMPILE_WP = 5;
	public static final int COMPILE_MANTA = 6;

	/**
	 * Read once when the class initialises. It must stay declared above the PATH_* fields: static
	 * fields initialise in textual order, and a later declaration would leave it null while they
	 * are built, giving paths that start with null.
	 */
	public final static File SD_ROOT = Environment.getExternalStorageDirectory();

	public static final int PARTNER_NEXTO = 154132;
	public static final int PARTNER_SAMSUNG = 154133;
	public static final int PARTNER_PLUS = -1;
	public static final int PARTNER_PLAY = -1;
	public static final int PARTNER_WP = 155102;
	public static final int PARTNER_MANTA = 158827;

	private static final String DOMAIN_NEXTO = "http://www.bookshop.example/";
	private static final String DOMAIN_WP = "http://ebooks-portal.example/";

	private static final String FOLDER_NEXTO = "Nexto";
	private static final String FOLDER_WP = "Cyfrowe Ksiazki";
	private static final String FOLDER_PLAY = "Play Czytelnia";

	/**
	 * Unlike the paths below, the DRM paths do not start with SD_ROOT, so each is a relative path
	 * made of its folder name followed by /E/drm.
	 */
	private static final String PATH_DRM_PLAY = FOLDER_PLAY + "/E/drm";
	private static final String PATH_DRM_WP = FOLDER_WP + "/E/drm";
	private static final String PATH_DRM_NEXTO = FOLDER_NEXTO + "/E/drm";
	private static final String PATH_NEXTO = SD_ROOT + "/" + FOLDER_NEXTO;
	private static final String PATH_WP = SD_ROOT + "/" + FOLDER_WP;
	private static final String PATH_PLAY = SD_ROOT + "/" + FOLDER_PLAY;

	/**
	 * Example: with a storage root of /sdcard, PATH_TEMP_WP becomes /sdcard/Cyfrowe Ksiazki/.temp.
	 */
	private static final String PATH_TEMP_NEXTO = PATH_NEXTO + "/.temp";
	private static final String PATH_TEMP_WP = PATH_WP + "/.temp";
	private static final String PATH_TEMP_PLAY = PATH_PLAY + "/.temp";

	private static final String PATH_USER_NEXTO = PATH_NEXTO + "/User";
	private static final String PATH_USER_WP = PATH_WP + "/User";
	private static final String PATH_USER_PLAY = PATH_PLAY + "/User";

	private static final String PATH_AUDIO_NEXTO = PATH_NEXTO + "/A";
	private static final String PATH_AUDIO_WP = PATH_WP + "/A";
	private static final String PATH_AUDIO_PLAY = PATH_PLAY + "/A";

	private static final String PATH_EBOOK_NEXTO = PATH_NEXTO + "/E";
	private static final String PATH_EBOOK_WP = PATH_WP + "/E";
	private static final String PATH_EBOOK_PLAY = PATH_PLAY + "/E";

    private CompilationOwner() {
    }

	public static String getPartnerDomain()
	{
		// Only COMPILE_WP gets its own domain; every other target, COMPILE_PLAY included, falls to
		// the default.
		switch (LuncherActivity.COMPLIE_FOR) {
		case CompilationOwner.COMPILE_WP:
			return DOMAIN_WP;
        default:
			return DOMAIN_NEXTO;
		}
	}
	public static String getShopName()
	{
		// Resolves a string resource through the application object returned by
		// ZLAndroidApplication.Instance(); as with the domain, only COMPILE_WP differs.
		switch (LuncherActivity.COMPLIE_FOR) {
        case CompilationOwner.COMPILE_WP:
            return ZLAndroidApplication.Instance().getString(R.string.app_name_wp);
        default:
            return ZLAndroidApplication.Instance().getString(R.string.app_name);
		}
	}
	public static String getUserFolder() {
		// COMPILE_WP and COMPILE_PLAY have their own folders. COMPILE_NEXTO, COMPILE_SAMSUNG,
		// COMPILE_PLUS, COMPILE_MANTA and any unknown value share the default, and the folder
		// getters below follow the same split.
		switch (LuncherActivity.COMPLIE_FOR) {
		case CompilationOwner.COMPILE_WP:
			return PATH_USER_WP;
		case CompilationOwner.COMPILE_PLAY:
			return PATH_USER_PLAY;
        default:
			return PATH_USER_NEXTO;
		}
	}

	public static String getDRMFolder() {
		switch (LuncherActivity.COMPLIE_FOR) {
		case CompilationOwner.COMPILE_WP:
			return PATH_DRM_WP;
		case CompilationOwner.COMPILE_PLAY:
			return PATH_DRM_PLAY;
        default:
			return PATH_DRM_NEXTO;
		}
	}

	public static String getAudioBookFolder() {
		switch (LuncherActivity.COMPLIE_FOR) {
		case CompilationOwner.COMPILE_WP:
			return PATH_AUDIO_WP;
		case CompilationOwner.COMPILE_PLAY:
			return PATH_AUDIO_PLAY;
        default:
			return PATH_AUDIO_NEXTO;
		}
	}

	public static String getEBookFolder() {
		switch (LuncherActivity.COMPLIE_FOR) {
		case CompilationOwner.COMPILE_WP:
			return PATH_EBOOK_WP;
		case CompilationOwner.COMPILE_PLAY:
			return PATH_EBOOK_PLAY;
        default:
			return PATH_EBOOK_NEXTO;
		}
	}

	public static String getTempFolder() {
		switch (LuncherActivity.COMPLIE_FOR) {
		case CompilationOwner.COMPILE_WP:
			return PATH_TEMP_WP;
		case CompilationOwner.COMPILE_PLAY:
			return PATH_TEMP_PLAY;
        default:
			return PATH_TEMP_NEXTO;
		}
	}

}
