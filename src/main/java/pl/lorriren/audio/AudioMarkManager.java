/*
 * Stores audio bookmarks in a SQLite table, one row per mark with product id, fragment, position
 * and name under an auto-increment id. getInstance lazily builds one shared helper from the
 * application context, and ReleaseResources closes it. Add inserts rows, DeleteProduct and
 * DeleteMark remove them by product or by row id, and Get returns a product's marks as an array.
 */
package pl.lorriren.audio;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.geometerplus.zlibrary.ui.android.library.ZLAndroidApplication;

import pl.ralsalor.pdf.viewer.activities.LuncherActivity;
import pl.lorriren.StaticResourceReleaser;
import pl.lorriren.prod.Product;

public class AudioMarkManager extends SQLiteOpenHelper implements
		StaticResourceReleaser {

	private static final String DATABASE_NAME = "audiomarks";
	private static final String DATABASE_TABLE = "marks";
	private static final int DATABASE_VERSION = 1;

	/**
	 * Column names in table order; Get passes this array as the projection and then reads cursor
	 * columns 0 to 4 by index, so the order matters.
	 */
	private static final String[] DB_COLUMNS = { "id", "prodId", "fragment",
			"poz", "name" };
	private static final String TABLE_CREATE = "CREATE TABLE " + DATABASE_TABLE
			+ " (" + DB_COLUMNS[0] + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ DB_COLUMNS[1] + " INT, " + DB_COLUMNS[2] + " INT, "
			+ DB_COLUMNS[3] + " INT, " + DB_COLUMNS[4] + " VARCHAR(150));";

	private static AudioMarkManager instance = null;

	public static AudioMarkManager getInstance() {
		if (instance == null) {
			instance = new AudioMarkManager(ZLAndroidApplication.Instance()
					.getApplicationContext());
		}
		return instance;
	}

	@Override
	public void ReleaseResources() {
		// Closes the open database and drops the shared reference.
		close();
		// Once the reference is cleared, the next getInstance call builds a new helper instead of
		// returning the closed one.
		instance = null;

	}

	public AudioMarkManager(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(TABLE_CREATE);

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	public boolean Add(AudioMark mark) {
		return Add(mark.getProdId(), mark.getFragment(), mark.getPoz(),
				mark.getName());
	}

	public boolean Add(int prodId, int fragment, int poz, String name) {
		if (prodId < 0) {
			return false;
		}

		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(DB_COLUMNS[1], prodId);
		values.put(DB_COLUMNS[2], fragment);
		values.put(DB_COLUMNS[3], poz);
		values.put(DB_COLUMNS[4], name);

		// insert returns the new row id, or -1 on failure, and auto-increment ids start at 1, so a
		// positive value means the row was stored.
		if ((db.insert(DATABASE_TABLE, null, values)) > 0) {
			return true;
		} else {
			return false;
		}

	}

	public int DeleteProduct(int prodId) {
		if (prodId < 0) {
			return 0;
		}
		int value = 0;
		// Any failure while opening or deleting is swallowed and reported as 0 rows deleted; the
		// stack trace is printed only in debug mode.
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			value = db.delete(DATABASE_TABLE, DB_COLUMNS[1] + " = " + prodId,
					null);
			db.close();
		} catch (Exception e) {
			if (LuncherActivity.DEBUG_MODE) {
				e.printStackTrace();
			}

		}
		return value;
	}

	public int DeleteMark(int id) {
		if (id < 0) {
			return 0;
		}
		int value = 0;
		SQLiteDatabase db = this.getWritableDatabase();
		// id is the primary key, so this removes at most one row and returns 0 or 1.
		value = db.delete(DATABASE_TABLE,
				DB_COLUMNS[0] + " = " + id, null);
		db.close();
		return value;
	}

	public AudioMark[] Get(Product p) {
		return Get(p.getId());
	}

	public AudioMark[] Get(int prodId) {
		// Callers must handle null: it is returned both for a negative id and for a product with
		// no marks, never an empty array.
		if (prodId < 0) {
			return null;
		}

		SQLiteDatabase db = this.getReadableDatabase();

		Cursor curs = db.query(DATABASE_TABLE, DB_COLUMNS,
				DB_COLUMNS[1] + " = " + prodId, null, null, null, null);

		AudioMark[] marks;

		int count = curs.getCount();

		if (count > 0) {
			marks = new AudioMark[count];
			int licz = 0;
			while (curs.moveToNext()) {
				try {
					// Rows fill the array in cursor order, and the array was sized from getCount.
					marks[licz++] = new AudioMark(
							curs.getInt(0), // ID
							curs.getInt(1), // ID produktu
							curs.getInt(2), // ID fragmentu
							curs.getInt(3), // POZYCJA
							curs.getString(4) // NAZWA
					);
				} catch (Exception e) {
					if (LuncherActivity.DEBUG_MODE) {
						e.printStackTrace();
					}
				}
			}
			curs.close();
			return marks;

		} else {
			curs.close();
			return null;
		}

	}
}
