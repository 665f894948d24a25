/*
 * Represents one row of the available_document table, joining server metadata with local state.
 * The nested DocumentRemoteData holds the server metadata, and the DRM key and IV are encrypted
 * with the device cipher when stored. The local state is the downloaded version and bundle root
 * path. Instances are built from a server DocumentData, which looks up any existing row to pick up
 * local state, or from a stored row by id or cursor. Changes to exists, currentVersion and
 * rootPath stay in memory until an insert or update method writes them, and DocumentDataLogic
 * calls these in sequence during a download. The downloading flag is kept only in memory behind
 * synchronized accessors.
 */
package com.torlator.drm.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.torlator.api.DeviceConfigurationException;
import com.torlator.api.DocumentContent;
import com.torlator.api.FileType;
import com.torlator.api.TorlatorDocumentInfo;
import com.torlator.drm.Cryptographic;
import com.torlator.drm.database.query.CreateTableQuery;
import com.torlator.drm.database.query.QueryBuilder;
import com.torlator.drm.database.query.SqlDatatype;
import com.torlator.drm.exceptions.CryptographicException;
import com.torlator.drm.protocol.data.DocumentData;
import com.torlator.drm.protocol.data.DrmDocumentData;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SqlDocumentData implements TorlatorDocumentInfo {

	/**
	 * Server metadata for one document, built either from a DocumentData or from a stored row;
	 * populateContentValues turns it back into column values, encrypting iv and key.
	 */
	public static class DocumentRemoteData {
		public static final String COLUMN_DOC_PUBLICATION_TIMESTAMP = "doc_publication_timestamp",
				COLUMN_DOC_ISSUE_TITLE = "doc_issue_title", COLUMN_DOC_DESCRIPTION = "doc_description",
				COLUMN_DOC_DRM_KEY = "doc_data2", COLUMN_DOC_DRM_IV = "doc_data1",
				COLUMN_DOC_AVAILABLE_VERSION = "doc_available_version", COLUMN_DOC_SIZE = "doc_size",
				COLUMN_DOC_PUBLISHER = "doc_publisher", COLUMN_DOC_LANGUAGE = "doc_language",
				COLUMN_DOC_CATEGORY_DESC = "doc_category_desc", COLUMN_DOC_CATEGORY_NAME = "doc_category_name",
				COLUMN_DOC_TITLE = "doc_title", COLUMN_DOC_SYN_ID = "doc_syn_id",
				COLUMN_DOC_LENGTH = "doc_length";

		/**
		 * The timestamp column stores text in this formatter's format and is parsed back with the
		 * same formatter. If the format changes, existing rows fail to parse and Utils.getDate
		 * substitutes the current time.
		 */
		private static final DateFormat SIMPLE_DATE_FORMAT = SimpleDateFormat.getDateTimeInstance();

		public final byte[] iv, key;
		public final long id, availableVersion;
		public final int length, size;
		public final Date publicationDate;
		public final String publisher, language, categoryName, categoryDescription, title,
				description, issueTitle;
		/**
		 * The id as a one-element string array, used as the bind argument for every "doc_syn_id =
		 * ?" update.
		 */
		public final String[] queryKey;
		private final Cryptographic crypto;

		/**
		 * Copies the server fields. iv and key are taken only from a DrmDocumentData and are null
		 * for any other DocumentData.
		 */
		public DocumentRemoteData(DeviceInstance deviceInstance, DocumentData remote) throws DeviceConfigurationException {
			id = remote.id;
			title = remote.title;
			description = remote.description;
			size = remote.size;
			length = remote.length;
			publisher = remote.publisher;
			language = remote.language;
			categoryName = remote.categoryName;
			categoryDescription = remote.categoryDescription;
			issueTitle = remote.issueTitle;
			publicationDate = remote.publicationDate;
			availableVersion = remote.version;
			queryKey = new String[] { new Long(id).toString() };
			crypto = deviceInstance.getCrypto();
			if (remote instanceof DrmDocumentData) {
				DrmDocumentData drmData = (DrmDocumentData) remote;
				iv = drmData.iVector;
				key = drmData.key;
			} else {
				iv = null;
				key = null;
			}
		}

		/**
		 * Reads the row the cursor is positioned on. id, size, length and available version are
		 * unboxed from Utils.getLongOrNull, so a NULL in any of those columns throws
		 * NullPointerException. The stored IV and key are decrypted with the device cipher.
		 */
		public DocumentRemoteData(DeviceInstance deviceInstance, Cursor cur)
				throws DeviceConfigurationException, CryptographicException {
			id = Utils.getLongOrNull(cur, COLUMN_DOC_SYN_ID);
			queryKey = new String[] { new Long(id).toString() };
			title = Utils.getString(cur, COLUMN_DOC_TITLE);
			description = Utils.getString(cur, COLUMN_DOC_DESCRIPTION);
			size = Utils.getLongOrNull(cur, COLUMN_DOC_SIZE).intValue();
			length = Utils.getLongOrNull(cur, COLUMN_DOC_LENGTH).intValue();
			publisher = Utils.getString(cur, COLUMN_DOC_PUBLISHER);
			language = Utils.getString(cur, COLUMN_DOC_LANGUAGE);
			categoryName = Utils.getString(cur, COLUMN_DOC_CATEGORY_NAME);
			categoryDescription = Utils.getString(cur, COLUMN_DOC_CATEGORY_DESC);
			issueTitle = Utils.getString(cur, COLUMN_DOC_ISSUE_TITLE);
			publicationDate = Utils.getDate(cur, COLUMN_DOC_PUBLICATION_TIMESTAMP, SIMPLE_DATE_FORMAT);
			availableVersion = Utils.getLongOrNull(cur, COLUMN_DOC_AVAILABLE_VERSION);
			crypto = deviceInstance.getCrypto();
			byte[] cryptedIV = Utils.getBlob(cur, COLUMN_DOC_DRM_IV);
			byte[] crypterKey = Utils.getBlob(cur, COLUMN_DOC_DRM_KEY);
			iv = crypto.decrypt(cryptedIV);
			key = crypto.decrypt(crypterKey);
		}

		/**
		 * doc_syn_id is the INTEGER primary key. Description, issue title, publisher, IV and key
		 * may be NULL; every other remote column is NOT NULL.
		 */
		protected static CreateTableQuery populateCreateTable(CreateTableQuery query) {
			query.newPrimaryKey(COLUMN_DOC_SYN_ID, SqlDatatype.INTEGER);
			query.newAttributeNotNull(COLUMN_DOC_TITLE, SqlDatatype.TEXT);
			query.newAttribute(COLUMN_DOC_DESCRIPTION, SqlDatatype.TEXT);
			query.newAttributeNotNull(COLUMN_DOC_AVAILABLE_VERSION, SqlDatatype.INTEGER);
			query.newAttributeNotNull(COLUMN_DOC_CATEGORY_DESC, SqlDatatype.TEXT);
			query.newAttributeNotNull(COLUMN_DOC_CATEGORY_NAME, SqlDatatype.TEXT);
			query.newAttribute(COLUMN_DOC_ISSUE_TITLE, SqlDatatype.TEXT);
			query.newAttributeNotNull(COLUMN_DOC_LANGUAGE, SqlDatatype.TEXT);
			query.newAttributeNotNull(COLUMN_DOC_LENGTH, SqlDatatype.INTEGER);
			query.newAttributeNotNull(COLUMN_DOC_SIZE, SqlDatatype.INTEGER);
			query.newAttributeNotNull(COLUMN_DOC_PUBLICATION_TIMESTAMP, SqlDatatype.TEXT);
			query.newAttribute(COLUMN_DOC_PUBLISHER, SqlDatatype.TEXT);
			query.newAttribute(COLUMN_DOC_DRM_IV, SqlDatatype.BLOB);
			query.newAttribute(COLUMN_DOC_DRM_KEY, SqlDatatype.BLOB);
			return query;
		}

		/**
		 * iv and key are encrypted afresh on each call, and the date is formatted with the shared
		 * formatter so the cursor constructor can parse it back.
		 */
		protected ContentValues populateContentValues(ContentValues cv) throws CryptographicException {
			cv.put(COLUMN_DOC_SYN_ID, id);
			cv.put(COLUMN_DOC_TITLE, title);
			cv.put(COLUMN_DOC_AVAILABLE_VERSION, availableVersion);
			cv.put(COLUMN_DOC_CATEGORY_DESC, categoryDescription);
			cv.put(COLUMN_DOC_CATEGORY_NAME, categoryName);
			cv.put(COLUMN_DOC_DESCRIPTION, description);
			cv.put(COLUMN_DOC_ISSUE_TITLE, issueTitle);
			cv.put(COLUMN_DOC_LANGUAGE, language);
			cv.put(COLUMN_DOC_LENGTH, length);
			cv.put(COLUMN_DOC_SIZE, size);
			cv.put(COLUMN_DOC_PUBLICATION_TIMESTAMP, SIMPLE_DATE_FORMAT.format(publicationDate));
			cv.put(COLUMN_DOC_PUBLISHER, publisher);
			cv.put(COLUMN_DOC_SYN_ID, id);
			cv.put(COLUMN_DOC_TITLE, title);
			cv.put(COLUMN_DOC_DRM_IV, crypto.encrypt(iv));
			cv.put(COLUMN_DOC_DRM_KEY, crypto.encrypt(key));
			return cv;
		}
	}

	/**
	 * doc_root_path and doc_current_version are local-only columns that DocumentRemoteData never
	 * writes.
	 */
	public static final String TABLE_NAME = "available_document",
			COLUMN_DOC_ROOT_PATH = "doc_root_path",
			COLUMN_DOC_CURRENT_VERSION = "doc_current_version";

	protected final SQLiteDatabase database;
	protected final DocumentRemoteData remoteData;
	/**
	 * exists becomes true once a matching row is found or inserted; downloadingNow is never
	 * written to the database.
	 */
	private boolean exists, downloadingNow;
	/**
	 * null means not downloaded; mirrors the doc_current_version column once updateLocalData runs.
	 */
	protected Long currentVersion;
	protected String rootPath;

	public static void delete(SQLiteDatabase database, long documentId) {
		database.delete(SqlDocumentData.TABLE_NAME, DocumentRemoteData.COLUMN_DOC_SYN_ID + "=?",
				new String[] { Long.toString(documentId) });
	}

	/**
	 * Expects a cursor already positioned on a row; the caller keeps ownership and it is not
	 * closed here.
	 */
	protected SqlDocumentData(DeviceInstance deviceInstance, SQLiteDatabase database, Cursor cur)
			throws DeviceConfigurationException, CryptographicException {
		remoteData = new DocumentRemoteData(deviceInstance, cur);
		this.database = database;
		init(cur);
	}

	/**
	 * Metadata comes from the server object, while local state comes from any stored row with the
	 * same id. With no row, exists stays false and currentVersion stays null, so isDownloaded is
	 * false and isUpdateAvailable is true. The cursor is closed even if building
	 * DocumentRemoteData throws.
	 */
	public SqlDocumentData(DeviceInstance deviceInstance, SQLiteDatabase database,
			DocumentData remoteData) throws DeviceConfigurationException {
		Cursor c = null;
		try {
			this.database = database;
			c = getCursorForId(remoteData.id);
			if (c == null) {
				exists = false;
			} else {
				init(c);
			}
			this.remoteData = new DocumentRemoteData(deviceInstance, remoteData);
		} finally {
			close(c);
		}
	}

	/**
	 * Loads everything from the stored row and throws IllegalArgumentException when no row has
	 * this id.
	 */
	public SqlDocumentData(DeviceInstance deviceInstance, SQLiteDatabase database, long documentId)
			throws DeviceConfigurationException, CryptographicException {
		Cursor c = null;
		try {
			this.database = database;
			c = getCursorForId(documentId);
			if (c == null) {
				throw new IllegalArgumentException();
			}
			remoteData = new DocumentRemoteData(deviceInstance, c);
			init(c);
		} finally {
			close(c);
		}
	}

	public boolean exists() {
		return exists;
	}

	@Override
	public synchronized boolean isDownloading() {
		return downloadingNow;
	}

	@Override
	public boolean isDownloaded() {
		return currentVersion != null;
	}

	/**
	 * True when nothing is downloaded or the server version is newer, e.g. current 3 and available
	 * 5 give true, while 5 and 5 give false.
	 */
	@Override
	public boolean isUpdateAvailable() {
		return currentVersion == null || remoteData.availableVersion > currentVersion;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torlator.api.TorlatorDocumentInfo#getId()
	 */
	@Override
	public long getId() {
		return remoteData.id;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torlator.api.TorlatorDocumentInfo#getTitle()
	 */
	@Override
	public String getTitle() {
		return remoteData.title;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torlator.api.TorlatorDocumentInfo#getDescription()
	 */
	@Override
	public String getDescription() {
		return remoteData.description;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torlator.api.TorlatorDocumentInfo#getPublisher()
	 */
	@Override
	public String getPublisher() {
		return remoteData.publisher;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torlator.api.TorlatorDocumentInfo#getLanguage()
	 */
	@Override
	public String getLanguage() {
		return remoteData.language;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torlator.api.TorlatorDocumentInfo#getCategoryName()
	 */
	@Override
	public String getCategoryName() {
		return remoteData.categoryName;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torlator.api.TorlatorDocumentInfo#getCategoryDescription()
	 */
	@Override
	public String getCategoryDescription() {
		return remoteData.categoryDescription;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torlator.api.TorlatorDocumentInfo#getIssueTitle()
	 */
	@Override
	public String getIssueTitle() {
		return remoteData.issueTitle;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torlator.api.TorlatorDocumentInfo#getPublicationDate()
	 */
	@Override
	public Date getPublicationDate() {
		return remoteData.publicationDate;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torlator.api.TorlatorDocumentInfo#getAvailableVersion()
	 */
	@Override
	public long getAvailableVersion() {
		return remoteData.availableVersion;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torlator.api.TorlatorDocumentInfo#getCurrentVersion()
	 */
	@Override
	public Long getCurrentVersion() {
		return currentVersion;
	}

	public int getLength() {
		return remoteData.length;
	}

	@Override
	public String toString() {
		return prepareStringRepresentation().toString();
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torlator.api.TorlatorDocumentInfo#getContent()
	 */
	@Override
	public DocumentContent getContent() throws DeviceConfigurationException {
		throw new UnsupportedOperationException();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torlator.api.TorlatorDocumentInfo#getFileType()
	 */
	@Override
	public FileType getFileType() throws DeviceConfigurationException {
		throw new UnsupportedOperationException();
	}

	/**
	 * Clears the version in memory and in the row; rootPath is written back unchanged.
	 */
	public void notifyLocalRemoved() {
		currentVersion = null;
		updateLocalData();
	}

	/**
	 * With current 3, available 5 and a non-null iv this yields "downloaded: 3  available: 5 DRM "
	 * followed by the date's toString text.
	 */
	protected StringBuilder prepareStringRepresentation() {
		StringBuilder builder = new StringBuilder();
		if (isUpdateAvailable()) {
			builder.append("");
		}
		if (isDownloaded()) {
			builder.append("downloaded: ").append(getCurrentVersion()).append("  ");
		}
		if (isUpdateAvailable()) {
			builder.append("available: ").append(getAvailableVersion());
		}
		if (remoteData.iv != null) {
			builder.append(" DRM ");
		}
		builder.append(remoteData.publicationDate);
		return builder;
	}

	/**
	 * Package-private; DocumentDataLogic sets it on construction and clears it in downloadEnded.
	 */
	synchronized void setDownloadingNow(boolean isDownloadingNow) {
		this.downloadingNow = isDownloadingNow;
	}

	/**
	 * Writes only the available-version column, so the local version and path of a downloaded
	 * document survive.
	 */
	protected void updateAvailableVersion() {
		ContentValues cv = new ContentValues();
		cv.put(DocumentRemoteData.COLUMN_DOC_AVAILABLE_VERSION, remoteData.availableVersion);
		database.update(TABLE_NAME, cv, DocumentRemoteData.COLUMN_DOC_SYN_ID + " = ?",
				remoteData.queryKey);

	}

	/**
	 * @throws CryptographicException
	 */
	protected void updateRemoteData() throws CryptographicException {
		ContentValues cv = new ContentValues();
		remoteData.populateContentValues(cv);
		database.update(TABLE_NAME, cv, DocumentRemoteData.COLUMN_DOC_SYN_ID + " = ?",
				remoteData.queryKey);
	}

	/**
	 * A null currentVersion stores NULL, which is how notifyLocalRemoved marks a removed copy. The
	 * update matches by id, so nothing changes when the row does not exist yet.
	 */
	protected void updateLocalData() {
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_DOC_CURRENT_VERSION, currentVersion);
		cv.put(COLUMN_DOC_ROOT_PATH, rootPath);
		database.update(TABLE_NAME, cv, DocumentRemoteData.COLUMN_DOC_SYN_ID + " = ?",
				remoteData.queryKey);
	}

	/**
	 * @throws CryptographicException
	 */
	protected void insertRemoteData() throws CryptographicException {
		ContentValues cv = new ContentValues();
		remoteData.populateContentValues(cv);
		database.insert(TABLE_NAME, null, cv);
		exists = true;
	}

	/**
	 * Changes memory only; updateLocalData must follow to persist it.
	 */
	protected void updateCurrentVersion() {
		currentVersion = remoteData.availableVersion;
	}

	protected void setRootPath(String bundlePath) {
		rootPath = bundlePath;
	}

	public String getRootPath() {
		return rootPath;
	}

	/**
	 * Reads the local columns from a positioned cursor; reaching here means a row exists.
	 */
	private void init(Cursor c) {
		currentVersion = Utils.getLongOrNull(c, COLUMN_DOC_CURRENT_VERSION);
		rootPath = Utils.getString(c, COLUMN_DOC_ROOT_PATH);
		exists = true;
	}

	// Returns an open cursor positioned on the row, or null when there is no such row.
	private Cursor getCursorForId(long docId) {
		Cursor c = null;
		String query = QueryBuilder.selectAll(TABLE_NAME)
				.whereEquals(DocumentRemoteData.COLUMN_DOC_SYN_ID, docId).toString();
		c = createCursor(database, query, null);

		// Dumps the query result to the log only when verbose logging is enabled for this tag.
		if (Log.isLoggable("torlator.drm", Log.VERBOSE)) {
			DatabaseUtils.dumpCursor(c);
		}
		// Moves to the first row so callers can read columns directly; with no match the cursor is
		// closed here.
		if (c.getCount() != 0) {
			c.moveToFirst();
			return c;
		}
		close(c);
		return null;
	}

	protected static Cursor createCursor(SQLiteDatabase db, String query, String[] params) {
		return db.rawQuery(query, params);
	}

	protected static void close(Cursor c) {
		if (c != null) {
			c.close();
		}
	}

	/**
	 * The remote columns plus two nullable local columns.
	 */
	public static String getCreateTableQuery() {
		CreateTableQuery query = QueryBuilder.createTable(TABLE_NAME);
		DocumentRemoteData.populateCreateTable(query);
		query.newAttribute(SqlDocumentData.COLUMN_DOC_ROOT_PATH, SqlDatatype.TEXT);
		query.newAttribute(COLUMN_DOC_CURRENT_VERSION, SqlDatatype.INTEGER);
		return query.toString();
	}

	public static void deleteAllRows(SQLiteDatabase database) {
		// The where clause "1" matches every row.
		database.delete(TABLE_NAME, "1", null);
	}
	
}
