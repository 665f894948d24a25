package pl.lorriren.pdf;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 * Paths of the recently opened PDF files, most recent first, kept in the shared preferences.
 */
public class Recent extends ArrayList<String> {
	private static final long serialVersionUID = 1L;
	private static final String PREFS = "recent";
	private static final String KEY = "recent";
	private static final int MAX = 10;

	private final SharedPreferences preferences;

	public Recent(Context context) {
		preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String saved = preferences.getString(KEY, "");
		for (String path : saved.split("\n")) {
			if (path.length() > 0) add(path);
		}
	}

	/**
	 * Drops repeated paths (the first one stays), keeps the MAX newest and saves the list.
	 */
	public void commit() {
		ArrayList<String> unique = new ArrayList<String>(new LinkedHashSet<String>(this));
		clear();
		addAll(unique.subList(0, Math.min(MAX, unique.size())));
		preferences.edit().putString(KEY, String.join("\n", this)).commit();
	}
}
