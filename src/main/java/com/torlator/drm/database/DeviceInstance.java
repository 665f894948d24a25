/*
 * Keeps one device's activation record (device id, username and password) in a single-row SQLite
 * table, encrypting each value with a Cryptographic instance keyed by a code built from the
 * telephony device id and the Android ID. The static create method builds one shared instance,
 * derives that code and then creates the cipher. Later calls return the same object until close
 * clears it. updateActivationData replaces the row, mixing the encrypted values among columns of
 * random filler, and caches the plain data. getActivationData returns that cache in preference to
 * reading and decrypting the row.
 */
package com.torlator.drm.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.torlator.api.DeviceConfigurationException;
import com.torlator.drm.Cryptographic;
import com.torlator.drm.Loggers;
import com.torlator.drm.database.query.CreateTableQuery;
import com.torlator.drm.database.query.QueryBuilder;
import com.torlator.drm.database.query.SqlDatatype;
import com.torlator.drm.exceptions.CryptographicException;
import com.torlator.drm.protocol.data.DeviceData;

import java.util.Random;

public class DeviceInstance {
	
	/**
	 * Eight BLOB columns, of which three hold encrypted values: COLUMN_DEV_ID the device id,
	 * COLUMN_USERNAME the username and COLUMN_PASSWORD2 the password. The other five receive fresh
	 * random bytes on every write.
	 */
	private static final String COLUMN_DEV_ID4 = "faj39cnvaa993af12",
			COLUMN_DEV_ID2 = "r32rq3fqfvvsrsv43", COLUMN_DEV_ID5 = "a5R22AW4gaeG23F5f",
			COLUMN_DEV_ID = "awfeawf3f9faid93f",
			COLUMN_USERNAME = "f39auf409qafwso39",
			COLUMN_PASSWORD3 = "dj2p9dj2356_jdfjd", COLUMN_PASSWORD2 = "fpMya9Uk9xvOj7pJ7",
			COLUMN_PASSWORD = "r2611jhk4nab5HxM0";
	public static final String TABLE_NAME = "device_instance";
	/**
	 * Shared object returned by create; close sets it to null, so the next create builds and
	 * initialises a new one.
	 */
	private static DeviceInstance instance;
	private Cryptographic cryptoInstance;
	private final SQLiteDatabase database;
	private final Context context;
	/**
	 * Set by initUniqueCode during create, before getCrypto first runs, because the cipher is
	 * derived from it.
	 */
	private String uniqueCode;
	private Random random = new Random();
	/**
	 * Plain data from the last successful updateActivationData on this object; while set,
	 * getActivationData does not touch the database.
	 */
	private DeviceData cache;

	private DeviceInstance(SQLiteDatabase database, Context ctx) {
		this.database = database;
		context = ctx;
	}

	/**
	 * Clears only the static reference; the database and context given to create are not closed
	 * here.
	 */
	public void close() {
		instance = null;
	}
	
	/**
	 * All three values are encrypted before anything is written. If any encryption fails, the
	 * exception is logged and the method returns, leaving the stored row and the cache unchanged.
	 */
	public void updateActivationData(DeviceData data) throws DeviceConfigurationException {
		ContentValues cv = new ContentValues();
		byte[] id = data.getDeviceId();
		byte[] pwd = data.getPassword();
		byte[] username = data.getUsername();
		try {
			id = getCrypto().encrypt(id);
			pwd = getCrypto().encrypt(pwd);
			username = getCrypto().encrypt(username);
		} catch (CryptographicException e) {
			Loggers.logEatedException(e);
			return;
		}
		// Filler lengths are 12, 16, 32, 24 and 16 bytes, one per non-data column.
		cv.put(COLUMN_DEV_ID2, getDummyBytes(12));
		cv.put(COLUMN_USERNAME, username);
		cv.put(COLUMN_DEV_ID4, getDummyBytes(16));
		cv.put(COLUMN_DEV_ID, id);
		cv.put(COLUMN_DEV_ID5, getDummyBytes(32));
		cv.put(COLUMN_PASSWORD, getDummyBytes(24));
		cv.put(COLUMN_PASSWORD2, pwd);
		cv.put(COLUMN_PASSWORD3, getDummyBytes(16));
		// Deleting before inserting keeps the table at one row, which getActivationData needs
		// because it reads only when the count is exactly 1.
		database.delete(TABLE_NAME, null, null);
		database.insert(TABLE_NAME, null, cv);
		cache = data;
	}

