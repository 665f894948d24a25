package pl.lorriren.pdf;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * SQLite store of the last reading position of each PDF file, one row per file path.
 * Used as new Bookmark(context).open() ... close().
 */
public class Bookmark extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "pdfbookmarks";
	private static final String DATABASE_TABLE = "last";
	private static final int DATABASE_VERSION = 1;
	private static final String[] DB_COLUMNS = { "file", "pages", "page", "zoom", "rotation", "offset_x" };

	private SQLiteDatabase db;

	public Bookmark(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + DATABASE_TABLE + " (" + DB_COLUMNS[0] + " TEXT PRIMARY KEY, "
				+ DB_COLUMNS[1] + " INT, " + DB_COLUMNS[2] + " INT, " + DB_COLUMNS[3] + " REAL, "
				+ DB_COLUMNS[4] + " INT, " + DB_COLUMNS[5] + " INT);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public Bookmark open() {
		db = getWritableDatabase();
		return this;
	}

	@Override
	public void close() {
		super.close();
		db = null;
	}

	/**
	 * @return the saved position of the file, or null when there is none
	 */
	public BookmarkEntry getLast(String file) {
		BookmarkEntry entry = null;
		Cursor c = db.query(DATABASE_TABLE, DB_COLUMNS, DB_COLUMNS[0] + " = ?", new String[] { file }, null, null, null);
		if (c.moveToFirst()) {
			entry = new BookmarkEntry(c.getInt(1), c.getInt(2), c.getFloat(3), c.getInt(4), c.getInt(5));
		}
		c.close();
		return entry;
	}

	/**
	 * Replaces the saved position of the file.
	 */
	public void setLast(String file, BookmarkEntry entry) {
		ContentValues values = new ContentValues();
		values.put(DB_COLUMNS[0], file);
		values.put(DB_COLUMNS[1], entry.numberOfPages);
		values.put(DB_COLUMNS[2], entry.page);
		values.put(DB_COLUMNS[3], entry.zoom);
		values.put(DB_COLUMNS[4], entry.rotation);
		values.put(DB_COLUMNS[5], entry.offsetX);
		db.replace(DATABASE_TABLE, null, values);
	}

	/**
	 * Forgets every saved position.
	 */
	public void ClearDB() {
		db.delete(DATABASE_TABLE, null, null);
	}
}
