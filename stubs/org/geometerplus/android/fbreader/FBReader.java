/*
 * Stand-in for the FBReader engine's reader activity org.geometerplus.android.fbreader.FBReader (the engine and its
 * native format plugins are outside code that can't be had): a plain reader that opens the book the intent names
 * through ZLFile.createFileByPath (plain, XOR-protected or DRM), reads the EPUB's title and first chapter with
 * java.util.zip, and shows them; its options menu opens the text options panel.
 */
package org.geometerplus.android.fbreader;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.geometerplus.fbreader.fbreader.FBReaderApp;
import org.geometerplus.zlibrary.core.filesystem.ZLFile;
import org.geometerplus.zlibrary.core.library.ZLibrary;
import org.geometerplus.zlibrary.core.view.ZLViewWidget;
import org.geometerplus.zlibrary.text.view.style.ZLTextStyleCollection;

import pl.lorriren.activities.LibraryActivity;

public class FBReader extends Activity implements ZLViewWidget {
	public static final String OPEN_ERROR = "Nie można otworzyć książki";

	private RelativeLayout myRoot;
	private TextView myTitleView;
	private TextView myTextView;
	private FBReaderApp myFBReaderApp;
	private TextOptionPopup myTextOptionPanel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myTitleView = new TextView(this);
		myTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
		myTextView = new TextView(this);
		final ScrollView scroll = new ScrollView(this);
		scroll.addView(myTextView);
		final LinearLayout page = new LinearLayout(this);
		page.setOrientation(LinearLayout.VERTICAL);
		page.setPadding(16, 16, 16, 16);
		page.addView(myTitleView);
		page.addView(scroll);
		myRoot = new RelativeLayout(this);
		myRoot.addView(page, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		setContentView(myRoot);
		myTextView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (myTextOptionPanel != null) {
					myTextOptionPanel.hide_();
				}
			}
		});

		new ZLibrary(this);
		myFBReaderApp = new FBReaderApp(this);
		myFBReaderApp.addAction("day", new Runnable() {
			public void run() {
				setColors(Color.WHITE, Color.BLACK);
			}
		});
		myFBReaderApp.addAction("night", new Runnable() {
			public void run() {
				setColors(Color.BLACK, Color.LTGRAY);
			}
		});
		setColors(Color.WHITE, Color.BLACK);
		repaint();

		final Intent intent = getIntent();
		new Thread(new Runnable() {
			public void run() {
				String[] read;
				try {
					read = readEpub(ZLFile.createFileByPath(intent.getStringExtra("BookPath"),
							intent.getIntExtra("BookIDDRM", -1), intent.getStringExtra("BookXorKey")).getInputStream());
				} catch (Exception e) {
					read = new String[] { OPEN_ERROR, "" };
				}
				final String[] shown = read;
				runOnUiThread(new Runnable() {
					public void run() {
						myTitleView.setText(shown[0]);
						myTextView.setText(shown[1]);
					}
				});
			}
		}).start();
	}

	private void setColors(int background, int text) {
		myRoot.setBackgroundColor(background);
		myTitleView.setTextColor(text);
		myTextView.setTextColor(text);
	}

	/** Shows the text at the base style's font size. */
	public void repaint() {
		myTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
				ZLTextStyleCollection.Instance().getBaseStyle().FontSizeOption.getValue());
	}

	public void showTextOptionPanel() {
		if (myTextOptionPanel == null) {
			myTextOptionPanel = new TextOptionPopup(myFBReaderApp);
			myTextOptionPanel.createControlPanel(this, myRoot, PopupWindow.Location.Bottom);
		}
		myTextOptionPanel.show_();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add("Tekst");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		new ShowTextOptionAction(this, myFBReaderApp).run();
		return true;
	}

	/** Opened outside the library (normalMode false), Back goes to the library. */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && !getIntent().getBooleanExtra("normalMode", true)) {
			startActivity(new Intent(this, LibraryActivity.class));
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Gives the title and the first spine chapter's text: container.xml names the package file, whose dc:title is
	 * the title and whose first itemref names the manifest item of the chapter.
	 */
	private static String[] readEpub(InputStream stream) throws IOException {
		final HashMap<String, String> entries = new HashMap<String, String>();
		final ZipInputStream zip = new ZipInputStream(stream);
		try {
			final byte[] buffer = new byte[8192];
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
				final ByteArrayOutputStream data = new ByteArrayOutputStream();
				for (int n = zip.read(buffer); n != -1; n = zip.read(buffer)) {
					data.write(buffer, 0, n);
				}
				entries.put(entry.getName(), data.toString("UTF-8"));
			}
		} finally {
			zip.close();
		}
		final String opfPath = find(entries.get("META-INF/container.xml"), "full-path=[\"']([^\"']+)");
		final String opf = entries.get(opfPath);
		final String idref = find(opf, "<itemref[^>]*idref=[\"']([^\"']+)");
		String href = null;
		final Matcher items = Pattern.compile("<item\\s[^>]*>").matcher(opf);
		while (href == null && items.find()) {
			if (idref.equals(find(items.group(), "\\sid=[\"']([^\"']+)"))) {
				href = find(items.group(), "href=[\"']([^\"']+)");
			}
		}
		// Only the first spine item is shown, resolved against the package file's folder: book.opf
		// at the root gives the prefix "", so href c.xhtml names the entry c.xhtml. FBReader
		// itself lays out every spine item of the book.
		final String chapter = entries.get(opfPath.substring(0, opfPath.lastIndexOf('/') + 1) + Uri.decode(href));
		return new String[] {
				Html.fromHtml(find(opf, "<dc:title[^>]*>(.*?)</dc:title>")).toString().trim(),
				Html.fromHtml(find(chapter, "<body[^>]*>(.*)</body>")).toString().trim() };
	}

	private static String find(String text, String regex) throws IOException {
		final Matcher m = Pattern.compile(regex, Pattern.DOTALL).matcher(text);
		if (!m.find()) {
			throw new IOException("not an EPUB: " + regex);
		}
		return m.group(1);
	}
}