	/**
	 * Returns null when there is no cache and the table holds zero or several rows, or when
	 * decryption fails; that exception is only logged. A row read here is not stored in cache.
	 */
	public DeviceData getActivationData() throws DeviceConfigurationException {
		DeviceData result = null;
		if(cache != null) {
			result = cache;
		} else {
			String query = QueryBuilder.selectAll(TABLE_NAME).toString();
			Cursor c = database.rawQuery(query, null);
			try {
				if (c.getCount() == 1) {
					c.moveToFirst();
					byte[] devId = Utils.getBlob(c, COLUMN_DEV_ID);
					byte[] pwd = Utils.getBlob(c, COLUMN_PASSWORD2);
					byte[] username = Utils.getBlob(c, COLUMN_USERNAME);
					devId = getCrypto().decrypt(devId);
					pwd = getCrypto().decrypt(pwd);
					username = getCrypto().decrypt(username);
					result = new DeviceData(devId, username, pwd);
				}
			} catch (CryptographicException e) {
				Loggers.logEatedException(e);
			} finally {
				// Closed in finally so the cursor is released on both the success path and the
				// logged-failure path.
				c.close();
			}
		}
		return result;
	}

	/**
	 * @return the uniqueCode
	 */
	public String getUniqueCode() {
		return uniqueCode;
	}

	/**
	 * Creates the cipher lazily from uniqueCode; create calls this once so a
	 * DeviceConfigurationException from Cryptographic is thrown during creation.
	 */
	public Cryptographic getCrypto() throws DeviceConfigurationException {
		if (cryptoInstance == null) {
			cryptoInstance = Cryptographic.createInstance(uniqueCode);
		}
		return cryptoInstance;
	}

	private byte[] getDummyBytes(int length) {
		byte[] result = new byte[length];
		random.nextBytes(result);
		return result;
	}

	/**
	 * Joins the telephony device id and the Android ID with a colon, e.g. "123" and "abc" give
	 * "123:abc". A null part becomes the text "null" through string concatenation.
	 */
	private void initUniqueCode() {
		TelephonyManager tManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		uniqueCode = tManager.getDeviceId() + ":" + androidId;
	}

	/**
	 * When an instance already exists, the database and context passed in are ignored.
	 * initUniqueCode must run before getCrypto, since getCrypto reads uniqueCode.
	 */
	public static DeviceInstance create(SQLiteDatabase database, Context context)
			throws DeviceConfigurationException {
		if(instance != null) {
			return instance;
		}
		instance = new DeviceInstance(database, context);
		instance.initUniqueCode();
		instance.getCrypto();
		return instance;
	}

	/**
	 * All eight columns are NOT NULL BLOBs, so every insert has to supply each one, as
	 * updateActivationData does. Column order here does not matter because ContentValues are
	 * matched by name.
	 */
	public static String getCreateTableQuery() {
		CreateTableQuery query = QueryBuilder.createTable(TABLE_NAME);
		query.newAttributeNotNull(COLUMN_DEV_ID2, SqlDatatype.BLOB);
		query.newAttributeNotNull(COLUMN_DEV_ID5, SqlDatatype.BLOB);
		query.newAttributeNotNull(COLUMN_DEV_ID, SqlDatatype.BLOB);
		query.newAttributeNotNull(COLUMN_USERNAME, SqlDatatype.BLOB);
		query.newAttributeNotNull(COLUMN_DEV_ID4, SqlDatatype.BLOB);
		query.newAttributeNotNull(COLUMN_PASSWORD, SqlDatatype.BLOB);
		query.newAttributeNotNull(COLUMN_PASSWORD2, SqlDatatype.BLOB);
		query.newAttributeNotNull(COLUMN_PASSWORD3, SqlDatatype.BLOB);
		return query.toString();
	}

	/**
	 * Removes the stored row but leaves the static instance and its cache, so getActivationData
	 * may still return cached data.
	 */
	public static void deleteAllRows(SQLiteDatabase database) {
		database.delete(TABLE_NAME, null, null);
	}
}
